/*
 * Gathers the numbers and strings that describe the app and the device. The top-level getters
 * forward to ChannelInfo, which takes channel ids and build versions from GameUtilBuild and the
 * apk version from the package manager. DeviceInfo reads Build fields, the secure settings, the
 * telephony service and the connectivity service; the identity and network reads catch their
 * failures and give "", null or false instead of throwing. Its state is the imei cached in memory
 * and the device id written once to the "device_info" preferences.
 */
package com.galtenor.kxqp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.galtenor.app.GameUtilBuild;

import java.net.URLEncoder;

/**
 * The app's version and channel numbers ({@link ChannelInfo}), the device's identity and state
 * ({@link DeviceInfo}) and the encoding of values put into request urls ({@link StringEncoder}).
 */
public class VersionInfo {

    /**
     * The six static getters here only forward to the ChannelInfo methods of the same name, so
     * ChannelInfo's rules hold for them.
     */
    public static int getApkVersion(Context context) {
        return ChannelInfo.getApkVersion(context);
    }

    public static int getCompVersion(Context context) {
        return ChannelInfo.getCompVersion(context);
    }

    public static int getMainVersion(Context context) {
        return ChannelInfo.getMainVersion(context);
    }

    public static int getOTAVersion(Context context) {
        return ChannelInfo.getOTAVersion(context);
    }

    public static int getApkMainCh(Context context) {
        return ChannelInfo.getApkMainCh(context);
    }

    public static int getApkSubCh(Context context) {
        return ChannelInfo.getApkSubCh(context);
    }

    /** Channel ids and version numbers; the channel ids and the build's versions come from GameUtilBuild. */
    public static class ChannelInfo {

        /**
         * The channel and version getters up to getCurrentMainVersion return whatever
         * GameUtilBuild gives for the context, unchanged.
         */
        public static int getMainChId(Context context) {
            return GameUtilBuild.getMainChId(context);
        }

        public static int getSubChId(Context context) {
            return GameUtilBuild.getSubChId(context);
        }

        public static int getApkMainCh(Context context) {
            return GameUtilBuild.getApkMainCh(context);
        }

        public static int getApkSubCh(Context context) {
            return GameUtilBuild.getApkSubCh(context);
        }

        public static int getOTAVersion(Context context) {
            return GameUtilBuild.getOTAVersion(context);
        }

        public static int getCompVersion(Context context) {
            return GameUtilBuild.getCompVersion(context);
        }

        public static int getMainVersion(Context context) {
            return GameUtilBuild.getMainVersion(context);
        }

        public static String getCurrentMainVersion(Context context) {
            return GameUtilBuild.getCurrentMainVersion(context);
        }

        /**
         * Flags 0 asks for the basic package fields only. Any exception, such as
         * NameNotFoundException, becomes null, so both callers fall back to a default.
         */
        private static PackageInfo packageInfo(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                return null;
            }
        }

        /** The installed app's versionCode, 0 when it can't be read. */
        public static int getApkVersion(Context context) {
            PackageInfo info = packageInfo(context);
            return info == null ? 0 : info.versionCode;
        }

