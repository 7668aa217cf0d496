/*
 * Singleton PhoneModel for one device model that answers types 1, 2 and 3. Only the type 3 entry
 * carries a keyOfNoProp value, and any other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description 华为 其它机型 个别应用 信息
 */

public class HuaweiHi6250Model extends PhoneModel {
    /**
     * Holder idiom: the instance is created on the first call through class initialisation.
     */
    public static HuaweiHi6250Model getInstance() {
        return HuaweiHi6250Holder.INSTANCE;
    }

    private static class HuaweiHi6250Holder {
        private static final HuaweiHi6250Model INSTANCE = new HuaweiHi6250Model();
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 1:
                result = new AppInfo("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity", "huawei_notification_permiss_prompt", "");
                break;
            case 2:
                result = new AppInfo("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", "huawei_charge_permiss_prompt", "");
                break;
            case 3:
                result = new AppInfo("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity", "applist_permission_hint", "", "applist_default");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "hi6250";
    }

    @Override
    public String getManufacturerName() {
        return "huawei";
    }
}
