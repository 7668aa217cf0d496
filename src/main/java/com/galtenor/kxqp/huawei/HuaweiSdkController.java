/*
 * Turns on and off the app's own manifest components whose class names start with the SDK prefix,
 * and keeps a user id and custom keys in static fields. sdkComponents lists the package's
 * services, receivers and providers, disabled ones included, and setSdkComponentsState applies one
 * state to each match without killing the app. The user id is volatile and the key map
 * synchronized, so both can be read and written from any thread.
 */
package com.galtenor.kxqp.huawei;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controls the Huawei SDK that store builds carry: its manifest components stay off until the user
 * agrees to the privacy terms, and the user id and custom keys it reports with are kept here.
 */
public class HuaweiSdkController {
    private static final String TAG = "HuaweiSdkController";
    private static final String SDK_PREFIX = "com.huawei.";
    /**
     * Each put is made under the map's lock; getCustomKeys hands out a copy, so callers cannot
     * change the stored keys through it.
     */
    private static final Map<String, String> customKeys = Collections.synchronizedMap(new HashMap<String, String>());
    private static volatile String userId;

    public static void disableSdkComponents(Context context) {
        setSdkComponentsState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static void enableSdkComponents(Context context) {
        // DEFAULT does not force the components on; it gives them back the enabled state their
        // manifest declares.
        setSdkComponentsState(context, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    private static void setSdkComponentsState(Context context, int state) {
        PackageManager pm = context.getPackageManager();
        for (String name : sdkComponents(context)) {
            try {
                // A failure on one component is logged and the loop goes on with the others.
                pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), name),
                        state, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.e(TAG, "setSdkComponentsState: " + name + ", " + e);
            }
        }
    }

    /** The app's services, receivers and providers that belong to the SDK. */
    static List<String> sdkComponents(Context context) {
        List<String> names = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                            | PackageManager.MATCH_DISABLED_COMPONENTS);
            addSdkNames(names, info.services);
            addSdkNames(names, info.receivers);
            addSdkNames(names, info.providers);
        } catch (Exception e) {
            // On failure the names found so far are returned, which may be none, so the state
            // change does nothing.
            Log.e(TAG, "sdkComponents: " + e);
        }
        return names;
    }

    private static void addSdkNames(List<String> names, ComponentInfo[] infos) {
        // The arrays are null when the package declares no component of that kind.
        if (infos == null) {
            return;
        }
        for (ComponentInfo ci : infos) {
            if (ci.name != null && ci.name.startsWith(SDK_PREFIX)) {
                names.add(ci.name);
            }
        }
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public static Map<String, String> getCustomKeys() {
        return new HashMap<>(customKeys);
    }
}
