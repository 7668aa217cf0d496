/*
 * Gives one shared handle on the "download_sp" shared preferences with chainable setters, plus a
 * static helper that records the app's version code under "new_user_version" only if nothing
 * nonzero is stored yet.
 */
package com.galtenor.kxqp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.galtenor.kxqp.info.DualaidApkInfoUser;

public class PreferenceWriter {
    private static PreferenceWriter instance;
    private SharedPreferences prefs;

    private PreferenceWriter(Context context) {
        prefs = context.getSharedPreferences("download_sp", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    public static synchronized PreferenceWriter getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, reduced to its application context.
            instance = new PreferenceWriter(context.getApplicationContext());
        }
        return instance;
    }

    public long getLong(String key, Long defVal) {
        // defVal is unboxed to a long, so it must not be null.
        return prefs.getLong(key, defVal);
    }

    public PreferenceWriter putBoolean(String key, boolean value) {
        // apply writes to disk in the background and returns at once; returning this allows
        // chained puts.
        prefs.edit().putBoolean(key, value).apply();
        return this;
    }

    public PreferenceWriter putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return this;
    }

    public String getString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }

    /**
     * 保存versioncode到sp中
     */
    public static void saveVersionCode(Context appContext, SharedPreferences sp) {
        try {
            int version = sp.getInt("new_user_version", 0);
            // Any nonzero stored value wins, so later calls never overwrite the first recorded
            // version code.
            if (version != 0) {
                Log.d("SpUtils", "saveVersionCodeInSp: has init firstApkVer " + version);
                return;
            }
            int versionCode = DualaidApkInfoUser.getApkVersion(appContext);
            // commit writes synchronously, so the read on the next line sees the new value.
            sp.edit().putInt("new_user_version", versionCode).commit();
            Log.d("SpUtils", "saveVersionCodeInSp: " + sp.getInt("new_user_version", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
