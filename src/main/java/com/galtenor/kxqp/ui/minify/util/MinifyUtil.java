package com.galtenor.kxqp.ui.minify.util;

import android.content.Context;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;

import java.util.List;

/**
 * The uids of the virtual space as the minify (folder) home grid sees them: each uid from 1 to the
 * maximum is one space, and one package stands at most once in a space.
 */
public class MinifyUtil {

    /**
     * The first uid in 1..max whose space does not hold the package yet, or max + 1 when every
     * space holds it.
     */
    public static int getNextUid(Context context, String packageName) {
        return findUid(context, packageName, false);
    }

    /**
     * As getNextUid, but the uids of custom multi packages are skipped, since those spaces belong
     * to an extension APK of their own.
     */
    public static int findFreeUid(Context context, String packageName) {
        return findUid(context, packageName, true);
    }

    /**
     * The first uid whose space holds the package, or the next free one when none holds it.
     */
    public static int getUid(Context context, String packageName) {
        int max = PlatSdk.loadMaxUid(context);
        for (int uid = 1; uid <= max; uid++) {
            if (containsPackage(context, uid, packageName)) {
                return uid;
            }
        }
        return getNextUid(context, packageName);
    }

    /**
     * Whether the home grid shows its spaces as folders.
     */
    public static boolean isMinifyMode(Context context) {
        return GlobalConfigManager.isShrinkFolderEnabled(context);
    }

    /**
     * Whether the folder entry is shown: in minify mode, unless the user turned the folder icon off.
     */
    public static boolean shouldShowMinifyEntry(Context context) {
        return isMinifyMode(context)
                && PrefsHelper.getBoolean(context, "sundry_config", "show_shrink_folder_icon", true);
    }

    private static int findUid(Context context, String packageName, boolean skipCustomMulti) {
        int max = PlatSdk.loadMaxUid(context);
        for (int uid = 1; uid <= max; uid++) {
            if (skipCustomMulti && VersionManager.getInstance().isCustomMulti(context, null, uid)) {
                continue;
            }
            if (!containsPackage(context, uid, packageName)) {
                return uid;
            }
        }
        return max + 1;
    }

    private static boolean containsPackage(Context context, int uid, String packageName) {
        List<GaltenorAppInfo> appList = InitialData.getInstance(context).getAppList(-1, uid);
        if (appList == null) {
            return false;
        }
        for (GaltenorAppInfo info : appList) {
            if (packageName != null && packageName.equals(info.getAppPackageName())) {
                return true;
            }
        }
        return false;
    }
}
