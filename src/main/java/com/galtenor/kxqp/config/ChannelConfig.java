package com.galtenor.kxqp.config;

import android.content.Context;

import com.galtenor.app.AppConfig;

/** Behaviour that depends on the channel the app was shipped through. */
public class ChannelConfig {
    /** Store channels leave the app at once, without the exit dialog and its recommendations. */
    public static boolean skipExitDialog(Context context) {
        return AppConfig.isRestrictedChannel(context);
    }
}
