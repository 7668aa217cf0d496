package com.galtenor.app;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Turns app names into the Latin letters the add lists are indexed and sorted by: Chinese
 * characters become their pinyin (ICU's Han-Latin transliteration), accents are dropped.
 */
public class NameIndexer {
    private static NameIndexer instance;
    private Transliterator transliterator;

    public static synchronized NameIndexer getInstance() {
        if (instance == null) {
            instance = new NameIndexer();
        }
        return instance;
    }

    private synchronized Transliterator transliterator() {
        if (transliterator == null) {
            try {
                transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
            } catch (Throwable e) {
                transliterator = null;
            }
        }
        return transliterator;
    }

    /** The name in Latin letters without spaces; "" for an empty name. */
    public String toPinyin(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        Transliterator t = transliterator();
        String latin = t == null ? name : t.transliterate(name);
        return latin.replace(" ", "");
    }

    /** The upper-case first letter of the name's pinyin, or "#" when it starts with no letter. */
    public String getSortKey(String name) {
        String pinyin = toPinyin(name);
        if (pinyin.isEmpty() || !Character.isLetter(pinyin.charAt(0)) || pinyin.charAt(0) > 'z') {
            return "#";
        }
        return pinyin.substring(0, 1).toUpperCase(Locale.US);
    }
}
