/*
 * Reports device facts for other screens and reports: the CPU hardware name and total RAM parsed
 * from /proc, maker and model checks, SIM ids, and network and locale gates for ads, coupons and
 * downloads. Most methods wrap inherited DeviceInfo getters. The maker, brand and model strings
 * are cached in static fields on first use. isMemoryLessThan4G depends on the text format of
 * getMemoryInfo, and the ad, coupon and download checks combine isNetworkAvailable,
 * isDomesticDevice, an emulator check and a user setting.
 */
package com.galtenor.kxqp.info;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhoneInfoUser extends DeviceInfo {


    /**
     * Cached on first non-empty read; an empty result is fetched again on the next check.
     */
    private static String manufacturer;
    private static String brand;
    private static String model;

    // 华为特定机型型号
    private static final List<String> huaweiModels= Arrays.asList("HRY-AL00", "HRY-TL00",
            "DUA-AL00", "DUA-TL00", "DRA-AL00", "DRA-TL00");

    /**
     * 获取 当前的cpu 的名字。
     */
    public static String getCpuName ( ) {

        // Stays null if the file can't be read or no "Hardware" line exists.
        String cpuName = null;
        BufferedReader bufferedReader = null;
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);
            Map<String, String> infoMap = new HashMap<>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // "Hardware    : amlogikirin980"会被转换为数组:
                // str[0]="Hardware    "; str[1]="amlogikirin980"
                String[] str = line.split(":\\s+", 2);
                // Lines whose colon has no whitespace after it, or whose key is blank, are
                // skipped. The split limit of 2 keeps any later colons in the value. A repeated
                // key keeps its last value.
                if (str.length > 1 && str[0] != null && !TextUtils.isEmpty(str[0].trim())) {
                    infoMap.put(str[0].trim(), str[1].trim());
                }
            }
            Log.d("PhoneInfoUser", "getCpuName: infoMap size = " + infoMap.size());

            //例如：Hardware    : MT6572
            cpuName = infoMap.get("Hardware");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close errors are swallowed so they can't hide the result.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }
        Log.d("PhoneInfoUser", "getCpuName: cpuName = " + cpuName);
        return cpuName;
    }


    /**
     * 获取系统总运行内存
     *
     * @param forShow 显示到页面上
     */
    public static String getMemoryInfo(boolean forShow) {
        long size = 0;

        BufferedReader bufferedReader = null;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            bufferedReader = new BufferedReader(fileReader, 8192);
            // Only the first line is read, taken as "MemTotal: N kB", so str[1] is the size in kB;
            // any failure leaves size at 0.
            String line = bufferedReader.readLine();
            String[] str = line.split("\\s+");
            size = Long.valueOf(str[1]);
        } catch (Exception e) {

        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }

        String result;
        if (forShow) {
            // Display form is always GB, e.g. 3891200 kB / 1024 / 1024 gives "3.71GB".
            return String.format(Locale.ENGLISH, "%.2fGB", size / 1024F / 1024F);
        } else {
            // The thresholds apply to the kB count: 512 gives "512KB", 2048 gives "2MB" (integer
            // division), and 1572864 gives "1.50GB".
            if (size < 1024) {
                result = String.valueOf(size) + "KB";
            } else if (size < 1024 * 1024) {
                result = String.valueOf(size / 1024) + "MB";
            } else {
                result = String.format(Locale.ENGLISH, "%.2fGB", size / 1024F / 1024F);
            }
            return result;
        }
    }

    /**
     * 是否小于等于4G内存
     */
    public static boolean isMemoryLessThan4G(Context context) {
        boolean isLessThan4G = false;
        String memoryInfo = PhoneInfoUser.getMemoryInfo(true);
        Log.d("PhoneInfoUser", "memoryLessThan4G: " + memoryInfo);
        // getMemoryInfo(true) always ends in "GB", so the GB branch decides: "4.00GB" gives true
        // and "5.60GB" false. A failed read yields "0.00GB" and so true.
        if (memoryInfo.endsWith("GB")) {
            float memGB = Float.parseFloat(memoryInfo.substring(0, memoryInfo.indexOf("GB")));
            float originMem = 4.0f;
            if (memGB <= originMem) {
                isLessThan4G = true;
            }

        } else if (memoryInfo.endsWith("MB") || memoryInfo.endsWith("KB")) {
            isLessThan4G = true;
        }

        return isLessThan4G;
    }

    /**
     * 是否华为设备
     */
    public static boolean isHuaweiPhone() {
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = getManufacturer();
        }

        if (TextUtils.isEmpty(brand)) {
            brand = getBrand();
        }

        boolean isHuawei = false;
        // Either field may carry the maker name; the case of the letters is ignored.
        if ("huawei".equalsIgnoreCase(manufacturer) || "huawei".equalsIgnoreCase(brand)) {
            isHuawei = true;
        }

        Log.d("PhoneInfoUser", "isHuaweiPhone: " + isHuawei);

        return isHuawei;
    }

    /**
     * 是否特定华为手机
     */
    public static boolean isHuaweiModel() {
        if (TextUtils.isEmpty(model)) {
            model = getModel();
        }

        boolean huaweiModel = false;
        // An exact, case-insensitive match against the six listed model codes; a null model
        // matches none.
        for (String hw : huaweiModels) {
            if (hw.equalsIgnoreCase(model)) {
                huaweiModel = true;
                break;
            }
        }

        Log.d("PhoneInfoUser", "isHuaweiModel: " + huaweiModel);
        return huaweiModel;
    }


    // ---- device facts other screens and reports read

    /** The device's name as another phone shows it in a data move: its model. */
    public static String getDeviceName() {
        return getModel();
    }

    /** The maker shown beside the device name in a data move. */
    public static String getDeviceInfo() {
        return getBrand();
    }

    public static String getDeviceModel() {
        return getBrand() + " " + getModel();
    }

    public static String getPlatform() {
        return "android_" + getRelease();
    }

    public static String getSystemVersion(Context context) {
        // Build.DISPLAY is the build's display id; the release string is used only if it is null.
        return android.os.Build.DISPLAY == null ? getRelease() : android.os.Build.DISPLAY;
    }

    public static String getBasebandVersion(Context context) {
        String radio = android.os.Build.getRadioVersion();
        // A null radio version becomes "", so callers never get null.
        return radio == null ? "" : radio;
    }

    public static String getPhone(Context context) {
        return getPhoneNumber(context);
    }

    /** The advertising id the OAID SDK gave, "" before it answered. */
    public static String getAaaId(Context context) {
        return DualaidApkInfoUser.getOAID(context);
    }

    /** The ids of each SIM slot that can be read; the first one alone on older systems. */
    public static String[] getImeis(Context context) {
        List<String> list = getImeiList(context);
        // An empty list gives an empty array, never null.
        return list.toArray(new String[0]);
    }

    @android.annotation.SuppressLint({"HardwareIds", "MissingPermission"})
    public static List<String> getImeiList(Context context) {
        List<String> list = new java.util.ArrayList<>();
        try {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei(slot) needs API 26, so older systems skip to the single-id fallback. Empty
            // and duplicate ids are dropped, and an exception such as a missing permission is
            // logged, keeping what was gathered so far.
            if (tm != null && android.os.Build.VERSION.SDK_INT >= 26) {
                for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
                    String id = tm.getImei(slot);
                    if (!TextUtils.isEmpty(id) && !list.contains(id)) {
                        list.add(id);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("PhoneInfoUser", "getImeiList: " + e);
        }
        // Only when no slot gave an id; the result can still be an empty list.
        if (list.isEmpty()) {
            String imei = getImei(context);
            if (!TextUtils.isEmpty(imei)) {
                list.add(imei);
            }
        }
        return list;
    }

    public static String getNetType(Context context) {
        return getNetworkType(context);
    }

    public static String getScreen(Context context) {
        return getScreenInfo(context);
    }

    public static String getScreenSize(Context context) {
        return getScreenInfo(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return isWifi(context);
    }

    /** A device set to Chinese in mainland China. */
    public static boolean isDomesticDevice(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // An empty country counts as mainland: zh with no country gives true, zh_TW gives false.
        return "zh".equals(locale.getLanguage()) && ("CN".equals(locale.getCountry()) || TextUtils.isEmpty(locale.getCountry()));
    }

    /** Ads show on a real device that is online. */
    public static boolean canShowAd(Context context) {
        return isNetworkAvailable(context) && !com.galtenor.kxqp.util.EmulatorDetector.isEmulator();
    }

    public static boolean shouldShowAd(Context context) {
        return canShowAd(context);
    }

    public static boolean isAdAwardEnabled(Context context) {
        // Needs both an ad-capable device and the domestic locale.
        return canShowAd(context) && isDomesticDevice(context);
    }

    public static boolean isCouponSupported(Context context) {
        // Unlike the ad checks, this one does not check for an emulator.
        return isNetworkAvailable(context) && isDomesticDevice(context);
    }

    /** The multi-app dialog needs the screen room of a phone held upright (at least 480dp high). */
    public static boolean canShowMultiDialog(Context context) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp, e.g. 1920 px at density 3 is 640 dp (true), while
        // 1080 px at density 3 is 360 dp (false).
        return dm.heightPixels / dm.density >= 480;
    }

    /** A clone package is downloaded on Wi-Fi, or online when the user allowed mobile data. */
    public static boolean canDownloadMulti(Context context) {
        // && binds tighter than ||, so Wi-Fi alone suffices; otherwise the device must be online
        // and the "download_on_mobile" setting, false by default, must be on.
        return isWifi(context) || isNetworkAvailable(context)
                && com.galtenor.kxqp.common.PrefsHelper.getBoolean(context, "settings", "download_on_mobile", false);
    }

}
