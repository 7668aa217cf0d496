package com.galtenor.kxqp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a page in one of the app's web screens, which read the page from the "url" extra.
 */
public class WebLauncher {

    public static boolean openUrl(Context context, Class<?> webActivity, String url) {
        if (context == null || webActivity == null || url == null) {
            return false;
        }
        Intent intent = new Intent(context, webActivity);
        intent.putExtra("url", url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("WebLauncher", "openUrl: " + e);
            return false;
        }
    }
}
