/*
 * Holds one target screen for a guide: the package and activity to open, a hint resource name that
 * is turned into text on demand, a default hint and an optional key. PhoneModel.getAppInfo creates
 * a new instance on every call.
 */
package com.galtenor.kxqp.guideline.model;

import android.content.Context;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

/**
 * Description 记录应用信息
 */
public class AppInfo {
    String packageName;
    String activityName;

    /**
     * A resource name, not display text; getHintText resolves it through DeviceViewHelper.
     */
    String hint;
    String defaultHint;

    //屏蔽属性名
    String keyOfNoProp;

    /**
     * With this constructor keyOfNoProp stays null.
     */
    public AppInfo(String packageName, String activityName, String hint, String defaultHint) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.hint = hint;
        this.defaultHint = defaultHint;
    }

    public AppInfo(String packageName, String activityName, String hint, String defaultHint, String keyOfNoProp) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.hint = hint;
        this.defaultHint = defaultHint;
        this.keyOfNoProp = keyOfNoProp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * Returns whatever DeviceViewHelper yields for the hint name; defaultHint is not consulted.
     */
    public String getHintText(Context context) {
        return DeviceViewHelper.getString(context, hint);
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", activityName='" + activityName + '\'' +
                ", hint='" + hint + '\'' +
                ", defaultHint='" + defaultHint + '\'' +
                ", keyOfNoProp='" + keyOfNoProp + '\'' +
                '}';
    }

    public String getKeyOfNoProp() {
        return keyOfNoProp;
    }
}
