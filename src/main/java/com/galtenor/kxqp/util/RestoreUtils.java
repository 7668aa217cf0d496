/*
 * Performs a one-time cleanup of login SDK packages that sit under the app's plugin directory but
 * are missing from the saved app list. restoreLoginSdks walks every plugin user id from 0 to the
 * stored maximum. For each id it compares every present login-SDK directory with InitialData's app
 * list. Unlisted packages are uninstalled through PlatSdk and their directory is recreated. A flag
 * in "sundry_config" keeps the pass from repeating; it is cleared only after a full pass.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.io.File;
import java.util.ArrayList;

public class RestoreUtils {
    private static RestoreUtils instance;

    private RestoreUtils() {

    }

    /**
     * The class holds no state; the lazily created instance only gives callers something to call
     * through.
     */
    public static RestoreUtils getInstance() {
        if (instance == null) {
            instance = new RestoreUtils();
        }
        return instance;
    }

    public void restoreLoginSdks(Context context) {
        /*
         * 根据本地apps数据检查登录sdk，
         * 不在应用列表中的登录sdk会被卸载，并重建其目录。
         */
        if (!PrefsHelper.getBoolean(context, "sundry_config",
                "key_restore_lg", true) || !GameUtil.isPtLoaded()) {
            // An early return leaves key_restore_lg unchanged, so when the plugin layer is not yet
            // loaded the pass runs on a later call. Once the flag is false, it never runs again.
            return;
        }
        GameUtil.getInstance().setContext(context);

        {
            // The range is inclusive: with maxUid 2 the loop covers ids 0, 1 and 2.
            int maxUid = PlatSdk.loadMaxUid(context);
            String defaultPath = context.getApplicationInfo().dataDir + "/gameplugins/";
            for (int uid = 0; uid <= maxUid; uid++) {
                ArrayList<GaltenorAppInfo> localAppsList = InitialData.getInstance(context).loadAppList(-1, uid, false);
                String separate = "";
                String uidPath = "";
                // Id 0 uses the root plugin folder and other ids a numbered subfolder; for
                // example, id 2 gives dataDir + "/gameplugins/2/".
                if (uid > 0) {
                    separate = "/";
                    uidPath = uid + separate;
                }
                String folderPath = defaultPath + uidPath;
                File directory = new File(folderPath);
                if (directory.exists()) {
                    for (String loginPkg : GameUtil.loginSdkPkgsAll) {
                        // One hard-coded package is always left untouched, whatever the app list
                        // says.
                        if (TextUtils.equals(loginPkg, "com.tencent.mm")) {
                            continue;
                        }
                        File loginPkgDir = new File(defaultPath + uidPath +
                                loginPkg + "/");
                        Log.d("RestoreUtils", "loginPkgDir = " +
                                loginPkgDir.getAbsolutePath());
                        if (loginPkgDir.exists()) {
                            boolean exists = false;
                            // Linear match by package name against the apps saved for this id. An
                            // empty list marks every present SDK directory as unlisted.
                            for (GaltenorAppInfo info : localAppsList) {
                                if (loginPkg.equals(info.getAppPackageName())) {
                                    exists = true;
                                    break;
                                }
                            }
                            Log.d("RestoreUtils", "exists = " + exists);
                            if (!exists) {
                                // Packages for which isNotArm64Package returns true are kept even
                                // when unlisted.
                                boolean notArm64 = Arm64Utils.isNotArm64Package(context, loginPkg);
                                if (!notArm64) {
                                    Log.d("RestoreUtils", "removeErrorLoginSdk: delete uninstallApp");
                                    PlatSdk.getInstance().uninstallApp(context, loginPkg, 0, uid);
                                    // mkdirs recreates the package directory after uninstallApp,
                                    // which may have deleted it.
                                    loginPkgDir.mkdirs();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only after every id is processed; an exception earlier in the loop leaves the
        // flag true.
        PrefsHelper.putBoolean(context, "sundry_config", "key_restore_lg", false);
    }
}
