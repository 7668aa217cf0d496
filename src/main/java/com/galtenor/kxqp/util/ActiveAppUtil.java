package com.galtenor.kxqp.util;

import android.content.Context;
import android.util.Log;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto wake-up of the cloned apps: while it is on, every cloned app is woken through the engine
 * once per period (the minutes stored as "active_app_peroid", 20 by default), for as long as the
 * app's process lives.
 */
public class ActiveAppUtil {

    private static final String TAG = "ActiveAppUtil";
    private static final int DEFAULT_PERIOD_MINUTES = 20;

    private static Runnable wakeTask;

    /** The package names of the cloned apps in all spaces, each once. */
    public static List<String> getActivePackageList(Context context) {
        List<String> packages = new ArrayList<>();
        int maxUid = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= maxUid; uid++) {
            List<GaltenorAppInfo> apps = InitialData.getInstance(context).getAppList(-1, uid);
            if (apps == null) {
                continue;
            }
            for (GaltenorAppInfo info : apps) {
                String pkg = info.getAppPackageName();
                if (pkg != null && !packages.contains(pkg)) {
                    packages.add(pkg);
                }
            }
        }
        return packages;
    }

    /** Wakes the cloned apps now and then once per period, until closeActiveApp. */
    public static synchronized void startServiceForActive(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        closeActiveApp(appContext, false);
        final long periodMillis = Math.max(1, PrefsHelper.getInt(appContext, "global_config_from_server",
                "active_app_peroid", DEFAULT_PERIOD_MINUTES)) * 60_000L;
        wakeTask = new Runnable() {
            @Override
            public void run() {
                final Runnable self = this;
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        wakeAll(appContext);
                    }
                });
                synchronized (ActiveAppUtil.class) {
                    if (wakeTask == self) {
                        ThreadPoolManager.postToMainDelayed(self, periodMillis);
                    }
                }
            }
        };
        ThreadPoolManager.postToMain(wakeTask);
    }

    /** Stops the wake-up; byUser tells whether the user turned it off. */
    public static synchronized void closeActiveApp(Context context, boolean byUser) {
        if (wakeTask != null) {
            Log.d(TAG, "closeActiveApp: byUser = " + byUser);
        }
        wakeTask = null;
    }

    private static void wakeAll(Context context) {
        int maxUid = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= maxUid; uid++) {
            List<GaltenorAppInfo> apps = InitialData.getInstance(context).getAppList(-1, uid);
            if (apps == null) {
                continue;
            }
            for (GaltenorAppInfo info : apps) {
                PlatSdk.activeMultiApp(context, info.getAppPackageName(), info.getUid());
            }
        }
    }
}
