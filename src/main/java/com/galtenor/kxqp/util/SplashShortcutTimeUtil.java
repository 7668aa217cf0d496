/*
 * Decides whether the shortcut splash may show, using its own "_shortcut" start-time keys in the
 * "adSwitcher" preferences. Unlike the other splash utilities, it never writes the start time or
 * period back. It measures where the last show falls among period windows counted forwards or
 * backwards from the stored start. It allows a new show once the current time has left that window
 * and more than the interval has passed. A zero period always allows the splash, and without a
 * recorded start it never does.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

//快捷方式专用广告
public class SplashShortcutTimeUtil {

    /**
     * Records the start once, as the app variant does, but under separate keys so the two
     * schedules never share a start.
     */
    public static void recordStartTime(Context context, int splashPeriod) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        boolean isPriMinuteUsed = sharedPreferences.getBoolean("is_pri_minute_used_shortcut", false);
        if (!isPriMinuteUsed) {
            sharedPreferences.edit().putBoolean("is_pri_minute_used_shortcut", true)
                    .putLong("splash_start_time_shortcut",System.currentTimeMillis()).apply();
        }
    }

    public static boolean shouldShowSplash(Context context, int splashPeriod, long showSplashTime, int splashInterval) {

        if (splashPeriod == 0) {
            return true;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        long splashStartTime = sharedPreferences.getLong("splash_start_time_shortcut", 0);

        Log.d("SplashShortcutTimeUtil", "splashLastPeriod = " + splashPeriod);

        long cur = System.currentTimeMillis();
        Log.v("SplashShortcutTimeUtil", "splashStartTime = " + splashStartTime + ", lastTime = " + showSplashTime + ", cur = " + cur
                + ", start last diff >>>>" + Math.abs(showSplashTime - splashStartTime) / (1000 * 60));

        double curPeriodTime = 0;
        try {
            if (cur > splashStartTime) {
                curPeriodTime = Math.floor((cur - splashStartTime) * 1.0 / (splashPeriod * 60 * 1000));
            } else {
                curPeriodTime = Math.ceil((splashStartTime - cur) * 1.0 / (splashPeriod * 60 * 1000));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (splashStartTime > 0) {
            // When the last show is after the start, periodTime is its fractional number of
            // periods. For example, start 0, period 60 min and last show at 90 min give 1.5.
            if (showSplashTime > splashStartTime) {
                //上次终端时间再起始时间右边，找到右边周期
                double periodTime = (showSplashTime - splashStartTime) * 1.0 / (splashPeriod * 60 * 1000);//上次终端时间右边最近的周期区间
                Log.d("SplashShortcutTimeUtil", "periodTime > = " + periodTime);

                // The gap must be strictly more than the interval in either direction; an equal
                // gap refuses the splash.
                if (Math.abs(cur - showSplashTime) > splashInterval * 60 * 1000) {//和上次展示时间相差超过间隔
                    if (cur - showSplashTime > 0) {
                        // Rounding up gives the end of the last show's window: 1.5 becomes 2, so
                        // the boundary is 120 min, cur 130 allows and cur 110 refuses. If the last
                        // show sits exactly on a boundary, ceil leaves it there and only the
                        // interval decides.
                        double ceil = Math.ceil(periodTime);//向大取周期
                        Log.d("SplashShortcutTimeUtil", "ceil >= " + ceil);
                        if (cur > splashStartTime + 60 * ceil * 1000 * splashPeriod) {//当前时间偏右的区间
                            Log.d("SplashShortcutTimeUtil", "lastTime右边最近的区间 > 区间" + ceil);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        //当前时间偏左的区间
                        double floor = Math.floor(periodTime);
                        Log.d("SplashShortcutTimeUtil", "floor = " + floor);
                        if (cur < splashStartTime + 60 * floor * 1000 * splashPeriod) {
                            Log.d("SplashShortcutTimeUtil", "lastTime左边最近的区间 > 区间" + floor);
                            return true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else {

                //上次终端时间再起始时间左边，找到左边周期
                double periodTime = (splashStartTime - showSplashTime) * 1.0 / (splashPeriod * 60 * 1000);//上次终端时间左边最近的周期区间
                Log.d("SplashShortcutTimeUtil", "periodTime < = " + periodTime);

                if (Math.abs(cur - showSplashTime) > splashInterval * 60 * 1000) {//和上次展示时间相差超过间隔
                    // Rounding down gives the boundary nearer the start, 1000 - 60 = 940 min, and
                    // any cur later than that allows the splash.
                    double floor = Math.floor(periodTime);//向小取周期
                    Log.d("SplashShortcutTimeUtil", "floor = " + floor);
                    if (cur > splashStartTime - 60 * floor * 1000 * splashPeriod) {
                        Log.d("SplashShortcutTimeUtil", "lastTime 右边最近的区间 < 区间" + floor);
                        return true;
                    } else {
                        //cur < splashStartTime - 60 * floor * 1000 * splashPeriod时候，看是否在上个周期之外
                        double ceil = Math.ceil(periodTime);
                        if (cur < splashStartTime - 60 * ceil * 1000 * splashPeriod) {
                            Log.d("SplashShortcutTimeUtil", "lastTime 左边最近的区间 < 区间" + ceil);
                            return true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}
