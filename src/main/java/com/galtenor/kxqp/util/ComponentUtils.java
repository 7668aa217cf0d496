package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads and turns off the enabled state of the app's own components.
 */
public class ComponentUtils {

    /** PackageManager's COMPONENT_ENABLED_STATE_* value of the app's class, -1 when unknown. */
    public static int getComponentState(Context context, String className) {
        try {
            return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, className));
        } catch (Exception e) {
            Log.e("ComponentUtils", "getComponentState " + className + ": " + e);
            return -1;
        }
    }

    /** Disables the component without killing the app. */
    public static void disableComponent(Context context, ComponentName componentName) {
        try {
            context.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.e("ComponentUtils", "disableComponent " + componentName + ": " + e);
        }
    }
}
