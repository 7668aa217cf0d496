/*
 * Keeps per-app lock state in the "lock_app" preferences, where "lock_app_package" is a
 * comma-separated list of keys of the form package name, underscore, uid. An app counts as locked
 * only when the user is VIP, a lock password is stored for the current USER_NAME, and the app's
 * key is in that list. lockApp prepends a key and reports a statistics event, unlockPackage and
 * unlockApp remove one key, and migrateLockData upgrades entries without a uid suffix once, as
 * recorded by an "is_compatible" flag. A single shared instance is handed out by getInstance, and
 * the methods that write the list are synchronized on it.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;

/**
 * Describe:锁定帐号管理
 */
public class LockAppManager {
    private static LockAppManager instance;

    private LockAppManager() {

    }

    /**
     * The class lock is taken only while instance is still null, so later calls return without
     * locking.
     */
    public static LockAppManager getInstance() {
        if (instance == null) {
            synchronized (LockAppManager.class) {
                if (instance == null) {
                    instance = new LockAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false for a null context, a non-VIP user, no lock password for the current user
     * name, an empty list, or an app without a package name. Matching is exact, so "com.a_1" does
     * not match "com.a_10".
     */
    public boolean isAppLocked(Context context, GaltenorAppInfo app) {
        if (context == null) {
            return false;
        }
        if (!VipManager.isVipWithRefresh(context)) {
            return false;
        }
        boolean isLockApp = false;
        SharedPreferences preferences = context.getSharedPreferences(
                "USERINFO", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                        Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // Without a stored user name, the password key becomes "lockPass_no_username".
        String userName = preferences.getString("USER_NAME",
                "no_username");
        String lockPass = getLockPrefs(context).getString("lockPass_" + userName, "");
        if (TextUtils.isEmpty(lockPass)) {
            return false;
        }
        String lockPackage = getLockPrefs(context).getString(
                "lock_app_package", "");
        String lockKey = getLockKey(app);
        if (TextUtils.isEmpty(lockPackage) || lockKey == null) {
            return false;
        }
        String[] split = lockPackage.split(",");
        if (split != null && split.length > 0) {
            for (String key : split) {
                if (lockKey.equals(key)) {
                    isLockApp = true;
                    break;
                }
            }
        }

        return isLockApp;
    }

    /**
     *将老版本的数据转化至新版本上
     */
    public void migrateLockData(Context context) {
        // Runs once per install: after the "is_compatible" flag is set, later calls return at
        // once. Entries without "_" are treated as old format and get "_0" appended, so
        // "com.a,com.b_3" becomes "com.a_0,com.b_3".
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getLockPrefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            boolean isCompatible = preferences.getBoolean("is_compatible", false);
            if(isCompatible) {
                return;
            }
            String lockPackage = preferences.getString(
                    "lock_app_package", "");
            // An empty list has nothing to convert, so it is marked as migrated straight away.
            if (TextUtils.isEmpty(lockPackage)) {
                editor.putBoolean("is_compatible", true).commit();
                return;
            }
            String[] split = lockPackage.split(",");
            if(split != null && split.length > 0) {
                boolean flag = false;
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < split.length; i++) {
                    if(split[i].contains("_")) {
                        sb.append(split[i]+",");
                    } else {
                        flag = true;
                        split[i] = split[i]+"_0";
                        sb.append(split[i]+",");
                    }
                }
                //如果有刷新数据的操作，则需要commit
                if(flag) {
                    editor.putString("lock_app_package",
                            sb.toString().length() == 0 ? sb.toString(): sb.substring(0, sb.length() - 1)).commit();
                }

            }
            editor.putBoolean("is_compatible", true).commit();
        } catch (Exception e) {
            e.printStackTrace();
            //数据不匹配,清除老版本数据
            editor.putString("lock_app_package", "").commit();
        }
    }

    /**
     * Does nothing for an app without a package name or one that is already locked. Because
     * isAppLocked also returns false for non-VIP users, the contains check below is what prevents
     * duplicate entries.
     */
    public synchronized void lockApp(Context context, GaltenorAppInfo app) {
        if (context == null) {
            return;
        }
        String lockKey = getLockKey(app);
        if(lockKey == null) return;

        //app已经被锁定
        if (isAppLocked(context, app)) {
            return;
        }
        SharedPreferences preferences = getLockPrefs(context);
        String lockPackage = preferences.getString(
                "lock_app_package", "");
        if (Arrays.asList(lockPackage.split(",")).contains(lockKey)) {
            return;
        }
        // The new key goes in front, e.g. locking "com.b_0" with "com.a_0" stored gives
        // "com.b_0,com.a_0".
        if (lockPackage != "") {
            lockKey = lockKey + "," + lockPackage;
        }
        preferences.edit().putString("lock_app_package", lockKey)
                .commit();

        // A stored user id of "0" is replaced by the id from VersionManager, which is initialised
        // with this context first.
        String uid = SpAesUtil.getInstance().getUserId(context);
        if (TextUtils.equals(uid, "0")) {
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.init(context);
            uid = versionManager.getUidAsync();
        }

        // An empty uid is reported as 0.
        StatisticsManager2.getInstance().newBuilder().setType(103).setValue(TextUtils.isEmpty(uid) ? 0 : Integer.valueOf(uid)).buildImmediate().report(context);
    }

    /**
     * Blanks only the first exact match, then rejoins the remaining entries without the trailing
     * comma. For example, "a_0,b_0,c_0" minus "b_0" becomes "a_0,c_0", and removing the last entry
     * stores "". Duplicate keys after the first one stay in the list.
     */
    public synchronized void unlockPackage(Context context, String lockKey) {
        if (context == null) {
            return;
        }
        if(lockKey == null) return;

        SharedPreferences preferences = getLockPrefs(context);
        String lockApp = preferences.getString(
                "lock_app_package", "");
        String[] split = lockApp.split(",");
        if(split == null || split.length == 0) {
            return;
        }
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals(lockKey)) {
                split[i] = "";
                break;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (String str : split) {
            if (str != "") {
                sb.append(str + ",");
            }
        }
        lockApp = sb.toString().length() == 0 ? sb.toString(): sb.substring(0, sb.length() - 1);
        preferences.edit()
                .putString("lock_app_package", lockApp).commit();
    }

    public synchronized void unlockApp(Context context, GaltenorAppInfo app) {
        unlockPackage(context, getLockKey(app));
    }

    /**
     * The app must be non-null. Returns null when it has no package name, otherwise e.g. package
     * "com.x" with uid 1 gives "com.x_1".
     */
    public String getLockKey(GaltenorAppInfo app) {
        String packageName = app.getAppPackageName();
        if (TextUtils.isEmpty(packageName)) return null;
        return packageName + "_" + app.getUid();
    }

    /**
     * Same reasoning as for USERINFO: multi-process mode on Honeycomb and later so that writes
     * from other processes are seen.
     */
    public SharedPreferences getLockPrefs(Context context) {
        return context.getSharedPreferences("lock_app",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    /**
     * For callers without a context; it uses the application-wide context from
     * GlobalConfigManager.
     */
    public boolean isLocked(GaltenorAppInfo app) {
        return isAppLocked(com.galtenor.kxqp.swipe.GlobalConfigManager.getAppContext(), app);
    }
}
