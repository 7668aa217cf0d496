/*
 * Both methods log at debug level; print always uses the module tag, while log uses the tag passed
 * in.
 */
package com.galtenor.staticslio.util;

import android.util.Log;

/**
 * Log output of the statistics module.
 */
public class Logger {
    private static final String TAG = "staticslio";

    public static void print(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
