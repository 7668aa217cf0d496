/*
 * Forwards package-name lookup, service and activity starts, broadcasts and package-manager access
 * to one held Android Context, so callers can depend on this class instead of on Context itself.
 */
package com.android.spush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 包装了 android {@link Context} 的辅助类
 */
public class ContextHelper {

    /**
     * Set once by the constructor and read by every forwarding method, so a null context makes
     * each of those calls throw.
     */
    private Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public ComponentName startService(Intent intent) {
        return context.startService(intent);
    }

    public void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }
}
