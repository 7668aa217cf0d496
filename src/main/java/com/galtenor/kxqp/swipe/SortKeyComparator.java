package com.galtenor.kxqp.swipe;

import java.util.Comparator;

public class SortKeyComparator implements Comparator{
    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((CachedAppInfo) o1, (CachedAppInfo) o2);
    }

    public int compareItems(CachedAppInfo a, CachedAppInfo b) {
        // "#" sorts after every other key. When both keys are "#", they compare as equal.
        if (b.getSortLetters().equals("#")) {
            return a.getSortLetters().equals("#") ? 0 : -1;
        } else if (a.getSortLetters().equals("#")) {
            return 1;
        } else {
            return a.getSortLetters().compareTo(b.getSortLetters());
        }
    }
}
