/*
 * Builds and posts a high-importance push notification. The push type picks an icon name and, for
 * most types, the activity whose parent chain forms the back stack. The tap action is then wrapped
 * either in a broadcast to PushNotificationReceiver or in a back-stack PendingIntent, and
 * NotificationUtil's builder takes the result.
 */
package com.android.spush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.InfoDetailActivity;
import com.galtenor.kxqp.ui.NewsWebViewActivity;
import com.galtenor.kxqp.util.NotificationUtil;

/**
 * 创建推送通知
 */
public class NotificationHelper {

    /**
     * Shortcut that always takes the back-stack path, with isUseReceiver false.
     */
    public static void createNotification(Context context, String type, String title, String content,
                                          Intent intent, int notificationId, boolean noCleared) {
        createNotification(context, type, title, content, intent, notificationId, noCleared, false);
    }

    public static void createNotification(Context context, String type, String title, String content,
                                          Intent realIntent, int notificationId, boolean noCleared, boolean isUseReceiver) {
        Log.d("NotificationManagerUtil", "createNotification");
        // Default icon for an unknown type; TextUtils.equals accepts null, so a null type falls
        // through every branch and keeps this icon with no parent stack.
        String iconName = "icon";
        TaskStackBuilder compatBuilder = TaskStackBuilder.create(context);
        if (TextUtils.equals(PushItem.VIP_TYPE, type)) {
            iconName = "icon_vip_new";
            if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
                // In this branch the parent is named by a ComponentName built from the class name
                // string rather than the class literal; both name the same activity class.
                compatBuilder.addParentStack(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
            } else {
                compatBuilder.addParentStack(NewPayVipActivity.class);
            }
        } else if (TextUtils.equals(PushItem.ACTIVITY_TYPE, type)) {
            iconName = "icon_activity";
        } else if (TextUtils.equals(PushItem.NEWS_TYPE, type)) {
            iconName = "icon_info_news";
            compatBuilder.addParentStack(NewsWebViewActivity.class);
        } else if (TextUtils.equals(PushItem.UPDATE_TYPE, type)) {
            iconName = "icon_update";
            compatBuilder.addParentStack(AliWebViewActivity.class);
        } else if (TextUtils.equals(PushItem.TARGET_TYPE, type)) {
            iconName = "icon_message";
            compatBuilder.addParentStack(InfoDetailActivity.class);
        } else if (TextUtils.equals(PushItem.BATCH_TYPE, type)) {
            iconName = "icon_message";
            compatBuilder.addParentStack(InfoDetailActivity.class);
        } else if (TextUtils.equals(PushItem.SKIP_TARGET_TYPE, type)) {
            iconName = "icon_message";
            // The parent chain comes from the target intent's own component, so realIntent must be
            // non-null for this type.
            compatBuilder.addParentStack(realIntent.getComponent());
        } else if (TextUtils.equals(PushItem.THIRD_APP_TYPE, type)) {
            iconName = "icon_message";
        }

        PendingIntent contentIntent = null;
        if (isUseReceiver) {
            // The receiver gets the target intent as the "realIntent" extra; notificationId
            // doubles as the request code so each id keeps its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extra when an id is reused.
            Intent intent = new Intent(context, PushNotificationReceiver.class);
            intent.putExtra("realIntent", realIntent);
            contentIntent = PendingIntent.getBroadcast(context, notificationId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // realIntent is appended after any parent activities added above; FLAG_ONE_SHOT lets
            // this PendingIntent fire only once.
            contentIntent = compatBuilder.addNextIntent(realIntent).getPendingIntent(notificationId, PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationUtil.NotificationBuilder builder = new NotificationUtil.NotificationBuilder();
        builder.setIconName(iconName)
                .setTitle(title)
                .setText(content)
                .setNotificationId(notificationId)
                .setImportance(NotificationManager.IMPORTANCE_HIGH)
                .setNoClear(noCleared)
                .setContentIntent(contentIntent)
                .setNotify(true)
                .build(context);
    }
}
