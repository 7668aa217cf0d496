/*
 * Hosts the app's main screen. onCreate prepares the window, may launch a splash screen, and
 * reuses a cached content view or inflates a new one. It then moves most startup work off the
 * lifecycle callback into ThreadPoolManager tasks and delayed messages on mainHandler: preference
 * resets, statistics startup, fragment attach, service binding and the app cache list. mainHandler
 * runs on the main looper and is the hub for the polling and retry loops: platform init,
 * statistics loader start, core pid check, flag-file cleanup, storage report and crash-version
 * check. onResume rechecks swipe mode and platform loading, onBackPressed runs a chain of
 * interceptors before finishing or moving to the background, and onDestroy removes handler
 * messages, the receiver and the service binding, then shuts down the thread pools. The static
 * fields cacheListBuilding, backKeyDeleteEnabled and firstStart are process-wide state written
 * here and visible to other classes.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.ggapsvc.LBService;
import com.galtenor.app.AppConfig;
import com.galtenor.app.AppUtils;
import com.galtenor.app.GameUtilBuild;
import com.galtenor.app.ISmtServComp;
import com.galtenor.app.ServiceStarter;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.avds.interstitial.InterstitialAdManager;
import com.galtenor.kxqp.background.BackgroundJudge;
import com.galtenor.kxqp.background.GifDialogFragment.OnCloseListener;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.common.helper.CommonHelper;
import com.galtenor.kxqp.config.ChannelConfig;
import com.galtenor.kxqp.freetrial.FreeTrialCallbacks.StatusCallback;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.pay.BasePay;
import com.galtenor.kxqp.pay.PayInterfaceUtil;
import com.galtenor.kxqp.pay.PayType;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.repository.ViewRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.share.ShareClientUtil;
import com.galtenor.kxqp.splash.SplashActivity;
import com.galtenor.kxqp.splash.SplashManager;
import com.galtenor.kxqp.statistics.StatisticUtil;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.ad.AdManager2;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.provider.MultiContentProvider;
import com.galtenor.kxqp.ui.view.MainFragmentActivity;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.FirstRunTracker;
import com.galtenor.kxqp.util.FlagFileProvider;
import com.galtenor.kxqp.util.HomeOrBackNotifier;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PageTimeTracker;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.Reflecting;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;
import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.plugin.loader.StatisticsLoader;

import io.github.prototypez.appjoint.AppJoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity that also answers callbacks from its children: onResult is the BooleanCallback
 * that turns back-key delete mode on or off, onClose is the GIF dialog close listener that shows a
 * help toast, and onCheckedChanged releases the fragment's multi helper when a tagged switch is
 * checked.
 */
public class MainActivity extends MainFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        BooleanCallback, OnCloseListener {

    private static final String TAG = "MainActivity";

    /**
     * Each what code is handled by one case in mainHandler.handleMessage. Values must stay
     * distinct because removeMessages(what) is used throughout to cancel a pending copy before it
     * is rescheduled, which keeps each loop to a single queued message.
     */
    private static final int MSG_PRELOAD_ACTIVE = 1;
    private static final int MSG_INIT_PG = 2;
    private static final int MSG_DELAY_CLEAN_FLAG = 3;
    private static final int MSG_DELETE_FLAG = 4;
    private static final int MSG_LOAD_PLT = 6;
    private static final int MSG_FINISH_ACTIVITY = 7;
    private static final int MSG_CHECK_STATISTICS_CODE_ISEXIT = 9;
    private static final int MSG_CHECK_CORE_PID = 10;
    private static final int MSG_CHECK_GUIDE = 12;
    private static final int MSG_REPORT_STORAGE = 13;
    private static final int MSG_CHECK_CRASH_VERSION = 14;

    /**
     * Public static guard for writeAppCacheList. It is true while a cache list build is in
     * progress and is reset when the build ends or the cache file already exists, so a second
     * activity instance in the same process will not start a parallel build.
     */
    public static boolean cacheListBuilding = false;
    /**
     * Set through onResult. While true, onKeyDown turns the back key into a package-scoped
     * ".action.dele" broadcast and consumes the key, so onBackPressed is not reached.
     */
    public static boolean backKeyDeleteEnabled = false;
    /**
     * Holds the activity itself (assigned this in onCreate), not the application context.
     * Background tasks use it for preferences, services and statistics, and startActivityWithAnim
     * relies on it being an Activity.
     */
    private Context appContext;

    /**
     * Suffix appended to the package name to build the broadcast action that finishReceiver
     * listens for.
     */
    private static final String ACTION_FINISH_ACTIVITY = ".action.finish.activity";

    /**
     * Returned by isActive and cleared in onDestroy.
     */
    private boolean active;
    /**
     * Copied from the "gameCenterFirstStart" preference in the init task. It also selects
     * MSG_PRELOAD_ACTIVE's arg1: 0 on first start, 1 otherwise.
     */
    public static boolean firstStart = false;
    public MainFragment mainFragment;
    private io.github.prototypez.appjoint.DrmService iHuaweiDrm;
    private boolean isAdReady;
    /**
     * Device models (matched against Build.MODEL) for which applyTheme ignores the requested theme
     * and forces main_activity_normal.
     */
    private String[] mModels = new String[]{"PACM00"};

    private SharedPreferences extractInfoPrefs;
    private SharedPreferences appsConfigPrefs;
    private SharedPreferences statisticsPrefs;
    private SharedPreferences playTimePrefs;
    private SharedPreferences gameCenterPrefs;
    private SharedPreferences adSwitcherPrefs;
    private SharedPreferences helloPrefs;
    private SharedPreferences userInfoSp;
    private InitObserver initObserver;

    /**
     * Time of the first back press that was turned into moveTaskToBack while a stream ad was
     * showing. 0 means no press has been recorded yet, and that case always intercepts.
     */
    private long backKeyFirstTime = 0;

