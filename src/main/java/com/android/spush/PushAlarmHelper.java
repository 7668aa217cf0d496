/*
 * Schedules and cancels a repeating wall-clock alarm that starts the push host service with this
 * package's PULL_INFO_ALARM action. start and stop both rebuild the same PendingIntent through
 * pullIntent, so the alarm that stop cancels is the one that start set. Any failure in either call
 * is only logged.
 */
package com.android.spush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The periodic alarm of the push client: about once an hour it starts the push host service
 * (PushUtils.getServiceClassName) with ".action.PULL_INFO_ALARM", so that new pushes are pulled.
 */
public class PushAlarmHelper {
    static final long INTERVAL = AlarmManager.INTERVAL_HOUR;

    /**
     * Request code 1, the same action and the same target class let each call match an existing
     * PendingIntent rather than create a second one.
     */
    static PendingIntent pullIntent(Context context) {
        Intent i = new Intent(context.getPackageName() + ".action.PULL_INFO_ALARM");
        i.setClassName(context, PushUtils.getServiceClassName());
        return PendingIntent.getService(context, 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void start(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = pullIntent(context);
            // Cancelling first drops any earlier schedule, so calling start twice still leaves one
            // alarm, now first due one interval from this call.
            am.cancel(pi);
            // RTC does not wake the device, so a run that falls due while it sleeps waits until it
            // wakes.
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL, INTERVAL, pi);
        } catch (Exception e) {
            Log.e("PushAlarmHelper", "start: " + e.getMessage());
        }
    }

    public static void stop(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pullIntent(context));
        } catch (Exception e) {
            Log.e("PushAlarmHelper", "stop: " + e.getMessage());
        }
    }
}
