package com.galtenor.staticslio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Device and package facts that go with the statistics.
 */
public class DeviceUtil {

    /**
     * @return the distribution channel named by the "channel" meta-data of the application, or ""
     */
    public static String payMode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("channel") != null) {
                return String.valueOf(info.metaData.get("channel"));
            }
        } catch (Exception e) {
            Logger.print("payMode: " + e.getMessage());
        }
        return "";
    }
}
