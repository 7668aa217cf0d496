package com.galtenor.app;

import java.util.Comparator;

/**
 * Orders apps for the add lists by their index letter (A to Z, then "#" for names that start with
 * no letter), then by name.
 */
public class AppComparator implements Comparator<AppItem> {
    @Override
    public int compare(AppItem a, AppItem b) {
        String la = letters(a);
        String lb = letters(b);
        boolean hashA = la.startsWith("#");
        boolean hashB = lb.startsWith("#");
        if (hashA != hashB) {
            return hashA ? 1 : -1;
        }
        int c = la.compareToIgnoreCase(lb);
        if (c != 0) {
            return c;
        }
        String na = a.getLabel() == null ? "" : a.getLabel();
        String nb = b.getLabel() == null ? "" : b.getLabel();
        return na.compareToIgnoreCase(nb);
    }

    private static String letters(AppItem item) {
        String s = item.getSortLetters() != null ? item.getSortLetters() : item.getSortKey();
        return s == null || s.isEmpty() ? "#" : s;
    }
}
