/*
 * Holds process-wide static state about launches of dual-opened apps and sends usage statistics
 * from it. Flags and a dialog reference are plain static slots behind getters and setters. Two
 * timestamps are set by markStartTime and markPauseTime and read back as elapsed milliseconds;
 * recordFirstLaunch turns the time since the pause mark into seconds and sends it once, guarded by
 * a stored preference. setLaunchApp stores the app being launched. onLaunchAppSuccess takes that
 * app as a map, clears the slots at once, and reports the launch on a statistics thread.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.statistics.StatisticUtil;
import com.galtenor.kxqp.swipe.GlobalConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：双开的应用使用时长上报
 */
public class AddAppUseTimeUtil {

    public static boolean hasUsedFlag;
    private static boolean firstLaunchFlag;
    public static boolean pendingStart;
    private static boolean statusFlag;
    private static boolean stateFlag;
    /**
     * The app from the last setLaunchApp call; getLaunchApp returns it only while the package is
     * non-empty and the uid is not negative.
     */
    private static String launchedPkg;
    private static int launchedUid;
    private static int launchedInner;
    /**
     * Zero means never marked, and both elapsed getters then return 0 rather than the time since
     * the epoch.
     */
    private static long startTimeMillis;
    private static long pauseTimeMillis;

    public static boolean isStateFlag() {
        return stateFlag;
    }

    public static void setStateFlag(boolean stateFlag) {
        AddAppUseTimeUtil.stateFlag = stateFlag;
    }

    public static Dialog dialog;

    public static Dialog getDialog() {
        return dialog;
    }

    public static void setDialog(Dialog dialog) {
        AddAppUseTimeUtil.dialog = dialog;
    }

    public static boolean isStatusFlag() {
        return statusFlag;
    }

    public static void setStatusFlag(boolean statusFlag) {
        AddAppUseTimeUtil.statusFlag = statusFlag;
    }

    public static boolean hasUsed() {
        return hasUsedFlag;
    }

    public static void setHasUsed(boolean used) {
        AddAppUseTimeUtil.hasUsedFlag = used;
    }

    public static boolean isFirstLaunchFlag() {
        return firstLaunchFlag;
    }

    public static void setFirstLaunchFlag(boolean firstLaunchFlag) {
        AddAppUseTimeUtil.firstLaunchFlag = firstLaunchFlag;
    }

    public static boolean isPendingStart() {
        return pendingStart;
    }

    public static void setPendingStart(boolean pendingStart) {
        AddAppUseTimeUtil.pendingStart = pendingStart;
    }

    public static void markStartTime() {
        startTimeMillis = System.currentTimeMillis();
    }

    // 获取距离启动的时间（单位：毫秒）
    public static long getElapsedSinceStart() {
        if (startTimeMillis > 0) {
            // Math.abs keeps the result non-negative if the wall clock was set back after marking.
            return Math.abs(System.currentTimeMillis() - startTimeMillis);
        }
        return 0;
    }

    public static void markPauseTime() {
        pauseTimeMillis = System.currentTimeMillis();
    }

    // 获取距离 markPauseTime 记录时间点的时长（单位：毫秒）
    public static long getElapsedSincePause() {
        if (pauseTimeMillis > 0) {
            return Math.abs(System.currentTimeMillis() - pauseTimeMillis);
        }
        return 0;
    }

    /**
     * Clears the in-memory first-launch flag on every call, but sends only while the stored flag
     * in "app_use_time_file" is still false and the pause mark gives a positive elapsed time.
     */
    public static void recordFirstLaunch(Context context) {
        AddAppUseTimeUtil.setFirstLaunchFlag(false);
        String key = "app_use_first_launch_app";
        boolean open = PrefsHelper.getBoolean(context, "app_use_time_file", key, false);
        long usedTime = getElapsedSincePause();
        if (!open) {
            if (usedTime > 0) {
                // Sub-second times are sent as 1, not 0; longer ones are rounded to seconds, e.g.
                // 400 ms gives 1 and 2600 ms gives round(2.6) = 3.
                if (usedTime < 1000) {
                    usedTime = 1;
                } else {
                    usedTime = Math.round(usedTime * 1.0 / 1000);
                }
                //避免重复上报
                PrefsHelper.putBoolean(context, "app_use_time_file", key, true);
                // The preference is written before sending, so a send that fails is not retried on
                // a later call.
                StatisticsManager2.getInstance().newEvent().setDescription("首次启动应用的使用时长").setEventId(29000).setValue(usedTime).send(context);
            }
        }
    }

