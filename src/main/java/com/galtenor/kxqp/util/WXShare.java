package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Shares to WeChat through its share screens (a friend, or the friends circle), by intent.
 * WeChat's sign-in is a third-party service that is not part of this app: getUserInfo answers at
 * once, without user info, so a share waiting for it goes on without the user's name.
 */
public class WXShare {

    private static final String TAG = "WXShare";
    private static final String WECHAT = "com.tencent.mm";

    public enum ShareType {
        FRIENDS("com.tencent.mm.ui.tools.ShareImgUI"),
        FRIENDSCIRCLE("com.tencent.mm.ui.tools.ShareToTimeLineUI");

        final String activity;

        ShareType(String activity) {
            this.activity = activity;
        }
    }

    private static WXShare instance;

    /** The share helper, or null when WeChat is not installed. */
    public static synchronized WXShare getShare(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT, 0);
        } catch (Exception e) {
            return null;
        }
        if (instance == null) {
            instance = new WXShare();
        }
        return instance;
    }

    public boolean shareText(Context context, String text, ShareType type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(WECHAT, type.activity));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra("Kdescription", text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "shareText: " + e);
            return false;
        }
    }

    /** Shares the link with its title and description; the thumbnail is not sent by intent. */
    public boolean shareWeb(Context context, String url, String title, String description, Bitmap thumb, ShareType type) {
        return shareText(context, title + "\n" + description + "\n" + url, type);
    }

    /** Sends the ".action.authover" broadcast that the share screen waits for, without user info. */
    public void getUserInfo(Context context) {
        Intent intent = new Intent(context.getPackageName() + ".action.authover");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
