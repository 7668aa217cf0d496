/*
 * Singleton PhoneModel for one device model that answers only type 2; every other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description 魅族 M1 METAL 信息
 */

public class MeizuM1MetalModel extends PhoneModel {

    /**
     * Lazy singleton: the holder class, and with it the instance, is initialised on the first
     * call.
     */
    public static MeizuM1MetalModel getInstance() {
        return MeizuM1MetalHolder.INSTANCE;
    }

    private static class MeizuM1MetalHolder {
        private static final MeizuM1MetalModel INSTANCE = new MeizuM1MetalModel();
    }

    private MeizuM1MetalModel() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 2:
                result = new AppInfo("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity", "m1_metal_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "m1 metal";
    }

    @Override
    public String getManufacturerName() {
        return "meizu";
    }
}
