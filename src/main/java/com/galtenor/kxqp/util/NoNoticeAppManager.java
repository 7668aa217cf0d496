/*
 * Keeps a set of app keys (package name, "_", uid) as one comma-separated string under
 * "no_notice_app_package" in the "noticefication_manager" preferences. isNoNoticeApp splits that
 * string and looks for an exact match. addNoNoticeApp prepends a key only when it is absent. The
 * remove methods blank the first match and rejoin the rest. Writes are synchronized on the
 * singleton and use commit, but reads are not synchronized.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

public class NoNoticeAppManager {
    private static NoNoticeAppManager instance;

    private NoNoticeAppManager() {
    }

    /**
     * Creates the single instance lazily. The lock is taken only while it is still null.
     */
    public static NoNoticeAppManager getInstance() {
        if (instance == null) {
            synchronized (NoNoticeAppManager.class) {
                if (instance == null) {
                    instance = new NoNoticeAppManager();
                }
            }
        }
        return instance;
    }

    /**
    * @see #getAppKey(GaltenorAppInfo)
    * */
    public boolean isNoNoticeApp(Context context, GaltenorAppInfo app) {
        String SETTING_NOTICEFICATION_APPKEY = "no_notice_app_package";
        SharedPreferences sp = getPreferences(context);
        String pkg = sp.getString(SETTING_NOTICEFICATION_APPKEY, "");
        String key = getAppKey(app);
        boolean isNoNotice = false;
        // Returns false for an empty stored list or for an app without a package name. Keys are
        // compared exactly, so the same package with another uid does not match.
        if (TextUtils.isEmpty(pkg) || key == null) {
            return isNoNotice;
        }
        String[] pkgs = pkg.split(",");
        if (pkgs == null || pkgs.length <= 0) {
            return isNoNotice;
        }
        for (int i = 0; i < pkgs.length; i++) {
            if (key.equals(pkgs[i])) {
                isNoNotice = true;
                break;
            }
        }
        return isNoNotice;
    }


    public synchronized void addNoNoticeApp(Context context, GaltenorAppInfo app) {
            String SETTING_NOTICEFICATION_APPKEY = "no_notice_app_package";
            String key = getAppKey(app);
            if (key == null) {
                return;
            }
            // The membership check prevents duplicate keys in the stored string.
            if (!isNoNoticeApp(context, app)) { // 如果已存在，则不处理
                SharedPreferences sp = getPreferences(context);
                String pkg = sp.getString(SETTING_NOTICEFICATION_APPKEY, "");
                SharedPreferences.Editor editor = sp.edit();
                // New keys go first. For example, stored "a_0" plus key "b_10" becomes "b_10,a_0".
                // commit writes synchronously before returning.
                editor.putString(SETTING_NOTICEFICATION_APPKEY, pkg.equals("") ? key : key + "," + pkg)
                        .commit();
            }
    }

    public synchronized void removePackageFromList(Context context, String key) {
        String SETTING_NOTICEFICATION_APPKEY = "no_notice_app_package";

            if (key == null) {
                return;
            }

            SharedPreferences sp = getPreferences(context);
            String pkg = sp.getString(SETTING_NOTICEFICATION_APPKEY, "");
            // Splitting an empty string still yields one empty element, so an empty list passes
            // this check and is written back as "".
            String[] pkgs = pkg.split(",");
            if (pkgs == null || pkgs.length == 0) {
                return;
            }

            // Only the first matching entry is blanked.
            for (int i = 0; i < pkgs.length; i++) {
                if (pkgs[i].equals(key)) {
                   pkgs[i] = "";
                   break;
                }
            }

            StringBuffer sb = new StringBuffer();
            for (String s : pkgs) {
                if (s != "") {
                    sb.append(s + ",");
                }
            }

            // Drops the trailing comma. For example, removing "b_10" from "b_10,a_0" leaves "a_0,"
            // and then "a_0".
            String result = sb.toString().length() == 0 ? sb.toString() : sb.substring(0, sb.length() - 1);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(SETTING_NOTICEFICATION_APPKEY, result).commit();
    }

    /**
     * 从免通知列表中移除该应用
     */
    public synchronized void removeNoNoticeApp(Context context, GaltenorAppInfo app) {

        String key = getAppKey(app);


        removePackageFromList(context, key);
    }

    /**
     * pkg+"_"+uid
     */
    public String getAppKey(GaltenorAppInfo app) {
        // For example, package "p" with uid 10 gives "p_10". The key is null when the package name
        // is empty.
        String key = null;
        String pkg = app.getAppPackageName();
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }
        key = pkg + "_" + app.getUid();
        return key;
    }

    public SharedPreferences getPreferences(Context context) {
        // From API 11, MODE_MULTI_PROCESS makes other processes reread the file. Older devices use
        // MODE_PRIVATE.
        int mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        return context.getSharedPreferences("noticefication_manager", mode);
    }
}
