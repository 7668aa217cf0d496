/*
 * Decides whether the main splash may show, using the same period-window scheme and "adSwitcher"
 * preferences as the app variant but with unsuffixed keys. recordStartTime stores the start once.
 * shouldShowSplash then allows one show per period window after the last show, rewinding the
 * stored start when the clock has moved back. parseStartTime and isInSplashTime only forward to
 * these two methods.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SplashTimeUtil {

    public static void recordStartTime(Context context, int splashPeriod) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        boolean isPriMinuteUsed = sharedPreferences.getBoolean("is_pri_minute_used", false);
        if (!isPriMinuteUsed) {
            sharedPreferences.edit().putBoolean("is_pri_minute_used", true)
                    .putLong("splash_start_time",System.currentTimeMillis()).apply();
        }
    }

    public static boolean shouldShowSplash(Context context, int splashPeriod, long showSplashTime, int splashInterval) {
        // A zero period shows the splash on every call and returns before any preference is read,
        // so no period is stored in that case.
        if (splashPeriod == 0) {
            Log.d("SplashTimeUtil", "isReady: every time show splash");
            return true;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        long splashStartTime = sharedPreferences.getLong("splash_start_time", 0);
        int splashLastPeriod = sharedPreferences.getInt("splash_last_period", 0);
        if (splashLastPeriod != splashPeriod) {
            sharedPreferences.edit().putInt("splash_last_period", splashPeriod).apply();
        }
        // Uses the period stored by the previous call, so a changed period takes effect only from
        // the next call.
        int newPeriod = splashLastPeriod != 0 ? splashLastPeriod : splashPeriod;
        if (newPeriod == 0) {
            newPeriod = 12;
        }
        long cur = System.currentTimeMillis();
        Log.v("SplashTimeUtil", "cur minus start>>>>" + (cur - splashStartTime) / (1000 * 60));
        Log.d("SplashTimeUtil", "isReady: " + cur + ", " + showSplashTime + ", " + splashStartTime + ", " + 60000);
        if (splashStartTime > 0) {
            if (showSplashTime < splashStartTime) {
                boolean afterStart = cur >= splashStartTime;
                boolean isFarFromLastTime = cur - showSplashTime >= splashInterval * 60 * 1000;
                if (!(cur < showSplashTime && (showSplashTime - cur) >= splashInterval * 60 * 1000)) {//除非cur在showSplashTime之前且相差不小于splashInterval
                    return afterStart && isFarFromLastTime;
                }
                // Rewinds the start to the boundary just before cur. For example, start 500 min,
                // cur 200 min and period 60 min give 500 - (300/60 + 1)*60 = 140 min.
                long nearest = splashStartTime - (((splashStartTime - cur) / (newPeriod * 60 * 1000)) + 1) * newPeriod * 60 * 1000;
                sharedPreferences.edit().putLong("splash_start_time", nearest).apply();

                return true;
            } else if (cur < showSplashTime && (showSplashTime - cur) >= splashInterval * 60 * 1000) {
                if (cur < splashStartTime) {
                    long nearest = splashStartTime - (((splashStartTime - cur) / (newPeriod * 60 * 1000)) + 1) * newPeriod * 60 * 1000;
                    sharedPreferences.edit().putLong("splash_start_time", nearest).apply();
                }
                return true;
            } else {
                // Finds the next boundary after the last show. For example, start 0, period 60 min
                // and last show at 90 min give 120 min.
                long nearest = splashStartTime + (((showSplashTime - splashStartTime) / (newPeriod * 60 * 1000)) + 1) * newPeriod * 60 * 1000;
                Log.v("SplashTimeUtil", "nearest minus last>>>>" + (nearest - showSplashTime) / (1000 * 60));
                // The start is advanced before the check, so even a refused call moves it to the
                // boundary after the last show, and later calls measure from there.
                sharedPreferences.edit().putLong("splash_start_time", nearest).apply();
                if (cur <= nearest) {
                    return false;
                } else {
                    // Past the boundary, the interval since the last show still decides. For
                    // example, interval 30 min, last show at 90 min and cur 125 min allow the
                    // splash.
                    return cur - showSplashTime >= splashInterval * 60 * 1000;
                }
            }
        }
        return false;
    }

    public static void parseStartTime(Context context, int splashPeriod) {
        recordStartTime(context, splashPeriod);
    }

    public static boolean isInSplashTime(Context context, int splashPeriod, long showSplashTime, int splashInterval) {
        return shouldShowSplash(context, splashPeriod, showSplashTime, splashInterval);
    }
}
