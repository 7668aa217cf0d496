/*
 * Holds one app update record as a plain mutable bean: package, version code and name, download
 * url, md5, size, dialog flag, content text and two integer target fields. All fields except
 * targetUpdate and targetId are Strings, so numeric-looking values such as versionCode or size
 * stay text and callers must parse them. Nothing is validated, so unset fields stay null, or 0 for
 * the ints. packageName is written through its setter and read only by toString.
 */
package com.galtenor.kxqp.util;

public class AppUpdateInfo {

    private String packageName;
    private String versionCode;
    private String url;
    private String md5;
    private String versionName;
    private String size;
    private String showDialog;
    private String content;
    private int targetUpdate;
    private int targetId;

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getTargetUpdate() {
        return targetUpdate;
    }

    public void setTargetUpdate(int targetUpdate) {
        this.targetUpdate = targetUpdate;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShowDialog() {
        return showDialog;
    }

    public void setShowDialog(String showDialog) {
        this.showDialog = showDialog;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Uses short labels (pkg, vc, vn) instead of the field names, and null fields print as the
     * word null inside the quotes.
     */
    @Override
    public String toString() {
        return "Upl{" +
                "pkg='" + packageName + '\'' +
                ", vc='" + versionCode + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", vn='" + versionName + '\'' +
                ", size='" + size + '\'' +
                ", showDialog='" + showDialog + '\'' +
                ", content='" + content + '\'' +
                ", targetUpdate=" + targetUpdate +
                ", targetId=" + targetId +
                '}';
    }

    /**
     * Alias of getUrl, so both read the same url field and there is no separate download address
     * to set.
     */
    public String getDownloadUrl() {
        return getUrl();
    }
}
