package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.kxqp.ui.AliWebViewActivity;

/** Where the 64-bit helper is fetched: the page opens in the app's web screen. */
public class Launch64Activity {
    public static Class<?> getWebActivity(Context context) {
        return AliWebViewActivity.class;
    }
}
