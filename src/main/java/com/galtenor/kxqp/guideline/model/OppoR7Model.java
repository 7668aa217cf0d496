/*
 * Singleton PhoneModel for one device model that answers only type 1, the notification guide;
 * every other type gives null.
 */
package com.galtenor.kxqp.guideline.model;

/**
 * Description OPPO R7 信息
 */

public class OppoR7Model extends PhoneModel {

    /**
     * Lazy singleton created through the holder class on the first call.
     */
    public static OppoR7Model getInstance() {
        return OppoR7Holder.INSTANCE;
    }

    private static class OppoR7Holder {
        private static final OppoR7Model INSTANCE = new OppoR7Model();
    }

    private OppoR7Model() {
    }

    @Override
    public AppInfo getAppInfo(int requireType) {
        AppInfo result = null;
        switch (requireType) {
            case 1:
                result = new AppInfo("com.oppo.notification.center", "com.oppo.notification.center.NotificationCenterActivity", "oppo_r7_notification_permiss_prompt", "");
                break;
        }

        return result;
    }

    @Override
    public String getModelName() {
        return "oppo r7";
    }

    @Override
    public String getManufacturerName() {
        return "oppo";
    }
}
