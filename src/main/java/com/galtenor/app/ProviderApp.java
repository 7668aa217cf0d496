package com.galtenor.app;

import android.content.Context;
import android.util.DisplayMetrics;

/** An app of a space as the app's content providers hand it out. */
public class ProviderApp {
    public String gameId;
    public String url;
    public String iconUrl;
    public String appName;
    public String packageName;
    public int gameType;
    public int flag;
    public int category;
    public int count;
    public int downloadStatus;
    public String iconPath;
    public String adt;
    public String getime;
    public int uid;
    public String path;
    public String belongFfhPkg;

    public ProviderApp(String gameId, String url, String iconUrl, String appName, String packageName,
                       int gameType, int flag, int category, int count) {
        this.gameId = gameId;
        this.url = url;
        this.iconUrl = iconUrl;
        this.appName = appName;
        this.packageName = packageName;
        this.gameType = gameType;
        this.flag = flag;
        this.category = category;
        this.count = count;
    }

    public int getCategory() {
        return category;
    }

    /** Width of the app pop-up on a tablet: two thirds of the screen's shorter side. */
    public static int getContentWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) * 2 / 3;
    }
}
