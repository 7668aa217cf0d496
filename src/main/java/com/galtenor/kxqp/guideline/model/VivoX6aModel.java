/*
 * Singleton PhoneModel for one device model that answers only type 2; every other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description VIVO X6A 信息
 */

public class VivoX6aModel extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static VivoX6aModel getInstance() {
        return VivoX6aHolder.INSTANCE;
    }

    private static class VivoX6aHolder {
        private static final VivoX6aModel INSTANCE = new VivoX6aModel();
    }

    private VivoX6aModel() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 2:
                result = new AppInfo("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity", "vivo_x6_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "vivo x6a";
    }

    @Override
    public String getManufacturerName() {
        return "vivo";
    }
}
