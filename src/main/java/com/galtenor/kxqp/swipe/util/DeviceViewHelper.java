package com.galtenor.kxqp.swipe.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.util.Helpers.DensityUtil;

import java.lang.reflect.Method;

public class DeviceViewHelper extends DensityUtil {

    /**
     * Returns true only on devices whose manufacturer string equals "vivo" and whose FtFeature
     * hook reports the feature; every reflection failure is caught and logged, so the result falls
     * back to false.
     */
    public static boolean hasNotchInScreenAtVivo(Context context) {
        boolean hasNotch = false;
        try {
            if (TextUtils.equals(PhoneInfoUser.getManufacturer(), "vivo")) {
                ClassLoader cl = context.getClassLoader();
                // Loaded by name through the context's class loader because the class exists only
                // in that vendor's framework, not in the public SDK.
                Class FtFeature = cl.loadClass("android.util.FtFeature");
                Method get = FtFeature.getMethod("isFeatureSupport", int.class);
                // feature flag 0x20 asks whether the screen has a notch
                hasNotch = (boolean) get.invoke(FtFeature, 0x00000020);
            }
        } catch (ClassNotFoundException e) {
            Log.e("hasNotchInScreenAtVoio", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("hasNotchInScreenAtVoio", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("hasNotchInScreenAtVoio", "hasNotchInScreen Exception");
        } catch (Throwable throwable) {
        }
        return hasNotch;
    }

    /**
     * 获取String字符串
     *
     * @param context 上下文
     * @param resid   字符串的id
     * @return String字符串
     */
    public static String getStringOfId(Context context, int resid) {
        // A null context or a zero resource id yields an empty string instead of throwing.
        if (context == null || resid == 0) {
            Log.e("ConvertData", "getStringOfId: context is null or resId is 0");
            return "";
        }
        return String.valueOf(context.getResources().getText(resid));
    }

    /**
     * Always returns null, so callers must cope with a null typeface.
     */
    public static Typeface getTypeface(Context context) {
        return null;
    }
}
