/*
 * Builds AppRecord objects from two sources: an AppItem, where null gives null, or a
 * GaltenorAppInfo, whose string game type is parsed to an int. toAppRecords maps a list through
 * the second form and keeps its order.
 */
package com.galtenor.kxqp.util;

import android.text.TextUtils;

import com.galtenor.app.AppItem;
import com.galtenor.app.AppRecord;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the app lists' items into the records that the app list files and the download service
 * keep.
 */
public class AppInfoConverter {

    public static AppRecord toAppRecord(AppItem item) {
        if (item == null) {
            return null;
        }
        AppRecord record = new AppRecord();
        record.gameId = item.gameId;
        // An item without gameLib falls back to its package name, so gameLibPath is filled
        // whenever the package name is.
        record.gameLibPath = TextUtils.isEmpty(item.gameLib) ? item.packageName : item.gameLib;
        record.gameName = item.name;
        record.urlPath = item.downloadUrl;
        record.gameType = item.type;
        record.savePath = item.path;
        record.version = item.versionCode;
        record.iconUrl = item.iconUrl;
        return record;
    }

    public static AppRecord toAppRecord(GaltenorAppInfo info) {
        AppRecord record = new AppRecord();
        record.gameId = info.getGameId();
        record.gameLibPath = info.getAppPackageName();
        record.gameName = info.getAppName();
        record.urlPath = info.getUrl();
        // A game type such as "abc" or null fails to parse and is stored as 0.
        try {
            record.gameType = Integer.parseInt(info.getGameType());
        } catch (Exception e) {
            record.gameType = 0;
        }
        // This form doesn't set version, unlike the AppItem form.
        record.savePath = info.getPath();
        record.iconUrl = info.getIconPath();
        return record;
    }

    /** The records of the apps, in the same order; null gives an empty list. */
    public static List<AppRecord> toAppRecords(List<? extends GaltenorAppInfo> infos) {
        List<AppRecord> records = new ArrayList<>();
        if (infos != null) {
            for (GaltenorAppInfo info : infos) {
                records.add(toAppRecord(info));
            }
        }
        return records;
    }
}
