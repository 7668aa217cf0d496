/*
 * Describes one APK entry in a selection list: a display name, a path to its icon, a path to its
 * installer file, and a checked flag that starts false.
 */
package com.galtenor.kxqp.bean;

/**
 * apk文件选择类
 */
public class ApkBean {

    /**
     * The name shown for the app. It has no default, so it stays null until setAppName is called.
     */
    String appName;
    /**
     * 程序图标地址
     */
    String appIconPath;
    /**
     * 安装文件地址
     */
    String apkPath;
    /**
     * 选择标志位
     */
    boolean isChecked;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppIconPath() {
        return appIconPath;
    }

    public void setAppIconPath(String appIconPath) {
        this.appIconPath = appIconPath;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }


    @Override
    public String toString() {
        return "ApkBean{" +
                "appName='" + appName + '\'' +
                ", appIconPath='" + appIconPath + '\'' +
                ", apkPath='" + apkPath + '\'' +
                ", isChecked=" + isChecked +
                '}';
    }
}