    public static void onLaunchAppSuccess(Context context, int fromMid) {
        Log.d("AddAppUseTimeUtil", "launchAppSuccess: " + context + ", " + fromMid);
        // With a null context nothing is reported and the stored launch app is left as it is.
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        //只针对新包
        if (GlobalConfig.isFeatureV(appContext) && DualaidApkInfoUser.getFirstApkVersion(appContext) == DualaidApkInfoUser.getCurrentApkVersion(appContext)) {
            if (PrefsHelper.getBoolean(appContext, "user_phone_info", "first_start_app_by_new_user", true)) {
                PrefsHelper.putBoolean(appContext, "user_phone_info", "first_start_app_by_new_user", false);
                PrefsHelper.putBoolean(appContext, "user_phone_info", "give_trial_vip", true);
            }
        }
        PrefsHelper.putBoolean(appContext, "user_phone_info", "launch_app_success", true);
        // The launch data is copied into a local map and the slots are reset before the background
        // task runs. A later setLaunchApp therefore cannot change what this task reports, and a
        // second success without a new setLaunchApp gets null and reports nothing.
        final Map<String, Object> launchInfo = getLaunchApp();
        setLaunchApp(null, 0);
        ThreadPoolManager.executeStatistic(new Runnable() {
            @Override
            public void run() {
                Log.d("AddAppUseTimeUtil", "launchAppSuccess: map = " + launchInfo);
                if (launchInfo != null) {
                    try {
                        String pkg = (String) launchInfo.get("pkg");
                        // getLaunchApp always puts all three keys, with pkg as a String and uid
                        // and inner as Integer, so these casts match its map.
                        int uid = (int) launchInfo.get("uid");
                        int inner = (int) launchInfo.get("inner");
                        int arm64 = Arm64Utils.getArmTypeOfPackage(pkg, appContext);
                        // Same only-icon key format that AddPathRecordUtil.buildIntKey and
                        // AppLaunchUtilForSt read.
                        String key = "add_path_only_icon_" + uid + "_" + pkg;
                        boolean onlyIcon = PrefsHelper.getBoolean(appContext, "statistic", key, false);
                        StatisticUtil.reportAppLaunchSuccess(pkg, uid, inner, arm64, onlyIcon, fromMid, appContext);
                        if (HomeOrBackNotifier.isBackHome(appContext)) {
                            HomeOrBackNotifier.showLauncherNotification(appContext);
                        } else {
                            HomeOrBackNotifier.setNotificationSent(appContext, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void setLaunchApp(String pkg, int uid) {
        // The two-argument form stores inner as 0.
        setLaunchApp(pkg, uid, 0);
    }

    public static void setLaunchApp(String pkg, int uid, int inner) {
        Log.d("AddAppUseTimeUtil", "setLaunchApp: " + pkg + ", " + uid + ", " + inner);
        launchedPkg = pkg;
        launchedUid = uid;
        launchedInner = inner;
    }

    public static Map<String, Object> getLaunchApp() {
        Log.d("AddAppUseTimeUtil", "getLaunchApp: ");
        if (TextUtils.isEmpty(launchedPkg) || launchedUid < 0) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("pkg", launchedPkg);
        map.put("uid", launchedUid);
        map.put("inner", launchedInner);
        return map;
    }

    /**
     * Alias that writes stateFlag.
     */
    public static void setAddFlag(boolean flag) {
        setStateFlag(flag);
    }

    /**
     * Alias that writes statusFlag.
     */
    public static void setDialogShowing(boolean showing) {
        setStatusFlag(showing);
    }
}
