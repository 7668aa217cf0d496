package com.android.spush;

import android.util.Log;

import java.util.Calendar;

public class PushTimes {
    public static final int[] EMPTY_TIMES = new int[]{};
    public static final int[] ALL_HOURS = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    public static int[] parsePeriodHours(String period) {
        Log.d("SPushTiming", "period = " + period);
        int[] time = new int[0];
        if(period.matches("")) {
            Log.d("SPushTiming", "matches 1");
            period = period.replace("", "");
            time = parseHourStrings(period.split(","));
        } else if(period.matches("\\d+")) {
            Log.d("SPushTiming", "matches 2");

            // one slot every newSplitTime hours, starting from the current hour
            Calendar cal = Calendar.getInstance();
            int nowHour = cal.get(Calendar.HOUR_OF_DAY);

            int newSplitTime = Integer.valueOf(period);
            if(newSplitTime == 0)
                newSplitTime = 2;
            int splitCount =  24 / newSplitTime;
            time = new int[splitCount];
            int index = 0;
            for(int i = nowHour; i < nowHour + 24 && index < splitCount; i += newSplitTime) {
                time[index++] = (i < 24 ? i : i - 24);
            }
        }

        if(PushService.debugEnabled) {
            StringBuilder sb = new StringBuilder();
            for(int t : time) {
                sb.append(t + ",");
            }
            Log.d("SPushTiming", "getTime: " + sb);
        }

        return time;
    }

    public static int[] parseHourStrings(String[] time) {
        if(time == null || time.length < 1) {
            return new int[]{};
        }

        int[] hours = new int[time.length];
        for(int i = 0; i < time.length; i++) {
            hours[i] = Integer.valueOf(time[i]);
        }

        return hours;
    }

    public static boolean isCurrentHourInPeriod(int[] peroidItems, boolean allowAdjust, long lastPushTime) {
        boolean adjust = false;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTimeInMillis(lastPushTime);
        int lastHour = calendar.get(Calendar.HOUR_OF_DAY);
        for(int peroidItem : peroidItems) {
            Log.d("SPushTiming", "lastHour" + lastHour + ", peroidItem = " + peroidItem + ", hour = " + hour);
            if(peroidItem == hour) {
                adjust = true;
                break;
            } else {
                if(allowAdjust && peroidItem > lastHour && peroidItem < hour) {
                    // a period hour passed since the last push also counts
                    Log.d("SPushTiming", "isAdjust ------ " + peroidItem + "\t" + lastHour + "\t" + hour);
                    adjust = true;
                    break;
                }
            }
        }
        Log.d("SPushTiming", "adjust = " + adjust);
        return adjust;
    }
}
