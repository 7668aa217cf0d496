package com.galtenor.kxqp.util;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;

import com.galtenor.kxqp.sdk.StatisticsManager2;

import java.util.HashMap;
import java.util.Map;

public class PageTimeTracker {

    private static Map<Integer, Long> startTimes = new HashMap<>();

    public static void recordStartTime(final int page) {
        startTimes.put(page, System.currentTimeMillis());
    }

    public static void reportPageTime(final Context context, final int page) {
        try {
            final Long startTime = startTimes.get(page);
            if (startTime == 0) {
                return;
            }
            long endTime = System.currentTimeMillis();
            // Converts milliseconds to seconds. For example, 2600 ms becomes 2.6, which rounds to
            // 3.
            double time = (endTime - startTime) * 1.0 / 1000;
            // Rounding to the nearest second means a stay under 500 ms gives 0 and is never
            // reported.
            long seconds = Math.abs(Math.round(time));
            if (seconds > 0) {
                // The report is deferred until this thread's message queue is idle, so it does not
                // compete with page drawing.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        String pname = "";
                        int pageCode = 0;
                        // Only pages 1 to 5 have a name and code. Any other page leaves pageCode
                        // at 0 and reports nothing.
                        switch (page) {
                            case 1:
                                pname = "主界面";
                                pageCode = 1;
                                break;
                            case 2:
                                pname = "VIP购买";
                                pageCode = 2;
                                break;
                            case 3:
                                pname = "个人中心";
                                pageCode = 3;
                                break;
                            case 4:
                                pname = "签到中心";
                                pageCode = 4;
                                break;
                            case 5:
                                pname = "资讯界面";
                                pageCode = 5;
                                break;
                        }
                        if (pageCode == 0) {
                            return false;
                        }
                        StatisticsManager2.getInstance().createBuilder().setDescription(pname).setEventId(90000)
                                .setPageId(pageCode).setDuration(seconds).report(context);
                        // Returning false removes the handler after it runs once, so each call
                        // reports at most once.
                        return false;
                    }
                });
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
