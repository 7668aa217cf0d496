/*
 * Singleton PhoneModel for one device model that answers types 1 and 2 with one target screen
 * each; any other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description VIVO X21A 信息
 */

public class VivoX21aModel extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static VivoX21aModel getInstance() {
        return VivoX21aHolder.INSTANCE;
    }

    private static class VivoX21aHolder {
        private static final VivoX21aModel INSTANCE = new VivoX21aModel();
    }

    private VivoX21aModel() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 1:
                result = new AppInfo("com.android.settings", "com.android.settings.Settings", "vivo_x21_notification_permiss_prompt", "");
                break;
            case 2:
                result = new AppInfo("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity", "vivo_x21_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "vivo x21a";
    }

    @Override
    public String getManufacturerName() {
        return "vivo";
    }
}
