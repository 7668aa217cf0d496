/*
 * Singleton PhoneModel for one device model. It answers type 1 and type 2 with one target screen
 * each and returns null for anything else, and it is reached through getModelHandler or the
 * manufacturer list.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description OPPO 其它机型 个别应用 信息
 */

public class OppoPacm00Model extends PhoneModel {

    /**
     * Holder idiom: the instance is created on the first call, thread-safely through class
     * initialisation.
     */
    public static OppoPacm00Model getInstance() {
        return OppoPacm00Holder.INSTANCE;
    }

    private static class OppoPacm00Holder {
        private static final OppoPacm00Model INSTANCE = new OppoPacm00Model();
    }

    private OppoPacm00Model() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 1:
                result = new AppInfo("com.android.settings", "com.oppo.settings.SettingsActivity", "oppo_r15_notification_permiss_prompt", "");
                break;
            case 2:
                result = new AppInfo("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity", "oppo_r15_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "pacm00";
    }

    @Override
    public String getManufacturerName() {
        return "oppo";
    }

}
