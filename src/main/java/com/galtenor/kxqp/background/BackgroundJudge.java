package com.galtenor.kxqp.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.guideline.model.ModelUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Tracks whether watched packages were stopped in the background, using flags in the
 * "background_resident" preferences plus per-process latches.
 */
public class BackgroundJudge {
    private static List watchedList;
    /**
     * Once set it stays true for the life of the process, so later calls skip the preference and
     * running checks.
     */
    public static boolean appKilled; // 记住进程中的状态
    public static boolean anyKilled; // 记住进程中的状态
    final static String[] WATCHED_PACKAGES = new String[] {
            "com.tencent.mm"
    };

    /**
     * Checks only uid 0. It reports killed when resident mode is already enabled, or when a
     * watched package was recorded as started but is no longer running.
     */
    public static boolean isKilled(Context context) {
        if (appKilled) {
            return true;
        }
        // Nothing is judged until recordFirstInstall has stored "first_install"; before that this
        // is always false.
        if (!isFirstInstall(context)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        if (isResidentEnabled(context)) {
            return true;
        }
        for (String pkg : WATCHED_PACKAGES) {
            // The key is the bare package name, written by recordStartWithUid when uid is 0.
            if (prefs.getBoolean(pkg, false)) {
                Log.v("Judge", "isKilled :" + pkg);
                boolean running = PlatSdk.getInstance().isRunning(context, pkg, 0);
                if (!running) {
                    appKilled = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check for uids 1 to maxUid inclusive. The key is pkg + "_" + uid, for example
     * "com.tencent.mm_2".
     */
    public static boolean isKilledAnyUid(Context context) {
        if (anyKilled) {
            return true;
        }
        if (!isFirstInstall(context)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        VersionManager versionManager = VersionManager.getInstance();
        PlatSdk platSdk = PlatSdk.getInstance();
        final int maxUid = PlatSdk.loadMaxUid(context);

        for (String pkg : WATCHED_PACKAGES) {
            for (int uid = 1; uid < maxUid + 1; uid++) {
                if (prefs.getBoolean(pkg + "_" + uid, false)) {
                    Log.v("Judge", "isKilled :" + pkg + " uid = " + uid);
                    // Only the first recorded uid that is a custom multi instance is checked per
                    // package; the break then moves to the next package whether or not it was
                    // running.
                    if (versionManager.isCustomMulti(context, pkg, uid)) {
                        boolean running = platSdk.isRunning(context, pkg, uid);
                        if (!running) {
                            anyKilled = true;
                        }
                        break;
                    }
                }
            }
        }
        // A latched true from an earlier call is returned without rechecking.
        return anyKilled;
    }

    public static boolean isResidentEnabled(Context context) {
        return isResident(context, false);
    }

    /**
     * isEngine chooses between two independent flags, both set by recordKilledState.
     */
    public static boolean isResident(Context context, boolean isEngine) {
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        if (isEngine) {
            return prefs.getBoolean("background_resident_engine", false);
        } else {
            return prefs.getBoolean("background_resident", false);
        }
    }

    /**
     * Returns true only when all of these hold: the first-start flag is still set, the
     * notification is present, the model is special, and first_install is set. When the flag is
     * already cleared it still returns false, just without rewriting it. Every other case clears
     * the flag.
     */
    public static boolean isFirstStartApp(Context context, boolean isEngine) {
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        boolean firstStart;
        if (isEngine) {
            firstStart = prefs.getBoolean("first_start_app_engine", true);
        } else {
            firstStart = prefs.getBoolean("first_start_app", true);
        }

        //保活预置的通知栏是否存在
        boolean exitNotificationMain = GuidelinePresenter.isNotificationMainPresent(context);
        //是否为特殊机型
        boolean isSpecialDevice = isSpecialDevice(context);
        //是否为新安装的盒子
        boolean isFirstInstall = isFirstInstall(context);
        Log.d("Judge", "isFirtStartApp: " + firstStart + ", " + exitNotificationMain + ", " + isSpecialDevice + ", " + isFirstInstall);
        if ((!firstStart || (exitNotificationMain && isSpecialDevice)) && isFirstInstall) {
            return firstStart;
        } else {
            Log.d("Judge", "isFirtStartApp: recordHaveStartAppTag");
            // After this, later calls see firstStart false and keep returning false.
            recordFirstStartDone(context, isEngine);
            return false;
        }
    }

    public static boolean isSpecialDevice(Context context) {
        return isSpecialModel(ModelUtils.getCurrentModel(context));
    }

    /**
     * The match is exact and case-sensitive, so the model string has to arrive lowercased in the
     * same form as these entries.
     */
    public static boolean isSpecialModel(String model) {
        List<String> specialModes = Arrays.asList(new String[]{"oppo r9", "oppo r7",
                "vtr-al00", "gionee s10c", "vivo x21a", "pacm00"});
        return specialModes.contains(model);
    }

    /**
     * 记录首次启动完成的标识
     */
    public static void recordFirstStartDone(Context context, boolean isEngine) {
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        // Writes only while the flag is still at its default true, which avoids a redundant edit
        // on repeated calls.
        if (isEngine) {
            if (prefs.getBoolean("first_start_app_engine", true)) {
                prefs.edit().putBoolean("first_start_app_engine", false).apply();
            }
        } else {
            if (prefs.getBoolean("first_start_app", true)) {
                prefs.edit().putBoolean("first_start_app", false).apply();
            }
        }
    }

    public static void recordFirstInstall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("first_install", true).apply();
    }

    public static boolean isFirstInstall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        return prefs.getBoolean("first_install", false);
    }

    public static void recordKilled(FragmentActivity activity) {
        recordKilledState(activity, false);
    }

    /**
     * Resident mode is enabled only when the launch guideline was actually shown. isKilled then
     * returns true from that point on.
     */
    public static void recordKilledState(FragmentActivity activity, boolean isEngine) {
        Log.v("Judge", "recordOnceKilled :");
        SharedPreferences prefs = activity.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
        if (isEngine) {
            if (GuidelinePresenter.showLaunchGuideline(activity, true)) {
                prefs.edit().putBoolean("background_resident_engine", true).apply();
            }
        } else {
            if (GuidelinePresenter.showLaunchGuideline(activity, false)) {
                prefs.edit().putBoolean("background_resident", true).apply();
            }
        }
    }

    public static void recordStart(final Context context, final String pkg) {
        recordStartWithUid(context, pkg, 0);
    }

    /**
     * Only packages in WATCHED_PACKAGES are recorded. uid 0 writes the key read by isKilled, and
     * other uids write the key read by isKilledAnyUid.
     */
    public static void recordStartWithUid(final Context context, final String pkg, final int uid) {
        Log.v("Judge", "recordStart");
        if (watchedList == null) {
            watchedList = Arrays.asList(WATCHED_PACKAGES);
        }
        if (watchedList != null && watchedList.contains(pkg)) {
            // The write runs 3 seconds later on its own thread, so the caller never blocks. A
            // check made within that delay does not see the start yet.
            new Thread() {
                @Override
                public void run() {
                    try {
                        //延迟后再记录启动状态
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SharedPreferences prefs = context.getSharedPreferences("background_resident", Context.MODE_PRIVATE);
                    if (uid == 0) {
                        // commit is synchronous, but here it only blocks this worker thread.
                        prefs.edit().putBoolean(pkg, true).commit();
                    } else {
                        prefs.edit().putBoolean(pkg + "_" + uid, true).commit();
                    }
                }
            }.start();
        }
    }
}
