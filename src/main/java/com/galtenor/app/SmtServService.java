package com.galtenor.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.DefaultPushInfoProvider;
import com.android.spush.PushService;
import com.android.spush.callback.CallBackFactory;
import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.RecommendListManager;
import com.galtenor.kxqp.util.ThreadPoolManager;

/**
 * The app's background service. Other screens and processes hand it work by action (the app's
 * package name plus the suffix): pulls from the server, records of what the user did, and the
 * hot-package list. MainActivity and SmtCntService bind to it to keep it alive.
 */
public class SmtServService extends Service {
    private static final String TAG = "SmtServService";
    private static final String FILE = "smt_service";
    /** The push client; the pull alarm it sets starts this service again. */
    private static PushService pushService;

    private final IBinder binder = new ISmtServComp.Stub() {
        @Override
        public void empty() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handle(getApplicationContext(), intent);
        }
        return START_NOT_STICKY;
    }

    /** Runs the work an intent asks for; what takes the network runs on the IO pool. */
    static void handle(final Context context, final Intent intent) {
        String action = intent.getAction();
        String pkg = context.getPackageName();
        Log.d(TAG, "handle: " + action + ", from=" + intent.getStringExtra("from"));
        if (action == null || "multi".equals(intent.getStringExtra("from"))) {
            AppUtils.getInstance().initVirtualMachine(context);
            return;
        }
        if (action.equals("com.galtenor.kxqp.action.SmtServService")) {
            return; // started or bound only to keep the service alive
        }
        if (action.equals("com.galtenor.kxqp.action.init")) {
            AppUtils.getInstance().initVirtualMachine(context);
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    VersionManager.getInstance().preload();
                    ServerConfigSync.pullGlobalConfigDefault(context);
                    AdConfigUtil.getInstance().queryAdSwitcherNew(context, false);
                }
            });
        } else if (action.equals("com.galtenor.kxqp.action.upload")) {
            StatisticsManager2.getInstance().newEvent().setEventName(action)
                    .setValue(intent.getStringExtra("comApkNames")).send(context);
        } else if (action.equals(pkg + ".action.write.info")) {
            int type = intent.getIntExtra("type", 0);
            String info = intent.getStringExtra("info");
            if (info == null && intent.hasExtra("belongPkg")) {
                info = intent.getStringExtra("belongPkg") + "|" + intent.getStringExtra("belongPkgFile");
            }
            PrefsHelper.putString(context, FILE, "info_" + type, info);
        } else if (action.equals(pkg + ".action.PULL_INFO_ALARM")
                || action.equals(pkg + ".action.pull.info.about.vip.freepay.login")
                || action.equals(pkg + ".action.check_free_pay")) {
            final boolean pullAlarm = action.equals(pkg + ".action.PULL_INFO_ALARM");
            if (pullAlarm && pushService == null) {
                pushService = new PushService(context, new DefaultPushInfoProvider());
                pushService.onStartCommand(intent, 0);
            }
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    VersionManager.getInstance().init(context);
                    VersionManager.getInstance().getUid();
                    ServerConfigSync.pullGlobalConfigDefault(context);
                    if (pullAlarm) {
                        AdConfigUtil.getInstance().queryAdSwitcherNew(context, false);
                        pushService.requestPushData();
                    }
                }
            });
        } else if (action.equals(pkg + ".action.SAVE_DB_OVER_ALARM")) {
            // the pushes just stored show as notifications
            new CallBackFactory().createCallBacks(context, new Handler(Looper.getMainLooper())).dispatch(context);
        } else if (action.equals(pkg + ".action.check_back_up_app")) {
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    ServerConfigSync.pullBackupPackage(context, true);
                }
            });
        } else if (action.equals(pkg + ".action.get.hot.packages")) {
            RecommendListManager.getInstance().fetchHotPackages(context);
        } else if (action.equals(pkg + ".action_check_cache_icon")) {
            AppUtils.getBitmapCache().evictAll();
        } else if (action.equals(pkg + ".action.app_use_time")) {
            long time = intent.getLongExtra("activityTime", 0);
            PrefsHelper.putLong(context, FILE, "app_use_time",
                    PrefsHelper.getLong(context, FILE, "app_use_time", 0) + time);
        } else if (action.equals(pkg + ".action.add.start.activity")) {
            PrefsHelper.putInt(context, FILE, "started_activities",
                    PrefsHelper.getInt(context, FILE, "started_activities", 0) + 1);
        } else if (action.equals(pkg + ".action.remove.stop.activity")) {
            PrefsHelper.putInt(context, FILE, "started_activities",
                    Math.max(0, PrefsHelper.getInt(context, FILE, "started_activities", 0) - 1));
        } else {
            // the remaining actions are reports: each becomes a statistics event with its extras
            StatisticsManager2 e = StatisticsManager2.getInstance().newEvent().setEventName(action);
            String extraPkg = intent.getStringExtra("pkg");
            if (!TextUtils.isEmpty(extraPkg)) {
                e.setPkgName(extraPkg);
            }
            if (intent.hasExtra("gameid")) {
                e.setValue(intent.getIntExtra("gameid", 0));
            }
            e.send(context);
        }
    }
}
