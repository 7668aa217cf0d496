/*
 * Serializable holder for one app to download: its identity, source URL and save path, size,
 * version and update level, icon URLs and icon state, patch settings with three MD5 strings, and
 * the notification text. It holds no logic. The long constructor copies its arguments field by
 * field, and toString shows only the id, library path, name, version and save path.
 */
package com.galtenor.app;

import java.io.Serializable;

/**
 * An app (game) to download or update: what it is, where it comes from and goes, how the file is
 * checked and patched, and what the download notification says.
 */
public class AppRecord implements Serializable {
    public String gameId;
    public String gameLibPath;
    public String gameName;
    public String urlPath;
    public int gameType;
    public int status;
    public String savePath;
    public String extraInfo;
    /**
     * Kept as a long so sizes beyond the int range are held.
     */
    public long size;
    public String version;
    public String level;
    public String forceUpdate;
    public String iconUrl;
    public String iconUrl1;
    public String promoIconUrl;
    public int iconStatus;
    /**
     * Only stored here; nothing in this class compares the MD5 strings or acts on patchMode.
     */
    public boolean patchMode;
    public String originMd5;
    public String newMd5;
    public String dstMd5;
    public boolean autoDownload;
    public int flag;
    public String notifyTitle;
    public String notifyMsg;
    public int priority;
    public int upgradeDownload;

    /**
     * Leaves every field at its Java default (null, 0 or false) for callers that fill the fields
     * one by one.
     */
    public AppRecord() {
    }

    /**
     * Sets every field except iconUrl1, promoIconUrl, priority and upgradeDownload, which keep
     * their defaults of null or 0 and must be set directly.
     */
    public AppRecord(String gameId, String gameLibPath, String gameName, String urlPath, int gameType, int status,
                     String savePath, String extraInfo, long size, String version, String level, String forceUpdate,
                     String iconUrl, int iconStatus, boolean patchMode, String originMd5, String newMd5, String dstMd5,
                     boolean autoDownload, int flag, String notifyTitle, String notifyMsg) {
        this.gameId = gameId;
        this.gameLibPath = gameLibPath;
        this.gameName = gameName;
        this.urlPath = urlPath;
        this.gameType = gameType;
        this.status = status;
        this.savePath = savePath;
        this.extraInfo = extraInfo;
        this.size = size;
        this.version = version;
        this.level = level;
        this.forceUpdate = forceUpdate;
        this.iconUrl = iconUrl;
        this.iconStatus = iconStatus;
        this.patchMode = patchMode;
        this.originMd5 = originMd5;
        this.newMd5 = newMd5;
        this.dstMd5 = dstMd5;
        this.autoDownload = autoDownload;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
    }

    /**
     * URLs, MD5 values and notification text are left out, so a logged AppRecord does not show
     * them.
     */
    @Override
    public String toString() {
        return "AppRecord{" + gameId + ", " + gameLibPath + ", " + gameName + ", v" + version + ", " + savePath + "}";
    }
}
