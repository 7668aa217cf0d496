/*
 * Static entry points that set up vendor push: loadPushSdk loads the vendor's SDK jar and control
 * class and then switches on its manifest components, initPushSdk runs the cached control's init,
 * and connectToHMSAgent passes an Activity to one vendor's control. Each step goes through
 * PushUtils for manufacturer names and through PushFactory for the single cached control.
 * checkIsManufacturerPush reads a per-id flag from the push_config preferences.
 */
package com.galtenor.kxqp.push;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.ui.InitialData;

public class PushLoader {
    private static final String TAG = "PushLoader";
    private static PushLoader mLoader;

    private PushLoader() {

    }

    public static PushLoader getInstance() {
        if (mLoader == null) {
            mLoader = new PushLoader();
        }
        return mLoader;
    }

    public static void loadPushSdk(Context context) {
        // Uses the device's lower-cased Build.MANUFACTURER.
        loadPushSdk(context, PushUtils.getInstance().getManufacturer());
    }

    public static void loadPushSdk(Context context, String manufacturer) {
        Log.d(TAG, "loadPushSdk: ");
        PushUtils pushUtils = PushUtils.getInstance();
        // Only names listed in PushUtils.vendors get a jar; any other name logs and stops.
        if (pushUtils.isSupportedVendor(manufacturer)) {
            // For example "meizu" gives the jar name "pushmeizu", and getControlClassName supplies
            // the matching control class.
            String jarName = pushUtils.buildSdkName(manufacturer);
            String className = pushUtils.getControlClassName(manufacturer);
            InitialData.getInstance(context).loadDynamicJar(jarName, className);
            // 能取到PushControl时才启用该厂商的推送组件
            if (PushFactory.getPushControl(context) != null) {
                // Enabling runs at most once per vendor, because PushEnabledStore records it after
                // the first pass.
                pushUtils.enableComponents(context, manufacturer);
            }

        } else {
            Log.d(TAG, "not need");
        }

    }

    public static void loadGTPushSdk(Context context) {
        Log.d(TAG, "loadGTPushSdk: ");
    }

    public static void loadJGPushSdk(Context context) {
        Log.d(TAG, "loadJGPushSdk: ");
    }

    public static void initPushSdk(Context context) {
        Log.d(TAG, "initPushSdk: ");
        PushUtils pushUtils = PushUtils.getInstance();
        String manufacturer = pushUtils.getManufacturer();

        // Accepts the vendors list plus one manufacturer that has a control class mapping but no
        // entry in vendors, so loadPushSdk loads no jar for it.
        if (pushUtils.isSupportedVendor(manufacturer) || manufacturer.equalsIgnoreCase("huawei")) {
            // Skipped when no control class resolves, so init is not reached with a null control
            // from here.
            if (PushFactory.getPushControl(context) != null) {
                PushFactory.initPushControl(context);
            }

        }
    }


    public static void initGTPushSdk(Context context) {
        Log.d(TAG, "initGTPushSdk: ");
    }

    public static void initJGPushSdk(Context context) {
        Log.d(TAG, "initJGPushSdk: ");
    }

    public static void connectToHMSAgent(Activity activity) {
        Log.d(TAG, "connectToHMSAgent: ");
        String manufacturer =  PushUtils.getInstance().getManufacturer();

        // Only this one manufacturer string triggers the reflective agent connection; any other
        // does nothing.
        if ("huawei".equalsIgnoreCase(manufacturer)) {
            PushFactory.connectHuaweiAgent(activity);
        }
    }

    /**
     * 用来验证是否是该厂商的消息
     * </p>
     * @param id 推送id
     * @return true/false
     */
    public static boolean checkIsManufacturerPush(Context context, int id) {
        // 获取状态值
        final int pushType = PrefsHelper.getInt(context, "push_config",
                "pushId_" + id, 0);
        // The stored int defaults to 0 when the key is absent, so unknown ids give false, and any
        // value other than 1 also gives false.
        return pushType == 1;
    }
}
