/*
 * Wraps an Android SharedPreferences store, either as a shared default instance on the file
 * "download_sp" or as a fresh instance per named file. Writes use apply and are queued
 * asynchronously, while clear uses commit and reports success.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class SharedPrefsHelper {

    private SharedPreferences prefs;
    private static SharedPrefsHelper instance;

    private SharedPrefsHelper(Context context) {
        String name = "download_sp";
        init(context, name);
    }

    /**
     * A null context leaves prefs null, so any later getter throws except clear.
     */
    private SharedPrefsHelper(Context context, String name) {
        if (context == null) {
            return;
        }
        init(context, name);
    }

    private void init(Context context, String name) {
        // From Honeycomb on, multi-process mode is requested so other processes can see changes to
        // the same file.
        int MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        prefs = context.getSharedPreferences(name, MODE);
    }

    public static SharedPrefsHelper getNamedInstance(Context context, String name) {
        // Not cached, so each call builds a new helper.
        return new SharedPrefsHelper(context, name);
    }

    public static synchronized SharedPrefsHelper getInstance(Context context) {
        if (instance == null) {
            // The application context avoids holding an Activity. The context passed on later
            // calls is ignored.
            instance = new SharedPrefsHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The boxed default is unboxed, so a null defaultValue throws.
     */
    public long getLong(String key, Long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public SharedPrefsHelper putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return this;
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public SharedPrefsHelper putString3(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return this;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void remove(String key) {
        if(contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean clear() {
        // Returns false without throwing when prefs is null.
        return prefs != null && prefs.edit().clear().commit();
    }

    public SharedPrefsHelper putString(String key, String value) {
        // Same write as putString3, returning this for chaining.
        return putString3(key, value);
    }
}
