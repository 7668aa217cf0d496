package com.galtenor.kxqp.ui;

import android.app.Application;
import android.content.Context;

import com.galtenor.kxqp.proxy.PackageManagerProxy;

/**
 * Work that follows loading the virtual-app platform.
 */
public class PlatformInitHelper {

    /**
     * Binds the package manager proxy to the application, so the spaces' package queries work.
     */
    public static void afterLoad(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            PackageManagerProxy.getInstance().init((Application) app);
        }
    }
}
