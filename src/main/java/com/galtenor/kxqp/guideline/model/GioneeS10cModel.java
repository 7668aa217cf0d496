/*
 * Singleton PhoneModel for one device model. It answers type 1 and type 2 with one target screen
 * each and returns null for every other type.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description 金立 其它机型 个别应用 信息
 */

public class GioneeS10cModel extends PhoneModel {

    /**
     * The holder class loads only on the first call, so the instance is created lazily and
     * thread-safely through class initialisation.
     */
    public static GioneeS10cModel getInstance() {
        return GioneeS10cHolder.INSTANCE;
    }

    private static class GioneeS10cHolder {
        private static final GioneeS10cModel INSTANCE = new GioneeS10cModel();
    }

    private GioneeS10cModel() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 1:
                result = new AppInfo("com.android.settings", "com.android.settings.GnSettingsTabActivity", "gionee_notification_permiss_prompt", "");
                break;
            case 2:
                result = new AppInfo("com.gionee.softmanager", "com.gionee.softmanager.MainActivity", "gionee_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "gionee s10c";
    }

    @Override
    public String getManufacturerName() {
        return "ro.product.manufacturer";
    }
}
