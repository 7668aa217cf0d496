/*
 * Records, per vendor string, whether that vendor's components have been switched on, as a boolean
 * in the private push_config preferences under has_enabled_ plus the vendor name.
 */
package com.galtenor.kxqp.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushEnabledStore {
    private final String enabledKeyPrefix = "has_enabled_";
    private static PushEnabledStore instance;
    private static SharedPreferences prefs;

    private PushEnabledStore() {

    }

    /**
     * The first call's context opens prefs; contexts passed on later calls are ignored.
     */
    public static PushEnabledStore getInstance(Context context) {
        if (instance == null) {
            instance = new PushEnabledStore();
            prefs = context.getSharedPreferences("push_config", Context.MODE_PRIVATE);
        }

        return instance;
    }

    public boolean isEnabled(String vendor) {
        return prefs.getBoolean(enabledKeyPrefix + vendor, false);
    }

    /**
     * commit writes synchronously, so the flag is stored before enableComponentsNamed returns.
     */
    public void markEnabled(String vendor) {
        prefs.edit()
                .putBoolean(enabledKeyPrefix + vendor, true)
                .commit();
    }
}
