package com.galtenor.kxqp.ui.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the pages of Huawei's system manager where notifications and start-up of apps are
 * allowed, falling back to the plain notification settings of this app.
 */
public class HuaweiNotificationHelper {

    private static final String SYSTEM_MANAGER = "com.huawei.systemmanager";

    /**
     * The notification centre of the system manager.
     */
    public static void openHuaweiSettings(Context context) {
        open(context, "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
    }

    /**
     * The page that lists which apps may start and post by themselves.
     */
    public static void openInformPage(Context context) {
        open(context, "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    }

    private static void open(Context context, String activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(SYSTEM_MANAGER, activity));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("HuaweiNotification", "open " + activity + ": " + e);
            NotificationSettingsHelper.openNotificationSettings(context, context.getPackageName());
        }
    }
}
