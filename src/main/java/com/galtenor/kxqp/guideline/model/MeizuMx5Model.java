/*
 * Singleton PhoneModel for one device model that answers only type 2; any other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description 魅族 MX5 信息
 */

public class MeizuMx5Model extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static MeizuMx5Model getInstance() {
        return MeizuMx5Holder.INSTANCE;
    }

    private static class MeizuMx5Holder {
        private static final MeizuMx5Model INSTANCE = new MeizuMx5Model();
    }

    private MeizuMx5Model() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 2:
                result = new AppInfo("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity", "mx5_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "mx5";
    }

    @Override
    public String getManufacturerName() {
        return "meizu";
    }
}
