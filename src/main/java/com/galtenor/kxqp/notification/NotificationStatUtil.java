package com.galtenor.kxqp.notification;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager2;
import com.galtenor.staticslio.bean.StatBean;

/**
 * Reports a tap on the notification that the app shows for a cloned app (the counterpart of
 * StatisticUtil.reportNotificationShow).
 */
public class NotificationStatUtil {
    static final int CATEGORY_NOTIFICATION = 3;
    static final int ACTION_CLICK = 2;

    public static void reportNotificationClick(Context context, String pkg, int uid) {
        StatisticsManager2 manager = StatisticsManager2.getInstance(context);
        if (manager != null) {
            manager.report(new StatBean(CATEGORY_NOTIFICATION, ACTION_CLICK, pkg + "_" + uid));
        }
    }
}
