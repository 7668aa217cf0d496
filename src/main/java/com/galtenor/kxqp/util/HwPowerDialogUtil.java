/*
 * Answers whether a battery-optimization dialog is needed: it only logs the package and device
 * details, runs the callback at once if given, and always returns false.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.galtenor.kxqp.info.PhoneInfoUser;

public class HwPowerDialogUtil {
    /**
     * 检测是否要显示华为电池优化弹窗
     */
    public static boolean needShowHwPowerDialog(Activity context, String pkg, Callback callback) {
        Log.d("HwPowerManagerUtil", "checkNeedShowDialogForHwPower: " + pkg +
                ",brand = " + PhoneInfoUser.getBrand() + ", " + PhoneInfoUser.getDeviceModel() + ", " + Build.VERSION.SDK_INT);
        if (callback != null){
            callback.onDone();
        }
        return false;
    }

    /**
     * Run synchronously on the caller's thread before needShowHwPowerDialog returns.
     */
    public interface Callback {
        void onDone();
    }
}
