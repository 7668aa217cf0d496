/*
 * Turns debug logging and per-app log reporters on when an app launch or install starts, and off
 * again once every tracked key is gone. Each start first checks the global switch and the server
 * upload setting. It then adds its key to `logList`, sets `DebugLog` and `PlatSdk` debug on, and
 * starts a reporter whose header carries the uid and user id. Each stop does not act at once: it
 * stores a runnable in `pendingRunnables` and posts it 500 ms later on the main thread. That
 * runnable does nothing unless it is still the stored entry for its key, so a later start or stop
 * for the same key supersedes it.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.model.GlobalConfigBean;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.logcat.LogcatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks active reporters by key ("appLaunch_" or "appInstall_" plus the package). The global
 * debug flags stay on while any key is listed. The list is changed inside synchronized methods
 * and inside posted main-thread runnables, all under the class lock.
 */
public class LogcatManagerUtil {

    private static String appLaunchPrefix = "appLaunch_";
    private static String appInstallPrefix = "appInstall_";
    // 主线程Handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds each key at most once, because both starts check `contains` before adding. A single
     * completed stop therefore removes a key.
     */
    private static List<String> logList = new ArrayList<>();
    /**
     * Maps each key to its most recent pending stop runnable. The runnables compare themselves
     * against this map by identity.
     */
    private static Map<String, Runnable> pendingRunnables = new HashMap<>();

    /**
     * 开启logcat
     */
    public static synchronized void startLogcat(final Context context, final String pkg) {
        // Returns without touching any state when the global switch is off. Exceptions, including
        // those from the config lookup, are logged and swallowed.
        if (!GlobalConfigManager.isEnabled()) {
            return;
        }
        try {
            boolean canLogcat = canLogcat(context);
            Log.d("LogcatManagerUserUtil", "checkStartLogcat: canLogcat = " + canLogcat + ", " + pkg);
            if (canLogcat) {
                DebugLog.debugEnabled = true;
                PlatSdk.debug = true;

                if (!logList.contains(appLaunchPrefix + pkg)) {
                    logList.add(appLaunchPrefix + pkg);
                }
                // Removing the entry cancels a stop posted within the last 500 ms. That runnable
                // still fires, but its identity check fails and it returns.
                pendingRunnables.remove(appLaunchPrefix + pkg);
                Log.d("LogcatManagerUserUtil", "checkStartLogcat: loglist size = " + logList.size()
                        + ", " + appLaunchPrefix + pkg + ", " + logList);

                VersionManager versionManager = VersionManager.getInstance();
                versionManager.init(context);
                String uid = versionManager.getUidAsync();

                // The reporter header has the form "uid:<uid>, rid:<user id>".
                LogcatManager.getInstance(context).getReporter(appLaunchPrefix  + pkg).setHeader("uid:" + uid + ", rid:" + SpAesUtil.getInstance().getUserId(context)).start();
            }
        } catch (Exception e) {
            Log.e("LogcatManagerUserUtil", "checkStartLogcat: has exception = " + e.getMessage());
        }
    }

    /**
     * Logging is allowed when there is no config, or when `isUploadLog` is anything but 2. For
     * example, 0 or 1 allow it and 2 blocks it.
     */
    private static boolean canLogcat(final Context context) {
        GlobalConfigBean configBean = GlobalConfigManager.getGlobalConfig(context);
        boolean canUpload = true;
        if (configBean != null) {
            canUpload = configBean.getData().getIsUploadLog() != 2;
        }
        return canUpload;
    }

