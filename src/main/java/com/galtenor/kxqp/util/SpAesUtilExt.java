/*
 * Extends the encrypted preference helper with a time-limited multi-icon setting. Its
 * getMultiIconOpen override returns the stored value, but reports an enabled icon as -1 on
 * compatible devices for non-members. That happens once three days have passed since the icon was
 * first enabled. Callers must use getExtInstance to get this behaviour, because
 * SpAesUtil.getInstance returns the base class.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.pay.VipManager;

public class SpAesUtilExt extends SpAesUtil{

    private static SpAesUtilExt instance2;

    private SpAesUtilExt(){

    }

    public static SpAesUtil getExtInstance() {
        if (instance2 == null) {
            synchronized (SpAesUtilExt.class) {
                if (instance2 == null) {
                    instance2 = new SpAesUtilExt();
                }
            }
        }
        return instance2;
    }

    @Override
    public int getMultiIconOpen(Context context) {
        Log.d("SPAESUtilExt", "getMultiIconOpen: ");
        final int multi;
        // Reads in multi-process mode from API 11 on, so a value written by another process is
        // seen.
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 11) {
            multi = Context.MODE_MULTI_PROCESS;
        } else {
            multi = Context.MODE_PRIVATE;
        }
        SharedPreferences sp = context.getSharedPreferences("private_toggle", multi);
        int isOpen = sp.getInt("multi", -1);
        //如果设备兼容，且引擎开关为开
        if (GameUtil.isCompatDevice(context) && isOpen == 1) {
            //未vip且试用期已过，置为-1，不开启
            if (!VipManager.isVipWithRefresh(context) && isMultiIconExpired(context)) {
                // Reached only when the device is compatible, the stored value is 1, the member
                // check fails and the period has expired. The member check runs first, so expiry
                // is read only for non-members, and the stored value itself is not changed.
                isOpen = -1;
            }
        }
        return isOpen;
    }

    /**
     * The limit is 259,200,000 ms. A stored time of 0 (never enabled) gives a gap equal to the
     * current time, so it counts as expired. Math.abs also treats a stamp 3 or more days in the
     * future as expired.
     */
    public boolean isMultiIconExpired(Context context) {
        long now = System.currentTimeMillis();
        long before = getMultiIconFirstShowTime(context);//首次执行开引擎icon开启的时间
        long limit = 3L * 24 * 60 * 60 * 1000;//试用期为3天
        long gap = Math.abs(now - before);
        return gap >= limit;
    }
}
