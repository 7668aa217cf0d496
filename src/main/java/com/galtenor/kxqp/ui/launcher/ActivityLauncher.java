package com.galtenor.kxqp.ui.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.util.CommonData;

/**
 * Opens the lazy-sign page (the apps that sign in by themselves) in the in-app browser.
 */
public class ActivityLauncher {

    public static void launch(Context context) {
        Intent intent = new Intent(context, AliWebViewActivity.class);
        intent.putExtra("click_url", CommonData.LAZY_SIGN_MALL_URL);
        intent.putExtra("from", "mall");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
