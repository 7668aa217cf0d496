package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;

/**
 * Follows the way to the pay pages: where the user came in (entrance), the steps taken, and the
 * pages shown. Each record or report is a statistics event with the page, the entrance and the
 * last step.
 */
public class PageMonitor {
    private static final String FILE = "page_monitor";

    public static void setEntrance(Context context, int entrance) {
        PrefsHelper.putInt(context, FILE, "entrance", entrance);
    }

    public static int getEntrance(Context context) {
        return PrefsHelper.getInt(context, FILE, "entrance", 0);
    }

    public static void recordStep(Context context, int step) {
        PrefsHelper.putInt(context, FILE, "step", step);
        send(context, step, null);
    }

    public static int getLastStep(Context context) {
        return PrefsHelper.getInt(context, FILE, "step", 0);
    }

    public static void record(Context context, int page) {
        send(context, page, null);
    }

    public static void record(Context context, int page, Object channelId) {
        send(context, page, channelId);
    }

    public static void report(Context context, int page) {
        send(context, page, null);
    }

    private static void send(Context context, int page, Object channel) {
        StatisticsManager2 e = StatisticsManager2.getInstance().newEvent().setPageId(page)
                .setSubId(getEntrance(context)).setParam(getLastStep(context));
        if (channel != null) {
            e.setChannel(channel);
        }
        e.send(context);
    }
}
