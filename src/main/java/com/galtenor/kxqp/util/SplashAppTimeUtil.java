/*
 * Decides whether the app-launch splash may show, using a start time and a period kept in the
 * "adSwitcher" preferences under the "_app" keys. recordStartTime must run first. Until it stores
 * a start time, shouldShowSplash returns false unless the period is zero. A show is allowed once
 * per period window counted from the start time, and only after the interval in minutes has passed
 * since the last show. When the clock has moved back, the stored start is rewound to a period
 * boundary before the current time.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SplashAppTimeUtil {

    /**
     * Stores the current time as the start only on the first call, guarded by the flag.
     * splashPeriod is not read, so later calls never move the start from here.
     */
    public static void recordStartTime(Context context, int splashPeriod) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        boolean isPriMinuteUsed = sharedPreferences.getBoolean("is_pri_minute_used_app", false);
        if (!isPriMinuteUsed) {
            sharedPreferences.edit().putBoolean("is_pri_minute_used_app", true)
                    .putLong("splash_start_time_app",System.currentTimeMillis()).apply();
        }
    }

    public static boolean shouldShowSplash(Context context, int splashPeriod, long showSplashTime, int splashInterval) {
        if (splashPeriod == 0) {
            return true;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        long splashStartTime = sharedPreferences.getLong("splash_start_time_app", 0);
        int splashLastPeriod = sharedPreferences.getInt("splash_last_period_app", 0);
        // The new period is saved for the next call, but this call still computes with the
        // previously stored one. The passed period is used only when none was stored yet.
        if (splashLastPeriod != splashPeriod) {
            sharedPreferences.edit().putInt("splash_last_period_app", splashPeriod).apply();
        }
        int newPeriod = splashLastPeriod != 0 ? splashLastPeriod : splashPeriod;
        if (newPeriod == 0) {
            newPeriod = 12 * 60;
        }
        long cur = System.currentTimeMillis();
        Log.v("SplashAppTimeUtil", "splashStartTime = " + splashStartTime + ", lastTime = " + showSplashTime + ", cur = " + cur
                + ", cur minus start>>>>" + (cur - splashStartTime) / (1000 * 60));
        if (splashStartTime > 0) {
            if (showSplashTime < splashStartTime) {
                boolean afterStart = cur >= splashStartTime;
                boolean isFarFromLastTime = cur - showSplashTime >= splashInterval * 60 * 1000;
                // The code falls through to rewind the start only when the current time is at
                // least the interval before the last show, meaning the clock went back.
                if (!(cur < showSplashTime && (showSplashTime - cur) >= splashInterval * 60 * 1000)) {//除非cur在showSplashTime之前且相差不小于splashInterval
                    return afterStart && isFarFromLastTime;
                }
                // Rewinds the start by whole periods to the last boundary strictly before cur. For
                // example, start 1000 min, cur 700 min and period 120 min give 1000 - (300/120 +
                // 1)*120 = 640 min.
                long nearest = splashStartTime - (((splashStartTime - cur) / (newPeriod * 60 * 1000)) + 1) * newPeriod * 60 * 1000;
                sharedPreferences.edit().putLong("splash_start_time_app", nearest).apply();

                return true;
            } else if (cur < showSplashTime && (showSplashTime - cur) >= splashInterval * 60 * 1000) {
                if (cur < splashStartTime) {
                    long nearest = splashStartTime - (((splashStartTime - cur) / (newPeriod * 60 * 1000)) + 1) * newPeriod * 60 * 1000;
                    sharedPreferences.edit().putLong("splash_start_time_app", nearest).apply();
                }
                return true;
            } else {
                // Finds the next boundary after the last show. For example, start 0, period 60 min
                // and last show at 90 min give 0 + (90/60 + 1)*60 = 120 min.
                long nearest = splashStartTime + (((showSplashTime - splashStartTime) / (newPeriod * 60 * 1000)) + 1) * newPeriod * 60 * 1000;
                Log.v("SplashAppTimeUtil", "nearest minus last>>>>" + (nearest - showSplashTime) / (1000 * 60));
                // The start moves to that boundary only when the splash is allowed, so a refused
                // call leaves the stored start untouched.
                if (cur <= nearest || cur - showSplashTime < splashInterval * 60 * 1000) {
                    return false;
                }
                sharedPreferences.edit().putLong("splash_start_time_app", nearest).apply();
                return true;
            }
        }
        return false;
    }
}
