package com.android.spush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the tap on a push notification made in receiver mode and opens the intent carried in
 * its "realIntent" extra, when some activity can handle it.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent realIntent = intent.getParcelableExtra("realIntent");
        if (realIntent == null) {
            return;
        }
        realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (realIntent.resolveActivity(context.getPackageManager()) == null) {
            Log.w("PushNotificationReceiver", "no activity for " + realIntent);
            return;
        }
        try {
            context.startActivity(realIntent);
        } catch (Exception e) {
            Log.e("PushNotificationReceiver", "onReceive: " + e.getMessage());
        }
    }
}
