/*
 * Records an integer "add path" code for each uid and package pair. Each code is cached in memory
 * and persisted in the "statistic" preferences under an "add_path_" prefix, where 100 means
 * nothing was recorded. Static fields hold a pending path, package and stay-pop flag that callers
 * set before updatePath stores the pending path for an app and resets it to 100. getPath falls
 * back to the pending path when the stored value is 100. buildIntKey folds that path and a stored
 * only-icon flag into one integer.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：记录应用的路径信息
 */
public class AddPathRecordUtil {
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still share
     * one instance.
     */
    private static AddPathRecordUtil instance;
    /**
     * Holds the application context, so the long-lived singleton does not keep a caller's Activity
     * alive.
     */
    private final Context appContext;
    private static String addPkg;
    /**
     * Pending path shared by every caller; 100 is the "nothing pending" value that updatePath
     * restores after each use.
     */
    private static int defaultPath = 100;
    private static boolean stayPop;

    /**
     * Keyed by buildPathKey's "uid_pkg" string; HashMap with no locking, so concurrent callers are
     * not serialized here.
     */
    private Map<String, Integer> pathCache = new HashMap<>();

    private AddPathRecordUtil(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized AddPathRecordUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AddPathRecordUtil(context);
        }
        return instance;
    }

    public void updatePath(int uid, String pkg) {
        // This local shadows the static field; it reads the pending value before the reset that
        // follows.
        int defaultPath = getDefaultPath();
        setPath(uid, pkg, defaultPath);
        //重置数据
        AddPathRecordUtil.defaultPath = 100;
    }

    public void setPath(int uid, String pkg, int path) {
        DebugLog.log("AddPathRecordUtil", "setPath: " + uid + ", " + pkg + ", " + path);
        String key = buildPathKey(uid, pkg);
        pathCache.put(key, path);
        // The in-memory cache is updated unconditionally, while preferences are written only when
        // the value differs.
        savePathToSp(key, path);
    }

    public int getPath(int uid, String pkg) {
        String key = buildPathKey(uid, pkg);
        Integer cached = pathCache.get(key);
        int intValue;
        // On a cache miss the value comes from preferences, which yield 100 when the key was never
        // written.
        if (cached == null) {
            intValue = loadPathFromSp(key);
            pathCache.put(key, cached);
        } else {
            intValue = cached;
        }
        // A stored 100 means "unrecorded", so the current pending path is returned instead; the
        // answer can change as setDefaultPath is called.
        if (intValue == 100) {
            intValue = getDefaultPath();
        }
        Log.d("AddPathRecordUtil", "getPath: " + uid + ", " + pkg + ", " + key + ", " + intValue);
        return intValue;
    }

    public void savePathToSp(String key, int path) {
        // Reading first skips a preferences write when the value is unchanged, e.g. saving 3 over
        // a stored 3.
        int path2 = loadPathFromSp(key);
        Log.d("AddPathRecordUtil", "savePathToSp: " + key + ", " + path + ", " + path2);
        if (path != path2) {
            PrefsHelper.putInt(appContext, "statistic", "add_path_" + key, path);
        }
    }

    public int loadPathFromSp(String key) {
        return PrefsHelper.getInt(appContext, "statistic", "add_path_" + key, 100);
    }

    /**
     * Example: uid 10 and package "a.b" give "10_a.b", stored under "add_path_10_a.b".
     */
    public String buildPathKey(int uid, String pkg) {
        return uid + "_" + pkg;
    }

    public static String getAddPkg() {
        DebugLog.log("AddPathRecordUtil", "getAddPkg: " + addPkg);
        return addPkg;
    }

    public static void setAddPkg(String addPkg) {
        DebugLog.log("AddPathRecordUtil", "setAddPkg: " + addPkg);
        AddPathRecordUtil.addPkg = addPkg;
    }

    public static int getDefaultPath() {
        return defaultPath;
    }

    public static void setDefaultPath(int defaultPath) {
        DebugLog.log("AddPathRecordUtil", "setPath: " + defaultPath);
        AddPathRecordUtil.defaultPath = defaultPath;
    }

    public static boolean isStayPop() {
        return stayPop;
    }

    public static void setStayPop(boolean stayPop) {
        Log.d("AddPathRecordUtil", "setStayPop: " + stayPop);
        AddPathRecordUtil.stayPop = stayPop;
    }

    /**
     * The last decimal digit carries the only-icon flag and the rest carries the path. For
     * example, path 3 with the flag set gives 31, and unrecorded path 100 without it gives 1000.
     */
    public static int buildIntKey(Context context, String pkg, int uid) {
        boolean onlyIcon = PrefsHelper.getBoolean(context, "statistic", "add_path_only_icon_" + uid + "_" + pkg, false);
        int path = AddPathRecordUtil.getInstance(context).getPath(uid, pkg);
        int key = path * 10 + (onlyIcon ? 1 : 0);
        Log.d("AddPathRecordUtil", "getIntkey3: " + key + ", " + pkg + ", " + uid);
        return key;
    }

    /**
     * The following static methods are aliases that forward to isStayPop, setDefaultPath or
     * setAddPkg unchanged.
     */
    public static boolean isFromStayPop() {
        return isStayPop();
    }

    public static boolean isAltPath() {
        return isStayPop();
    }

    public static void setPath(int path) {
        setDefaultPath(path);
    }

    public static void setFrom(int path) {
        setDefaultPath(path);
    }

    public static void setPathType(int path) {
        setDefaultPath(path);
    }

    public static void setPkg(String pkg) {
        setAddPkg(pkg);
    }

    public static void setPackageName(String pkg) {
        setAddPkg(pkg);
    }
}