        public static String getApkVersionName(Context context) {
            // Both a missing package and a missing versionName give "".
            PackageInfo info = packageInfo(context);
            return info == null || info.versionName == null ? "" : info.versionName;
        }
    }

    /** The device's identity, build and network state. An id that can't be read is "". */
    public static class DeviceInfo {

        /**
         * The preferences file and key that hold the first device id found; getDeviceId writes it
         * and getStoredDeviceId reads it.
         */
        private static final String PREFS = "device_info";
        private static final String KEY_DEVICE_ID = "device_id";
        /**
         * Filled by getImei(Context, boolean) and kept for the life of the process.
         * getImei(Context) never returns null, so a failed read caches "" too, and with useCache
         * that "" comes back until a call without the cache reads again.
         */
        private static String imei;

        public static String getModel() {
            // Each Build getter maps a null field to "", so callers can join the values into
            // strings without null checks.
            return Build.MODEL == null ? "" : Build.MODEL;
        }

        public static String getBrand() {
            return Build.BRAND == null ? "" : Build.BRAND;
        }

        public static String getManufacturer() {
            return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        }

        public static String getRelease() {
            return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        }

        public static String getAndroidVersion() {
            return getRelease();
        }

        public static int getSdkInt() {
            return Build.VERSION.SDK_INT;
        }

        public static int getApiLevel() {
            return Build.VERSION.SDK_INT;
        }

        public static String getSdkVersion() {
            // The API level as text, e.g. "30".
            return String.valueOf(Build.VERSION.SDK_INT);
        }

        @SuppressLint("HardwareIds")
        public static String getAndroidId(Context context) {
            try {
                // A missing value gives null, which is mapped to ""; any exception also gives "".
                String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                return id == null ? "" : id;
            } catch (Exception e) {
                return "";
            }
        }

        public static String getAid(Context context) {
            return getAndroidId(context);
        }

        @SuppressLint({"HardwareIds", "MissingPermission"})
        public static String getImei(Context context) {
            try {
                // The service can be absent, and the read can throw SecurityException without the
                // phone-state permission; both cases give "".
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String id = tm == null ? null : tm.getDeviceId();
                return id == null ? "" : id;
            } catch (Exception e) {
                return "";
            }
        }

        /** With useCache the first value read in this process is given again. */
        public static String getImei(Context context, boolean useCache) {
            if (useCache && imei != null) return imei;
            // Without the cache, each call reads again and overwrites the cached value.
            imei = getImei(context);
            return imei;
        }

        @SuppressLint({"HardwareIds", "MissingPermission"})
        public static String getImsi(Context context) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Same guards as getImei: a missing service, a null value or any exception gives
                // "".
                String id = tm == null ? null : tm.getSubscriberId();
                return id == null ? "" : id;
            } catch (Exception e) {
                return "";
            }
        }

        @SuppressLint({"HardwareIds", "MissingPermission"})
        public static String getPhoneNumber(Context context) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Same guards as getImei; a device whose SIM has no stored number gives "".
                String number = tm == null ? null : tm.getLine1Number();
                return number == null ? "" : number;
            } catch (Exception e) {
                return "";
            }
        }

        /** The imei, or the android id where the imei can't be read; the first one found is stored. */
        public static String getDeviceId(Context context) {
            String id = getImei(context);
            // The android id is read only when the imei comes back "" or null.
            if (TextUtils.isEmpty(id)) id = getAndroidId(context);
            // Writes only when the stored value is still empty, so the first id found stays
            // stored. The return is the id read now, so it can differ from the stored one: an
            // android id A stored earlier stays, while a later call that can read imei B returns
            // B.
            if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(getStoredDeviceId(context))) {
                // apply writes in the background, so the value is visible at once in this process
                // but may not yet be on disk.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        }

        public static String getStoredDeviceId(Context context) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // "" when no id has been stored yet.
            return sp.getString(KEY_DEVICE_ID, "");
        }

        /** "widthxheight" in pixels. */
        public static String getScreenInfo(Context context) {
            // The display metrics come from the context's resources; a phone at 1080 by 2340
            // pixels gives "1080x2340".
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.widthPixels + "x" + dm.heightPixels;
        }

        private static NetworkInfo activeNetwork(Context context) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing service, no active network or an exception all give null, which every
                // caller treats as offline.
                return cm == null ? null : cm.getActiveNetworkInfo();
            } catch (Exception e) {
                return null;
            }
        }

        public static boolean isNetworkAvailable(Context context) {
            NetworkInfo info = activeNetwork(context);
            return info != null && info.isConnected();
        }

        public static boolean isWifi(Context context) {
            NetworkInfo info = activeNetwork(context);
            // A wifi network that is not yet connected gives false.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        }

        /** "wifi", "mobile", another connected type's name in lower case, or "" when offline. */
        public static String getNetworkType(Context context) {
            NetworkInfo info = activeNetwork(context);
            if (info == null || !info.isConnected()) return "";
            if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "mobile";
            // Other connected types use their own name, e.g. "ETHERNET" gives "ethernet";
            // String.valueOf turns a null name into "null".
            return String.valueOf(info.getTypeName()).toLowerCase();
        }

        /** Pushes are fetched only when the device is online. */
        public static boolean canRequestPush(Context context) {
            return isNetworkAvailable(context);
        }

        /** A banner is loaded only when the device is online. */
        public static boolean canShowBanner(Context context) {
            return isNetworkAvailable(context);
        }

        /** VIP rights are not given on an emulator. */
        public static boolean isVipAllowed(Context context) {
            // Depends only on EmulatorDetector; the context is not consulted.
            return !EmulatorDetector.isEmulator();
        }

        // The fields of the payment pass-back string.
        public static int getNumericId() {
            // Each field getter here reuses a device getter: the API level, the model, the
            // manufacturer, the network type and the release.
            return Build.VERSION.SDK_INT;
        }

        public static String getInfo() {
            return getModel();
        }

        public static String getExtraInfo() {
            return getManufacturer();
        }

        public static String getContextInfo(Context context) {
            return getNetworkType(context);
        }

        public static String getSuffix() {
            return getRelease();
        }
    }

    /**
     * Encodes values for use in request urls.
     */
    public static class StringEncoder {

        /** The value url-encoded as UTF-8; null gives "". */
        public static String encode(String value) {
            if (value == null) return "";
            try {
                // Form encoding: a space becomes "+" and reserved signs become percent escapes, so
                // "a b&c" gives "a+b%26c". Any exception returns the value unencoded.
                return URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                return value;
            }
        }
    }
}
