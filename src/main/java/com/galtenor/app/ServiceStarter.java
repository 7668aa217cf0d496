package com.galtenor.app;

import android.content.Context;
import android.content.Intent;

/** Starts one of the app's services; a start refused while the app is in the background is logged. */
public class ServiceStarter {
    public static boolean start(Context context, Intent intent) {
        try {
            return context.startService(intent) != null;
        } catch (Exception e) {
            android.util.Log.e("ServiceStarter", "start: " + intent + ", " + e);
            return false;
        }
    }
}
