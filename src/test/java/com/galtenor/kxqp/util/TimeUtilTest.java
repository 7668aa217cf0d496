/*
 * Checks TimeUtil's countdown text and its day comparisons. Durations are shown as HH:MM:SS. Hours
 * go past 24 without rolling over into days, and a negative duration shows as zeros. The day
 * checks use a start time three days in the past.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void countdownShowsHoursMinutesSeconds() {
        // 3 665 000 ms is 3665 s, which is 1 h, 1 min and 5 s.
        assertEquals("01:01:05", TimeUtil.formatDuration(3665_000L));
        assertEquals("26:00:00", TimeUtil.formatDuration(26 * 3600_000L));
        assertEquals("00:00:00", TimeUtil.formatDuration(-5_000L));
    }

    @Test
    public void newUserDaysAreCountedFromTheFirstStart() {
        long threeDaysAgo = System.currentTimeMillis() - 3 * DAY;
        // Three days have passed, so it is after 2 days but not after 4, and before 4 but not
        // before 2.
        assertTrue(TimeUtil.isAfterDays(threeDaysAgo, 2));
        assertFalse(TimeUtil.isBeforeDays(threeDaysAgo, 2));
        assertFalse(TimeUtil.isAfterDays(threeDaysAgo, 4));
        assertTrue(TimeUtil.isBeforeDays(threeDaysAgo, 4));
    }
}
