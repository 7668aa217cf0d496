/*
 * Stand-in for GameJNI, the native side (JNI library) of the virtual-app engine. Not rebuilt: each
 * call answers from Android itself. a() the API level the engine runs at, b() whether the device is
 * on Wi-Fi, c() a line of native build facts for crash reports, d() the device's language.
 */
package com.galtenor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

public class GameJNI {
    private static Context context;

    static void attach(Context appContext) {
        context = appContext;
    }

    public static int a() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean b() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String c() {
        return "native: abis=" + Arrays.toString(Build.SUPPORTED_ABIS) + " sdk=" + Build.VERSION.SDK_INT;
    }

    public static String d() {
        return Locale.getDefault().getLanguage();
    }
}
