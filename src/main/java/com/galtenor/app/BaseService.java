package com.galtenor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galtenor.kxqp.utils.ContextHelper;

/** A helper that works for a service on the service's context, under the names its download code uses. */
public abstract class BaseService extends ContextHelper {

    public BaseService(Context context) {
        super(context);
    }

    /** Does the work an intent sent to the service asks for. */
    public abstract void handleIntent(Intent intent);

    public SharedPreferences getPrefs(String name, int mode) {
        return getSharedPreferences(name, mode);
    }

    public String getPkgName() {
        return getPackageName();
    }

    public void broadcast(Intent intent) {
        sendBroadcast(intent);
    }

    public Object getService(String name) {
        return getSystemService(name);
    }
}
