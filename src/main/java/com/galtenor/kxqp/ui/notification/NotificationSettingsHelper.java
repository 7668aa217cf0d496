/*
 * Opens the notification page of a package with the action and extras that fit the running Android
 * release. If that page fails to start, it opens the package's details page, and a second failure
 * is only logged.
 */
package com.galtenor.kxqp.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Opens the system page where the user allows the notifications of a package, falling back to
 * the package's details page where that page is missing.
 */
public class NotificationSettingsHelper {

    public static void openNotificationSettings(Context context, String packageName) {
        Intent intent = new Intent();
        // From API 26 the documented action and package extra are used. Older releases get the raw
        // action string with app_package and app_uid.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", packageName);
            // This is the uid of the calling app, not the uid looked up for packageName.
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // A new task is needed because the context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("NotificationSettings", "openNotificationSettings: " + e);
            openAppDetails(context, packageName);
        }
    }

    static void openAppDetails(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("NotificationSettings", "openAppDetails: " + e);
        }
    }
}
