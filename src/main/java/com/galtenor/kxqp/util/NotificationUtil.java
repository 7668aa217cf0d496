/*
 * Creates a notification channel and a notification, and can post the notification.
 * createNotification first asks createNotificationChannel for a channel. On Android 8.0+ with
 * target SDK 8.0+ it receives one and builds on it with the platform builder; otherwise it builds
 * with NotificationCompat. NotificationBuilder collects the same arguments with defaults
 * (importance -1, large icon on) and passes them to createNotification.
 */
package com.galtenor.kxqp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galtenor.kxqp.res.R;
/**
 * <ul>
 * 用于提供创建通知的方法
 * <li>创建通知渠道：{@link #createNotificationChannel(Context, String, String, int)}</li>
 * <li>创建通知：{@link #createNotification(Context, String, String, String, PendingIntent, int, int, boolean, boolean, boolean)}</li>
 * 或者使用{@link NotificationBuilder}
 * </ul>
 */
public class NotificationUtil {
    /**
     * Returns null below API 26 or when the app targets a lower SDK. Otherwise it registers the
     * channel and returns it.
     */
    public static NotificationChannel createNotificationChannel(Context context, String id, String name, int importance) {
        NotificationChannel channel = null;
        int version = Build.VERSION.SDK_INT;
        boolean uSdk = version >= Build.VERSION_CODES.O;
        if (uSdk && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            String packageName = context.getPackageName();
            // split takes a regex, so the dot is escaped. A package name without dots yields one
            // segment, the whole name.
            String[] split = packageName.split("\\.");
            Log.d("NotificationUtil", "createNotificationChannel: " + packageName + ", " + split.length);
            // An empty id or name falls back to the last package segment; for example,
            // "com.example.app" gives "app" for both.
            if (TextUtils.isEmpty(id)) {
                id = split[split.length - 1];
            }
            if (TextUtils.isEmpty(name)) {
                name = split[split.length - 1];
            }
            // -1 is the "unset" value from NotificationBuilder and maps to IMPORTANCE_LOW.
            if (importance == -1) {
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            channel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * 创建通知栏
     *
     * @param context
     * @param iconName       图标名称
     * @param title          标题
     * @param text           正文
     * @param contentIntent  通知栏的点击事件
     * @param importance     渠道优先级
     * @param notificationId 通知的索引id
     * @param noClear        是否需要常驻，true:常驻不可清除；false:可清除
     * @param notify         是否需要显示通知，true:显示；false:不显示
     * @param largeIcon      是否需要大图标
     * @return notification
     */
    public static Notification createNotification(Context context, String iconName, String title, String text,
                                                  PendingIntent contentIntent, int importance, int notificationId,
                                                  boolean noClear, boolean notify, boolean largeIcon) {
        Notification mNotification = null;
        try {
            // The id and name are always null, so every notification made here shares the
            // package-derived channel.
            final NotificationChannel channel = createNotificationChannel(context, null, null, importance);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d("NotificationUtil", "createNotification: title = " + title + ", " + text);
            boolean uSdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            // The channel is non-null only when both SDK checks passed, so this branch matches
            // createNotificationChannel's condition.
            if (uSdk && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O && channel != null) {
                Notification.Builder builder = new Notification.Builder(context, channel.getId()).setContentTitle(title)
                        .setContentText(text).setSmallIcon(DefaultUtils.getDrawableId(context, iconName));
                // Ticker, timestamp and click action are set only when a content intent is given.
                if (contentIntent != null) {
                    builder.setTicker(DefaultUtils.getString(context, "app_name"))
                            .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);
                }
                if (largeIcon) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DefaultUtils.getDrawableId(context, "icon")));
                }
                mNotification = builder.build();
            } else {
                // In the compat branch, setDefaults(-1) is Notification.DEFAULT_ALL, which turns
                // on light, vibration and sound defaults.
                NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
                compatBuilder.setContentTitle(title).setContentText(text).setSmallIcon(DefaultUtils.getDrawableId(context, iconName));
                if (contentIntent != null) {
                    compatBuilder.setTicker(context.getString(R.string.app_name))
                            .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                            //设置呼吸、震动、声音
                            .setDefaults(-1)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                }
                if (largeIcon) {
                    compatBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                }
                mNotification = compatBuilder.build();
            }
            if (mNotification != null) {
                // The assignment replaces any flags the builder set with AUTO_CANCEL, so a tap
                // clears the notification. NO_CLEAR is added only for noClear, so clear-all keeps
                // it.
                mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                if (noClear) {
                    mNotification.flags |= Notification.FLAG_NO_CLEAR;
                }
                // With notify false, the notification is only built and returned. Posting under an
                // id already in use replaces that notification.
                if (notify) {
                    manager.notify(notificationId, mNotification);
                    Log.d("NotificationUtil", "notify");
                }
            }
            Log.d("NotificationUtil", "createNotification: " + mNotification.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mNotification;
    }


    /**
     * 提供更好的使用体验
     */
    public static class NotificationBuilder {
        private String iconName;
        private String title;
        private String text;
        private PendingIntent contentIntent;
        private boolean noClear;
        /**
         * Defaults to 0 when setNotificationId is not called.
         */
        private int notificationId;
        private boolean notify;
        /**
         * -1 makes createNotificationChannel use IMPORTANCE_LOW.
         */
        private int importance = -1;
        /**
         * A large icon is added unless it is turned off.
         */
        private boolean largeIcon = true;

        public NotificationBuilder setNotify(boolean notify) {
            this.notify = notify;
            return this;
        }

        public NotificationBuilder setIconName(String iconName) {
            this.iconName = iconName;
            return this;
        }

        public NotificationBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public NotificationBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public NotificationBuilder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public NotificationBuilder setNoClear(boolean noClear) {
            this.noClear = noClear;
            return this;
        }

        public NotificationBuilder setNotificationId(int notificationId) {
            this.notificationId = notificationId;
            return this;
        }

        public NotificationBuilder setLargeIcon(boolean largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        /**
         * Passes all fields to createNotification. Nothing is posted unless setNotify(true) was
         * called.
         */
        public Notification build(Context context) {
            return createNotification(context, iconName, title, text, contentIntent,
                    importance, notificationId, noClear, notify, largeIcon);
        }
    }
}
