/*
 * Decides which login SDK packages copied into an app's plugin directory no longer match the copy
 * installed on the device, then queues and re-imports them. checkLoginSdk walks
 * AppUtils.loginSdkPkgsAll against the gameplugins directory for the app's uid. It asks
 * needsReMake about each package present there and records the ones that qualify in the shared
 * mCheckLoginSdkPkgs list. updateLoginSdkPkg must run afterwards on the same instance: it passes
 * each queued package's installed APK path to PlatSdk.checkPkgUpdate and then empties the list.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 检查是否有需要重新制作的登录插件包
 */
public class StartCheckUtil {
    /**
     * Set lazily from the application context on the first needsReMake call and reused after that.
     */
    private PackageManager mPackageManager;
    /**
     * Written by checkLoginSdk and drained by updateLoginSdkPkg. checkLoginSdk clears it only when
     * the plugin directory exists, so otherwise entries from an earlier run stay queued.
     */
    private ArrayList<String> mCheckLoginSdkPkgs = new ArrayList<>();

    private static StartCheckUtil instance;

    /**
     * Creates the shared instance on first use. It checks again inside the class lock so that two
     * concurrent first calls don't both construct one.
     */
    public static StartCheckUtil getInstance() {
        if (instance == null) {
            synchronized (StartCheckUtil.class) {
                if (instance == null) {
                    instance = new StartCheckUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 检查手动打包的需要重新制作的登录插件
     */
    public boolean checkLoginSdk(Context context, GaltenorAppInfo galtenorAppInfo) {
        boolean ret = false;
        // With no caller context, it falls back to the globally stored context; if that is also
        // null, it returns false.
        if(context == null) {
            context = GlobalConfigManager.getContext();
        }
        if (context != null && galtenorAppInfo != null) {
            final String appPackageName = galtenorAppInfo.getAppPackageName();
            final int uid = galtenorAppInfo.getUid();
            Log.d("StartCheckUtil", "checkLoginSdkPkg: " + appPackageName + "," + uid);
            boolean isCustomMulti = VersionManager.getInstance().isCustomMulti(context, appPackageName, uid);
            Log.d("StartCheckUtil", "checkLoginSdkPkg: " + isCustomMulti + ", " + AppUtils.isPtLoaded());
            // Custom multi copies return false at once, and the queue is left untouched.
            if (isCustomMulti) {
                return ret;
            }
            // Scanning happens only once AppUtils reports the plugin layer loaded; otherwise the
            // result stays false.
            if (AppUtils.isPtLoaded()) {
                AppUtils.getInstance().setContext(context);
                String gamePluginPath = context.getApplicationInfo().dataDir + "/" + "gameplugins" + "/";
                // For example, dataDir "/data/data/x" with uid 3 gives
                // "/data/data/x/gameplugins/3/". A uid of 0 or below uses
                // "/data/data/x/gameplugins/" itself.
                final String dirPath = gamePluginPath + (uid > 0 ? (uid + "/") : "");
                File dir = new File(dirPath);
                if (dir.exists()) {
                    mCheckLoginSdkPkgs.clear();
                    String[] allLoginSdkPkgs = AppUtils.loginSdkPkgsAll;
                    for (String loginSdkPkg : allLoginSdkPkgs) {
                        // The app being started is never checked against itself as a login SDK.
                        if (loginSdkPkg.equals(galtenorAppInfo.getAppPackageName())) {
                            continue;
                        }
                        // The Taobao login package counts only for apps listed in
                        // AppConstants.TAOBAO_LOGIN_PKGS.
                        if (TextUtils.equals(loginSdkPkg, "com.taobao.taobao") && !Arrays.asList(AppConstants.TAOBAO_LOGIN_PKGS).contains(galtenorAppInfo.getAppPackageName())) {
                            continue;
                        }

                        // Only packages that already have a copy in the plugin directory are
                        // compared.
                        if (new File(dirPath + loginSdkPkg).exists()) {
                            boolean reMake = needsReMake(context, loginSdkPkg, uid);
                            Log.d("StartCheckUtil", "checkLoginSdkPkg: pkg =" + loginSdkPkg + " reMake = " + reMake);
                            if (reMake) {
                                // Play Store and Play Games are never queued, even when they are
                                // stale.
                                if (TextUtils.equals(loginSdkPkg, "com.android.vending")
                                || TextUtils.equals(loginSdkPkg, "com.google.android.play.games")) {
                                    continue;
                                }
                                boolean isArm64App = Arm64Utils.isNotArm64App(context, loginSdkPkg, null);
                                Log.d("StartCheckUtil", "checkLoginSdkPkg: arm match = " + isArm64App);
                                // A stale package is queued, and true returned, only when
                                // Arm64Utils.isNotArm64App returns true for it.
                                if (isArm64App) {
                                    mCheckLoginSdkPkgs.add(loginSdkPkg);
                                    ret = true;
                                }
                            }
                        }
                    }
                }
            }
            Log.d("StartCheckUtil", "checkLoginSdkPkg: end = " + ret);
        }
        return ret;
    }

    /**
     * @return true表示需要重新制作
     */
    public boolean needsReMake(Context context, String loginSdkPkg, int uid) {
        // Looks up the package twice: through PackageManagerProxy for the given uid, and through
        // the device PackageManager. Either lookup failing leaves its result null.
        PackageInfo info = null;
        try {
            info = PackageManagerProxy.getInstance().getPackageInfo(uid, loginSdkPkg, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageInfo newInfo = null;
        try {
            if (mPackageManager == null) {
                mPackageManager = context.getApplicationContext().getPackageManager();
            }
            newInfo = mPackageManager.getPackageInfo(loginSdkPkg, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("StartCheckUtil", "checkNeedReMake: info = " + (info == null ? "null" : (info.applicationInfo == null ? "" : info.applicationInfo.sourceDir)) + ", newInfo = " + newInfo + (newInfo != null ? ", " + newInfo.applicationInfo.sourceDir : ""));

        // With a proxy record, the result is true only when all of these hold: its sourceDir
        // contains neither "dygameres.apps" nor the inner package path, the device has the
        // package, and the two sourceDirs differ. For example, proxy "/a/base.apk" and device
        // "/b/base.apk" give true, while identical paths give false. With no proxy record, the
        // result is true whenever the device has the package.
        if (info != null) {
            return !info.applicationInfo.sourceDir.contains("dygameres.apps") &&
                    !info.applicationInfo.sourceDir.contains(Arm64Utils.getInnerPackagePath(context, loginSdkPkg)) &&
                    newInfo != null && !TextUtils.equals(newInfo.applicationInfo.sourceDir, info.applicationInfo.sourceDir);
        } else {
            return newInfo != null;
        }
    }

    /**
     * Uses the list built by the latest checkLoginSdk call. With nothing queued, it does nothing.
     */
    public void updateLoginSdkPkg(Context context, int uid) {
        Log.d("StartCheckUtil", "updateLoginSdkPkg: ");
        if (!mCheckLoginSdkPkgs.isEmpty()) {
            AppUtils appUtils = AppUtils.getInstance();
            appUtils.setContext(context);
            for (String loginPkg : mCheckLoginSdkPkgs) {
                String loginSdkPkgFullPath = appUtils.getInstalledApkPath(loginPkg);
                // Entries whose installed APK path is empty or missing on disk are skipped.
                if (!TextUtils.isEmpty(loginSdkPkgFullPath) && new File(loginSdkPkgFullPath).exists()) {
                    // PlatSdk.lastStartPkg and lastStartUid are set before each checkPkgUpdate
                    // call. The call's result is only logged.
                    PlatSdk.lastStartPkg = loginPkg;
                    PlatSdk.lastStartUid = uid;
                    Log.d("StartCheckUtil", "updateLoginSdkPkg: PlatSdk ");
                    Log.d("StartCheckUtil", "checkPkgUpdate: ret = " + PlatSdk.getInstance().checkPkgUpdate(context, loginSdkPkgFullPath, false, uid, false, false));
                }
            }
            // Cleared afterwards, so a repeated call does nothing until checkLoginSdk queues
            // packages again.
            mCheckLoginSdkPkgs.clear();
        }
    }
}
