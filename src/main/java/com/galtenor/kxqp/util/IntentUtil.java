package com.galtenor.kxqp.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Intents to the system's settings page of an app, where the user grants the permissions that
 * were refused for good.
 */
public class IntentUtil {

    /** Opens the app details settings of the package, in a new task. */
    public static Intent getAppSettingsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createAppSettingsIntent(String packageName) {
        return getAppSettingsIntent(packageName);
    }

    public static Intent getLaunchIntent(String packageName) {
        return getAppSettingsIntent(packageName);
    }
}
