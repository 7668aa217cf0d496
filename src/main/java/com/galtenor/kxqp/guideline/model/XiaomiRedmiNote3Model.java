/*
 * Singleton PhoneModel for one device model that answers only type 2, the launch guide; every
 * other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description REDMI NOTE 3 信息
 */

public class XiaomiRedmiNote3Model extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static XiaomiRedmiNote3Model getInstance() {
        return XiaomiRedmiNote3Holder.INSTANCE;
    }

    private static class XiaomiRedmiNote3Holder {
        private static final XiaomiRedmiNote3Model INSTANCE = new XiaomiRedmiNote3Model();
    }

    private XiaomiRedmiNote3Model() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 2:
                result = new AppInfo("com.miui.powerkeeper", "com.miui.poweroptimize.hidemode.PowerHideModeActivity", "redmi_note3_charge_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "redmi note 3";
    }

    @Override
    public String getManufacturerName() {
        return "xiaomi";
    }
}
