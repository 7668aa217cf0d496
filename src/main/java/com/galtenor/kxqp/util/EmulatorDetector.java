package com.galtenor.kxqp.util;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class EmulatorDetector {

    private static Method systemPropertyGetMethod;

    public static boolean isEmulator() {
        // Both Build fields are null-checked before comparing, and they must match exactly,
        // including case.
        boolean isYiwan = Build.BRAND != null && Build.BRAND.equals("Yiwan") && Build.DEVICE != null && Build.DEVICE
                .equals("Yiwan");

        // Each property defaults to an empty string, so the comparisons and startsWith calls below
        // never receive null from a failed read.
        String deviceInfo = EmulatorDetector.getSystemProperty("ro.product.device", "");
        String brandInfo = EmulatorDetector.getSystemProperty("ro.product.brand", "");
        String productNameInfo = EmulatorDetector.getSystemProperty("ro.product.name", "");
        String oemInfo = EmulatorDetector.getSystemProperty("ro.product.oem", "");
        boolean isDroid4X = "Droid4X".equalsIgnoreCase(deviceInfo);
        boolean isTencentVbox = "tencent".equalsIgnoreCase(brandInfo) && "vbox86tp".equalsIgnoreCase(deviceInfo);
        boolean isHlteatt = "hlteatt".equalsIgnoreCase(deviceInfo)
                && "samsung".equalsIgnoreCase(brandInfo)
                && "hlteuc".equalsIgnoreCase(productNameInfo);
        // Unlike the other checks, this prefix match is case-sensitive.
        boolean isITools = deviceInfo.startsWith("iTools") && productNameInfo.startsWith("iTools");
        boolean isCancro = "cancro".equalsIgnoreCase(deviceInfo)
                && "cancro".equalsIgnoreCase(productNameInfo);
        boolean is51mnq = "51mnq".equalsIgnoreCase(oemInfo);

        // 文件检测全部执行, 不提前返回
        boolean isNox = isNoxEmulator();
        boolean isVboxPci = isVboxPciEmulator();
        boolean isDuowan = isDuowanEmulator();
        boolean isMicrovirt = isMicrovirtEmulator();

        return isYiwan || isDroid4X || isTencentVbox || isHlteatt || isITools || isCancro || is51mnq
                || isNox || isVboxPci || isDuowan || isMicrovirt;
    }

    /**
     * 通过反射读取系统属性, 失败时返回默认值
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // The reflected method is resolved once and cached. Later calls reuse it.
            if (EmulatorDetector.systemPropertyGetMethod == null) {
                Class<?> clz = Class.forName("android.os.SystemProperties");
                EmulatorDetector.systemPropertyGetMethod = clz.getDeclaredMethod("get",
                        String.class, String.class);
                EmulatorDetector.systemPropertyGetMethod.setAccessible(true);
            }
            // The method is static, so it is invoked with a null receiver. The default value is
            // passed on to the platform call as well.
            value = (String) EmulatorDetector.systemPropertyGetMethod.invoke(null, key, defaultValue);
        } catch (Exception e) {
            // If the lookup or call fails, the caller gets defaultValue.
            Log.w("", "getSystemProperties failed", e);
        }
        return value;
    }

    /**
     * 夜神模拟器
     */
    private static boolean isNoxEmulator() {
        File SpeedupFile = new File("/system/bin/noxspeedup");
        File LoginCode = new File("/dev/vboxguest");
        long SpeedupFileTime = SpeedupFile.lastModified();
        long LoginCodeTime = LoginCode.lastModified();
        Log.d("", "r1 time:" + SpeedupFileTime + "r2 time:" + LoginCodeTime);
        // lastModified returns 0 for a missing or unreadable path, so a value above 0 means the
        // file is present. Both files must be present.
        boolean ret = SpeedupFileTime > 0 && LoginCodeTime > 0;
        if (ret) {
            Log.d("", "is yeshen");
        }
        return ret;
    }

    /**
     * 天天模拟器
     */
    private static boolean isVboxPciEmulator() {
        File VboxpcivFile = new File("/dev/vboxpci");
        File VboxLoginCode = new File("/dev/vboxpciv");
        long VboxpcivFileTime = VboxpcivFile.lastModified();
        long VboxLoginCodeTime = VboxLoginCode.lastModified();
        Log.d("", "r1 time:" + VboxpcivFileTime + "r2 time:" + VboxLoginCodeTime);
        boolean ret = VboxpcivFileTime > 0 && VboxLoginCodeTime > 0;
        if (ret) {
            Log.d("", "is tiantian");
        }
        return ret;
    }

    /**
     * 多玩模拟器
     */
    private static boolean isDuowanEmulator() {
        File VboxGuestPropertyFile = new File("/system/bin/VBoxGuestProperty");
        long VboxGuestPropertyTime = VboxGuestPropertyFile.lastModified();
        Log.d("", "r time:" + VboxGuestPropertyTime);
        // A single marker file is enough for this check.
        boolean ret = VboxGuestPropertyTime > 0;
        if (ret) {
            Log.d("", "is duowan");
        }
        return ret;
    }

    /**
     * 逍遥模拟器
     */
    private static boolean isMicrovirtEmulator() {
        File SpeedupFile = new File("/system/bin/microvirt-prop");
        File LoginCode = new File("/system/bin/microvirt-vbox-sf");
        long SpeedupFileTime = SpeedupFile.lastModified();
        long LoginCodeTime = LoginCode.lastModified();
        Log.d("", "r1 time:" + SpeedupFileTime + "r2 time:" + LoginCodeTime);
        // Both marker files are required, just as in the other two-file checks.
        boolean ret = SpeedupFileTime > 0 && LoginCodeTime > 0;
        if (ret) {
            Log.d("", "is xiaoyao");
        }
        return ret;
    }
}
