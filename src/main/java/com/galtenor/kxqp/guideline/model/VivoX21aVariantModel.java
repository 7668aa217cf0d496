/*
 * Singleton PhoneModel that returns the same entries and model name as VivoX21aModel.
 * getModelHandler returns it for one other key when Build.MODEL matches a specific value.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description VIVO X21A 信息
 */

public class VivoX21aVariantModel extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static VivoX21aVariantModel getInstance() {
        return VivoX21aVariantHolder.INSTANCE;
    }

    private static class VivoX21aVariantHolder {
        private static final VivoX21aVariantModel INSTANCE = new VivoX21aVariantModel();
    }

    private VivoX21aVariantModel() {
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
