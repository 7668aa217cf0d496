/*
 * Wraps SharedPreferences for named files. Every read or write goes through getPrefs, and getPrefs
 * opens the file in multi-process mode. The typed getters and putters do the work, and the many
 * aliases under them (get, put, save, getValue, putValue, load and the Pref-named ones) delegate
 * to those, so any alias reads and writes the same key in the same file. Writes use apply, so the
 * in-memory value changes at once and the disk write happens later.
 */
package com.galtenor.kxqp.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's named preference files. The files are shared by the app's processes,
 * so each is opened in multi-process mode.
 */
public class PrefsHelper {
    /** Set while a data move runs, so the screens that watch it know. */
    public static volatile boolean dataMoveActive = false;

    /**
     * This is opened again on each call, so in multi-process mode each call gets the chance to
     * reload the file when another process has changed it.
     */
    public static SharedPreferences getPrefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
    }

    /**
     * If the key holds a different type, SharedPreferences throws ClassCastException instead of
     * returning defValue. The same holds for every getter here.
     */
    public static String getString(Context context, String fileName, String key, String defValue) {
        return getPrefs(context, fileName).getString(key, defValue);
    }

    public static int getInt(Context context, String fileName, String key, int defValue) {
        return getPrefs(context, fileName).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String fileName, String key, boolean defValue) {
        return getPrefs(context, fileName).getBoolean(key, defValue);
    }

    public static long getLong(Context context, String fileName, String key, long defValue) {
        return getPrefs(context, fileName).getLong(key, defValue);
    }

    public static float getFloat(Context context, String fileName, String key, float defValue) {
        return getPrefs(context, fileName).getFloat(key, defValue);
    }

    public static void putString(Context context, String fileName, String key, String value) {
        // apply returns before the disk write ends, so a process killed right after the call can
        // lose the value, and another process may not see it yet.
        getPrefs(context, fileName).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String fileName, String key, int value) {
        getPrefs(context, fileName).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String fileName, String key, boolean value) {
        getPrefs(context, fileName).edit().putBoolean(key, value).apply();
    }

    public static void putLong(Context context, String fileName, String key, long value) {
        getPrefs(context, fileName).edit().putLong(key, value).apply();
    }

    public static void putFloat(Context context, String fileName, String key, float value) {
        getPrefs(context, fileName).edit().putFloat(key, value).apply();
    }

    /**
     * Removing a key that is absent changes nothing. A later read of that key returns the caller's
     * default.
     */
    public static void remove(Context context, String fileName, String key) {
        getPrefs(context, fileName).edit().remove(key).apply();
    }

    /**
     * The same as remove.
     */
    public static void removeKey(Context context, String fileName, String key) {
        remove(context, fileName, key);
    }

    /**
     * The overload is picked by the static type of defValue. get(ctx, f, k, 0) reads an int, but
     * get(ctx, f, k, 0L) reads a long, and the long read throws if an int was stored under k.
     */
    public static String get(Context context, String fileName, String key, String defValue) {
        return getString(context, fileName, key, defValue);
    }

    public static int get(Context context, String fileName, String key, int defValue) {
        return getInt(context, fileName, key, defValue);
    }

    public static boolean get(Context context, String fileName, String key, boolean defValue) {
        return getBoolean(context, fileName, key, defValue);
    }

    public static long get(Context context, String fileName, String key, long defValue) {
        return getLong(context, fileName, key, defValue);
    }

    /**
     * Like get, the type of value picks the stored type: put(ctx, f, k, 5) stores an int and
     * put(ctx, f, k, 5L) stores a long.
     */
    public static void put(Context context, String fileName, String key, String value) {
        putString(context, fileName, key, value);
    }

    public static void put(Context context, String fileName, String key, int value) {
        putInt(context, fileName, key, value);
    }

    public static void put(Context context, String fileName, String key, boolean value) {
        putBoolean(context, fileName, key, value);
    }

    public static void put(Context context, String fileName, String key, long value) {
        putLong(context, fileName, key, value);
    }

    /**
     * Another name for put, with the same four overloads.
     */
    public static void save(Context context, String fileName, String key, String value) {
        putString(context, fileName, key, value);
    }

    public static void save(Context context, String fileName, String key, int value) {
        putInt(context, fileName, key, value);
    }

    public static void save(Context context, String fileName, String key, boolean value) {
        putBoolean(context, fileName, key, value);
    }

    public static void save(Context context, String fileName, String key, long value) {
        putLong(context, fileName, key, value);
    }

    /**
     * Another name for get, with the same four overloads.
     */
    public static String getValue(Context context, String fileName, String key, String defValue) {
        return getString(context, fileName, key, defValue);
    }

    public static int getValue(Context context, String fileName, String key, int defValue) {
        return getInt(context, fileName, key, defValue);
    }

    public static boolean getValue(Context context, String fileName, String key, boolean defValue) {
        return getBoolean(context, fileName, key, defValue);
    }

    public static long getValue(Context context, String fileName, String key, long defValue) {
        return getLong(context, fileName, key, defValue);
    }

    /**
     * Has no long overload, so a long value must go through put, save or putLong.
     */
    public static void putValue(Context context, String fileName, String key, String value) {
        putString(context, fileName, key, value);
    }

    public static void putValue(Context context, String fileName, String key, boolean value) {
        putBoolean(context, fileName, key, value);
    }

    public static void putValue(Context context, String fileName, String key, int value) {
        putInt(context, fileName, key, value);
    }

    /**
     * Reads a String only.
     */
    public static String load(Context context, String fileName, String key, String defValue) {
        return getString(context, fileName, key, defValue);
    }

    /**
     * This method and getStringPref are both plain getString.
     */
    public static String getPrefString(Context context, String fileName, String key, String defValue) {
        return getString(context, fileName, key, defValue);
    }

    public static String getStringPref(Context context, String fileName, String key, String defValue) {
        return getString(context, fileName, key, defValue);
    }

    /**
     * This method and getIntPref are both plain getInt.
     */
    public static int getPrefInt(Context context, String fileName, String key, int defValue) {
        return getInt(context, fileName, key, defValue);
    }

    public static int getIntPref(Context context, String fileName, String key, int defValue) {
        return getInt(context, fileName, key, defValue);
    }

    /**
     * Plain getBoolean.
     */
    public static boolean getBooleanPref(Context context, String fileName, String key, boolean defValue) {
        return getBoolean(context, fileName, key, defValue);
    }
}
