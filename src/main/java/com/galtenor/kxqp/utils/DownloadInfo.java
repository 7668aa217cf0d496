package com.galtenor.kxqp.utils;

/**
 * One component update offered by the server: its type ("zip", "main" or "NAME_jar"), whether it
 * is forced, and where and what to download.
 */
public class DownloadInfo {
    public String type;
    public boolean force;
    public String url;
    public String version;
    public String size;
    public String md5;

    public DownloadInfo(String type, boolean force, String url, String version, String size, String md5) {
        this.type = type;
        this.force = force;
        this.url = url;
        this.version = version;
        this.size = size;
        this.md5 = md5;
    }
}
