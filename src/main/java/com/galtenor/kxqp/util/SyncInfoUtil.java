package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

/**
 * Brings the signed-in user's stored profile (VIP state, nickname and the rest) up to date with
 * the server, by signing in again with the stored account.
 */
public class SyncInfoUtil {

    /** Does nothing when no user is signed in. */
    public static void syncUserInfo(Context context) {
        SpAesUtil spAesUtil = SpAesUtil.getInstance();
        if (context == null || !spAesUtil.isUserStatus(context)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("USERINFO",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String name = spAesUtil.getString2(sp, "USER_NAME");
        if (!TextUtils.isEmpty(name)) {
            UserUtil.getInstance().autoLogin(context, name);
        }
    }
}
