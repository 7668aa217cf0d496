/*
 * Opens the cleaner's entry screen, SelectActivity, from any Context, whether or not that Context
 * is an Activity.
 */
package com.galtenor.kxqp.cleanmaster.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galtenor.kxqp.cleanmaster.ui.SelectActivity;

/**
 * Opens the WeChat cleaner from anywhere in the app.
 */
public class CleanWechatHelper {

    public static void startClean(Context context) {
        Intent intent = new Intent(context, SelectActivity.class);
        // A Context that is not an Activity has no task to start into, so startActivity fails
        // without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
