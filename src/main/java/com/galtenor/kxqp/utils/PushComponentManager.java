/*
 * Decides which device brands have a push plugin and turns off a brand's push components in the
 * app's own package. getPushPrefix names the plugin by prefixing "push" to a supported brand, and
 * getPushComponents lists the class names of the services, receivers, providers and activities
 * tied to a brand. disablePushComponents disables each of those through PackageManager. A
 * "has_enabled_<brand>" flag in the "push_config" preferences, read as true when absent, gates the
 * disabling and is removed afterwards.
 */
package com.galtenor.kxqp.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class PushComponentManager {
    private final String TAG = "PushUtils";
    private final String PUSH_PREFIX = "push";
    private final String ENABLED_KEY_PREFIX = "has_enabled_";
    private final String CRASH_ENABLED_KEY = "crash_enabled";

    /**
     * Brand strings are matched case-insensitively by isSupportedBrand.
     */
    public static final String[] SUPPORTED_BRANDS = {"xiaomi", "meizu", "huawei", "gt", "jg"};
    private SharedPreferences prefs;
    private static PushComponentManager instance;

    private PushComponentManager() {
    }

    public static PushComponentManager getInstance() {
        if (instance == null) {
            instance = new PushComponentManager();
        }
        return instance;
    }

    /**
     * 获取对应厂商的推送插件名,不支持的厂商返回空串
     * @param brand 厂商
     */
    public String getPushPrefix(String brand) {
        if (isSupportedBrand(brand)) {
            // The brand keeps the case it was passed in: "gt" gives "pushgt", while "GT" passes
            // the check and gives "pushGT".
            return PUSH_PREFIX + brand;
        }
        // Unsupported or null brands give an empty prefix.
        return "";
    }

    /**
     * 是否支持的厂商推送
     * @param brand 厂商
     */
    public boolean isSupportedBrand(String brand) {
        for(String supportedBrand : SUPPORTED_BRANDS) {
            if(supportedBrand.equalsIgnoreCase(brand)) {
                return true;
            }
        }
        return false;
    }

    public String getManufacturer() {
        String manu = "";
        try {
            // Lowercased so it compares directly with the lowercase brand strings.
            manu = Build.MANUFACTURER.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manu;
    }

    /**
     * 获取对应推送的四大件
     * @param brand 厂商
     */
    public String[] getPushComponents(String brand) {
        String[] components = null;
        // Each named brand gets its own class list. One named brand gets null, meaning nothing to
        // disable. Any other brand, null included, falls to the last branch.
        if ("xiaomi".equalsIgnoreCase(brand)) {
            components = new String[] {
                    "com.xiaomi.push.service.XMPushService"
                    , "com.xiaomi.push.service.XMJobService"
                    , "com.xiaomi.mipush.sdk.PushMessageHandler"
                    , "com.xiaomi.mipush.sdk.MessageHandleService"
                    , "com.xiaomi.push.service.receivers.NetworkStatusReceiver"
                    , "com.xiaomi.push.service.receivers.PingReceiver"
                    , "com.galtenor.kxqp.push.xiaomi.MyPushMessageReceiver"
            };
        } else if ("oppo".equalsIgnoreCase(brand)) {
            // A null list makes disablePushComponents do nothing for this brand.
            components = null;
        } else if ("huawei".equalsIgnoreCase(brand)) {
            components = new String[] {
                    "com.huawei.hms.update.provider.UpdateProvider"
                    , "com.huawei.updatesdk.fileprovider.UpdateSdkFileProvider"
                    , "com.huawei.android.hms.agent.common.HMSAgentActivity"
                    , "com.huawei.hms.activity.BridgeActivity"
                    , "com.huawei.updatesdk.service.otaupdate.AppUpdateActivity"
                    , "com.huawei.updatesdk.support.pm.PackageInstallerActivity"
                    , "com.huawei.hms.support.api.push.PushEventReceiver"
                    , "com.huawei.updatesdk.service.deamon.download.DownloadService"
                    , "com.galtenor.kxqp.push.huawei.MyPushMessageReceiver"
                    , "com.galtenor.kxqp.push.huawei.ResolveMessageActivity"
            };
        }  else if ("meizu".equalsIgnoreCase(brand)) {
            components = new String[] {
                    "com.meizu.cloud.pushsdk.NotificationService"
                    , "com.meizu.cloud.pushsdk.SystemReceiver"
                    , "com.galtenor.kxqp.push.meizu.MyPushMessageReceiver"
            };
        } else {
            // Unlisted brands get the four entries this list shares with the first brand's list.
            components = new String[]{
                    "com.xiaomi.mipush.sdk.MessageHandleService"
                    , "com.xiaomi.push.service.receivers.NetworkStatusReceiver"
                    , "com.xiaomi.push.service.receivers.PingReceiver"
                    , "com.galtenor.kxqp.push.xiaomi.MyPushMessageReceiver"
            };
        };
        return components;
    }

    /**
     * 禁用推送相关组件
     * @param context 上下文
     * @param brand 厂商
     */
    public void disablePushComponents(Context context, String brand) {
        String[] components = getPushComponents(brand);
        if (components != null && components.length > 0) {
            // The prefs field is replaced on every call that has components, and uses
            // MODE_PRIVATE, unlike the other preference files here.
            prefs = context.getSharedPreferences("push_config", Context.MODE_PRIVATE);
            if (prefs.getBoolean(ENABLED_KEY_PREFIX + brand, true)) {
                String packageName = context.getPackageName();
                // Class names are resolved against this app's own package, so only its own
                // components are changed.
                for(String component : components) {
                    setComponentDisabled(context, new ComponentName(packageName, component));
                }
                // commit writes synchronously before the method returns.
                prefs.edit().remove(ENABLED_KEY_PREFIX + brand).commit();
            }
        }
    }

    /**
     * 禁用组件
     */
    public void setComponentDisabled(Context context, ComponentName componentName) {
        PackageManager pm = context.getPackageManager();
        try {
            // DONT_KILL_APP keeps the process alive after the change. A failure such as an unknown
            // component name is printed, and the loop goes on to the next component.
            pm.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
