/*
 * Singleton PhoneModel for one device model that answers types 1 and 2. Its package and activity
 * targets are the same as in OppoPacm00Model, and only the hint names differ.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description OPPO R9 信息
 */

public class OppoR9Model extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static OppoR9Model getInstance() {
        return OppoR9Holder.INSTANCE;
    }

    private static class OppoR9Holder {
        private static final OppoR9Model INSTANCE = new OppoR9Model();
    }

    private OppoR9Model() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 1:
                result = new AppInfo("com.android.settings", "com.oppo.settings.SettingsActivity", "oppo_r9_notification_permiss_prompt", "");
                break;
            case 2:
                result = new AppInfo("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity", "oppo_r9_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "oppo r9";
    }

    @Override
    public String getManufacturerName() {
        return "oppo";
    }
}
