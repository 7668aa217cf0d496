package com.galtenor.kxqp.util;

import java.util.Locale;

/**
 * Durations shown as count-downs, and day counts since a moment.
 */
public class TimeUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** "HH:mm:ss" for a duration in seconds; a negative duration shows as "00:00:00". */
    public static String formatDuration(long duration) {
        long seconds = Math.max(0, duration);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** True when more than the given number of days have passed since time (in milliseconds). */
    public static boolean isAfterDays(long time, int days) {
        return System.currentTimeMillis() - time > days * DAY_MILLIS;
    }

    /** True when less than the given number of days have passed since time (in milliseconds). */
    public static boolean isBeforeDays(long time, int days) {
        return System.currentTimeMillis() - time < days * DAY_MILLIS;
    }
}
