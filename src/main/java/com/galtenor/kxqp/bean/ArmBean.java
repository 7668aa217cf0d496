/*
 * Carries the details for fetching and installing one package: download link, expected size and
 * MD5, version code, uid, and flags for update and data import. All fields are plain mutable
 * values with getters and setters, and toString prints every field for logging.
 */
package com.galtenor.kxqp.bean;

public class ArmBean {


    private String pkgName;
    /**
     * 下载url
     */
    private String downloadUrl;
    /**
     * An int, so the largest size it can hold is 2,147,483,647.
     */
    private int apkSize;
    /**
     * 文件md5
     */
    private String apkMd5;
    /**
     * Read by both getVerCode and getVersionCode.
     */
    private int verCode;
    /**
     * 游戏id
     */
    private int uid;

    private String clickPkg; //安装对应点击点“อ็พพลิเคชั่นใหม่”的游戏包名

    private boolean importWx;  // 是否需要导入微信存档  true需要

    private boolean needUpdate; //是否有新的版本,如果存在版本号强制有更新则置为true

    /**
     * Stays null until setFileDownloadPath is called. The bean never derives it from downloadUrl.
     */
    private String fileDownloadPath;//文件下载路径

    public String getClickPkg() {
        return clickPkg;
    }

    public void setClickPkg(String clickPkg) {
        this.clickPkg = clickPkg;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isImportWx() {
        return importWx;
    }

    public void setImportWx(boolean importWx) {
        this.importWx = importWx;
    }

    public int getVerCode() {
        return verCode;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getFileDownloadPath() {
        return fileDownloadPath;
    }

    public void setFileDownloadPath(String fileDownloadPath) {
        this.fileDownloadPath = fileDownloadPath;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getApkSize() {
        return apkSize;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    @Override
    public String toString() {
        return "ArmBean{" +
                "pkgName='" + pkgName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", apkSize=" + apkSize +
                ", apkMd5='" + apkMd5 + '\'' +
                ", verCode=" + verCode +
                ", uid=" + uid +
                ", clickPkg='" + clickPkg + '\'' +
                ", importWx=" + importWx +
                ", needUpdate=" + needUpdate +
                ", fileDownloadPath='" + fileDownloadPath + '\'' +
                '}';
    }

    /**
     * Returns the same verCode as getVerCode, under a second name.
     */
    public int getVersionCode() {
        return verCode;
    }
}
