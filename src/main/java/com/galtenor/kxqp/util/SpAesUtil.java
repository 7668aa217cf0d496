/*
 * Stores user and app flags in SharedPreferences, most of them as AES-encrypted strings. The *2
 * methods and their wrappers turn a value into text, encrypt it with AesUtils' default key and
 * store the result. Reads fetch the string, decrypt it with CommonData.AESKey and parse it,
 * falling back to 0, false or "" when anything is missing or fails. The USERINFO file holds the
 * encrypted user id, login status and level. "private_toggle", "appsConfig" and other files hold
 * plain integer, long and boolean settings.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SpAesUtil {

    /**
     * Public and non-final, so any code can read or replace the shared instance; SpAesUtilExt
     * keeps its own separate instance.
     */
    public static SpAesUtil instance;

    @Deprecated
    public SpAesUtil() {

    }

    public static SpAesUtil getInstance() {
        if (instance == null) {
            synchronized (SpAesUtil.class) {
                if (instance == null) {
                    instance = new SpAesUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Returns "" for a null file, an empty key, missing or empty stored text, a null decryption
     * result or any exception.
     */
    public String getString2(SharedPreferences sp, String key) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            String source = sp.getString(key, "");
            if (TextUtils.isEmpty(source)) {
                return "";
            }
            String dest = AesUtils.decryptWithKey(source, CommonData.AESKey);
            if (dest == null) {
                dest = "";
            }
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void putString2(SharedPreferences sp, String key, String value) {
        if (sp == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }

        // An empty value is stored as-is, unencrypted. getString2 returns "" for it before
        // decrypting, so the round trip stays consistent.
        if (value.equals("")) {
            sp.edit().putString(key, "").apply();
        } else {
            // The default key is CommonData.AESKey, the key that reads use.
            String dest = AesUtils.encryptWithDefaultKey(value);
            sp.edit().putString(key, dest).apply();
        }
    }


    public int getInt2(SharedPreferences sp, String key) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return 0;
        }

        // When the key is missing, the default is the encrypted form of "0", so decryption and
        // parsing yield 0 without a special case. Any failure also gives 0.
        String source = sp.getString(key, AesUtils.encryptWithDefaultKey("0"));
        int result = 0;
        try {
            result = Integer.valueOf(AesUtils.decryptWithKey(source,
                    CommonData.AESKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like getInt2 on the USERINFO file, but a null context is caught together with decrypt
     * or parse failures and also gives 0.
     */
    public int getUserInfoInt(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        int result = 0;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
            String source = sharedPreferences.getString(key, AesUtils.encryptWithDefaultKey("0"));
            result = Integer.valueOf(AesUtils.decryptWithKey(source,
                    CommonData.AESKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void putInt2(SharedPreferences sp, String key, int value) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return;
        }
        String dest = AesUtils.encryptWithDefaultKey(String.valueOf(value));
        sp.edit().putString(key, dest).apply();
    }

    public boolean getBoolean2(SharedPreferences sp, String key) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return false;
        }

        boolean result = false;
        try {
            String source = sp.getString(key, AesUtils.encryptWithDefaultKey(String.valueOf(false)));
            // Boolean.valueOf returns true only for "true", ignoring case, so any other decrypted
            // text reads as false.
            result = Boolean.valueOf(AesUtils.decryptWithKey(source,
                    CommonData.AESKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * putBoolean2 and saveBoolean write identically: the text "true" or "false", encrypted with
     * the default key.
     */
    public void putBoolean2(SharedPreferences sp, String key, boolean value) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return;
        }

        String dest = AesUtils.encryptWithDefaultKey(String.valueOf(value));
        sp.edit().putString(key, dest).apply();
    }

    public void saveBoolean(SharedPreferences sp, String key, boolean value) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return;
        }
        String dest = AesUtils.encryptWithDefaultKey(String.valueOf(value));
        sp.edit().putString(key, dest).apply();
    }

    public String getUserId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        int u = getInt2(sharedPreferences, "USER_ID");
        // Both branches give String.valueOf(u), since 0 becomes "0". The result is never empty,
        // and a missing or unreadable id reads as "0".
        return u != 0 ? String.valueOf(u) : "0";
    }

    public boolean isUserStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        return getBoolean2(sharedPreferences, CommonData.USER_STATUS);
    }

    public void saveUserV001(Context context, int v) {
        // Negative levels are ignored and leave the stored level unchanged; 0 is stored.
        if (v < 0) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        putInt2(sharedPreferences, "USER_V001", v);
    }

    public void setSwitchAccount(Context context, boolean v) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        // Writes through the shared instance rather than this object. The stored result is the
        // same, because putBoolean2 uses no instance state.
        SpAesUtil instance1 = getInstance();
        instance1.putBoolean2(sharedPreferences, "SWITCH_ACCOUNT", v);
    }

    public boolean isVipUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        int v = getInt2(sharedPreferences, "USER_V001");
        final boolean result;
        // Levels of 0 or below, and exactly 4, count as false. For example, level 1 gives true and
        // 4 gives false; a missing value reads as 0, so it also gives false.
        if (v <= 0 || v == 4) {
            result = false;
            DebugLog.log("SPAESUtil", "v_p_no");
        } else {
            result = true;
            DebugLog.log("SPAESUtil", "v_p_is");
        }
        return result;
    }

    public int getUserV001(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        return getInt2(sharedPreferences, "USER_V001");
    }

    public int getPrivateToggle(Context context) {
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        // -1 means the setting was never stored; getDataMove uses the same default.
        return sp.getInt("is_on", -1);
    }

    public void setPrivateToggle(Context context, int position) {
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        sp.edit().putInt("is_on", position).apply();
    }

    public int getMultiIconOpen(Context context) {
        DebugLog.log("SPAESUtil", "getMultiIconOpen: ");
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        return sp.getInt("multi", -1);
    }

    public void setMultiIconOpen(Context context, int position) {
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        // A missing value reads as 0 here, while getMultiIconOpen defaults to -1; both differ from
        // 1, so either counts as off.
        int oldValue = sp.getInt("multi", 0);
        DebugLog.log("SPAESUtil", "setMultiIconOpen: multi = " + oldValue + ", flag = " + position);
        // The time is stamped only on a change to 1. Old 0 and new 1 stamps it; old 1 and new 1
        // keeps the earlier time, so enabling again does not move the stored start time.
        if (oldValue != 1 && position == 1) {//记录首次打开shuang开引擎icon的时间
            sp.edit().putLong("multi_engin_icon_show_time", System.currentTimeMillis()).apply();
        }
        // Two separate applies; the timestamp edit is queued before the value edit.
        sp.edit().putInt("multi", position).apply();
    }

    public long getMultiIconFirstShowTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        // 0 means the icon has never been switched on.
        long time = sp.getLong("multi_engin_icon_show_time", 0);
        DebugLog.log("SPAESUtil", "getMultiIconFirstShowTime: " + time);
        return time;
    }

    public int getDataMove(Context context) {
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        return sp.getInt("data_move", -1);
    }

    public void setDataMove(Context context, int position) {
        SharedPreferences sp = context.getSharedPreferences("private_toggle", Context.MODE_PRIVATE);
        sp.edit().putInt("data_move", position).apply();
    }

    public void setMinifyOpen(Context context, boolean open) {
        DebugLog.log("SPAESUtil", "setMinifyOpen: " + open);
        // Stored unencrypted, in a different preferences file from the other toggles.
        context.getSharedPreferences("alipay", Context.MODE_PRIVATE).edit().putBoolean("lastShowMinify", open).apply();
    }

    public boolean isAppAdded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        // When the status is -1, the older boolean in the "hello" file is read, cached as 1 or 0
        // in appsConfig and returned. After that, only the cached integer is read, and
        // markAppAdded sets it to 1 directly.
        int tag = sharedPreferences.getInt("key_apps_add_status", -1);
        if (tag == -1) {
            //查询之前的数据
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean isAdd = context.getSharedPreferences("hello", Context.MODE_PRIVATE)
                    .getBoolean("app_added", false);
            if (isAdd) {
                editor.putInt("key_apps_add_status", 1).apply();
            } else {
                editor.putInt("key_apps_add_status", 0).apply();
            }
            return isAdd;
        } else {
            return tag == 1;
        }
    }

    public void markAppAdded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("key_apps_add_status", 1).apply();
    }

    public boolean isLogin(Context context) {
        // isLogin, isVip and readBoolean are plain aliases of isUserStatus, isVipUser and
        // getBoolean2.
        return isUserStatus(context);
    }

    public boolean isVip(Context context) {
        return isVipUser(context);
    }

    public boolean readBoolean(SharedPreferences sp, String key) {
        return getBoolean2(sp, key);
    }

    /** Recommended apps are hidden when the server's recommend switch is 0. */
    public boolean isRecommHidden(Context context) {
        return com.galtenor.kxqp.swipe.GlobalConfigManager.getRecommendSwitch(context) == 0;
    }
}
