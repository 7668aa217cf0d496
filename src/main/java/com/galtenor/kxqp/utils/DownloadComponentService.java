/*
 * Reads a batch of download and update parameters from an Intent on the calling thread, folds the
 * game type and the bit flags into local values and logs them. It then starts a background thread
 * that reports to `taskListener` at its start and end. On the thread it queries connectivity and
 * running processes, and runs a Wi-Fi based update check unless the request is an alarm check.
 * `cancelDownloading` is static, so every instance shares it and each `handleIntent` call
 * overwrites it.
 */
package com.galtenor.kxqp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.galtenor.app.GameUtilBuild;

public class DownloadComponentService extends ContextHelper {

    private static String cachedTag = null;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Shared by all instances; the last `handleIntent` call sets it from the "canceldownloading"
     * extra, defaulting to false.
     */
    private static boolean cancelDownloading = false;
    private Context mContext;
    /**
     * Receives the worker Thread itself: `onSuccess` as the thread starts and `onError` as it
     * ends, unless the alarm-check path returns first.
     */
    private Listener taskListener;

    public DownloadComponentService(Listener taskListener, Context context) {
        super(context);
        this.mContext = context;
        this.taskListener = taskListener;

    }

    /**
     * All extras are read here on the caller's thread, so only the work inside `run()` happens in
     * the background; missing extras fall back to their defaults (gametype 0, flag 259, booleans
     * false).
     */
    public void handleIntent(Intent intent) {
        String urlpath = intent.getStringExtra("urlpath");
        String savePath = intent.getStringExtra("savePath");
        String gameId = intent.getStringExtra("gameid");
        int gameType = intent.getIntExtra("gametype", 0);
        boolean downloadGame = true;
        // Types 2 and 4 are both treated as 1; any other value passes through unchanged, e.g. 3
        // stays 3.
        if (gameType == 2 || gameType == 4) {
            gameType = 1;
        }
        String gameLib = intent.getStringExtra("gamelib");
        String gameName = intent.getStringExtra("gamename");
        boolean patch = intent.getBooleanExtra("patch", false);
        String omd5 = intent.getStringExtra("omd5");
        String nmd5 = intent.getStringExtra("nmd5");
        String dmd5 = intent.getStringExtra("dmd5");
        String version = intent.getStringExtra("version");
        String level = intent.getStringExtra("level");
        String forceUpdate = intent.getStringExtra("forceUpdate");
        // The default 259 is 256 + 2 + 1, so with no "flag" extra `filterH5` and `downloadLib` are
        // true and `complete` (bit 4) is false.
        int flag = intent.getIntExtra("flag", 259);
        boolean autodl = intent.getBooleanExtra("autodl", false);
        boolean filterH5 = hasFlag(flag, 256);
        boolean owenShortcut = hasFlag(flag, 512);
        hasFlag(flag, 1);
        boolean downloadLib = hasFlag(flag, 2);
        String notifyTitle = intent.getStringExtra("notifytitle");
        String notifyMsg = intent.getStringExtra("notifymsg");
        boolean complete = hasFlag(flag, 4);
        boolean check = intent.getBooleanExtra("check", false);
        String iconUrl = intent.getStringExtra("iconurl");
        String iconUrl1 = intent.getStringExtra("iconurl1");
        final String iconPath = intent.getStringExtra("iconpath");
        cancelDownloading = intent.getBooleanExtra("canceldownloading", false);
        boolean checkPeriod = intent.getBooleanExtra("checkPeriod", false);
        // The test ignores case, so an icon URL starting with "HTTP" also clears `downloadGame`.
        if (iconUrl != null && iconUrl.toLowerCase().startsWith("http")) {
            downloadGame = false;
        }
        boolean alarmCheck = intent.getBooleanExtra("alarmcheck", false);
        int upgradeDownload = intent.getIntExtra("upgradeDownload", 0);
        String nextTime = intent.getStringExtra("gettime");
        // A non-numeric "gettime" value makes `parseInt` throw NumberFormatException here, before
        // the worker thread is started.
        if (nextTime != null && nextTime.length() > 0) {
            int time = Integer.parseInt(nextTime);
        }
        CompVersionHelper.getInstance().init(mContext);
        Log.d("DownloadComponentService", "gameId:" + gameId + " check:" + check + " gameLib:" + gameLib + " url:" + urlpath + " gameType:" + gameType
                + "  savePath:" + savePath + " dmd5:" + dmd5 + " autodl:"
                + autodl + " downloadGame:" + downloadGame + " alarmCheck:" + alarmCheck
                + " owenShortcut" + owenShortcut);
        new Thread() {

            @Override
            public void run() {
                // Passes the Thread object, not this service, to the listener.
                taskListener.onSuccess(this);
                getPackageName();
                isMobileConnected();
                ActivityManager amger = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                amger.getRunningAppProcesses();
                // Returning here skips the `onError` call below, so on an alarm check the listener
                // gets only `onSuccess`.
                if (alarmCheck) {
                    return;
                }
                // 检查更新
                if (!check) {
                    GameUtilBuild.checkWifiState(mContext);
                    Log.d("DownloadComponentService", "check update checkPeriod = " + checkPeriod);
                    // With `checkPeriod` false the "canUpdate" line is always logged; with it
                    // true, only when `checkWifiState` returns true.
                    if (!checkPeriod || GameUtilBuild.checkWifiState(mContext)) {
                        Log.d("DownloadComponentService", "check update canUpdate");
                    }
                }
                taskListener.onError(this);
            }
        }.start();

    }

    /**
     * Returns true only when an active network exists, is connected and is of type mobile. No
     * network or a disconnected one gives false, and an exception is printed and also gives false.
     * It uses the inherited `getSystemService`, not `mContext`.
     */
    private boolean isMobileConnected() {
        boolean result = false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;

    }

    /**
     * True when any bit of `bit` is set in `flag`. For example, flag 259 with bit 4: 259 & 4 = 0,
     * so false.
     */
    private boolean hasFlag(int flag, int bit) {
        if ((flag & bit) != 0) {
            return true;
        }
        return false;
    }

}
