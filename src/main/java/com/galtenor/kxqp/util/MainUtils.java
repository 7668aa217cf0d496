/*
 * Performs one-time network setup: on API 22 and older it installs TlsSocketFactory as the default
 * HTTPS socket factory, and newer versions keep the system default.
 */
package com.galtenor.kxqp.util;

import android.os.Build;
import android.util.Log;

import com.galtenor.kxqp.ssl.TlsSocketFactory;

import javax.net.ssl.HttpsURLConnection;

public class MainUtils {

    public static String TAG = "NetUtils";

    private static boolean inited = false;
    public static void init(){
        if (!inited){
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set even if installing the factory threw, so a failed attempt is not retried on
            // later calls.
            inited = true;
        }
        Log.d("NetUtils", "init inited = "+ inited);
    }
}
