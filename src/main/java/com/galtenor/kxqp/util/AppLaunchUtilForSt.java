/*
 * Reports app launch statistics. statisticForStartApp gathers version, ABI, install location,
 * only-icon flag and recorded add path for an app on an IO thread, then passes the JSON to
 * StatisticUtil. addLaunchListener schedules a check on the main thread 10 seconds later that
 * reports a cold-launch failure. removeLaunchListener cancels that check and sets a launched flag
 * in preferences, which the check reads if it still runs.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.statistics.StatisticUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppLaunchUtilForSt {
    /**
     * Pending failure checks keyed "pkg_uid". An entry stays after its runnable runs until the
     * next add or remove for that key.
     */
    private static Map<String, Runnable> launchListeners = new HashMap<>();
    /**
     * Bound to the main looper, so every scheduled check runs on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once for a null context or appInfo. All other work runs on the IO pool, and any
     * exception there is only logged.
     */
    public static void statisticForStartApp(final Context context, final GaltenorAppInfo appInfo, final boolean onlyIcon) {
        Log.d("AppLaunchUtilForSt", "statisticForStartApp: " + context);
        if (context == null || appInfo == null) {
            Log.e("AppLaunchUtilForSt", "statisticForStartApp: context is null or appInfo is null");
            return;
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    // Defaults reported when the path is empty or no APK file is found: version
                    // "0", ABI "32", inner 2.
                    String ver = "0";
                    String abi = "32";
                    String path = appInfo.getPath();
                    int inner = 2;//内部安装的包才会为1
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()){
                            //走到这里了找看看安装包路径对应的值
                            ver = String.valueOf(AppUtils.getApkVersionCode(context, path));
                            abi = Arm64Utils.isArm64Type(context, appInfo.getAppPackageName(), file.getAbsolutePath()) ? "64" : "32";
                            // inner is 1 when the APK path contains this app's own package name,
                            // e.g. a copy under its data directory, and 2 otherwise.
                            inner = path.contains(context.getPackageName()) ? 1 : 2;
                        } else {
                            //获取不到就去安装包获取
                            String installedPath = AppUtils.resolveInstalledApk(context, appInfo.getAppPackageName());
                            // Only used when the recorded path is missing on disk; the installed
                            // APK path must also exist, or the defaults stay.
                            if (!TextUtils.isEmpty(installedPath) && (new File(installedPath).exists())) {
                                ver = String.valueOf(AppUtils.getApkVersionCode(context, installedPath));
                                // The ABI check here uses installedPath, since the original path
                                // does not exist.
                                abi = Arm64Utils.isArm64Type(context, appInfo.getAppPackageName(), installedPath) ? "64" : "32";
                                inner = installedPath.contains(context.getPackageName()) ? 1 : 2;
                            }
                        }
                    }
                    if (context == null) {
                        return;
                    }
                    // Same preference key that AddPathRecordUtil.buildIntKey reads. The stored
                    // flag goes into the JSON, while the onlyIcon argument is passed separately to
                    // the report.
                    String key = "add_path_only_icon_" + appInfo.getUid() + "_" + appInfo.getAppPackageName();
                    Boolean savedOnlyIcon = PrefsHelper.getBoolean(context, "statistic", key, false);
                    JsonBuilder jsonBuilder = JsonBuilder.getInstance().newBuilder();
                    jsonBuilder.put("pkg", appInfo.getAppPackageName())
                            .put("uid", appInfo.getUid() + "")
                            .put("onlyIcon", savedOnlyIcon)
                            .put("ver", ver)
                            .put("abi", abi)
                            .put("inner", Integer.valueOf(inner))
                            .put("localAbi", Integer.valueOf(Arm64Utils.getArmTypeOfPackage(appInfo.getAppPackageName(), context)))
                            .put("localVer", Integer.valueOf(AppUtils.getInstalledVersionCode(context, appInfo.getAppPackageName())))
                            .put("isMultiApk", Integer.valueOf(AppUtils.isMultiApk(context, appInfo.getAppPackageName()) ? 2 : 1))
                            .put("path", Integer.valueOf(AddPathRecordUtil.getInstance(context).getPath(appInfo.getUid(), appInfo.getAppPackageName())));
                    String result;
                    // Apps whose getSafe is false get an extra "type":"1" field.
                    if (appInfo.getSafe()) {
                        result = jsonBuilder.build();
                    } else {
                        result = jsonBuilder.put("type", "1").build();
                    }
                    StatisticUtil.reportAppLaunchFromShortcut(result, context, appInfo, onlyIcon);
                } catch (Exception e) {
                    Log.e("AppLaunchUtilForSt", "statisticForStartApp: has exception = " + e.getMessage());
                }
            }
        });
    }

    //应用冷启动失败监听
    public static void addLaunchListener(final Context context, final String pkg, final int uid) {
        // Key order here is package then uid, the reverse of AddPathRecordUtil's "uid_pkg" keys.
        final String key = pkg + "_" + uid;
        Log.d("AppLaunchUtilForSt", "addLaunchListenrForApp: " + key);
        // Cancels any earlier check for the same key first, so only the latest launch attempt can
        // report.
        if (launchListeners.containsKey(key)) {
            //避免上次还没结果
            mainHandler.removeCallbacks(launchListeners.get(key));
            launchListeners.remove(key);
        }
        Runnable launchRunnable = new Runnable() {
            @Override
            public void run() {
                // The launched flag is keyed by package only, so a removeLaunchListener for any
                // uid of this package makes it true.
                String launchKey = "launch_app_info_" + pkg;
                Boolean launched = PrefsHelper.getBoolean(context, "user_phone_info", launchKey, false);
                Log.d("AppLaunchUtilForSt", "addLaunchListenrForApp 应用冷启动失败: " + key + ", launched = " + launched);
                StatisticUtil.reportColdLaunchFailed(launched, context, pkg, uid);
            }
        };
        launchListeners.put(key, launchRunnable);
        // The check fires 10 seconds later unless removeLaunchListener cancels it first.
        mainHandler.postDelayed(launchRunnable, TimeUnit.SECONDS.toMillis(10));
    }

    public static void removeLaunchListener(Context context, String pkg, int uid) {
        String key = pkg + "_" + uid;
        Log.d("AppLaunchUtilForSt", "removeLaunchListenerForApp: " + key);
        String launchKey = "launch_app_info_" + pkg;
        // The flag is set true even when no check is pending, and nothing here sets it back to
        // false.
        PrefsHelper.putBoolean(context, "user_phone_info", launchKey, true);
        if (launchListeners.containsKey(key)) {
            mainHandler.removeCallbacks(launchListeners.get(key));
            launchListeners.remove(key);
        }
    }

}