    /**
     * 关闭logcat
     */
    public static synchronized void checkAndStopLogcat(final Context context, final boolean upload,
                                                       final String tag, final String pkg){
        if (!GlobalConfigManager.isEnabled()) {
            return;
        }
        try {
            // Wrapped in an array so the posted runnable can clear it. Holds the stop still pending
            // for this key, if any.
            final Runnable[] holder = {pendingRunnables.get(appLaunchPrefix + pkg)};
            Log.d("LogcatManagerUserUtil", "fromTAG = " + tag + ", checkAndStopLogcat: " + context + ", upload = " + upload
                    + ", runnable = " + holder[0] + ", " + pkg);
            // The pending runnable is read and logged before this check, but a null context
            // schedules nothing.
            if (context == null) {
                return;
            }
            final Context appContext = context.getApplicationContext();

            // The stop runs 500 ms later on the main thread, after the synchronized block has
            // ended; a start made in that gap cancels this stop.
            final Runnable stopRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (LogcatManagerUtil.class) {
                        // Returns when a newer stop has replaced this runnable, or when a start
                        // has removed the entry.
                        if (pendingRunnables.get(appLaunchPrefix + pkg) != this) {
                            return;
                        }
                        pendingRunnables.remove(appLaunchPrefix + pkg);
                        // Removes the callbacks of the stop that was pending when this one was
                        // scheduled. By this point that earlier runnable would fail its identity
                        // check anyway.
                        if (holder[0] != null) {
                            mainHandler.removeCallbacks(holder[0]);
                            holder[0] = null;
                        }
                        boolean remove = logList.contains(appLaunchPrefix + pkg);
                        Log.d("LogcatManagerUserUtil", "checkAndStopLogcat: stop logcat = " + upload
                                + ", " + appLaunchPrefix + pkg + ", " + logList.size() + ", contains = " + remove);
                        // For a null or empty pkg, the runnable only clears its pending entry and
                        // leaves the list and reporter alone.
                        if (!TextUtils.isEmpty(pkg)) {
                            Log.d("LogcatManagerUserUtil", "checkAndStopLogcat: loglist size = " + logList.size()
                                    + ", " + appLaunchPrefix + pkg);
                            if (!remove) {
                                return;
                            }
                            logList.remove(appLaunchPrefix + pkg);
                            LogcatManager.getInstance(appContext).getReporter(appLaunchPrefix + pkg).stop(upload);
                            // The debug flags go off only with the last key. For example, with
                            // "appLaunch_a" and "appInstall_b" listed, stopping a leaves one key
                            // and the flags stay on.
                            if (logList.size() == 0) {
                                DebugLog.debugEnabled = false;
                                PlatSdk.debug = false;
                            }
                        }
                    }
                }
            };
            // Replacing the entry means that, of two stops within 500 ms, only the later one acts.
            // Its `upload` value is the one passed to the reporter.
            pendingRunnables.put(appLaunchPrefix + pkg, stopRunnable);
            mainHandler.postDelayed(stopRunnable, 500);
        } catch (Exception e) {
            Log.e("LogcatManagerUserUtil", "checkAndStopLogcat: has exception = " + e.getMessage());
        }

    }


    /**
     * Works like `startLogcat` but under the "appInstall_" key, and it fetches the uid before it
     * sets the debug flags.
     */
    public static synchronized void startLogcatForInstallApp(final Context context, final String pkg) {
        if (!GlobalConfigManager.isEnabled()) {
            return;
        }
        try {
            boolean canLogcat = canLogcat(context);
            Log.d("LogcatManagerUserUtil", "startLocatForInstallApp: " + context + ", " + pkg + ", canLogCat = " + canLogcat);
            if (canLogcat) {
                VersionManager versionManager = VersionManager.getInstance();
                versionManager.init(context);
                String uid = versionManager.getUidAsync();

                DebugLog.debugEnabled = true;
                PlatSdk.debug = true;
                if (!logList.contains(appInstallPrefix + pkg)) {
                    logList.add(appInstallPrefix + pkg);
                }
                pendingRunnables.remove(appInstallPrefix + pkg);
                LogcatManager.getInstance(context).getReporter(appInstallPrefix + pkg).setHeader("uid:" + uid + ", rid:" + SpAesUtil.getInstance().getUserId(context)).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static synchronized void stopLogcatForInstallApp(final Context context, final String pkg, final boolean stop) {
        if (!GlobalConfigManager.isEnabled()) {
            return;
        }
        if (context == null) {
            return;
        }

        try {
            // Checked now; a later stop or a start supersedes a removal that is still pending.
            boolean remove = logList.contains(appInstallPrefix + pkg);
            Log.d("LogcatManagerUserUtil", "stopLogcatForInstallApp: " + context + ", "
                    + appInstallPrefix + pkg + ", " + logList.size() + ", contains = " + remove + ", " + stop);
            // A key that is not listed schedules nothing. Any stop already pending for it stays in
            // place.
            if (!remove) {
                return;
            }

            final Context appContext = context.getApplicationContext();
            final Runnable stopRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (LogcatManagerUtil.class) {
                        // Unlike the launch stop, the list is not checked again here; this
                        // identity check is the only guard.
                        if (pendingRunnables.get(appInstallPrefix + pkg) != this) {
                            return;
                        }
                        pendingRunnables.remove(appInstallPrefix + pkg);
                        Log.d("LogcatManagerUserUtil", "stopLogcatForInstallApp: " + appInstallPrefix + pkg + ", stop = " + stop);
                        // `stop` is passed through to the reporter as the only argument of its
                        // stop call.
                        LogcatManager.getInstance(appContext).getReporter(appInstallPrefix + pkg).stop(stop);
                        logList.remove(appInstallPrefix + pkg);
                        Log.d("LogcatManagerUserUtil", "stopLogcatForInstallApp: logList size = " + logList.size() + ", "
                                + appInstallPrefix + pkg);
                        if (logList.size() == 0) {
                            DebugLog.debugEnabled = false;
                            PlatSdk.debug = false;
                        }
                    }
                }
            };
            pendingRunnables.put(appInstallPrefix + pkg, stopRunnable);
            mainHandler.postDelayed(stopRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
