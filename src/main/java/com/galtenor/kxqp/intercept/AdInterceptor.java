/*
 * Returns true only while ads are enabled, the stored user_status flag is still true and the
 * new-user time falls inside the window set by check_new_user_in_a_few_days; every other case
 * returns false.
 */
package com.galtenor.kxqp.intercept;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.TimeUtil;

public class AdInterceptor implements Interceptor<Boolean>{

    private Context context;

    public AdInterceptor(Context context) {
        this.context = context;
    }

    public Boolean intercept(Chain chain) {
        Log.d("AdInterceptor", "AdInterceptor: style = " + GlobalConfigManager.getDisplayStyle(context));
        if (GlobalConfigManager.isAdEnabled(context)) {
            if (PrefsHelper.getBoolean(context, "user_phone_info", "user_status", true)) {
                // With the default of 1 free day, the after check uses 2 days and the before check
                // 1.
                int freeDays = PrefsHelper.getInt(context, "app_info", "check_new_user_in_a_few_days", 1);
                boolean afterDays = TimeUtil.isAfterDays(GlobalConfigManager.getNewUserTime(context), freeDays + 1);
                boolean beforeDays = TimeUtil.isBeforeDays(GlobalConfigManager.getNewUserTime(context), freeDays);
                DebugLog.logDebug("AdInterceptor", "intercept: days=" + freeDays + ", " + afterDays + ", "
                        + beforeDays);
                // Once the time is outside the window on either side, user_status is set to false
                // for good, so every later call returns false without checking days.
                if (afterDays) {
                    PrefsHelper.putBoolean(context, "user_phone_info", "user_status", false);
                } else if (beforeDays) {
                    PrefsHelper.putBoolean(context, "user_phone_info", "user_status", false);
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
