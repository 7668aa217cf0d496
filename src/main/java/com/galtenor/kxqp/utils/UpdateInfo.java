package com.galtenor.kxqp.utils;

/**
 * Holds the metadata of one update package as plain strings, with no parsing or validation.
 * packageName can be set but has no getter.
 */
public class UpdateInfo {

    private String packageName;
    private String downloadUrl;
    /**
     * Kept as text; any numeric meaning is left to callers.
     */
    private String size;
    /**
     * A string, so comparisons on it are textual unless a caller parses it.
     */
    private String versionCode;
    private String description;
    private String fileName;
    private String md5;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