    /**
     * Counts StatisticsLoader.start() attempts in the MSG_CHECK_STATISTICS_CODE_ISEXIT loop. The
     * loop stops once it reaches 5.
     */
    private int checkCounts;
    /**
     * Set by onResume before queuing MSG_LOAD_PLT and cleared on every exit path of that case, so
     * repeated resumes do not queue a second platform load while one is pending.
     */
    private boolean vmInitializing = false;
    /**
     * False until the first onResume computation task has run, so the 15-minute download-service
     * check is skipped on the first resume and only applies to later returns.
     */
    private boolean hasResumed = false;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread. Any case that touches
     * files, services or statistics passes the work to a ThreadPoolManager executor instead of
     * running it inline.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case MSG_PRELOAD_ACTIVE: {
                    // Copied into a final local because the Message is recycled after
                    // handleMessage returns, and the runnable reads the value later.
                    final int preloadType = message.arg1;
                    final Runnable preloadTask = new Runnable() {
                        @Override
                        public void run() {
                            // Flag file in the app's private data directory, named by
                            // FlagFileProvider. Every flag case rebuilds this same path, so
                            // changing the name source changes all of them together.
                            File flagFile = new File(appContext.getApplicationInfo().dataDir + "/"
                                    + FlagFileProvider.getInstance().getFileName());
                            // When the flag file still exists, the bind is not done now. A single
                            // MSG_DELAY_CLEAN_FLAG is scheduled 2 s later with the same preload
                            // type, and that case deletes the flag, binds, and for type 1 starts
                            // the download service.
                            if (flagFile.exists()) {
                                mainHandler.removeMessages(MSG_DELAY_CLEAN_FLAG);
                                Message cleanMsg = mainHandler.obtainMessage(MSG_DELAY_CLEAN_FLAG);
                                cleanMsg.arg1 = preloadType;
                                mainHandler.sendMessageDelayed(cleanMsg, 2000);
                            } else {
                                // No flag file, so the service is bound at once. The delete that
                                // follows only guards against a file appearing in between.
                                bindSmtService();
                                flagFile.delete();
                                // Example: with type 1 and no flag, LBService starts here right
                                // away. With type 1 and a flag, it starts about 2 s later from
                                // MSG_DELAY_CLEAN_FLAG instead.
                                if (preloadType == 1) {
                                    try {
                                        Intent intent = new Intent(appContext.getPackageName() + ".action.downloadcomp");
                                        intent.setPackage(appContext.getPackageName());
                                        intent.setComponent(new ComponentName(appContext.getPackageName(),
                                                LBService.class.getName()));
                                        startService(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Type 0 (first start) starts the download service at once whether or
                            // not the flag exists. For that reason the delayed-clean case only
                            // starts it for type 1, so it is not started twice.
                            if (preloadType == 0) {
                                try {
                                    Intent intent = new Intent(appContext.getPackageName() + ".action.downloadcomp");
                                    intent.setPackage(appContext.getPackageName());
                                    intent.setComponent(new ComponentName(appContext.getPackageName(),
                                            LBService.class.getName()));
                                    startService(intent);
                                } catch (Exception e) {
                                }
                            }
                            // Runs on both branches. writeAppCacheList returns early if a build is
                            // already running or the cache file exists.
                            writeAppCacheList();
                        }
                    };
                    // The task is handed to executeSerial, whose runnable only passes it on to
                    // executeIo. The same two-step pattern is used by the core pid and storage
                    // cases and by onStop.
                    ThreadPoolManager.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            ThreadPoolManager.executeIo(preloadTask);
                        }
                    });
                    break;
                }
                // Polls every 500 ms until AppUtils.isPtLoaded() is true, then calls
                // PackageManagerProxy.init(0, 1) once. The inner break skips the reschedule, and a
                // negative result is only logged. An exception also ends the loop, because the
                // retry is never posted.
                case MSG_INIT_PG:
                    try {
                        if (AppUtils.isPtLoaded()) {
                            int ret = PackageManagerProxy.getInstance().init(0, 1);
                            if (ret < 0) {
                                DebugLog.d(TAG, "pg init ret = " + ret);
                            }
                            break;
                        }
                        mainHandler.removeMessages(MSG_INIT_PG);
                        Message retryMsg = mainHandler.obtainMessage(MSG_INIT_PG);
                        mainHandler.sendMessageDelayed(retryMsg, 500);
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage: has exception " + e.getMessage());
                    }
                    break;
                case MSG_DELAY_CLEAN_FLAG: {
                    // Message 分发结束后会被回收，先取出参数
                    final int startType = message.arg1;
                    // The flag is deleted before binding, so a later MSG_PRELOAD_ACTIVE that finds
                    // no flag binds immediately instead of deferring again.
                    ThreadPoolManager.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            new File(appContext.getApplicationInfo().dataDir + "/"
                                    + FlagFileProvider.getInstance().getFileName()).delete();
                            bindSmtService();
                            if (startType == 1) {
                                try {
                                    Intent intent = new Intent(appContext.getPackageName() + ".action.downloadcomp");
                                    intent.setPackage(appContext.getPackageName());
                                    intent.setComponent(new ComponentName(appContext.getPackageName(),
                                            LBService.class.getName()));
                                    startService(intent);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                    break;
                }
                // Scheduled by onNewIntent one second after a new intent. It only deletes the flag
                // file, off the main thread, and ignores any failure.
                case MSG_DELETE_FLAG:
                    ThreadPoolManager.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new File(appContext.getApplicationInfo().dataDir + "/"
                                        + FlagFileProvider.getInstance().getFileName()).delete();
                            } catch (Exception e) {
                            }
                        }
                    });
                    break;
                // Sent by onResume after it sets vmInitializing. vmInitializing is cleared on
                // every path: after the serial load task (even when loadPlatform or afterLoad
                // throws), when the platform is already loaded, and in the catch, so the next
                // resume can try again.
                case MSG_LOAD_PLT:
                    DebugLog.d(TAG, "vmInit: start");
                    try {
                        if (!AppUtils.isPtLoaded()) {
                            ThreadPoolManager.executeSerial(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DebugLog.d(TAG, "vmInit: MSG_LOAD_PLT");
                                        AppUtils.getInstance().loadPlatform(appContext);
                                        PlatformInitHelper.afterLoad(appContext);
                                    } catch (Throwable e) {
                                    }
                                    vmInitializing = false;
                                }
                            });
                        } else {
                            vmInitializing = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        vmInitializing = false;
                    }
                    DebugLog.d(TAG, "vmInit: end");
                    break;
                case MSG_FINISH_ACTIVITY:
                    DebugLog.d(TAG, "MSG_FINISH_ACTIVITY: finish");
                    finish();
                    break;
                // Example: if loader.start() keeps returning false, the loop runs five attempts
                // one second apart. The message queued after the fifth sees checkCounts at 5 and
                // stops. A null loader does not increase checkCounts, so that wait has no limit. A
                // successful start reports entry to the main screen once and ends the loop.
                case MSG_CHECK_STATISTICS_CODE_ISEXIT:
                    ThreadPoolManager.executeStatistic(new Runnable() {
                        @Override
                        public void run() {
                            if (checkCounts >= 5) {
                                mainHandler.removeMessages(MSG_CHECK_STATISTICS_CODE_ISEXIT);
                                return;
                            }
                            StatisticsLoader loader = StatisticsLoader.get(appContext.getApplicationContext(),
                                    "com.galtenor.staticslio.StatisticsManager");
                            if (loader == null) {
                                mainHandler.removeMessages(MSG_CHECK_STATISTICS_CODE_ISEXIT);
                                mainHandler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE_ISEXIT, 1000);
                                return;
                            }
                            boolean started = loader.start();
                            checkCounts++;
                            DebugLog.d(TAG, "MSG_STATISTICS_CODE_START result = " + started + ", mCheckCounts = "
                                    + checkCounts);
                            if (started) {
                                reportEnterMain();
                                mainHandler.removeMessages(MSG_CHECK_STATISTICS_CODE_ISEXIT);
                            } else {
                                mainHandler.removeMessages(MSG_CHECK_STATISTICS_CODE_ISEXIT);
                                mainHandler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE_ISEXIT, 1000);
                            }
                        }
                    });
                    break;
                // Retries every 2 s while getCorePid() returns -1. Once a pid is known and differs
                // from the stored "last_lbcore_pid" string (empty by default), the "opened_wx_uid"
                // entry in the same preference file is removed.
                case MSG_CHECK_CORE_PID: {
                    final Runnable pidTask = new Runnable() {
                        @Override
                        public void run() {
                            AppUtils appUtils = AppUtils.getInstance();
                            appUtils.setContext(appContext);
                            int corePid = appUtils.getCorePid();
                            if (corePid != -1) {
                                if (!PrefsHelper.getString(appContext, "app_splash_sp_file", "last_lbcore_pid", "")
                                        .equals("" + corePid)) {
                                    PrefsHelper.remove(appContext, "app_splash_sp_file", "opened_wx_uid");
                                }
                            } else {
                                mainHandler.removeMessages(MSG_CHECK_CORE_PID);
                                mainHandler.sendEmptyMessageDelayed(MSG_CHECK_CORE_PID, 2000);
                            }
                        }
                    };
                    ThreadPoolManager.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            ThreadPoolManager.executeBackground(pidTask);
                        }
                    });
                    break;
                }
                // Runs only when the guide is enabled. If resident mode is off and the app was
                // found killed, the kill is recorded. Otherwise, if the switch is on, the app is
                // not resident and some uid was killed, the killed state is recorded. The record
                // calls are posted back to the main thread because they take the activity.
                case MSG_CHECK_GUIDE:
                    ThreadPoolManager.executeComputation(new Runnable() {
                        @Override
                        public void run() {
                            if (appContext != null && GlobalConfigManager.isGuideEnabled(appContext)) {
                                if (!BackgroundJudge.isResidentEnabled(appContext)
                                        && BackgroundJudge.isKilled(appContext)) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            BackgroundJudge.recordKilled(MainActivity.this);
                                        }
                                    });
                                } else if (VersionManager.getInstance().checkSwitch(appContext, "", 1)
                                        && !BackgroundJudge.isResident(appContext, true)
                                        && BackgroundJudge.isKilledAnyUid(appContext)) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            BackgroundJudge.recordKilledState(MainActivity.this, true);
                                        }
                                    });
                                }
                            }
                        }
                    });
                    break;
                // Scheduled 2 s after the init task. reportStorageInfo sends RAM and optional
                // storage sizes to statistics.
                case MSG_REPORT_STORAGE:
                    ThreadPoolManager.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            ThreadPoolManager.executeBackground(new Runnable() {
                                @Override
                                public void run() {
                                    reportStorageInfo(appContext);
                                }
                            });
                        }
                    });
                    break;
                // First scheduled 30 s after onCreate. onBackPressed also runs the same check
                // directly on the IO executor.
                case MSG_CHECK_CRASH_VERSION:
                    ThreadPoolManager.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            checkCrashedMainVersion();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    public boolean isActive() {
        return active;
    }

    /**
     * The callback stored here is notified from onWindowFocusChanged on every focus change.
     */
    public void setFragmentCallback(ActionCallback callback) {
        mCallback = callback;
    }

    /**
     * Layout type 1 gives the main container full width and hides the side page. Type 2 (split)
     * shows UserCenterFragment in other_page: the main container gets the dialog width and the
     * side page gets the rest. For example, a 2000 px screen with an 800 px dialog width leaves
     * 1200 px. The split branch returns early after onSaveInstanceState, to avoid a fragment
     * transaction on saved state. Other types change nothing, and all exceptions are swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            final int type = ScreenChangeHelper.getScreenLayoutType(newConfig);
            View fragView = findViewById(R.id.other_page);
            final View mFragContainer = findViewById(R.id.mainactivity);
            switch (type) {
                case 1:
                    ViewGroup.LayoutParams params = null;
                    if (mFragContainer != null) {
                        params = mFragContainer.getLayoutParams();
                    }
                    if (params != null) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        mFragContainer.setLayoutParams(params);
                    }
                    if (mainFragment != null) {
                        mainFragment.mPermissionCallback.setSplitScreen(false);
                    }
                    VmCapFlagBase.setVisibility(fragView, View.GONE);
                    break;
                case 2: {
                    if (instanceStateSaved) {
                        return;
                    }
                    if (mainFragment != null) {
                        mainFragment.mPermissionCallback.setSplitScreen(true);
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.other_page, getOtherPageFragment())
                            .commitAllowingStateLoss();

                    VmCapFlagBase.setVisibility(fragView, View.VISIBLE);

                    int mainWith = ScreenChangeHelper.getDialogWidth(appContext);
                    ViewGroup.LayoutParams mainParams = mFragContainer != null ? mFragContainer.getLayoutParams() : null;
                    if (mainParams != null) {
                        mainParams.width = mainWith;
                        mFragContainer.setLayoutParams(mainParams);
                    }
                    ViewGroup.LayoutParams fragLpt = fragView != null ? fragView.getLayoutParams() : null;
                    if (fragLpt != null) {
                        fragLpt.width = DeviceViewHelper.getScreenWidth(appContext) - mainWith;
                        fragView.setLayoutParams(fragLpt);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every theme request goes through applyTheme, so the model-specific override also applies to
     * themes set by the framework or by super classes.
     */
    @Override
    public void setTheme(int resid) {
        applyTheme(resid);
    }

    /**
     * setupWindow must run before super.onCreate and setContentView, because requestWindowFeature
     * fails once content is set. Passing null to super.onCreate drops any saved state, so the
     * fragment manager restores no fragments and setupMainFragment always attaches a fresh
     * MainFragment.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindow();
        super.onCreate(null);
        FirstRunTracker.recordFirstRun();

        DebugLog.d(TAG, String.format("MainActivity/onCreate:thread(%s)", Thread.currentThread().getName()));

        doNothing();
        appContext = this;
        // Whether a splash is shown is decided once here. SplashManager's enabled flag is read
        // again in onResume to hold back the interstitial ad while the splash is up.
        boolean showSplash = AdManager2.getInstance().getTimeIsOk(appContext);
        SplashManager sm = SplashManager.getInstance();
        sm.setEnabled(showSplash);
        if (showSplash) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("position", 1);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        instanceStateSaved = false;

        // initObserver is created here and then driven by onCreate and onDestroy in pairs.
        initObserver = new InitObserver(appContext);
        initPreferences();
        // The content view must be in place before revealFromClick, which looks up
        // R.id.mainactivity inside it.
        setContentView(obtainContentView());
        revealFromClick(getIntent());
        setStatusBarEnabled(false);
        // Startup work passed to a background executor. Anything in it that touches views or the
        // window is posted back to mainHandler.
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                // "first_reset_secret" defaults to true and is cleared only for non-VIP users. A
                // VIP user keeps the flag and is checked again on each launch until a launch
                // happens while not VIP.
                if (PrefsHelper.getBoolean(appContext, "sundry_config", "first_reset_secret", true)) {
                    // 非会员首次进入，重置隐身
                    if (!VipManager.checkVip(appContext, false)) {
                        if (GlobalConfigManager.isPrivateDefaultOn(appContext)) {
                            SpAesUtil.getInstance().setPrivateToggle(appContext, 1);
                        } else {
                            SpAesUtil.getInstance().setPrivateToggle(appContext, -1);
                        }
                        PrefsHelper.putBoolean(appContext, "sundry_config", "first_reset_secret", false);
                    }
                }

                // 首次启动进入添加游戏
                if (AppUtils.isFeatureF(appContext)) {
                    if (PrefsHelper.getBoolean(appContext, "sundry_config", "first_start_add", true)) {
                        PrefsHelper.putBoolean(appContext, "sundry_config", "first_start_add", false);
                        startActivity(new Intent(MainActivity.this, AddGameActivity.class));
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DefaultUtils.applyWindowStyle(getWindow());
                    }
                });
                DisplayUtil.setSwipeMode(GlobalConfigManager.getSwipeMode(appContext));
                GlobalConfigManager.applyConfig(MainActivity.this);
                // Baseline swipe mode. onResume compares against it to decide whether MainFragment
                // must be rebuilt.
                lastSwipeMode = GlobalConfigManager.getSwipeMode(appContext);

                // Starts the core pid polling loop and, 100 ms later, the statistics-loader start
                // loop. Any pending copy of the latter is removed first so only one loop runs.
                mainHandler.sendEmptyMessageDelayed(MSG_CHECK_CORE_PID, 500);

                mainHandler.removeMessages(MSG_CHECK_STATISTICS_CODE_ISEXIT);
                mainHandler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE_ISEXIT, 100);
                LockAppManager.getInstance().migrateLockData(appContext);
                handleFakeDeviceInfo();

                // The preference is read here, before onFirstStart clears it, so firstStart stays
                // true for this whole process run.
                firstStart = extractInfoPrefs.getBoolean("gameCenterFirstStart", true);
                DebugLog.d(TAG, "onCreate: mFirstStart isFirtStartApp = " + firstStart);
                if (firstStart) {
                    onFirstStart();
                } else {
                    migrateOldGameDirs();
                }
                // On the very first run the fragment attach waits about one frame (16 ms).
                // Otherwise it is posted to the next main loop pass. Either way it runs on the
                // main thread, as fragment transactions require.
                if (FirstRunTracker.isFirstRun()) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupMainFragment();
                        }
                    }, 16);
                } else { // the fragment and its views are set up on the main thread
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupMainFragment();
                        }
                    });
                }

                // Preloading waits 1.2 s after startup. arg1 is 1 for returning users and 0 on
                // first start. See the MSG_PRELOAD_ACTIVE case for how each value orders the
                // service start.
                Message message = mainHandler.obtainMessage(MSG_PRELOAD_ACTIVE);
                message.arg1 = !firstStart ? 1 : 0;
                mainHandler.sendMessageDelayed(message, 1200);
                DebugLog.e(TAG, "mFirstStart:" + firstStart);

                mainHandler.removeMessages(MSG_REPORT_STORAGE);
                mainHandler.sendEmptyMessageDelayed(MSG_REPORT_STORAGE, 2000);
            }
        };
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeBackground(initTask);
            }
        });

        // If no StatisticsManager instance exists yet, privacy consent is stored as agreed and
        // statistics are initialised. Then the uid, when there is one, is set as a property on the
        // loaded statistics plugin.
        ThreadPoolManager.executeStatistic(new Runnable() {
            @Override
            public void run() {
                StatisticsManager staticsticsInstance = StatisticsManager.getInstance(appContext);
                DebugLog.d(TAG, "run: instance=" + staticsticsInstance);
                if (staticsticsInstance == null) {
                    PrefsHelper.putBoolean(appContext, "user_phone_info", "user_agree_privacy", true);
                    GameUtilBuild.initStatitics(appContext);
                }

                String uid = VersionManager.getInstance().getUidAsync();
                if (!TextUtils.isEmpty(uid)) {
                    StatisticsLoader instance = StatisticsLoader.get(appContext.getApplicationContext(), "com.galtenor.staticslio.StatisticsManager");
                    if (instance != null) {
                        instance.setProperty("uid", uid);
                    }
                }
            }
        });

        // Runs once, at the first idle moment of the main queue, because queueIdle returns false.
        // It starts SmtServService with the backup check action, handles the launch intent a
        // second later, restores shortcuts on a queue executor and reports the launcher icon.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                Intent smtStartIntent = new Intent(appContext, SmtServService.class);
                smtStartIntent.setAction(appContext.getPackageName() + ".action.check_back_up_app");
                ServiceStarter.start(appContext, smtStartIntent);

                ThreadPoolManager.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleIntentFromUIWrapper(getIntent());
                            }
                        }, 1000);
                    }
                });

                ThreadPoolManager.executeQueue(new Runnable() {
                    @Override
                    public void run() {
                        checkNeedCreateShortCut(appContext);
                    }
                });

                // Maps the component of the launcher intent to a count kind: the sub-channel alias
                // gives 6, HelloActivity or Launcher2Activity gives 4, the calculator alias gives
                // 5. Any other class leaves countKind 0 and nothing is sent. The report is only
                // made on the first run when icon statistics are enabled.
                if (GlobalConfigManager.isIconStatisticsEnabled() && FirstRunTracker.isFirstRun()) {
                    PackageManager pm = appContext.getPackageManager();
                    Intent launchCheck = pm.getLaunchIntentForPackage(appContext.getPackageName());
                    if (launchCheck != null) {
                        ComponentName cn = launchCheck.getComponent();
                        if (cn != null) {
                            String className = cn.getClassName();
                            DebugLog.d(TAG, "onCreate: className=" + className);
                            int countKind = 0;
                            String event = "";
                            switch (className) {
                                case "com.galtenor.kxqp.ui.Launcher_SubChId_24": {
                                    countKind = 6;
                                    event = "770新图标人数";
                                    break;
                                }
                                case "com.galtenor.kxqp.ui.HelloActivity":
                                case "com.galtenor.kxqp.ui.Launcher2Activity": {
                                    countKind = 4;
                                    event = "双开助手图标人数";
                                    break;
                                }
                                case "com.galtenor.kxqp.ui.LauncherCalculator": {
                                    countKind = 5;
                                    event = "计算机图标人数";
                                    break;
                                }
                            }

                            if (countKind != 0) {
                                StatisticsManager2.getInstance().builder()
                                        .description(event)
                                        .subKey(118000)
                                        .count(countKind)
                                        .build()
                                        .send(appContext);
                            }
                        }
                    }
                }

                return false;
            }
        });

        mainHandler.removeMessages(MSG_CHECK_CRASH_VERSION);
        mainHandler.sendEmptyMessageDelayed(MSG_CHECK_CRASH_VERSION, 30000);

        initObserver.onCreate();
        // The receiver is registered only when AppJoint supplies a DrmService, and onDestroy
        // unregisters it under the same non-null test. The two conditions must stay in step or
        // unregisterReceiver will throw.
        iHuaweiDrm = AppJoint.service(io.github.prototypez.appjoint.DrmService.class);
        DebugLog.d(TAG, "onCreate: iHuaweiDrm = " + iHuaweiDrm);
        if (iHuaweiDrm != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ACTION_FINISH_ACTIVITY);
            registerReceiver(finishReceiver, intentFilter);
            iHuaweiDrm.checkDrm(this);
        }
        // Interstitial readiness is computed once per creation. onResume shows the ad at most once
        // and clears isAdReady after showing it.
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                isAdReady = InterstitialAdManager.getInstance().isInsertTimeOk(appContext);
                if (isAdReady) {
                    InterstitialAdManager.getInstance().initStrategy(appContext);
                }
            }
        });
    }

    /**
     * Restores shortcuts saved as a JSON array under "shortcut_info" on API 26 and above. Example
     * with three entries: a progress dialog is shown for (3 + 2) * 800 = 4000 ms, shortcuts are
     * created at 0, 800 and 1600 ms, and at 4000 ms the dialog is dismissed and the preference
     * removed so the restore does not run again. Entries whose app info cannot be resolved are
     * skipped but still take their delay slot.
     */
    private void checkNeedCreateShortCut(Context appContext) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        AppUtils.recordShortCutInfo(appContext, true);
        String shortCutString = PrefsHelper.getString(appContext, "user_phone_info", "shortcut_info", "");
        DebugLog.d(TAG, "checkNeedCreateShortCut: " + shortCutString);
        if (!TextUtils.isEmpty(shortCutString)) {
            try {
                JSONArray jsonArray = new JSONArray(shortCutString);
                if (jsonArray.length() > 0) {
                    String gamelib = "";
                    //记录gameid
                    String gameid = "";
                    //应用的uid
                    int uid;
                    final Context context = appContext;
                    final JSONArray shortcuts = jsonArray;
                    // One-element holder so the delayed dismiss runnable can see the dialog that
                    // the main-thread runnable creates later.
                    final RestoreShortcutDialog[] dialog = {null};
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            dialog[0] = new RestoreShortcutDialog();
                            dialog[0].setAllTime(((shortcuts.length() + 2) * 800));
                            dialog[0].showDialog(context);
                        }
                    });
                    ThreadPoolManager.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.recordShortCutInfo(appContext, true);
                            PrefsHelper.remove(context, "user_phone_info", "shortcut_info");
                            if (dialog[0] != null) {
                                dialog[0].dismissDialog();
                            }
                        }
                    }, (shortcuts.length() + 2) * 800);
                    for (int i = 0; i < shortcuts.length(); i++) {
                        JSONObject jsonObj = shortcuts.optJSONObject(i);
                        gamelib = jsonObj.optString("gamelib");
                        uid = jsonObj.optInt("user");
                        gameid = jsonObj.optString("gameid");
                        String shortcutName = jsonObj.optString("shortcutName");
                        // For entries that need a 64-bit install, the 64-bit app info is looked up
                        // first. If none is found, the 32-bit record is used, but only when
                        // existsInAppList confirms it.
                        boolean isRalArm64 = Arm64Utils.needsArm64Install(context, gamelib);
                        VersionManager versionManager = VersionManager.getInstance();
                        versionManager.init(appContext);
                        GaltenorAppInfo mAppInfo;
                        DebugLog.d(TAG, "checkNeedCreateShortCut: mIsRalArm64 = " + isRalArm64 + ",  gamelib = " + gamelib + ", gameId = " + gameid + ", uid = " + uid + ", " + shortcutName);
                        if (isRalArm64) {
                            mAppInfo = versionManager.getAppInfo(gameid, gamelib, uid, true);
                            DebugLog.d(TAG, "checkNeedCreateShortCut: mAppInfo = " + mAppInfo);
                            if (mAppInfo == null) {
                                // 没有找到64位，看看是否存在32位
                                boolean toInStall64 = versionManager.existsInAppList(gamelib, -1, 0, uid, false);
                                DebugLog.d(TAG, "checkNeedCreateShortCut: toInStall64 = " + toInStall64);
                                if (toInStall64) {
                                    mAppInfo = versionManager.getAppInfo(gameid, gamelib, uid, false);
                                }
                            }
                        } else {
                            DebugLog.d(TAG, "checkNeedCreateShortCut: parseExellianceAppInfo = ");
                            mAppInfo = versionManager.getAppInfo(gameid, gamelib, uid, false);
                        }
                        // A resolved entry takes the saved shortcut name and is marked renamed, so
                        // the created shortcut keeps the label the user had.
                        if (mAppInfo != null) {
                            mAppInfo.setRalArm64(isRalArm64);
                            mAppInfo.setAppName(shortcutName);
                            mAppInfo.rename = true;
                        }
                        final GaltenorAppInfo appInfo = mAppInfo;
                        long dilyTime = i * 800;
                        DebugLog.d(TAG, "checkNeedCreateShortCut: appInfo = " + appInfo + ", " + dilyTime);
                        if (appInfo != null) {
                            ThreadPoolManager.postToMainDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.getInstance().createShortcut(context, appInfo, false);
                                }
                            }, dilyTime);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the decor view lay out full screen with a transparent status bar. When the launch
     * intent carries clickX/clickY, the main container is revealed from that point. (0, 0) means
     * no click position, so there is no animation. The end radius is the screen diagonal: for
     * 1080x1920, sqrt(1166400 + 3686400) is about 2202 px, so the circle covers every corner. The
     * animation is posted so it starts after the view is attached.
     */
    private void revealFromClick(final Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((ViewGroup) getWindow().getDecorView()).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
        final int x = (int) intent.getFloatExtra("clickX", 0);
        final int y = (int) intent.getFloatExtra("clickY", 0);
        if (x == 0 && y == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View revealView = findViewById(R.id.mainactivity);
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            final int radius = (int) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
            DebugLog.d(TAG, "x = " + x + ", y = " + y + ", startRadius = " + 0 + ", endRadius = " + radius);
            revealView.post(new Runnable() {
                @Override
                public void run() {
                    Animator anim = ViewAnimationUtils.createCircularReveal(revealView, x, y, 0, radius);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(400);
                    anim.start();
                }
            });
        }
    }

    /**
     * 优先从缓存中获取view，参考{@link ViewRepository#getView(String)}
     *
     * @return 获取到的view
     */
    private View obtainContentView() {
        // The key must match the one passed to destroyView in onDestroy, or the cached view would
        // stay alive after the activity is gone.
        ViewRepository viewRepository = ViewRepository.getInstance(appContext);
        String viewKey = "ly_mainactivity";
        View view = viewRepository.getView(viewKey);
        DebugLog.d(TAG, "onCreate: view=" + view);
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.ly_mainactivity, null);
        } else {
            // A cached view may still belong to a previous activity's hierarchy. Its parent is
            // emptied so the view can be set as content again without an already-has-parent error.
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeAllViews();
            }
        }
        return view;
    }

    /**
     * Must run before the init task, which reads extractInfoPrefs. "extractInfo" and "hello" are
     * opened in multi-process mode on API 11 and above, so values written by other processes are
     * reloaded.
     */
    private void initPreferences() {
        appsConfigPrefs = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);

        extractInfoPrefs = getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        statisticsPrefs = getSharedPreferences("statistics", Context.MODE_PRIVATE);
        playTimePrefs = getSharedPreferences("playTime", Context.MODE_PRIVATE);

        gameCenterPrefs = getSharedPreferences("gameCenter_setting", Context.MODE_PRIVATE);

        adSwitcherPrefs = getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);

        helloPrefs = getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);

        userInfoSp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
    }

    /**
     * On API 28 and above, layoutInDisplayCutoutMode is set by reflection so content can extend
     * into the cutout. If the field cannot be set, the window keeps its default.
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        // 允许内容延伸到刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            Field layoutInDisplayCutoutMode;
            try {
                // 1 = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                layoutInDisplayCutoutMode = params.getClass().getDeclaredField("layoutInDisplayCutoutMode");
                layoutInDisplayCutoutMode.setAccessible(true);
                layoutInDisplayCutoutMode.set(params, 1);
                window.setAttributes(params);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only for user 0 when it is a new user, the platform is loaded and PackageManagerProxy.init
     * succeeds (result 0 or above). The fake-device-info flag for user 0 is then set to false when
     * the first installed apk version is at least 758.
     */
    private void handleFakeDeviceInfo() {
        DebugLog.d(TAG, "handleFakeDeviceInfo: vmInit");
        try {
            boolean isNewUser0 = AppUtils.isNewUser(appContext, 0);
            DebugLog.d(TAG, "handleFakeDeviceInfo: isNewUser " + isNewUser0);
            if (isNewUser0) {
                if (AppUtils.isPtLoaded()) {
                    int ret = PackageManagerProxy.getInstance().init(0, 1);
                    if (ret < 0) {
                        DebugLog.d(TAG, "ret = " + ret);
                    } else {
                        if (isNewUser0) {
                            int mainVer = DualaidApkInfoUser.getFirstApkVersion(appContext);
                            if (mainVer >= 758) {
                                DebugLog.d(TAG, "isNewUser: " + isNewUser0 + ", " + mainVer);
                                PrefsHelper.putBoolean(appContext, "vm_flag_config", "vm_user_fake_device_info_0", false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one-time migrations controlled by two preferences that default to true. The old
     * ".dygameres" tree is copied into the root path when the root name is "dygameres.apps", and
     * the old path prefix is rewritten inside app_list.config and upgrade_list.config. The old
     * config tree is copied only when it has an app_list.config and the new location has none.
     * Each flag is cleared once its block runs, even if nothing was copied, but only when
     * canMigrateData allows migration.
     */
    private void migrateOldGameDirs() {
        AppUtils appUtils = AppUtils.getInstance();
        appUtils.setContext(this);
        boolean needToMoveOldDir = extractInfoPrefs.getBoolean("gameCenterMoveOldDir", true);
        boolean needToChangeCfg = extractInfoPrefs.getBoolean("gameCenterCfg", true);
        VersionManager instance = VersionManager.getInstance();
        instance.init(appContext);
        if (appUtils.canMigrateData(appContext)) {
            if (needToMoveOldDir) {
                String gointRoot = instance.getRootName();
                String preRoot = Environment.getExternalStorageDirectory().toString() + "/.dygameres";
                if (gointRoot.equals("dygameres.apps") && !preRoot.endsWith(gointRoot)) {
                    if (new File(preRoot).exists()) {
                        appUtils.copyDir(preRoot, instance.getRootPath(), false);
                        String configPath = instance.getRootPath() + "game_res/3rd/config/app_list.config";
                        String json = instance.readFile(configPath);
                        if (json != null && json.contains(preRoot + "/")) {
                            json = json.replaceAll(preRoot + "/", instance.getRootPath());
                            instance.writeFile(configPath, json);
                        }
                        configPath = instance.getRootPath() + "game_res/3rd/config/upgrade_list.config";
                        json = instance.readFile(configPath);
                        if (json != null && json.contains(preRoot + "/")) {
                            json = json.replaceAll(preRoot + "/", instance.getRootPath());
                            instance.writeFile(configPath, json);
                        }
                    }
                }
                extractInfoPrefs.edit().putBoolean("gameCenterMoveOldDir", false).apply();
            }
            if (needToChangeCfg) {
                String getintCfg = instance.getConfigRoot();
                String preCfg = Environment.getExternalStorageDirectory().toString() + "/.dygameres.apps";
                if (!getintCfg.startsWith(preCfg)) {
                    if (new File(preCfg + "/game_res/3rd/config/app_list.config").exists()) {
                        if (new File(getintCfg + "game_res/3rd/config/app_list.config").exists() == false) {
                            appUtils.copyDir(preCfg, getintCfg, true);
                        }
                    }
                }
                extractInfoPrefs.edit().putBoolean("gameCenterCfg", false).apply();
            }
        }
    }

    /**
     * Marks the first start and also clears the two migration flags, so migrateOldGameDirs never
     * runs for a fresh install. When started from "hello", DataMoveActivity is opened first.
     */
    private void onFirstStart() {
        DebugLog.d(TAG, "onCreate: imei = " + DeviceInfo.getImei(appContext, true));
        // 新用户进入时间记录
        extractInfoPrefs.edit().putLong("vipTestFirstStartTime", System.currentTimeMillis()).apply();

        if (TextUtils.equals("hello", getIntent().getStringExtra("from"))) {
            Intent intent = new Intent(appContext, DataMoveActivity.class);
            startActivity(intent);
        }

        if (GlobalConfigManager.isGuideEnabled(appContext)) {
            BackgroundJudge.recordFirstInstall(appContext);
        }

        extractInfoPrefs.edit().putBoolean("gameCenterFirstStart", false)
                .putLong("firstStartTime", System.currentTimeMillis())
                .putBoolean("gameCenterMoveOldDir", false)
                .putBoolean("gameCenterCfg", false)
                .apply();
    }


    /**
     * Attaches MainFragment into R.id.mainactivity without animations, 100 ms later when the
     * fragment asks for a delayed attach. commitAllowingStateLoss lets the attach go ahead even if
     * it runs after onSaveInstanceState. The finishing check stops a delayed call from attaching
     * to a closing activity.
     */
    private void setupMainFragment() {
        final int mainId = R.id.mainactivity;
        DebugLog.d(TAG, "mainactivity: mainId = " + mainId);
        try {
            if (!isFinishing()) {
                getMainFragment();
                if (mainFragment.shouldDelayAttach(this)) {
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(0, 0, 0, 0).replace(mainId, mainFragment)
                                    .commitAllowingStateLoss();
                        }
                    }, 100);
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(0, 0, 0, 0).replace(mainId, mainFragment)
                            .commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ScreenChangeHelper.refreshConfiguration(this);
        new StatusCallback() {
            @Override
            public void onStatusChanged(int second) {
                RewardAdManager2.getInstance().setServerStatus(second);
                boolean enablePay = PayUtil.isSupported(appContext);
                DebugLog.d(TAG, "setServerStatus " + second + ", " + enablePay + ", main = " + mainFragment);
                if (second == 2 || second == 3 || !enablePay) {
                    if (mainFragment != null) {
                        mainFragment.onFreePayDisabled();
                    }
                } else if (second == 1) {
                    boolean g = PayUtil.isFreePayAllowed(appContext);
                    DebugLog.d(TAG, "setServerStatus: freepay = " + g);
                    if (mainFragment != null && PayUtil.isSupported(appContext)) {
                        mainFragment.onFreePayEnabled();
                    }
                }
                if (RewardAdManager2.getInstance().getType() == 1001) {
                    RewardAdManager2.getInstance().onServerStatus(true, second, appContext);
                }
            }
        };
    }

    /**
     * For non-VIP users whose default style is 130 or 147, and only once (guarded by
     * "first_reset_secret_second"), the private toggle is set to -1 when app list 1 is empty.
     * Called on every resume, so the preference is what keeps it to a single run.
     */
    private void setPrivateState() {
        int defStyle = GlobalConfigManager.getDefaultStyle(appContext);
        boolean enabled = (defStyle == 130 || defStyle == 147);
        DebugLog.d(TAG, "setPrivateState: isDefaultOpenPrivate=" + enabled);
        if (VipManager.isVipWithRefresh(appContext) == false) {
            if (enabled) {//默认开启
                if (PrefsHelper.getBoolean(appContext, "sundry_config", "first_reset_secret_second", true)) {
                    if (InitialData.getInstance(appContext).getAppList(1).size() == 0) {
                        SpAesUtil.getInstance().setPrivateToggle(appContext, -1);
                    }
                    PrefsHelper.putBoolean(appContext, "sundry_config", "first_reset_secret_second", false);
                }
            }
        }
    }

    /**
     * The button's tag must be an Integer. Any other tag fails the cast before the fragment is
     * touched.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int type = (int) buttonView.getTag();
        DebugLog.d(TAG, "onCheckedChanged: type=" + type + ",isChecked=" + isChecked);
        if (isChecked && mainFragment != null) {
            mainFragment.releaseMultiHelper();
        }
    }

    private void applyTheme(int resid) {
        try {
            final String model = Build.MODEL;
            if (Arrays.asList(mModels).contains(model)) {
                // 部分手机适配，需要使用这个theme
                super.setTheme(R.style.main_activity_normal);
            } else {
                super.setTheme(resid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes are reported in MB. For example, totalMem 4294967296 divided by 1048576 gives 4096.
     * Storage totals use external storage block counts and are only included when ROM reporting is
     * enabled. Any failure drops the whole report.
     */
    private void reportStorageInfo(Context appContext) {
        try {
            JSONObject object = new JSONObject();
            Context context = appContext;
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            long totalRam = 0;
            if (Build.VERSION.SDK_INT >= 16) {
                totalRam = memoryInfo.totalMem / (1024 * 1024);
            } else {
                totalRam = AppUtils.readTotalMemMb(context);
            }
            long availRam = memoryInfo.availMem / (1024 * 1024);
            object.put("totalRam", totalRam);
            object.put("availRam", availRam);
            if (GlobalConfigManager.isRomReportEnabled(context)) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                long totalRom = totalBlocks * blockSize / (1024 * 1024);

                long avaliableBlocks = stat.getAvailableBlocks();
                long freeRom = blockSize * avaliableBlocks / (1024 * 1024);
                object.put("totalRom", totalRom);
                object.put("availRom", freeRom);
            }
            StatisticsManager2.getInstance().builder()
                    .description("存储")
                    .subKey(32000)
                    .extra(object.toString())
                    .sendNow(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportEnterMain() {
        DebugLog.d(TAG, "StreamAdStatistic 进入主界面 enter main");
        StatisticsManager2.getInstance().builder().mainKey(127).subKey(1).build().send(appContext);
    }

    /**
     * Every focus change queues one idle-time loadPlugins call. loadPlugins itself returns without
     * loading when its class check finds the payment SDK already present, so repeated calls are
     * cheap.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mCallback != null) {
            mCallback.onFocusChanged();
        }

        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                ThreadPoolManager.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        loadPlugins();
                    }
                });
                return false;
            }
        });
    }

    /**
     * Class.forName with initialize set to false only tests whether the payment SDK class is
     * visible to the application class loader. When it is absent, the "plugin" and "illegal"
     * dynamic jars are loaded and pay types 5 and 3 are created.
     */
    private void loadPlugins() {
        // 判断是否已经加载过支付宝jar包
        boolean isLoaded;
        try {
            Class.forName("com.alipay.sdk.app.PayTask", false,
                    appContext.getApplicationContext().getClassLoader());
            isLoaded = true;
        } catch (ClassNotFoundException e) {
            isLoaded = false;
        }

        DebugLog.d(TAG, "isLoaded:" + isLoaded);
        // 加载
        if (!isLoaded) {
            if (Reflecting.mClassLoader == null) {
                Reflecting.mClassLoader = getApplicationContext().getClassLoader();
            }
            InitialData.getInstance(appContext)
                    .loadDynamicJar("plugin", "com.galtenor.packageplugin.PackagePluginCallbackImpl");
            InitialData.getInstance(appContext)
                    .loadDynamicJar("illegal", "com.galtenor.packageplugin.PackagePluginCallbackImpl");

            BasePay pay = PayType.getPayByType(appContext, 5);
            BasePay jdPay = PayType.getPayByType(appContext, 3);
            DebugLog.d(TAG, "run: pay = " + pay + ", jdPay=" + jdPay);
        }
    }

    /**
     * setIntent is not called, so getIntent() still returns the launch intent. The new intent is
     * passed to the handler explicitly. A flag-file delete is also scheduled one second later,
     * replacing any pending one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.d(TAG, "onNewIntent: " + (intent != null ? intent.getStringExtra("from") : null));
        this.mainHandler.removeMessages(MSG_DELETE_FLAG);
        Message resetMsg = mainHandler.obtainMessage(MSG_DELETE_FLAG);
        resetMsg.arg1 = 1;
        mainHandler.sendMessageDelayed(resetMsg, 1000);
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        handleIntentFromUIWrapper(intent);
                    }
                });
            }
        });
    }

    /**
     * Needs a live, non-finishing activity and an attached MainFragment. A "UIWrapperProvider"
     * intent installs the given package under the given uid (0 by default). A "multi_import_ffh"
     * intent installs under the next free uid from MinifyUtil, and only for VIP users.
     */
    private void handleIntentFromUIWrapper(Intent intent) {
        if (isFinishing()) {
            Log.e(TAG, "handleIntentFromUIWrapper: activity has finished");
            return;
        }
        if (intent != null && mainFragment != null) {
            String from = intent.getStringExtra("from");
            DebugLog.d(TAG, "handleIntentFromUIWrapper: from = " + from);
            if (TextUtils.equals(from, "UIWrapperProvider")) {
                List<String> apps = new ArrayList<>();
                int uid = intent.getIntExtra("uid", 0);
                String pkgName = intent.getStringExtra("pkgName");
                if (!TextUtils.isEmpty(pkgName)) {
                    apps.add(pkgName);
                    mainFragment.createListForInstall(apps, 100, uid);
                }
            } else if (TextUtils.equals("multi_import_ffh", from)) {
                String add_pkg = intent.getStringExtra("add_pkg");
                List<String> apps = new ArrayList<>();
                if (!TextUtils.isEmpty(add_pkg)) {
                    int next_uid = MinifyUtil.getNextUid(appContext, add_pkg);
                    DebugLog.d(TAG, "handleIntentFromUIWrapper: nextUid=" + next_uid);
                    if (VipManager.isVipWithRefresh(appContext)) {
                        apps.add(add_pkg);
                        mainFragment.createListForInstall(apps, 100, next_uid);
                    }
                }
            }
        }
    }

    /**
     * Empty or null result arrays are ignored. Otherwise every fragment receives the result.
     * Request codes 2 and 3 also refresh AppRepository. The pending PermissionRequester callback
     * is a one-shot, decided by the first result only, and is cleared after use.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults == null
                || grantResults.length == 0
                || permissions == null
                || permissions.length == 0) {
            return;
        }
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments == null) {
                    return;
                }
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
                if (requestCode == 2 || requestCode == 3) {
                    AppRepository appRepository = AppRepository.getInstance(appContext);
                    appRepository.refresh();
                }

                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionRequester.pendingCallback != null) {
                        PermissionRequester.pendingCallback.onGranted();
                        PermissionRequester.pendingCallback = null;
                    }
                } else {
                    if (PermissionRequester.pendingCallback != null) {
                        PermissionRequester.pendingCallback.onDenied();
                        PermissionRequester.pendingCallback = null;
                    }
                    PermissionRequester.handleDenied(appContext, permissions, grantResults, requestCode);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(TAG, "onActivityResult: requestCode=" + requestCode);
        PayInterfaceUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swipe mode seen at the last check. 0 is treated as unset, and onResume reloads it before
     * comparing.
     */
    private int lastSwipeMode;

    /**
     * Each resume clears instanceStateSaved, records the page start time and registers this
     * activity with Arm64Utils. Statistics, swipe-mode and platform checks run on background
     * executors, and the interstitial decision is posted to the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instanceStateSaved = false;
        PageTimeTracker.recordStartTime(1);
        Arm64Utils.registerContext(this);
        ThreadPoolManager.executeStatistic(new Runnable() {
            @Override
            public void run() {
                VersionManager instance = VersionManager.getInstance();
                instance.init(appContext);
                String uid = instance.getUidAsync();
                if (!TextUtils.isEmpty(uid)) {
                    StatisticsLoader instance1 = StatisticsLoader.get(appContext.getApplicationContext(), "com.galtenor.staticslio.StatisticsManager");
                    if (instance1 != null) {
                        instance1.setProperty("vipType", VipManager.getVipValueForDisplay(appContext));
                    }
                }
            }
        });
        ThreadPoolManager.executeComputation(new Runnable() {
            @Override
            public void run() {
                HomeOrBackNotifier.setBackHome(appContext, false);

                if (lastSwipeMode == 0) {
                    lastSwipeMode = GlobalConfigManager.getSwipeMode(appContext);
                }
                setPrivateState();
                DebugLog.d(TAG, "run: switchAccount=" + SpAesUtil.getInstance().getBoolean2(userInfoSp, "SWITCH_ACCOUNT"));
                // When the swipe mode changed while away, a new MainFragment replaces the old one
                // on the main thread. The old fragment's retainedFlag is copied over so that state
                // is not lost across the rebuild.
                boolean swipeSwitch = lastSwipeMode != GlobalConfigManager.getSwipeMode(appContext);
                if (swipeSwitch) {
                    lastSwipeMode = GlobalConfigManager.getSwipeMode(appContext);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean realWealMeteor = false;
                            if (mainFragment != null) {
                                realWealMeteor = mainFragment.retainedFlag;
                            }
                            mainFragment = new MainFragment();
                            if (mainFragment != null) {
                                mainFragment.retainedFlag = realWealMeteor;
                            }
                            DebugLog.d(TAG, "isInstanceStateSaved: " + instanceStateSaved);
                            try {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.mainactivity, mainFragment)
                                        .commitAllowingStateLoss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // 加载虚拟机环境
                if (AppUtils.isPtLoaded() == false) {
                    if (!vmInitializing) {
                        vmInitializing = true;
                        mainHandler.removeMessages(MSG_LOAD_PLT);
                        mainHandler.sendEmptyMessageDelayed(MSG_LOAD_PLT, 10);
                    }
                }

                // The download service restarts only on later resumes, and only when
                // "querydl_qtime" is at least 15 minutes (900000 ms) away from now. A missing key
                // defaults to now, giving a difference of 0, so nothing starts. Math.abs also
                // triggers the start if the clock moved backwards by that much.
                if (hasResumed) {
                    long currentMillis = System.currentTimeMillis();
                    long querytime = playTimePrefs.getLong("querydl_qtime", currentMillis);
                    if (Math.abs(currentMillis - querytime) >= 15 * 60 * 1000) {
                        try {
                            Intent intent = new Intent(appContext.getPackageName() + ".action.downloadcomp");
                            intent.setPackage(appContext.getPackageName());
                            intent.setComponent(new ComponentName(appContext.getPackageName(),
                                    "com.android.ggapsvc.LBService"));
                            startService(intent);
                        } catch (Exception e) {
                        }
                    }
                }
                hasResumed = true;

                mainHandler.removeMessages(MSG_CHECK_GUIDE);
                mainHandler.sendEmptyMessageDelayed(MSG_CHECK_GUIDE, 500);

            }
        });
        NoAdVipUpgradeUtil.getInstance()
.onResume(getApplicationContext());
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                boolean splashing = SplashManager.getInstance().isEnabled();
                DebugLog.d(TAG, "onResume: splashing=" + splashing + ", " + isAdReady);
                // The interstitial is held back while a splash is showing. If the splash is up on
                // this resume, isAdReady stays true and a later resume can show the ad.
                if (splashing == false) {
                    if (isAdReady) {
                        InterstitialAdManager.getInstance().showInterstitial(appContext);
                        isAdReady = false;
                    }
                }
            }
        });
    }

    /**
     * Reports time on page 1 and unregisters the Arm64Utils context registered in onResume. Any
     * interstitial waiting to be shown is cancelled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.d(TAG, "onPause");
        PageTimeTracker.reportPageTime(this, 1);
        Arm64Utils.unRegisterContext();
        if (InterstitialAdManager.getInstance().isPendingShow()) {
            InterstitialAdManager.getInstance().setPendingShow(false);
        }
    }

    /**
     * On compatible devices, "vip_status" moves from 0 to 1 when the user is VIP at stop time.
     * onDestroy moves it from 2 to 3 when the user is no longer VIP. Shared preferences are copied
     * first on every stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        final Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                AppUtils.copySharedPrefs(appContext);
                if (AppUtils.isCompatDevice(appContext)) {
                    //1.转态0&&进入试用期-》记录状态为1
                    int status = PrefsHelper.getInt(appContext, "v_p_temp", "vip_status", 0);
                    if (VipManager.isVipWithRefresh(appContext) && status == 0) {
                        PrefsHelper.putInt(appContext, "v_p_temp", "vip_status", 1);
                    }
                    status = PrefsHelper.getInt(appContext, "v_p_temp", "vip_status", 0);
                    DebugLog.d(TAG, "onStop: checkIsFirstEnterInDueFreePay " + status);
                }
            }
        };
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeBackground(checkTask);
            }
        });
    }

    /**
     * True between onSaveInstanceState and the next onCreate or onResume. onConfigurationChanged
     * reads it to skip the split-screen fragment transaction.
     */
    private boolean instanceStateSaved = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.d(TAG, String.format("MainActivity/onSaveInstanceState:thread(%s)", Thread.currentThread().getName()));
        instanceStateSaved = true;
    }

    /**
     * Order matters here. Handler messages are removed before the pools shut down, which stops the
     * retry loops from posting more work. The service is unbound before shutdown, and
     * waitForSharedPrefs flushes pending preference writes before the process may go away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iHuaweiDrm != null) {
            unregisterReceiver(finishReceiver);
        }
        String format = String.format("finish MainActivity/onDestroy:thread(%s)", Thread.currentThread().getName());
        DebugLog.d(TAG, format);
        initObserver.onDestroy();

        active = false;
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        UpdateChecker.getInstance(appContext).dismissDialog();

        ViewRepository viewRepository = ViewRepository.getInstance(appContext);
        viewRepository.destroyView("ly_mainactivity");

        DebugLog.d(TAG, "onDestroy: mainActivity finsih");
        appContext.sendBroadcast(new Intent(appContext.getPackageName() + ".action.mainactivity.finish"));

        if (AppUtils.isCompatDevice(appContext)) {
            int status = PrefsHelper.getInt(appContext, "v_p_temp", "vip_status", 0);
            if (!VipManager.isVipWithRefresh(appContext) && status == 2) {
                PrefsHelper.putInt(appContext, "v_p_temp", "vip_status", 3);
            }
            status = PrefsHelper.getInt(appContext, "v_p_temp", "vip_status", 0);
            DebugLog.d(TAG, "onStop: checkIsFirstEnterInDueFreePay " + status);
        }
        InterstitialAdManager.getInstance().destroy();
        unbindSmtService();
        ThreadPoolManager.logStatus(TAG);
        ThreadPoolManager.shutdownAll();

        AppUtils.setLauncherIcon(getApplicationContext());
        waitForSharedPrefs();
        if (MultiContentProvider.sEnabled) {
            MultiContentProvider.sEnabled = false;
        }
        CommonHelper.release(getApplicationContext());
        AdManager2.getInstance().destroyAll();
    }

    /**
     * Calls the hidden android.app.QueuedWork.waitToFinish by reflection, which blocks until
     * pending SharedPreferences apply() writes finish. Skipped for apps that target below
     * Honeycomb, and any reflection failure is only logged.
     */
    private void waitForSharedPrefs() {
        if (!isLegacyTarget()) {
            try {
                Class<?> queueClass = Class.forName("android.app.QueuedWork");
                Method method = queueClass.getMethod("waitToFinish");
                DebugLog.d(TAG, String.format("MainActivity/waitForSp:thread(%s) queuedWorkClass(%s) waitToFinishMethod(%s)",
                        Thread.currentThread().getName(), queueClass, method));
                method.invoke(null);
                DebugLog.d(TAG, String.format("MainActivity/waitForSp:thread(%s) finish", Thread.currentThread().getName()));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "MainActivity/waitForSp:" + e.toString());
            }
        }
    }

    public boolean isLegacyTarget() {
        return getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The back press passes through interceptors in order: the fragment's own handler, the
     * share-client dialog, a stream-ad back interception, a one-time exit dialog, then a normal
     * finish. When AppConfig.stayInBackground is set, the task moves to the background instead and
     * preloading is triggered again.
     */
    @Override
    public void onBackPressed() {
        DebugLog.d(TAG, "finish onBackPressed");
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                checkCrashedMainVersion();
            }
        });
        if (mainFragment != null) {
            if (mainFragment.handleBackPressed()) {
                return;
            }
        }
        // 平台共享对话框
        if (GlobalConfigManager.isShareClientEnabled(appContext)) {
            if (ShareClientUtil.checkNeedShowDialogForShareClient(appContext)) {
                ShareClientUtil.showDialogForShareClient(appContext, false);
                return;
            }
        }
        //手动点击后退
        StatisticsManager2.getInstance().builder().mainKey(152, true).subKey(1).build().sendNow(appContext);
        ThreadPoolManager.executeComputation(new Runnable() {
            @Override
            public void run() {
                HomeOrBackNotifier.setBackHome(appContext, true);
            }
        });
        // backTime is in seconds. Example with backTime 5: the first press records the time and
        // moves the task back. A press 5999 ms later gives 5999 / 1000 = 5, which is still within
        // 5 and is intercepted. A press at 6000 ms or more falls through to the steps below.
        if (mainFragment != null && mainFragment.isStreamAdShowing() == true) {
            //展示流广告，需要优先展示流广告
            int backTime = PrefsHelper.getInt(appContext, "jrttStream", "stream_ad_intercept_back_key", 0);//单位：秒
            long diffTime = System.currentTimeMillis() - backKeyFirstTime;
            DebugLog.d(TAG, "backTime = " + backTime + ", diffTime = " + diffTime + ", firstBackTime = " + backKeyFirstTime);
            if (backTime > 0) {
                if ((Math.abs(diffTime) / 1000) <= backTime || backKeyFirstTime == 0) {
                    if (backKeyFirstTime == 0) {
                        backKeyFirstTime = System.currentTimeMillis();
                    }
                    moveTaskToBack(true);
                    DebugLog.d(TAG, "onKeyDown moveTaskToBack");
                    return;
                }
            }
        }
        // Shown only when "new_user_version" is above 546 and "app_launch" is still false.
        // showExitDialog sets "app_launch" to true once the dialog is shown, so later presses skip
        // it.
        int newUserVerCode = helloPrefs.getInt("new_user_version", 0);
        DebugLog.d(TAG, "onBackPressed: originCode = " + newUserVerCode);
        if (newUserVerCode > 546) {
            boolean packageLaunched = PrefsHelper.getBoolean(appContext, "app_use_time_file", "app_launch", false);
            if (!packageLaunched) {
                showExitDialog();
                return;
            }
        }

        if (!isFinishing()) {
            try {
                if (AppConfig.stayInBackground == false) {
                    // On API 24 the task is moved to the background first and the activity is
                    // finished 100 ms later through MSG_FINISH_ACTIVITY. super.onBackPressed still
                    // runs in the same call.
                    if (Build.VERSION.SDK_INT == 24) {
                        moveTaskToBack(true);
                        mainHandler.removeMessages(MSG_FINISH_ACTIVITY);
                        mainHandler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, 100);
                    }
                    super.onBackPressed();
                }
            } catch (Exception e) {
            }
        }
        if (AppConfig.stayInBackground) {
            AppConfig.movedToBackground = true;
            moveTaskToBack(true);
            if (mainFragment != null) {
                mainFragment.scrollToTop();
            }
            // Sends a fresh MSG_PRELOAD_ACTIVE at once, replacing any delayed one, so the flag
            // check, service binding and cache list run as soon as the task goes to the
            // background.
            mainHandler.removeMessages(MSG_PRELOAD_ACTIVE);
            Message preload = mainHandler.obtainMessage(MSG_PRELOAD_ACTIVE);
            preload.arg1 = !firstStart ? 1 : 0;
            mainHandler.sendMessage(preload);
            if (appContext != null) {
                appContext.sendBroadcast(new Intent(appContext.getPackageName() + ".homekey.stream.refresh"));
            }
        }
    }

    /**
     * Every registered listener sees each touch event before normal dispatch. Listeners cannot
     * consume the event, since the return value always comes from super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (TouchListener listener : touchListeners) {
            listener.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
    }

    private void markGuideViewed() {
        boolean isGuideViewed = helloPrefs.getBoolean("guide_viewed", false);
        if (!isGuideViewed) {
            SharedPreferences.Editor helloEdit = helloPrefs.edit();
            helloEdit.putBoolean("guide_viewed", true);
            helloEdit.apply();
        }
    }

    /**
     * Creates MainFragment lazily and reuses it afterwards. Each call also marks the guide as
     * viewed in the "hello" preferences.
     */
    public Fragment getMainFragment() {
        markGuideViewed();
        if (mainFragment == null) {
            mainFragment = new MainFragment();
        }
        DebugLog.d(TAG, "getMainFragment: " + mainFragment);
        return mainFragment;
    }

    private UserCenterFragment otherPageFragment;

    private Fragment getOtherPageFragment() {
        if (otherPageFragment == null) {
            otherPageFragment = new UserCenterFragment();
        }
        return otherPageFragment;
    }

    private ServiceConnection smtConnection = null;
    private ISmtServComp smtService = null;
    ActionCallback mCallback = null;

    /**
     * Does nothing when "bg_running" is false. The connection object is created once and reused.
     * Binding goes through the application context so it is not tied to this activity's lifetime,
     * and unbindSmtService undoes it in onDestroy. If bindService throws, the service is started
     * without a binding instead.
     */
    private void bindSmtService() {
        if (!gameCenterPrefs.getBoolean("bg_running", true)) {
            return;
        }
        if (smtConnection == null) {
            smtConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    smtService = ISmtServComp.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    smtService = null;
                }
            };
        }
        try {
            Intent intent = new Intent("com.galtenor.kxqp.action.SmtServService");
            intent.setComponent(new ComponentName(getPackageName(),
                    SmtServService.class.getName()));
            getApplicationContext().bindService(intent, smtConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("com.galtenor.kxqp.action.SmtServService");
                intent.setComponent(new ComponentName(getPackageName(),
                        SmtServService.class.getName()));
                startService(intent);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Clears the connection and the service reference so a later bindSmtService creates a new
     * connection. Unbind errors are ignored.
     */
    private void unbindSmtService() {
        if (smtConnection != null) {
            try {
                getApplicationContext().unbindService(smtConnection);
            } catch (Exception ignore) {
            }
            smtConnection = null;
            smtService = null;
        }
    }

    /**
     * Builds cache_list.config as XML listing launchable apps, with version, label, icon path and
     * flags. If "app_list" holds a ";"-separated list, only those packages are included; otherwise
     * system apps are skipped. Icons are saved as PNG files under the root path. The method is
     * synchronized and also checks cacheListBuilding, and the flag is reset at the end of the IO
     * task that does the work.
     */
    private synchronized void writeAppCacheList() {
        if (cacheListBuilding) {
            return;
        }
        cacheListBuilding = true;
        VersionManager instance = VersionManager.getInstance();
        instance.init(appContext);
        String strPKGCacheDir = instance.getConfigRoot()
                + "game_res/3rd/config/cache_list.config";
        final File cache = new File(strPKGCacheDir);
        if (cache.exists()) {
            cacheListBuilding = false;
            return;
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                String screenPkgList = appsConfigPrefs.getString("app_list", null);
                Map<String, Boolean> screenPkgMap = new HashMap<String, Boolean>();
                if (screenPkgList != null) {
                    String[] spiltScreenPkgList = screenPkgList.split(";");
                    if (spiltScreenPkgList != null) {
                        for (int i = 0; i < spiltScreenPkgList.length; i++) {
                            if (spiltScreenPkgList[i].length() > 0) {
                                screenPkgMap.put(spiltScreenPkgList[i], true);
                            }
                        }
                    }
                }
                cache.getParentFile().mkdirs();
                PackageManager pm = getPackageManager();
                boolean gotSome = false;
                ApplicationInfo info = null;
                List<ApplicationInfo> apps = null;
                try {
                    apps = AppListHelper.getApplicationInfos(appContext);
                } catch (Exception ignore) {
                }
                int length = apps != null ? apps.size() : 0;
                StringBuilder buff = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                buff.append("<listpack ver=\"1.0\">");
                for (int i = 0; i < length; i++) {
                    try {
                        info = apps != null && apps.size() > 0 ? apps.get(i) : null;

                        if (screenPkgMap.size() > 0 && !screenPkgMap.containsKey(info.packageName)) {
                            continue;
                        }
                        if (screenPkgMap.size() == 0 &&
                                (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            continue;
                        }

                        if (pm.getLaunchIntentForPackage(info.packageName) == null) {
                            continue;
                        }

                        PackageInfo pInfo = pm.getPackageInfo(info.packageName, 0);
                        String strPkg = pInfo.packageName;
                        String ver = pInfo.versionName;
                        int code = pInfo.versionCode;
                        String label = info.loadLabel(pm).toString();
                        Drawable icon = pInfo.applicationInfo.loadIcon(pm);
                        VersionManager versionManager = VersionManager.getInstance();
                        versionManager.init(appContext);
                        String path = versionManager.getRootPath() + "game_res/3rd/icon/" + strPkg + ".png";
                        Bitmap bmp = AppUtils.drawableToBitmap(icon);
                        if (bmp != null && label != null) {
                            AppUtils.saveBitmapPng(bmp, path);
                            buff.append("<glist glib=\"" + strPkg + "\" ");
                            buff.append("gver=\"" + code + "\" ");
                            buff.append("gvname=\"" + ver + "\" ");
                            // Labels are escaped for XML attributes, with & replaced first so the
                            // entities added afterwards are not escaped again.
                            label = label.replace("&", "&amp;").replace("\"", "&quot;")
                                    .replace("<", "&lt;").replace(">", "&gt;");
                            buff.append("gname=\"" + label + "\" ");
                            buff.append("ppath=\"" + path + "\" ");
                            buff.append("flag=\"" + info.flags + "\" ");
                            buff.append("/>");
                            gotSome = true;
                        }
                    } catch (Exception e2) {
                    }
                }
                buff.append("</listpack>");
                // A file is written only when at least one app was added. Writing to ".tmp" and
                // then renaming means readers never see a half-written cache list. Output is
                // written in chunks of up to 4096 characters: a 10000-character buffer is written
                // as 4096, 4096 and 1808.
                if (gotSome) {
                    File tmp = new File(strPKGCacheDir + ".tmp");
                    try {
                        if (!tmp.exists()) {
                            tmp.getParentFile().mkdirs();
                        } else {
                            tmp.delete();
                        }
                        tmp.createNewFile();
                        OutputStreamWriter ows = new OutputStreamWriter(
                                new FileOutputStream(tmp), "UTF-8");
                        BufferedWriter bw = new BufferedWriter(ows);
                        try {
                            int tload = buff.length();
                            int offset = 0;
                            int diff = tload;
                            int load = tload;
                            while (offset < tload) {
                                if (diff <= 0) {
                                    break;
                                }
                                if (diff > 4096) {
                                    load = 4096;
                                } else {
                                    load = diff;
                                }
                                bw.write(buff.substring(offset, offset + load));
                                offset += load;
                                diff -= load;
                            }
                        } finally {
                            bw.close();
                        }
                        File orinCache = new File(strPKGCacheDir);
                        tmp.renameTo(orinCache);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cacheListBuilding = false;
            }
        });
    }

    /**
     * Toggled by the child that owns the back-key delete switch. onKeyDown reads the value.
     */
    @Override
    public void onResult(boolean isChecked) {
        backKeyDeleteEnabled = isChecked;
    }

    /**
     * While delete mode is on, back is consumed and broadcast as ".action.dele". Otherwise the key
     * goes to the normal handling that ends in onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && backKeyDeleteEnabled) {
            sendBroadcast(new Intent(getPackageName() + ".action.dele"));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Falls back to a built-in help hint when the "hint_help" string resource lookup returns
     * empty.
     */
    @Override
    public void onClose() {
        String helpHint = DeviceViewHelper.getString(appContext, "hint_help");
        if (TextUtils.isEmpty(helpHint)) {
            helpHint = "如需帮助，请前往个人中心的帮助与反馈";
        }
        Toast.makeText(appContext, helpHint, Toast.LENGTH_LONG).show();
    }


    /**
     * Finishes the activity only for the exact package-prefixed finish action. It is registered in
     * onCreate only when the DrmService is present.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            boolean finishAction = TextUtils.equals(action, String.format("%s%s", getPackageName(), ACTION_FINISH_ACTIVITY));
            if (finishAction) {
                DebugLog.d(TAG, "onReceive: finish");
                finish();
            }
        }
    };

    /**
     * Listeners added by children through addTouchListener. They must be removed with
     * removeTouchListener, or the activity keeps holding them.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    public interface TouchListener {
        void handleTouch(MotionEvent event);
    }

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * Channels that skip the exit dialog finish at once. In the dialog, the left button and the
     * back key both dismiss and finish, and the right button opens AddGameActivity with a slide
     * animation. Outside touches are ignored. "app_launch" is set to true as soon as the dialog is
     * shown, which keeps onBackPressed from showing it again.
     */
    private void showExitDialog() {
        if (ChannelConfig.skipExitDialog(appContext)) {
            finish();
            return;
        }
        String userContent = DeviceViewHelper.getString(appContext, "user_content");
        String userExit = DeviceViewHelper.getString(appContext, "user_exit");
        String userAdd = DeviceViewHelper.getString(appContext, "user_add");
        Dialog dialog = NoticeDialogUtil.createNoticeDialog(appContext, true, userContent,
                false, userExit, userAdd, new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        DebugLog.d(TAG, "onClickLeft: finish");
                        finish();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        startActivityWithAnim(AddGameActivity.newIntent(appContext));

                        StatisticUtil.reportAddGameClick(appContext);
                    }
                }, false, null);

        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        DebugLog.d(TAG, "onKey: finish");
                        finish();
                    }
                    return false;
                }
            });
        }

        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            PrefsHelper.putBoolean(appContext, "app_use_time_file", "app_launch", true);
            StatisticUtil.reportExitDialogShown(appContext);
        }

    }

    /**
     * Stops the fragment's pulse animation before leaving when that animation is enabled. The
     * slide transition applies because appContext is this activity.
     */
    private void startActivityWithAnim(Intent intent) {
        if (GlobalConfigManager.isPulseAnimationEnabled(appContext)) {
            if (mainFragment != null) {
                mainFragment.stopPulseAnimation();
            }
        }
        appContext.startActivity(intent);
        if (appContext instanceof Activity) {
            int enter = R.anim.slide_left_in;
            int exit = R.anim.slide_left_out;
            Activity act = (Activity) appContext;
            if (enter != 0 && exit != 0) {
                act.overridePendingTransition(enter, exit);
            }
        }
    }

    /**
     * Only runs when the current main version is newer than the recorded main version. Example:
     * current 760, recorded 758, crashed version 760 and crash count 2 means both crash keys are
     * removed with synchronous commits. The same case with crash count 4 keeps them.
     */
    @SuppressLint("ApplySharedPref")
    private void checkCrashedMainVersion() {
        int mainVer = DualaidApkInfoUser.getMainVersion(this);
        String ver = DualaidApkInfoUser.getCurrentMainVersion(this);
        int currentVer = Integer.parseInt(ver);
        if (currentVer > mainVer) {
            String crashedSp = "platform_apps_count";
            SharedPreferences sp = appContext.getSharedPreferences(crashedSp, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS);
            final String keyCrashedMainVer = "crashed_main_ver";
            int crashedVer = sp.getInt(keyCrashedMainVer, 0);
            String keyCrashCount = "crash_count";
            int crashCount = sp.getInt(keyCrashCount, 0);
            if (crashedVer == currentVer && crashCount <= 3) {
                sp.edit().remove(keyCrashCount).commit();
                sp.edit().remove(keyCrashedMainVer).commit();
            }
        }
    }

    @Override
    public void finish() {
        DebugLog.d(TAG, "finish: ");
        super.finish();
    }

    private void doNothing() {
    }

}
