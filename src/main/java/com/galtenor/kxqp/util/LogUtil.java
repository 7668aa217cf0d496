package com.galtenor.kxqp.util;

import android.util.Log;

/**
 * Log switch and log calls shared by {@link DebugLog}: nothing is written to logcat unless one of
 * the switches is on.
 */
public class LogUtil {

    public static class Base {
        /** Set once by {@link DebugLog#init}. */
        protected static boolean DEBUG;
        /** Turned on while logcat is being captured. */
        public static boolean debugEnabled;
        /** Turned on from the about screen. */
        public static boolean enabled;

        public static boolean isOn() {
            return DEBUG || debugEnabled || enabled;
        }

        public static void log(String msg) {
            log("DebugLog", msg);
        }

        public static void log(String tag, String msg) {
            if (isOn()) Log.d(tag, String.valueOf(msg));
        }

        public static void d(String tag, String msg) {
            log(tag, msg);
        }

        public static void debug(String tag, String msg) {
            log(tag, msg);
        }

        public static void c(String tag, String msg) {
            log(tag, msg);
        }

        public static void logDebug(String tag, String msg) {
            log(tag, msg);
        }

        public static void logMessage(String tag, String msg) {
            log(tag, msg);
        }

        public static void i(String tag, String msg) {
            if (isOn()) Log.i(tag, String.valueOf(msg));
        }

        public static void info(String tag, String msg) {
            i(tag, msg);
        }

        public static void logInfo(String tag, String msg) {
            i(tag, msg);
        }

        public static void w(String tag, String msg) {
            if (isOn()) Log.w(tag, String.valueOf(msg));
        }

        public static void e(String tag, String msg) {
            if (isOn()) Log.e(tag, String.valueOf(msg));
        }

        public static void error(String tag, String msg) {
            e(tag, msg);
        }
    }
}
