/*
 * Maps the device manufacturer onto push settings: the SDK jar name, the reflective control class
 * name, and the manifest components to switch on. vendors decides which manufacturers get a jar,
 * while getControlClassName and getComponentNames each cover their own set of names, so the sets
 * differ. enableComponentsNamed turns the components on through PackageManager once per vendor,
 * recording completion in PushEnabledStore so later calls return early.
 */
package com.galtenor.kxqp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PushUtils {
    private static PushUtils instance;
    private final String tag = "PushUtils";

    private final String pushPrefix = "push";
    /**
     * Matched case-insensitively; "gt" and "jg" get a jar name from buildSdkName but an empty
     * control class name and no components.
     */
    public static final String[] vendors = {"xiaomi", "meizu", "gt", "jg"};

    private PushUtils() {

    }

    public static PushUtils getInstance() {
        if (instance == null) {
            instance = new PushUtils();
        }

        return instance;
    }

    public String getPushSdkName() {
        String manufacturer = getManufacturer();
        return buildSdkName(manufacturer);
    }

    public String buildSdkName(String manufacturer) {
        if (isSupportedVendor(manufacturer)) {
            // Case is kept as given, so "Xiaomi" passes the check and yields "pushXiaomi";
            // getManufacturer already lower-cases its result.
            return pushPrefix + manufacturer;
        }

        // Unsupported names, including null, give an empty string.
        return "";
    }

    public String getPushControlClassName() {
        String manufacturer = getManufacturer();
        return getControlClassName(manufacturer);
    }

    public String getControlClassName(String manufacturer) {
        // An empty result means no class; PushFactory then leaves its control null.
        String result = "";
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            result = "com.galtenor.kxqp.push.xiaomi.MiPushControl";

        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            result = "com.galtenor.kxqp.push.oppo.OPPOPushControl";

        } else if ("huawei".equalsIgnoreCase(manufacturer)) {
            result = "com.galtenor.kxqp.push.huawei.HuaweiPushControl";

        } else if ("meizu".equalsIgnoreCase(manufacturer)) {
            result = "com.galtenor.kxqp.push.meizu.MeizuPushControl";
        }

        return result;
    }

    public boolean isSupportedVendor(String manufacturer) {
        for (String next : vendors) {
            // Calling equalsIgnoreCase on the constant makes a null manufacturer simply fail to
            // match.
            if (next.equalsIgnoreCase(manufacturer)) {
                return true;
            }
        }

        return false;
    }

    public String getManufacturer() {
        String manufacturer = "";
        try {
            // Lower-casing keeps the value consistent with the lower-case names used in vendors
            // and the jar name built from it.
            manufacturer = Build.MANUFACTURER.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return manufacturer;
    }

    public String[] getComponentNames(String vendor) {
        // Stays null for unmatched names and for the branch with no components, which
        // enableComponentsNamed treats as nothing to do.
        String[] result = null;
        if ("xiaomi".equalsIgnoreCase(vendor)) {
            result = new String[]{ "com.xiaomi.push.service.XMPushService",
                    "com.xiaomi.push.service.XMJobService",
                    "com.xiaomi.mipush.sdk.PushMessageHandler",
                    "com.xiaomi.mipush.sdk.MessageHandleService",
                    "com.xiaomi.push.service.receivers.NetworkStatusReceiver",
                    "com.xiaomi.push.service.receivers.PingReceiver",
                    "com.galtenor.kxqp.push.xiaomi.MyPushMessageReceiver" };

        } else if ("oppo".equalsIgnoreCase(vendor)) {
            // oppo 没有需要启用的组件
        } else if ("huawei".equalsIgnoreCase(vendor)) {
            result = new String[]{ "com.galtenor.kxqp.push.huawei.MyPushMessageReceiver",
                    "com.galtenor.kxqp.push.huawei.ResolveMessageActivity" };

        } else if ("meizu".equalsIgnoreCase(vendor)) {
            result = new String[]{ "com.meizu.cloud.pushsdk.NotificationService",
                    "com.meizu.cloud.pushsdk.SystemReceiver",
                    "com.galtenor.kxqp.push.meizu.MyPushMessageReceiver" };

        }

        return result;
    }

    public void enableComponents(Context context, String vendor) {
        enableComponentsNamed(context, vendor, null);
    }

    public void enableComponentsNamed(Context context, String vendor, String[] components) {
        // Passing null selects the built-in component list for this vendor.
        if (components == null) {
            components = getComponentNames(vendor);
        }

        if (components == null || components.length <= 0) {
            return;
        }

        PushEnabledStore store = PushEnabledStore.getInstance(context);
        // Once marked, later calls skip PackageManager even if a component has since been
        // disabled.
        if (store.isEnabled(vendor)) {
            return;
        }

        String pkg = context.getPackageName();
        for (String n : components) {
            ComponentName cn = new ComponentName(pkg, n);
            // Each name is paired with this app's package, so only components declared in the
            // app's own manifest are affected.
            setComponentEnabled(context, cn);
        }

        // Marked even if some setComponentEnabled calls failed, since those failures are swallowed
        // there.
        store.markEnabled(vendor);
    }

    public void setComponentEnabled(Context context, ComponentName cn) {
        PackageManager pm = context.getPackageManager();
        try {
            // DONT_KILL_APP keeps the running process alive while the state changes, so enabling
            // can run during startup.
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
