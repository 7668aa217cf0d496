/*
 * Stand-in for the virtual-app engine's SDK (the class the app reaches inside the platform jar
 * kxqpplatform2.jar that KXQPApplication loads at run time). The engine itself is not rebuilt:
 * an install is recorded in the "plat_sdk" preferences (package, apk path, uid), a start launches
 * the installed app's own launch intent through Android and marks it running, a stop clears that.
 */
package com.galtenor.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatSdk {
    private static final String TAG = "PlatSdk";
    private static final String PREFS = "plat_sdk";
    private static final String KEY_MAX_UID = "max_uid";

    public static boolean debug = false;
    public static volatile boolean launchPending = false;
    public static String lastStartPkg;
    public static int lastStartUid;
    /** Running clones, keyed "pkg_uid". */
    public static final Map<String, Boolean> runningMap = new ConcurrentHashMap<>();

    private static PlatSdk instance;
    private final Map<String, Long> memoryMap = new ConcurrentHashMap<>();
    private final Map<String, Boolean> installPending = new ConcurrentHashMap<>();
    private Context appContext;
    private boolean statisticPending;
    private String platformId;

    public static synchronized PlatSdk getInstance() {
        if (instance == null) {
            instance = new PlatSdk();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    private static String key(String pkg, int uid) {
        return pkg + "_" + uid;
    }

    // ---- the engine's process and platform set-up

    public void initProcess(Application application) {
        appContext = application;
        GameJNI.attach(appContext);
    }

    public void sdkPlatformInit(String id) {
        platformId = id;
    }

    public boolean isSupported() {
        return true;
    }

    public void setStatisticPending(boolean pending) {
        statisticPending = pending;
    }

    public static void checkApiLevelChanged(Context context) {
        SharedPreferences sp = prefs(context);
        int last = sp.getInt("api_level", 0);
        if (last != android.os.Build.VERSION.SDK_INT) {
            sp.edit().putInt("api_level", android.os.Build.VERSION.SDK_INT).apply();
        }
    }

    // ---- uids (spaces)

    public static int loadMaxUid(Context context) {
        return prefs(context).getInt(KEY_MAX_UID, 0);
    }

    public static void saveMaxUid(Context context, int uid) {
        if (uid > loadMaxUid(context)) {
            prefs(context).edit().putInt(KEY_MAX_UID, uid).apply();
        }
    }

    public static int getMaxUid(Context context) {
        return loadMaxUid(context);
    }

    public static int getMaxUserId(Context context) {
        return loadMaxUid(context);
    }

    public static int getSpaceCount(Context context) {
        return loadMaxUid(context);
    }

    public static int getAccountCount(Context context) {
        return loadMaxUid(context);
    }

    public static int getUserCount(Context context) {
        return loadMaxUid(context) + 1;
    }

    // ---- installs

    private static String packageOfApk(Context context, String apkOrPkg) {
        if (apkOrPkg == null) {
            return null;
        }
        if (apkOrPkg.endsWith(".apk") || new File(apkOrPkg).isFile()) {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkOrPkg, 0);
            return info != null ? info.packageName : null;
        }
        return apkOrPkg;
    }

    private static boolean record(Context context, String apkPath, String pkg, int uid) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        prefs(context).edit().putString("app_" + key(pkg, uid), apkPath == null ? "" : apkPath).apply();
        saveMaxUid(context, uid);
        return true;
    }

    public static boolean isInstalled(Context context, String pkg, int uid) {
        return prefs(context).contains("app_" + key(pkg, uid));
    }

    public static boolean installApp(Context context, String pkg, int uid) {
        return record(context, null, pkg, uid);
    }

    public static boolean updateApk(Context context, String pkg, int uid) {
        return isInstalled(context, pkg, uid) && record(context, null, pkg, uid);
    }

    public static boolean activeMultiApp(Context context, String pkg, int uid) {
        return record(context, null, pkg, uid);
    }

    public boolean installApp(Context context, String apkPath, String pkg, int uid) {
        installPending.remove(pkg);
        return record(context, apkPath, pkg, uid);
    }

    public boolean installApp(Context context, String apkPath, boolean fromSdCard, int uid,
                              boolean replace, boolean quiet, boolean arm64) {
        return record(context, apkPath, packageOfApk(context, apkPath), uid);
    }

    public boolean installApk(Context context, String apkPath, boolean replace, int uid, boolean quiet) {
        return record(context, apkPath, packageOfApk(context, apkPath), uid);
    }

    public boolean installPackage(Context context, String apkPath, String pkg, int uid) {
        return record(context, apkPath, pkg != null ? pkg : packageOfApk(context, apkPath), uid);
    }

    public boolean addApk(Context context, String apkPath, boolean replace) {
        return record(context, apkPath, packageOfApk(context, apkPath), 0);
    }

    public void addInstallPkg(String pkg) {
        if (pkg != null) {
            installPending.put(pkg, true);
        }
    }

    public void prepareAdd(String pkg) {
        addInstallPkg(pkg);
    }

    public int checkPkgUpdate(Context context, String apkPath, boolean force, int uid, boolean quiet, boolean arm64) {
        String pkg = packageOfApk(context, apkPath);
        if (pkg == null) {
            return -1;
        }
        if (!isInstalled(context, pkg, uid)) {
            return 0;
        }
        record(context, apkPath, pkg, uid);
        return 1;
    }

    /** The package as the engine knows it: the phone's package info once it is recorded in some space. */
    public PackageInfo getPackageInfo2(String pkg, int flags) {
        if (appContext == null || pkg == null) {
            return null;
        }
        boolean recorded = false;
        for (String key : prefs(appContext).getAll().keySet()) {
            if (key.startsWith("app_" + pkg + "_")) {
                recorded = true;
                break;
            }
        }
        if (!recorded) {
            return null;
        }
        try {
            return appContext.getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean uninstallApp(Context context, String pkg, int flags, int uid) {
        stopApp(context, pkg, uid);
        boolean had = isInstalled(context, pkg, uid);
        prefs(context).edit().remove("app_" + key(pkg, uid)).apply();
        return had;
    }

    public static void removeAppCache(Context context, Object appInfo) {
        try {
            String pkg = (String) appInfo.getClass().getMethod("getAppPackageName").invoke(appInfo);
            int uid = (Integer) appInfo.getClass().getMethod("getUid").invoke(appInfo);
            getInstance().removeRunningEntry(pkg, uid);
        } catch (Exception e) {
            Log.e(TAG, "removeAppCache: " + e);
        }
    }

    // ---- starts and stops

    public boolean startAppForUid(Context context, String apkOrPkg, boolean arm64, int uid) {
        return launch(context, packageOfApk(context, apkOrPkg), uid);
    }

    public boolean startApp(Context context, String apkPath, String pkg, int uid) {
        return launch(context, pkg, uid);
    }

    public boolean startApp(Context context, String apkPath, String pkg, int uid, boolean withPlugin) {
        return launch(context, pkg, uid);
    }

    public boolean startAppByUid(Context context, String apkPath, String pkg, int uid) {
        return launch(context, pkg, uid);
    }

    public boolean launchApp(Context context, String apkPath, String pkg, int uid) {
        return launch(context, pkg, uid);
    }

    public boolean startAppOnThread(Context context, String apkPath, String pkg, int uid,
                                    boolean arm64, boolean ignoreLimit, boolean quiet) {
        return launch(context, pkg, uid);
    }

    /** Starts the app unless the space is over its limit; needUpdate records the apk first. */
    public boolean startAppChecked(Context context, String apkPath, String pkg, int uid,
                                   boolean needUpdate, boolean ignoreLimit) {
        if (needUpdate) {
            record(context, apkPath, pkg, uid);
        }
        if (!ignoreLimit && !isInstalled(context, pkg, uid)) {
            return false;
        }
        return launch(context, pkg, uid);
    }

    public boolean startAppSimple(Context context, String apkPath) {
        return launch(context, packageOfApk(context, apkPath), 0);
    }

    public boolean startAppQuiet(Context context, String apkPath, boolean quiet) {
        return launch(context, packageOfApk(context, apkPath), 0);
    }

    public boolean preStartApp(Context context, String apkPath, String pkgOrLib) {
        return packageOfApk(context, apkPath) != null;
    }

    public int startActivity(Context context, int uid, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (intent.getComponent() != null) {
                runningMap.put(key(intent.getComponent().getPackageName(), uid), true);
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "startActivity: " + e);
            return -1;
        }
    }

    private boolean launch(Context context, String pkg, int uid) {
        if (pkg == null || !isInstalled(context, pkg, uid)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        if (launch == null) {
            Log.w(TAG, "launch: no launch intent for " + pkg);
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.e(TAG, "launch: " + e);
            return false;
        }
        lastStartPkg = pkg;
        lastStartUid = uid;
        runningMap.put(key(pkg, uid), true);
        return true;
    }

    public boolean stopApp(Context context, String pkg, int uid) {
        memoryMap.remove(key(pkg, uid));
        return runningMap.remove(key(pkg, uid)) != null;
    }

    /** Stops each "pkg_uid" entry of a list separated by ';' or ','. */
    public void stopAppList(Context context, String list, int flags, String arm) {
        if (TextUtils.isEmpty(list)) {
            return;
        }
        for (String entry : list.split("[;,]")) {
            runningMap.remove(entry);
            memoryMap.remove(entry);
        }
    }

    public void removeRunningEntry(String pkg, int uid) {
        runningMap.remove(key(pkg, uid));
        memoryMap.remove(key(pkg, uid));
    }

    public boolean isRunning(Context context, String pkg, int uid) {
        return Boolean.TRUE.equals(runningMap.get(key(pkg, uid)));
    }

    public boolean isAppRunning(Context context, String pkg, int uid) {
        return isRunning(context, pkg, uid);
    }

    public Map<String, Boolean> getRunningMap() {
        return runningMap;
    }

    public Map<String, Long> getMemoryMap() {
        return new HashMap<>(memoryMap);
    }

    /** Replaces the running list with the engine's report: entries "pkg_uid" and their memory, ';'-separated. */
    public void setRunningList(String list, String mems) {
        runningMap.clear();
        memoryMap.clear();
        if (TextUtils.isEmpty(list)) {
            return;
        }
        String[] entries = list.split(";");
        String[] sizes = mems == null ? new String[0] : mems.split(";");
        for (int i = 0; i < entries.length; i++) {
            runningMap.put(entries[i], true);
            if (i < sizes.length) {
                try {
                    memoryMap.put(entries[i], Long.parseLong(sizes[i].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    public boolean performAppAction(Context context, int action, String pkg, int uid, boolean fromMainApp, String engineKey) {
        if (action == 3) {
            return uninstallApp(context, pkg, 0, uid);
        }
        return false;
    }

    public boolean sendExtCommand(Context context, String pkg, int uid, long command, boolean enable) {
        if (!isInstalled(context, pkg, uid)) {
            return false;
        }
        prefs(context).edit().putBoolean("ext_" + command + "_" + key(pkg, uid), enable).apply();
        return true;
    }

    public boolean sendLocationExt(Context context, String pkg, int uid, boolean enable, double latitude, double longitude) {
        prefs(context).edit().putBoolean("loc_" + key(pkg, uid), enable)
                .putString("loc_value_" + key(pkg, uid), latitude + "," + longitude).apply();
        return true;
    }
}
