package com.galtenor.kxqp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galtenor.app.GameUtil;
import com.galtenor.app.GameUtilBuild;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The task manager's work on the cloned apps: the white list of apps that a clean leaves running
 * (kept as "package_uid" entries joined by ","), stopping the other running apps, and repairing
 * apps by removing their broken optimized dex files.
 */
public class TaskUtils {

    private static final String PREFS = "app_position";
    private static final String KEY_WHITE_LIST = "app_white_list";

    private static TaskUtils instance;

    private final Context context;

    private TaskUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TaskUtils getInstance(Context context) {
        if (instance == null) {
            instance = new TaskUtils(context);
        }
        return instance;
    }

    private static String key(String pkg, int uid) {
        return pkg + "_" + uid;
    }

    public synchronized List<String> getWhiteListAsList() {
        List<String> list = new ArrayList<>();
        String stored = PrefsHelper.getString(context, PREFS, KEY_WHITE_LIST, "");
        for (String entry : stored.split(",")) {
            if (!TextUtils.isEmpty(entry)) {
                list.add(entry);
            }
        }
        return list;
    }

    private synchronized void storeWhiteList(List<String> entries) {
        PrefsHelper.putString(context, PREFS, KEY_WHITE_LIST, TextUtils.join(",", entries));
    }

    public boolean isInWhiteList(String pkg, int uid) {
        return getWhiteListAsList().contains(key(pkg, uid));
    }

    public synchronized void addToWhiteList(String pkg, int uid) {
        List<String> entries = getWhiteListAsList();
        if (!entries.contains(key(pkg, uid))) {
            entries.add(key(pkg, uid));
            storeWhiteList(entries);
        }
    }

    /** Replaces the white list with the given apps. */
    public synchronized void saveWhiteList(List<GaltenorAppInfo> apps) {
        List<String> entries = new ArrayList<>();
        if (apps != null) {
            for (GaltenorAppInfo info : apps) {
                entries.add(key(info.getAppPackageName(), info.getUid()));
            }
        }
        storeWhiteList(entries);
    }

    private List<GaltenorAppInfo> allApps() {
        List<GaltenorAppInfo> apps = new ArrayList<>();
        int maxUid = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= maxUid; uid++) {
            List<GaltenorAppInfo> list = InitialData.getInstance(context).getAppList(-1, uid);
            if (list != null) {
                apps.addAll(list);
            }
        }
        return apps;
    }

    /** Stops every running cloned app that is not on the white list. */
    public void killBackgroundApps() {
        for (GaltenorAppInfo info : allApps()) {
            String pkg = info.getAppPackageName();
            if (!isInWhiteList(pkg, info.getUid())
                    && PlatSdk.getInstance().isAppRunning(context, pkg, info.getUid())) {
                PlatSdk.getInstance().stopApp(context, pkg, info.getUid());
            }
        }
    }

    /** Repairs every cloned app off the main thread, then calls back. */
    public void repairAllApps(final Context context, final Handler.Callback callback) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                for (GaltenorAppInfo info : allApps()) {
                    checkDexFiles(context, null, info);
                    GameUtil.oneKeyRepair(context, info);
                }
                if (callback != null) {
                    callback.handleMessage(Message.obtain());
                }
            }
        });
    }

    /**
     * Deletes the app's optimized dex files (.dex, .odex, .vdex) that are empty, so the engine
     * builds them again. dexDir is the folder to search; null means the app's folder in the
     * engine's root.
     */
    public static void checkDexFiles(Context context, File dexDir, GaltenorAppInfo info) {
        if (info == null) {
            return;
        }
        File dir = dexDir != null ? dexDir : new File(GameUtilBuild.getAppRootDir(context), info.getAppPackageName());
        deleteEmptyDex(dir);
    }

    private static void deleteEmptyDex(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteEmptyDex(child);
                }
            }
            return;
        }
        String name = file.getName();
        if ((name.endsWith(".dex") || name.endsWith(".odex") || name.endsWith(".vdex")) && file.length() == 0) {
            file.delete();
        }
    }
}
