/*
 * Describes one installed package: name, version code, label, icon path, apk and data paths, and
 * system and enabled flags. All fields are package-private with plain getters and setters and no
 * validation. Booleans start false and strings start null.
 */
package com.galtenor.kxqp.bean;

public class PackageInfoBean {

    String packageName;
    int versionCode;
    String label;
    boolean systemApp;
    /**
     * A path string, not a loaded icon, and nothing here checks that the file exists.
     */
    String iconPath;
    /**
     * Starts false like systemApp, so a bean read before setEnabled reports the package as
     * disabled.
     */
    boolean enabled;
    String apkPath;
    String dataPath;

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }
}
