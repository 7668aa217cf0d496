package com.galtenor.kxqp.ui;

import android.app.ActivityManager;
import android.os.Build;

/**
 * Build and process state flags read across the app. This build ships the standard flavour: the
 * alternate themes, styles, lite/new UIs and VIP tab variants are off, pay is on (the app sells
 * VIP), and the nav guide and privacy-retain dialog follow GlobalConfigManager alone.
 */
public class AppStateHelper {

    private static boolean sHuaweiDevice = checkHuaweiDevice();

    private static boolean checkHuaweiDevice() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Re-reads the device flags (called when the ad config turns ads off).
     */
    public static void refreshState() {
        sHuaweiDevice = checkHuaweiDevice();
    }

    public static boolean isHuaweiDevice() {
        return sHuaweiDevice;
    }

    public static boolean isHuaweiSdkAllowed() {
        return sHuaweiDevice;
    }

    /**
     * True while this process hosts the screen the user sees.
     */
    public static boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isActivated() {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isPayEnabled() {
        return true;
    }

    public static boolean isVipTabEnabled() {
        return false;
    }

    public static boolean isNavDisplay() {
        return false;
    }

    public static boolean shouldKeepGuide() {
        return false;
    }

    public static boolean isPrivacyRetainEnabled() {
        return false;
    }

    public static boolean isPrivacyRetainForced() {
        return false;
    }

    public static boolean isAlternateTheme() {
        return false;
    }

    public static boolean isDarkMode() {
        return false;
    }

    public static boolean useDarkTitleStyle() {
        return false;
    }

    public static boolean isNewUi() {
        return false;
    }

    public static boolean isLiteUi() {
        return false;
    }

    public static boolean isNewStyle() {
        return false;
    }

    public static boolean isStyleOne() {
        return false;
    }

    public static boolean isStyleTwo() {
        return false;
    }
}
