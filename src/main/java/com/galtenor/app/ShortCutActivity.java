/*
 * Handles a tap on a home-screen shortcut for an app that runs inside this host, and takes it from
 * the intent extras gameid, gamelib and user to a started app. onCreate may first hand off to
 * SplashActivity for an ad and finish. Otherwise initAppInfo resolves the app entry and
 * startBackgroundServices runs setup, VIP and overdue gates. onResume then runs checkUpdate,
 * originalOnResume and onResumeRunnable, followed by checkImportLogin, checkNotice, proceedWork,
 * checkNeedInstall32Wx and startMultiApp, ending in startApp. Several steps hop between
 * ThreadPoolManager executors and a main-looper Handler keyed by MSG_ codes, and they share static
 * fields such as gameId, gameLib, userId, ralArm64 and hostContext. The static launchingApp flag
 * makes finish() and most lifecycle callbacks do nothing while a launch is in flight.
 */
package com.galtenor.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.ggapsvc.LBService;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.avds.interstitial.InterstitialAdManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.notification.NotificationStatUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.splash.SplashActivity;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.freetrial.FreeTrialManager;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.RippleView;
import com.galtenor.kxqp.ui.ad.AdManager;
import com.galtenor.kxqp.ui.deterrent.VipRightsDialogs;
import com.galtenor.kxqp.ui.widget.dialog.DialogItem;
import com.galtenor.kxqp.ui.widget.dialog.CustomDialog;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.AppLaunchUtilForSt;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.HomeOrBackNotifier;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.InnerApkUpdateUtil;
import com.galtenor.kxqp.util.InstallHandler;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.PermissionPrivacyDialog;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartCheckUtil;
import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.VmCapFlagUtil;
import com.galtenor.kxqp.util.VipDailyPriceUtils;
import com.galtenor.kxqp.util.WxDataMoveUtil;
import com.galtenor.staticslio.plugin.loader.StatisticsLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCutActivity extends Activity {

    /**
     * Static launch-in-progress flag. While it is true, finish() returns without finishing, and
     * onResume, onPause and onStop return early. It is cleared after super.finish() and on the
     * proceedWork paths that carry on with the launch.
     */
    private static boolean launchingApp = false;

    /**
     * Holds the "USERINFO" preferences. It is assigned inside the startBackgroundServices task,
     * and requestUserInfo assigns it again if it is still null when an offline flag must be
     * written.
     */
    private SharedPreferences userPrefs;
    /**
     * Entry for the shortcut's app, set by initAppInfo or onNewIntent. A null value means the app
     * is not in the list, and onResumeRunnable then shows the already-removed toast and finishes.
     */
    private GaltenorAppInfo appInfo;
    /**
     * Pending dismissal of the launch window dialog. launchAnimationForApp cancels the previous
     * one before creating a new one, so at most one is queued on handler.
     */
    private Runnable hideRunnable;
    /**
     * 0 is the normal mode. 1 is set by refreshExtAppInfo when the configured external package is
     * installed and enabled, and it becomes 2 once launchAnimationForApp shows the dialog in mode
     * 1. In mode 2, onResumeRunnable leaves the loading animation running and waits 3000 ms
     * instead of 100 ms before finishing.
     */
    private static int launchMode = 0;
    /**
     * 是否使用arm64安装
     */
    private static boolean ralArm64 = false;

    /**
     * Static copy of the "user" extra, which defaults to 0. A value of 0 skips the VIP and overdue
     * gates and makes refreshExtAppInfo return early.
     */
    private static int userId;
    /**
     * Static copy of the "gameid" extra. onResumeRunnable compares it with the current intent's
     * extra to decide whether this resume is a new launch.
     */
    private static String gameId;
    /**
     * Static copy of the "gamelib" extra. It is the key for the app lookup and for the arm64
     * check, and an empty value makes onResume and onNewIntent stop.
     */
    private static String gameLib;
    /**
     * Counts the MSG_CHECK_STATISTICS_CODE polls that found a loader. Polling stops once it
     * reaches 5.
     */
    private int checkCounts;

    /**
     * Set to the current instance in onCreate. Because it is static, getContext() and the static
     * helpers always see the most recently created activity.
     */
    private static Context hostContext;

    private RippleView rippleView;
    /**
     * A MainFragment created only as a helper. It is used for bindMultiSyncService,
     * getInfoFromMulti and unbindMultiSyncService for apps whose getSafe() is true.
     */
    private MainFragment pluginHelper;
    /**
     * Stopped and set to null by stopAnimation.
     */
    AnimationDrawable loadingAnimation;
    /**
     * Created only when ralArm64 is true in startBackgroundServices. It is used to check whether a
     * 64-bit app is running in the helper and to bind its service.
     */
    private Connect64Helper bindHelper;
    /**
     * Looked up from R.id.fram_layout when MSG_SHOW_LOADING_ANIMATION arrives. stopAnimation
     * removes all of its children.
     */
    FrameLayout container;
    /**
     * Performs the actual app start in startApp. Its receiver is unregistered in onDestroy.
     */
    AppShortcutGridAdapter gridAdapter;
    /**
     * Install dialog returned by InstallHandler for result code 1001. It is dismissed in onDestroy
     * if still showing.
     */
    private Dialog tipDialog;
    /**
     * The "sl" preference read with default 3. It is passed to AdManager.isAdTimeOk to decide
     * whether the splash ad is due.
     */
    private String prefValue;
    /**
     * True until onResumeRunnable has started one launch check. onNewIntent and
     * startBackgroundServices set it back to true. With it false, and the same gameid, a resume
     * finishes the activity instead of launching again.
     */
    private boolean firstResume = true;
    public final boolean disabled = false;
    /**
     * Records whether the 32-bit entry exists in the app list after the 64-bit lookup came back
     * empty. The 32-bit getAppInfo is tried only in that case.
     */
    private boolean installed64;
    /**
     * True while the shortcut-update dialog from onCreate is up. onResume returns early during
     * that time, so no launch starts.
     */
    private boolean launcherDialogShowing = false;
    /**
     * Set in onCreate to whether a splash or interstitial was requested, and the activity finishes
     * at once when it is true. It also feeds the overlay choice in launchAnimationForApp and
     * condition1 in checkNeedInstall32Wx.
     */
    private boolean timeIsOk;
    /**
     * Set when the user cancels the forced-update dialog. A later checkUpdate that still sees a
     * forced update then finishes instead of asking again.
     */
    private boolean userRefusedUpdate;
    /**
     * When false, one onStop skips finishing and sets it back to true. The default true makes
     * every onStop finish the activity.
     */
    boolean skipStopFinish = true;

    public static boolean getLaunchingApp() {
        return launchingApp;
    }

    /**
     * Public and static so the flag can be raised or cleared without an activity instance.
     * finish() reads it to decide whether to close.
     */
    public static void setLaunchingApp(boolean launchingApp_) {
        launchingApp = launchingApp_;
    }

    /**
     * Guards MSG_LOAD_PLT so that only one load is queued from startMultiApp. It is cleared at the
     * end of the serial task, even when that task throws.
     */
    private boolean loading = false;

    /**
     * Time in ms of the first onResumeRunnable pass that reached the launch decision. Later
     * resumes within 1000 ms of it schedule a delayed finish instead of finishing at once.
     */
    private long resumeTime = 0;
    /**
     * Re-entry guard for initPlatSdk. It is cleared by the background runnable after
     * startAppForUid returns.
     */
    private boolean handlingMessage = false;

    private void launchApp(GaltenorAppInfo appInfo) {
        launchAnimationForApp(appInfo, false, null);
    }

    /**
     * Shows the launch window for appInfo in one of two modes. solve additionally opens the repair
     * view for filePath, and appInfo must not be null because its package name is read first.
     */
    private void launchAnimationForApp(GaltenorAppInfo appInfo, boolean solve, String filePath) {
        Log.d("ShortCutActivity", "launchAnimationForApp timeIsOk = " + timeIsOk + ", " + solve);
        final String appPackage = appInfo.getAppPackageName();
        boolean hasOverlayPermission = LaunchWindowAnimation.getInstance().hasOverlayPermission(hostContext);
        // 安全包名不申请弹窗权限
        boolean arriveTime = (appInfo.getSafe() ? false : hasOverlayPermission) && !timeIsOk;
        // Float-window path, with no auto-hide scheduled here. It is taken only when the app is
        // not safe, overlay permission is granted, and no ad was requested. For example, a safe
        // app always goes to the else branch even with the permission; an unsafe app with
        // permission and timeIsOk false comes here, unless LockAppManager reports it locked, in
        // which case nothing is shown.
        if (arriveTime) {
            if (!LockAppManager.getInstance().isAppLocked(hostContext, appInfo)) {
                LaunchWindowAnimation.getInstance().setLaunchStatus(true).setAppInfo(appInfo).startAppAnimationDialog(hostContext, false);
                //尝试修复功能
                if (solve) {
                    LaunchWindowAnimation.getInstance().showRepairHandleView(hostContext, appInfo.getUid(), appPackage, filePath);
                }
            }
        } else {
            // Mode 1 becomes 2 here. From then on onResumeRunnable keeps the animation and uses
            // the 3000 ms finish delay.
            if (launchMode == 1) {
                launchMode = 2;
            }
            //启动应用动画
            LaunchWindowAnimation.getInstance().setAppInfo(appInfo).setLaunchStatus(true)
                    .setFloatWindow(false).setFrontImageDisabled(false)
                    .startAppAnimationDialog(hostContext, false);

            // Cancels the dismissal scheduled by an earlier call, so a second launch does not have
            // its dialog closed on the first launch's timer.
            handler.removeCallbacks(hideRunnable);
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    LaunchWindowAnimation.getInstance().setLaunchStatus(false).dismissDialog();
                }
            };
            // 兼容 支持修复的应用将弹窗常驻五分钟
            if (RepairUtil.checkRepairable(appPackage)) {
                // Repairable packages keep the dialog for 300000 ms, presumably so the repair view
                // has time to run; other apps are dismissed after 100000 ms.
                handler.postDelayed(hideRunnable, TimeUnit.MINUTES.toMillis(5));
            } else {
                handler.postDelayed(hideRunnable, TimeUnit.SECONDS.toMillis(100));
            }
            //尝试修复功能
            if (solve) {
                LaunchWindowAnimation.getInstance().showRepairHandleView(hostContext, appInfo.getUid(), appPackage, filePath);
            }
        }
    }

    /**
     * Sends the statistics action with key 127 and type 1 on the statistic executor. It is called
     * only after the StatisticsLoader reports that it is loaded.
     */
    private void reportStatistics() {
        ThreadPoolManager.executeStatistic(new Runnable() {
            @Override
            public void run() {
                StatisticsManager2.getInstance().newBuilder().setKey(127).setType(1).buildAction().report(hostContext);
            }
        });
    }

    public static Context getContext() {
        return hostContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before anything else, because the dialog code, the ad checks and all static
        // helpers read hostContext.
        hostContext = this;
        int activty_start_app = R.layout.activty_start_app;
        // Sets the layout only when the resource id is positive. A non-positive id leaves the
        // activity without a content view, and R.id.fram_layout lookups then find nothing.
        if (activty_start_app > 0) {
            setContentView(activty_start_app);
        }
        // When the launcher icon must be restored, this instance only shows the notice and
        // returns. It does so before the extras are read and before initAppInfo, so no app launch
        // happens from it.
        if (GlobalConfigManager.isEnabled() && GameUtil.checkNeedRestoreIcon(hostContext)) {
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().setMessage((CharSequence) getString(R.string.shortcut_update)).setHideLeft(true).setRightText(getString(R.string.i_got_it))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            // do not implement
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                launcherDialogShowing = false;
                                // Dismissing through the right button clears
                                // launcherDialogShowing, which lets later resumes proceed, and
                                // then switches the launcher icon.
                                Log.d("ShortCutActivity", "onClickRight: setLauncherIcon = " + GameUtil.setLauncherIcon(hostContext));
                            }
                        }
                    }).show(hostContext);
            // If the builder's show did not leave the dialog visible, it is made non-cancelable
            // and shown here, and launcherDialogShowing is raised so that onResume stays idle.
            if (dialog != null && !dialog.isShowing()) {
                launcherDialogShowing = true;
                dialog.setCancelable(false);
                dialog.show();
            }
            return;
        }

        // The extras are copied into static fields, so the Handler's MSG_START_APP lookup and
        // initPlatSdk read the same ids later without the intent.
        String from = getIntent().getStringExtra("from");
        gameId = getIntent().getStringExtra("gameid");
        gameLib = getIntent().getStringExtra("gamelib");
        userId = getIntent().getIntExtra("user", 0);
        Log.d("ShortCutActivity", String.format(
                "ShortCutActivity/onCreate:thread(%s) mGameId(%s) mGameLib(%s) mUser(%s) from(%s)",
                Thread.currentThread().getName(), gameId, gameLib, userId, from));

        // Intents whose from extra is "SplashActivity" skip the ad check entirely. Every other
        // source may be redirected to SplashActivity here.
        if (!TextUtils.equals(from, "SplashActivity")) {
            prefValue = InitFactory.getPref("sl", 3);
            if (PhoneInfoUser.shouldShowAd(ShortCutActivity.this)) {
                // 插屏
                boolean insertTimeIsOk = InterstitialAdManager.getInstance().isInsertTimeOk(ShortCutActivity.this, 3);
                // 闪屏
                timeIsOk = AdManager.isAdTimeOk(3, prefValue, hostContext);
                Log.d("ShortCutActivity", "onCreate: insertTimeIsOk=" + insertTimeIsOk + ", " + timeIsOk);
                Intent intent = new Intent(ShortCutActivity.this, SplashActivity.class);
                boolean needSplash = false;
                // Splash and interstitial are combined into one redirect. For example, splash due
                // but interstitial not gives only position 3 and a redirect; both due gives both
                // extras; neither due leaves needSplash false and the launch continues in this
                // activity.
                if (timeIsOk) {
                    intent.putExtra("position", 3); // 闪屏
                    needSplash = true;
                }
                if (insertTimeIsOk && InterstitialAdManager.hasInsertShortcut(ShortCutActivity.this)) {
                    intent.putExtra("interstitial_position", 3); // 插屏
                    needSplash = true;
                }
                // timeIsOk now means that a redirect happened, not only that the splash time
                // passed.
                timeIsOk = needSplash;
                if (needSplash) {
                    // The app identifiers are forwarded so SplashActivity can carry the launch on.
                    // This instance finishes immediately.
                    intent.putExtra("gamelib", gameLib);
                    intent.putExtra("user", userId);
                    intent.putExtra("gameid", gameId);
                    startActivity(intent);
                    Log.d("ShortCutActivity", "onCreate: start SplashActivity");
                    finish();
                    return;
                }
            }
        }

        // Taps that come from the notification are counted. A reporting failure is only printed,
        // so the launch continues.
        if (TextUtils.equals(from, HomeOrBackNotifier.NOTIFICATION_SERVICE)) {
            String lib = gameLib;
            int uid = userId;
            try {
                NotificationStatUtil.reportNotificationClick(ShortCutActivity.this, lib, uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pluginHelper = new MainFragment();
        // The receiver registered here is unregistered in onDestroy.
        LaunchWindowAnimation.getInstance().registerReceiver(hostContext);
        //初始化这个activity
        initAppInfo(this);
    }

    /**
     * Main-looper handler that sequences the launch steps by MSG_ codes. Each case either does UI
     * work directly or moves heavy work to a ThreadPoolManager executor and re-enters with another
     * message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d("ShortCutActivity", "handleMessage " + " msg = " + msg.what);
            switch (msg.what) {
                // Runs on the serial executor. If the package manager proxy is not loaded yet, it
                // is attached and created with the Application context and marked loaded. A String
                // payload then continues to MSG_INIT_PLAT_SDK, and any other payload to
                // MSG_START_APP.
                case MSG_LOAD_PLT:
                    final Object obj = msg.obj;
                    ThreadPoolManager.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean result = GameUtil.isPtLoaded();
                                DebugLog.log("ShortCutActivity", "MSG_LOAD_PLT = " + result);
                                if (!result) {
                                    PackageManagerProxy mpp = PackageManagerProxy.getInstance();
                                    mpp.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                                    mpp.create((Application) getApplicationContext());
                                    GameUtil.setPtLoaded(true);
                                }
                                if (obj != null && obj instanceof String) {
                                    handler.removeMessages(MSG_INIT_PLAT_SDK);
                                    Message newMsg = handler.obtainMessage(MSG_INIT_PLAT_SDK);
                                    newMsg.obj = obj;
                                    handler.sendMessage(newMsg);
                                } else {
                                    handler.removeMessages(MSG_START_APP);
                                    Message newMsg = handler.obtainMessage(MSG_START_APP);
                                    newMsg.obj = obj;
                                    // The 10 ms delay queues MSG_START_APP behind messages already
                                    // pending on the main looper, instead of running it in the
                                    // same pass.
                                    handler.sendMessageDelayed(newMsg, 10); // 交给下次循环处理
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cleared whether or not the load threw, so a later startMultiApp can
                            // queue another attempt.
                            loading = false;
                        }
                    });
                    break;

                case MSG_START_APP:
                    // Ignores msg.obj and looks the app up again from the static ids and the
                    // current ralArm64. If the entry has gone, nothing starts.
                    GaltenorAppInfo appInfo = VersionManager.getInstance().getAppInfo(gameId, gameLib, userId, ralArm64);
                    if (appInfo != null) {
                        startApp(appInfo);
                    }
                    break;

                case MSG_INIT_PLAT_SDK:
                    String pkgName = (String) msg.obj;
                    // A null package name is dropped silently, so initPlatSdk never receives null
                    // from here.
                    if (pkgName != null) {
                        initPlatSdk(pkgName);
                    }
                    break;

                case MSG_SHOW_LOADING_ANIMATION:
                    // The container is fetched lazily here, so stopAnimation only has views to
                    // clear after a show request has arrived.
                    int id = R.id.fram_layout;
                    container = (FrameLayout) findViewById(id);
                    Object payload = msg.obj;
                    // Expects Object[]{GaltenorAppInfo, Boolean solve, String path} as built in
                    // checkNeedInstall32Wx. Any other payload, or an empty array, ends handling
                    // without launching.
                    Object[] params = payload == null || !(payload instanceof Object[]) ? null : (Object[]) payload;
                    if (params == null || params.length == 0) {
                        return;
                    }

                    GaltenorAppInfo appInfo1 = (GaltenorAppInfo) params[0];
                    boolean solve = (Boolean) params[1];
                    String filePath = (String) params[2];
                    if (appInfo1 != null) {
                        // Shows the launch window first and then starts the app, so the animation
                        // is visible while the start runs.
                        launchApp(appInfo1);
                        startMultiApp(appInfo1, solve, filePath);
                    }
                    break;

                case MSG_HIDE_LOADING_ANIMATION:
                    // Scheduled by checkNeedInstall32Wx as a timeout. It clears the local loading
                    // views and closes the launch window dialog.
                    stopAnimation();
                    LaunchWindowAnimation.getInstance().setLaunchStatus(false).dismissDialog();
                    break;

                case MSG_FINISH_ACTIVITY:
                    finish();
                    break;

                case MSG_CHECK_STATISTICS_CODE:
                    // At most 5 polls that found a loader are counted. For example, a loader that
                    // stays not-ready is checked at about 1, 2, 3, 4 and 5 s, and then polling
                    // stops.
                    if (checkCounts >= 5) {
                        handler.removeMessages(MSG_CHECK_STATISTICS_CODE);
                        return;
                    }

                    StatisticsLoader statisticsLoader = StatisticsLoader.load(hostContext, "com.galtenor.staticslio.StatisticsManager");
                    // A missing loader re-polls after 1000 ms without incrementing checkCounts, so
                    // these retries do not use up the 5-poll limit.
                    if (statisticsLoader == null) {
                        handler.removeMessages(MSG_CHECK_STATISTICS_CODE);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE, 1000);

                        return;
                    }
                    boolean ready = statisticsLoader.isLoaded();
                    checkCounts++;
                    DebugLog.log("ShortCutActivity", "MSG_STATISTICS_CODE_START result = " + ready + ", mCheckCounts = " + checkCounts);
                    // Reports once as soon as the loader is ready and then stops polling;
                    // otherwise it re-polls after 1000 ms.
                    if (ready) {
                        reportStatistics();
                        handler.removeMessages(MSG_CHECK_STATISTICS_CODE);
                    } else {
                        handler.removeMessages(MSG_CHECK_STATISTICS_CODE);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE, 1000);
                    }
                    break;
                case MSG_CHECK_BIND_SERVICE:
                    // Binds the 64-bit helper service only when Connect64Helper has none. The
                    // message is sent only after bindHelper has been created for ralArm64 in
                    // startBackgroundServices.
                    if (!bindHelper.hasService()) {
                        bindHelper.bindService();
                    }
                    break;
            }
        }
    };

    /**
     * Message codes for handler. Most send sites remove any pending message with the same code
     * first, so normally only one of each is queued.
     */
    private static final int MSG_INIT_PLAT_SDK = 1;
    private static final int MSG_START_APP = 2;
    private static final int MSG_SHOW_LOADING_ANIMATION = 3;
    private static final int MSG_HIDE_LOADING_ANIMATION = 4;
    private static final int MSG_FINISH_ACTIVITY = 5;
    private static final int MSG_LOAD_PLT = 6;
    private static final int MSG_CHECK_STATISTICS_CODE = 7;
    private static final int MSG_CHECK_BIND_SERVICE = 8;

    /**
     * Starts the virtual machine setup when needed and resolves appInfo in the background. It then
     * returns to the main thread for startBackgroundServices, so appInfo is already set when that
     * method's tasks run.
     */
    private void initAppInfo(final Context context) {
        Log.d("ShortCutActivity", "realOnCreate: ");

        // ***优化：若未初始化虚拟机（PM代理），需要显示Loading动画
        if (!GameUtil.isPtLoaded()) {
            // When the proxy is not loaded yet, the flag is raised, the launch animation is posted
            // to the main thread, and initVirtualMachine is queued on the serial executor before
            // the lookup task below.
            AppConfig.ptLoadingShown = true;
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    LaunchWindowAnimation.getInstance().setAppInfo(appInfo).setLaunchStatus(true)
                            .setFloatWindow(false).setFrontImageDisabled(false)
                            .showAppAnimationDialog(hostContext);
                }
            });

            ThreadPoolManager.executeSerial(new Runnable() {
                @Override
                public void run() {
                    GameUtil.getInstance().initVirtualMachine(ShortCutActivity.getContext());
                }
            });

        }

        // The serial task only forwards the lookup to the queue executor. VersionManager.init runs
        // there before getAppInfo, and ralArm64 is computed from gameLib first.
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeQueue(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ShortCutActivity", "realOnCreate: context = " + context);
                        ralArm64 = Arm64Utils.needsArm64Install(context, gameLib);
                        VersionManager versionManager = VersionManager.getInstance();

                        versionManager.init(hostContext);

                        Log.d("ShortCutActivity", "run: mIsRalArm64 = " + ralArm64 + ",  gamelib = " + gameLib + ", gameId = " + gameId + ", uid = " + userId);
                        //版本兼容
                        if (ralArm64) {
                            appInfo = versionManager.getAppInfo(gameId, gameLib, userId,true);
                            Log.d("ShortCutActivity", "run: mAppInfo = " + appInfo);
                            if (appInfo == null) {
                                installed64 = versionManager.existsInAppList(gameLib, -1, 0, userId, false);
                                Log.d("ShortCutActivity", "run: toInStall64 = " + installed64);
                                if (installed64) {
                                    appInfo = versionManager.getAppInfo(gameId, gameLib, userId, false);
                                }
                            }
                        } else {
                            Log.d("ShortCutActivity", "run: parseExellianceAppInfo = ");
                            appInfo = versionManager.getAppInfo(gameId, gameLib, userId,false);
                            if (appInfo == null) {
                              appInfo = versionManager.getAppInfo(gameId, gameLib, userId,true);
                            }
                        }
                        if (appInfo != null) {
                            // Stores the install mode on the entry so later steps read it from
                            // info rather than from the static field.
                            appInfo.setRalArm64(ralArm64);
                        }
                        Log.d("ShortCutActivity", "run: mAppInfo = " + appInfo);

                        ThreadPoolManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                startBackgroundServices(context);
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Runs the remaining setup once appInfo is known. It schedules deferred IO and statistics
     * work, then on the serial-then-computation executor it runs the user checks and the VIP and
     * overdue gates, and binds the 64-bit helper if the gates pass.
     */
    private void startBackgroundServices(Context context) {
        //下载插件
        ThreadPoolManager.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                // The IO work waits 1000 ms. It asks LBService to download components, pulls the
                // VM capability flags, starts SmtServService with the backup-check action and
                // checks for an app update.
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Intent intent = new Intent(context, LBService.class);
                            intent.setAction(context.getPackageName() + ".action.downloadcomp");
                            intent.setPackage(context.getPackageName());
                            // Exceptions from startService are only printed, so the flag pull,
                            // backup check and version check still run.
                            startService(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        VmCapFlagUtil.getInstance(hostContext).pullFlagConfig();
                        Intent intentFilter = new Intent(hostContext, SmtServService.class);
                        intentFilter.setAction(hostContext.getPackageName() + ".action.check_back_up_app");
                        ServerConfigSync.startServiceSafely(hostContext, intentFilter);
                        UpdateChecker.getInstance(context).checkVersion(context, false);
                    }
                });

            }
        }, 1000);

        ThreadPoolManager.executeStatistic(new Runnable() {
            @Override
            public void run() {
                StatisticsLoader statisticsLoader = StatisticsLoader.load(hostContext, "com.galtenor.staticslio.StatisticsManager");
                // Reports at once if the statistics loader is already loaded. Otherwise
                // MSG_CHECK_STATISTICS_CODE starts polling after 2000 ms, at the 1000 ms interval
                // the handler uses.
                if (statisticsLoader != null) {
                    boolean ready = statisticsLoader.isLoaded();
                    if (ready) {
                        reportStatistics();
                    } else {
                        handler.removeMessages(MSG_CHECK_STATISTICS_CODE);
                        handler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE, 2000);
                    }
                } else {
                    handler.removeMessages(MSG_CHECK_STATISTICS_CODE);
                    handler.sendEmptyMessageDelayed(MSG_CHECK_STATISTICS_CODE, 2000);
                }
            }
        });

        rippleView = new RippleView(this);
        gridAdapter = new AppShortcutGridAdapter(hostContext);

        ThreadPoolManager.executeSerialThenComputation(new Runnable() {
            @Override
            public void run() {
                GameUtil.getInstance().setContext(ShortCutActivity.this);
                int enginePid = GameUtil.getInstance().getEnginePid();
                if (enginePid <= 0) {
                    Log.d("ShortCutActivity", "onCreate: not exists rpid");
                }
                // Reset so that the next onResumeRunnable treats the resume as a new launch.
                firstResume = true;
                // Decides launchMode before any launch animation can run, because
                // launchAnimationForApp and onResumeRunnable read it.
                refreshExtAppInfo();
                StatisticsManager2.getInstance().newBuilder().setDesc("创建桌面快捷方式成功")
                        .setType(10000)
                        .setParams(JsonBuilder.getInstance().newParams()
                                .put("pkg", gameLib)
                                .put("uid", "" + userId)
                                .build())
                        .send(context);

                GameUtil.getInstance().setShortCutActivity(ShortCutActivity.this);

                // Safe apps bind the sync service of the package that owns them. onDestroy unbinds
                // under the same getSafe() condition.
                if (appInfo != null && appInfo.getSafe()) {
                    pluginHelper.bindMultiSyncService(appInfo.getBelongFfhPkg(), context);
                }

                boolean ptLoaded = GameUtil.isPtLoaded();
                boolean runInHelper = false;
                if (appInfo != null) {
                    // runInHelper is computed only when the proxy is loaded. 64-bit apps ask the
                    // helper through bindHelper; for 32-bit apps it is true only when the login
                    // SDK check fails and PlatSdk reports the package and uid running. Here it is
                    // only logged.
                    if (ptLoaded) {
                        String pkgName = appInfo.getAppPackageName();
                        int uid = appInfo.getUid();
                        if (appInfo.isArm64()) {
                            runInHelper = Arm64Utils.isRunningInHelper(bindHelper, pkgName, uid);
                        } else if (appInfo == null || StartCheckUtil.getInstance().checkLoginSdk(context, appInfo)
                                || !PlatSdk.getInstance().isRunning(hostContext, pkgName, uid)) {
                            runInHelper = false;
                        } else {
                            runInHelper = true;
                        }

                    }
                    FreeTrialManager.getInstance().checkFreeTimeout(context);
                    if (appInfo != null) {
                        Log.d("ShortCutActivity", "arm64 = " + appInfo.isArm64() + ", running = " + runInHelper);
                    }
                } else {
                    Log.d("ShortCutActivity", "mAppInfo is null");
                }

                //请求用户信息;
                userPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
                boolean userStatus = SpAesUtil.getInstance().getBoolean2(userPrefs, CommonData.USER_STATUS);
                boolean isVip = VipManager.isVipWithRefresh(hostContext);
                boolean offlineNotice = userPrefs.getBoolean("OFFLINE_NOTICE", false);//确认下线标识
                Log.d("ShortCutActivity", "是否请求");

                boolean support = GameUtil.isNonCompatDevice(hostContext);
                Boolean result = PrefsHelper.getBoolean(hostContext, "pay_pre_use_file", "user_pay_success",
                        false);
                // For example, a device for which isNonCompatDevice is true, with no logged-in
                // user and a recorded pre-use payment, gives true. requestUserInfo then uses
                // diffloginUidUrl.
                final boolean isSupportAndNotLogin = support && !userStatus && result;
                // Both request paths need a non-zero uid. The logged-in path also needs VIP and no
                // stored offline notice, so an account already marked offline is not asked again.
                if ((isSupportAndNotLogin && appInfo != null && appInfo.getUid() != 0)
                        || (userStatus && isVip && !offlineNotice
                        && appInfo != null && appInfo.getUid() != 0)){
                    Log.d("ShortCutActivity", "请求");
                    requestUserInfo(isSupportAndNotLogin);
                }
                // Entries with uid 0 skip the VIP and overdue gates and go straight to the helper
                // binding below.
                if (appInfo != null && appInfo.getUid() != 0) {
                    // When the app cannot be used free and the user has no VIP of any kind, the
                    // VIP dialog is posted to the main thread with source 137. The task returns,
                    // so the 64-bit helper is not bound.
                    if (!WxDataMoveUtil.canFreeUseWx(context, appInfo.getAppPackageName(), appInfo.getUid()) && !VipManager.hasAnyVip(hostContext)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showVipDialog(context, 137, userStatus);
                            }
                        });
                        return;
                    }
                    if (appInfo == null) {
                        setLaunchingApp(false);
                        finish();
                        return;
                    }
                    String belongFfhPkg = appInfo.getBelongFfhPkg();
                    Log.d("ShortCutActivity", "run: mAppInfo.getBelongFfhPkg()=" + belongFfhPkg);
                    // An overdue subscription for the owning package shows a renewal dialog on the
                    // main thread and also stops this task. onResumeRunnable checks the same
                    // condition and returns, so no launch starts.
                    if (MultiPayUtil.isMultiOverdue(context, belongFfhPkg)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // SVIP users see the CustomDialog variant when the global option
                                // is on. Open goes to the SVIP upgrade page, and close or any key
                                // finishes the activity.
                                if (GlobalConfigManager.isNewOverdueDialogEnabled(context) && VipManager.isUserSvip(context)) {
                                    CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(context);
                                    DialogItem dialogItem = new DialogItem();
                                    dialogItem.setText(context.getString(R.string.data_move_think_about));
                                    DialogItem dialogItem2 = new DialogItem();
                                    dialogItem2.setText(context.getString(R.string.update_btn_update));
                                    dialogBuilder.setMessage(context.getString(R.string.svip_overdue_hint)).setShowLeft(true).setShowRight(true).setLeftItem(dialogItem).setRightItem(dialogItem2)
                                            .setCallback(new RewardAdManager2.KeyListener() {
                                        @Override
                                        public void onOpen() {
                                            MultiPayUtil.openSvipUpgradePage(context);
                                        }

                                        @Override
                                        public void onClose() {
                                            finish();
                                        }

                                        @Override
                                        public void onKey(KeyEvent event) {
                                            finish();
                                        }
                                    }).show();
                                } else {
                                    NoticeDialogUtil.showOverdueDialog(context, belongFfhPkg, new NoticeDialogUtil.DialogClickListener() {
                                        @Override
                                        public void onClickLeft(Dialog dialog) {
                                            //关闭
                                            //数据统计
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            // Only users for whom checkVip(context, false) is true
                                            // are counted as declining renewal (op code 12). Every
                                            // user then finishes.
                                            if (VipManager.checkVip(context, false)) {
                                                StatisticsManager2.getInstance()
                                                        .newBuilder().setDesc("ffh会员过期,取消续费")
                                                        .setType(54000)
                                                        .setOpCode(12)
                                                        .buildEvent()
                                                        .report(context);
                                            }
                                            finish();
                                        }

                                        @Override
                                        public void onClickRight(Dialog dialog) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            // VIP users go to the multi-pay page for the owning
                                            // package. Others go to the general pay page, and the
                                            // activity finishes either way.
                                            if (VipManager.checkVip(context, false)) {
                                                StatisticsManager2.getInstance()
                                                        .newBuilder().setDesc("ffh会员过期,续费按钮点击")
                                                        .setType(54000)
                                                        .setOpCode(11)
                                                        .buildEvent()
                                                        .report(context);
                                                MultiPayUtil.startMultiPayActivity(context, "", belongFfhPkg, 1);
                                            } else {
                                                GameUtil.openPayMore(ShortCutActivity.this);
                                            }
                                            finish();
                                        }
                                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        @Override
                                        public boolean onKey(DialogInterface dialogInterface, int i,
                                                KeyEvent keyEvent) {
                                            // The back key on key-down counts the same as
                                            // declining and finishes the activity. Returning false
                                            // still lets the dialog apply its default back
                                            // handling.
                                            if (i == KeyEvent.KEYCODE_BACK &&
                                                    keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                                if (VipManager.checkVip(context, false)) {
                                                    StatisticsManager2.getInstance()
                                                            .newBuilder().setDesc("ffh会员过期,取消续费")
                                                            .setType(54000)
                                                            .setOpCode(12)
                                                            .buildEvent()
                                                            .report(context);
                                                }
                                                finish();
                                            }
                                            return false;
                                        }
                                    });
                                }
                            }
                        });
                        return;
                    }
                }

                GameUtil.getInstance().setContext(ShortCutActivity.this);
                // Binding is started only after all the gates above have passed and only for
                // ralArm64. MSG_CHECK_BIND_SERVICE binds only if no service is connected yet.
                if (ralArm64) {
                    bindHelper = Connect64Helper.getInstance(context);
                    //向32位服务器连接服务
                    handler.sendEmptyMessage(MSG_CHECK_BIND_SERVICE);
                }
            }
        });
    }

    /**
     * Sends the encrypted user parameters to the device-switch URL, or to the different-login URL
     * when supportAndNotLogin is true. The reply is stored in userPrefs through SpAesUtil. An
     * empty parameter string aborts before any request.
     */
    private void requestUserInfo(boolean supportAndNotLogin) {
        Log.d("ShortCutActivity", "start server");

        //拼出请求需要的参数
        String innerParam = UserUtil.getInstance().getSupportParamsString(userPrefs, hostContext);

        //判空
        if (TextUtils.isEmpty(innerParam)) {
            Log.d("ShortCutActivity", "获取参数异常");
            return;
        }

        //加密
        String requestParam = AesUtils.encryptWithDefaultKey(innerParam);
        String requestUrl = CommonData.switchDeviceUrl;
        if (supportAndNotLogin) {
            requestUrl = CommonData.diffloginUidUrl;
        }

        HttpRequestHelper.getInstance().fetchWithParams(requestUrl, requestParam, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String info) {
                try {
                    JSONObject object = new JSONObject(info);
                    int code = object.optInt("flag");
                    Log.d("ShortCutActivity", "flag = " + code);
                    int vip = object.optInt("vip");
                    int svip = object.optInt("svip");
                    Log.d("ShortCutActivity", "v_p_" + vip + ", svip=" + svip);
                    // On the different-login path only the vip value is stored under USER_V001,
                    // and the flag field is ignored.
                    if (supportAndNotLogin) {
                        SpAesUtil.getInstance().putInt2(userPrefs, "USER_V001", vip);
                        return;
                    }
                    // Flag 2 stores OFFLINE_NOTICE = true. onResumeRunnable reads it, clears the
                    // local user and shows the forced-offline dialog, and startBackgroundServices
                    // stops requesting while it is set.
                    if (code == 2) {
                        if (userPrefs == null) {
                            userPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
                        }
                        Log.d("ShortCutActivity", "已下线，记录sp");
                        userPrefs.edit().putBoolean("OFFLINE_NOTICE", true).apply();
                    } else if (code == 0) {
                        Log.d("ShortCutActivity", "缺少必要的参数没有上传");
                    } else if (code == 1) {
                        SpAesUtil.getInstance().putInt2(userPrefs, "USER_V001", vip);
                        SpAesUtil.getInstance().putInt2(userPrefs, "USER_V002", svip);
                        Log.d("ShortCutActivity", "无其他设备登录该账号");
                    } else if (code == 3) {
                        Log.d("ShortCutActivity", "clearLocalUserInfo3: ");
                        UserUtil.getInstance().clearLocalUserInfo(userPrefs, hostContext);
                        String loginFirst = hostContext.getString(R.string.can_not_find_current_useing_account);
                        if (!TextUtils.isEmpty(loginFirst)) {
                            ToastUtil.showToast(hostContext, loginFirst);
                        }
                        Log.d("ShortCutActivity", "未查到该账号登录的信息");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ShortCutActivity", "json exception");
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("ShortCutActivity", "onFailed info = " + info);
            }
        });
    }

    //根据开关状态,弹窗
    private void showVipDialog(Context context, int fromType, boolean hasLogin) {
        // The global config switch chooses the VIP rights dialog when on and the older timeout
        // notice dialog when off.
        boolean isPayDialogEnable = GlobalConfigManager.isEnabled();
        if (isPayDialogEnable) {
            popVipRightsDialogForShortcut(context, fromType, hasLogin);
        } else {
            showTimeoutDialog(context, fromType, hasLogin);
        }
    }

    private void startLoginActivity(Context context) {
        // Opens login with the slide-left transition. The caller decides whether this activity
        // finishes.
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Picks the pay screen. The new pay page is addressed by component name when enabled;
     * otherwise the VIP tab of MainActivity (tab_type 2) is used if that tab is enabled, and
     * NewPayVipActivity if not. The intent is tagged with from=shortcut and started with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void startPayActivity(Context context) {
        Intent payIntent = new Intent();
        if (GlobalConfigManager.isNewPayVipPageEnabled(context)) {
            payIntent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
        } else {
            if (AppStateHelper.isVipTabEnabled()) {
                payIntent.setClass(context, MainActivity.class);
                payIntent.putExtra("tab_type", 2);
            } else {
                payIntent.setClass(context, NewPayVipActivity.class);
            }
        }
        payIntent.putExtra("from", "shortcut");
        payIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(payIntent);
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    private void showTimeoutDialog(final Context context, int fromType, boolean hasLogin) {
        String cancel = DeviceViewHelper.getStringByName(hostContext, "free_timeout_dialog");
        String leftStr = DeviceViewHelper.getStringByName(hostContext, "add_dialog_sure");
        // A null right text is passed when the user is already logged in, together with hasLogin,
        // so the dialog factory receives no login label.
        String rightStr = hasLogin ? null : DeviceViewHelper.getStringByName(context, "add_dialog_login");
        NoticeDialogUtil.DialogClickListener dialogClickListener = new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                startLoginActivity(context);
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                startPayActivity(context);
            }
        };

        final Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(hostContext, cancel, hasLogin,
                rightStr, leftStr, dialogClickListener);
        if (dialog == null) {
            return;
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return false;
            }
        });
        // A dialog already showing is dismissed first and then shown again. The dismiss listener
        // is attached only after that, so that first dismissal does not finish the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog != null) {
            dialog.show();
            // Closing the notice by any route finishes the activity, including the button clicks
            // that open login or pay.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }
    }

    /**
     * Shows the VIP rights dialog only for users without VIP, after the daily price has been
     * fetched. The callback records statistics and routes to login, pay or finish.
     */
    private void popVipRightsDialogForShortcut(Context context, int fromType, boolean hasLogin) {
        boolean isCanFreeTrial = FreeTrialStatus.getInstance(context).isFreeTrialPossible();
        // The from tag carries the login state into the dialog. The close callback compares
        // against it and opens login only for "login_and_limited_time_offer".
        final String from = hasLogin ? "limited_time_offer" : "login_and_limited_time_offer";
        Log.d("ShortCutActivity", "popVipRightsDialogForShortcutForPackageMain: from = " + from);
        final RewardAdManager2.KeyListener shortcutDialogCallback = new RewardAdManager2.KeyListener() {
            @Override
            public void onShow() {
                super.onShow();
                Log.d("ShortCutActivity", "popVipRightsDialogForShortcutForPackageMain: shortcutDialogCallback onDialogShow: ");
                StatisticsManager2.getInstance().newBuilder()
                        .setDesc("快捷方式启动重复应用提示付费")
                        .setType(112000)
                        .setOpCode(1)
                        .buildEvent()
                        .report(hostContext);
                StatisticsManager2.getInstance().newBuilder()
                        .setDesc("支付入口")
                        .setType(64000)
                        .setOpCode(26)
                        .buildEvent()
                        .report(context);
            }

            @Override
            public void onClose() {
                Log.d("ShortCutActivity", "popVipRightsDialogForShortcutForPackageMain: shortcutDialogCallback: onLeftClick: ");
                if ("login_and_limited_time_offer".equals(from)) {
                    startLoginActivity(context);
                }
            }

            @Override
            public void onOpen() {
                Log.d("ShortCutActivity", "popVipRightsDialogForShortcutForPackageMain: shortcutDialogCallback: onRightClick: ");
                StatisticsManager2.getInstance().newBuilder()
                        .setDesc("快捷方式启动重复应用提示付费")
                        .setType(112000)
                        .setOpCode(2)
                        .buildEvent()
                        .report(hostContext);

                // The pay path is set to 26, matching op code 26 of the pay-entry action reported
                // just below, before the pay screen starts.
                PayPathManager.getInstance().setPayPath(context, 26);

                StatisticsManager2.getInstance()
                        .newBuilder()
                        .setDesc("支付入口")
                        .setType(64000)
                        .setOpCode(26)
                        .buildAction()
                        .report(context);

                startPayActivity(context);
            }

            @Override
            public void onBack() {
                // Back from the rights dialog finishes the activity. Closing it only opens login
                // for a logged-out user.
                finish();
            }
        };

        Log.d("ShortCutActivity", "popVipRightsDialogForShortcutForPackageMain: isCanFreeTrial = " + isCanFreeTrial);
        if (!VipManager.isVipWithRefresh(context)) {
            VipDailyPriceUtils.fetchVipDailyPrice(context, new VipDailyPriceUtils.VipDailyPriceCallback() {
                @Override
                public void onPriceReceived(String str) {
                    VipRightsDialogs.show(context, str, from, shortcutDialogCallback);
                }
            });
            return;
        }
    }

    /**
     * A new shortcut tap reaching an existing instance. The extras are re-read, the mode is
     * recomputed and the entry is resolved again on the main thread in the same order as
     * initAppInfo, and firstResume is reset so the next resume runs the full launch checks.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.d("ShortCutActivity", "onNewIntent: from = " + getIntent().getStringExtra("from"));
        prefValue = InitFactory.getPref("sl", 3);

        gameId = intent.getStringExtra("gameid");
        gameLib = intent.getStringExtra("gamelib");
        userId = intent.getIntExtra("user", 0);
        ralArm64 = Arm64Utils.needsArm64Install(hostContext, gameLib);
        Log.d("ShortCutActivity", "onNewIntent: " + gameLib + ", " + userId + ", " + gameId);
        // A shortcut without gamelib cannot be resolved, so the activity finishes before any
        // lookup.
        if (TextUtils.isEmpty(gameLib)) {
            finish();
            return;
        }

        firstResume = true;
        VersionManager versionManager = VersionManager.getInstance();
        if (ralArm64) {
            appInfo = versionManager.getAppInfo(gameId, gameLib, userId,true);
            if (appInfo == null) {
                installed64 = versionManager.existsInAppList(gameLib, -1, 0, userId, false);
                if (installed64) {
                    appInfo = versionManager.getAppInfo(gameId, gameLib, userId, false);
                }
            }
        } else {
            appInfo = versionManager.getAppInfo(gameId, gameLib, userId,false);
            if (appInfo == null) {
                appInfo = versionManager.getAppInfo(gameId, gameLib, userId, true);
            }
        }

        // No entry in either variant means the app is gone. The toast is shown and the activity
        // finishes, and refreshExtAppInfo is skipped.
        if (appInfo == null) {
            showAlreadyRemoved();
            return;
        }

        refreshExtAppInfo();
        Log.d("ShortCutActivity", "new gameLib = " + gameLib + ", mAppInfo = " + appInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A null or empty result array, for example from a cancelled request, is ignored, and any
        // pending callback stays set.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        // A pending PermissionRequester callback takes priority and sees only the first
        // permission's result. It is cleared afterwards so it fires once, and for request code 2 a
        // denial also shows the result dialog.
        if (PermissionRequester.pendingCallback != null) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.pendingCallback.onGranted();
            } else {
                PermissionRequester.pendingCallback.onDenied();
                if (requestCode == 2) {
                    PermissionRequester.showPermissionResultDialog(hostContext, permissions, grantResults, requestCode);
                }
            }
            PermissionRequester.pendingCallback = null;
        } else if (requestCode == 4) {
            // Request code 4 first records that the one-time check was done. A grant with pending
            // extras then restarts the app with the stored pkg, uid, apkPath, withPlugin and
            // ignoreLimit values, and those extras are cleared after use.
            PrefsHelper.putBoolean(hostContext, "permission_file", "check_once_permission_for_shortcut", true);
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.rationaleShown = true;
            } else if (PermissionRequester.pendingExtras != null) {
                PlatSdk plat = PlatSdk.getInstance();
                String pkgName = PermissionRequester.pendingExtras.getString("pkg");
                int uid = PermissionRequester.pendingExtras.getInt("uid");
                String path = PermissionRequester.pendingExtras.getString("apkPath");
                boolean needUpdate = PermissionRequester.pendingExtras.getBoolean("withPlugin");
                boolean ignoreLimit = PermissionRequester.pendingExtras.getBoolean("ignoreLimit");
                plat.startAppChecked(hostContext, path, pkgName, uid, needUpdate, ignoreLimit);
                PermissionRequester.pendingAction = pkgName;
                PermissionRequester.pendingExtras = null;
            } else if (PermissionRequester.getPermissionHandled()) {
                Log.d("ShortCutActivity", "onRequestPermissionsResult: from inner Handle");
                // Reached only on a grant with no pending extras and a handled-permission flag
                // set, where InstallHandler continues with its own next step.
                InstallHandler.handleSelfAfterPermission(this);
            }
            PermissionRequester.rationaleShown = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ShortCutActivity", "LifeCycleUtil onResume: " + gameLib + ", " + getLaunchingApp() + ", " + this + ", " + launcherDialogShowing);
        // Resumes during the icon dialog, during a launch in flight, or without a gamelib do
        // nothing, so the launch checks do not run twice.
        if (GlobalConfigManager.isEnabled() && launcherDialogShowing) {
            return;
        }
        if (getLaunchingApp()) {
            return;
        }
        if (TextUtils.isEmpty(gameLib)) {
            return;
        }
       checkUpdate();

    }

    /**
     * Checks for a forced update before the normal resume path. A resume within 1000 ms of
     * AppListHelper's last start time, in either direction, is ignored; for example, a difference
     * of 400 ms or of -300 ms returns at once.
     */
    private void checkUpdate() {
        Arm64Utils.registerContext(this);
        long time = AppListHelper.getInstance().getLastStartTime();
        long diff = System.currentTimeMillis() - time;
        Log.d("ShortCutActivity", "onResume: diffTime = " + diff);
        if (Math.abs(diff) < 1000) {
            return;
        }
        UpdateChecker updateChecker = UpdateChecker.getInstance(hostContext);
        AppUpdateInfo upl = updateChecker.getServerConfig();
        Log.d("ShortCutActivity", "onResume: upl = " + upl + ", targetUpdateUserClickRefuse = " + userRefusedUpdate);
        // A forced update is pending only if the server config exists, is marked forced, has a
        // non-empty version code newer than the installed one, and that version name was not
        // already checked. Any failing part goes straight to originalOnResume.
        if (!(upl != null && updateChecker.isForceUpdate(hostContext) && !TextUtils.isEmpty(upl.getVersionCode())
                && updateChecker.isNewVersion(upl.getVersionCode())
                && !updateChecker.isCheckedVersion(hostContext, upl.getVersionName()))) {
            originalOnResume();
            return;
        }

        // The user has already cancelled this forced update once in this instance, so the activity
        // closes instead of asking again.
        if (userRefusedUpdate) {
            finish();
            return;
        }
        // The callback is set before parseServerConfig. Upgrade shows the loading toast and
        // finishes; cancel continues with the normal resume and remembers the refusal.
        updateChecker.setCallback(new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpgrade() {
                ToastUtil.showToast(hostContext, R.string.dialog_loading);
                finish();
            }

            @Override
            public void onCancel() {
                // 走原本的
                originalOnResume();
                userRefusedUpdate = true;
            }
        });
        updateChecker.setUserCancelled(true);
        updateChecker.parseServerConfig(hostContext, true);
    }

    /**
     * Sends a logged-out user with VIP access and a recorded pre-use payment, on a non-compatible
     * device, to login and finishes. Otherwise it hands onResumeRunnable to the queue executor by
     * way of the serial executor.
     */
    private void originalOnResume() {
        Log.d("ShortCutActivity", "OriginalOnResume: ");
        boolean userStatus = SpAesUtil.getInstance().getBoolean2(userPrefs, CommonData.USER_STATUS);
        if (GameUtil.isNonCompatDevice(hostContext) && !userStatus
                && VipManager.hasVipAccess(hostContext, true) &&
                PrefsHelper.getBoolean(hostContext, "pay_pre_use_file", "user_pay_success", false)) {
            Map<String, Object> map = new HashMap<>();
            map.put("payPreToLogin", true);
            map.put("form", "main");
            GameUtil.openLogin(ShortCutActivity.this, map);
            Log.d("ShortCutActivity", "finish 01");
            finish();
            return;
        }
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeQueue(onResumeRunnable);
            }
        });
    }

    /**
     * Runs on a background executor and decides what this resume does: show the offline dialog,
     * stay idle behind a gate, start the launch chain on the main thread, or finish. UI work is
     * posted through handler.
     */
    Runnable onResumeRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("ShortCutActivity", " mOnResumeRunnable run: ");
            if (appInfo != null) {
                AppLaunchUtilForSt.statisticForStartApp(hostContext.getApplicationContext(), appInfo, true);
            }
            // Only logged-in users with a non-zero uid are checked for a stored offline notice.
            // Local user info is cleared before the dialog, so the user is logged out even if the
            // dialog never shows.
            if (appInfo != null && appInfo.getUid() != 0 && SpAesUtil.getInstance().getBoolean2(userPrefs, CommonData.USER_STATUS)) {
                boolean isOffLineNotice = userPrefs.getBoolean("OFFLINE_NOTICE", false);
                if (isOffLineNotice) {
                    Log.d("ShortCutActivity", "弹窗提示下线");
                    Log.d("ShortCutActivity", "clearLocalUserInfo4: ");
                    UserUtil.getInstance().clearLocalUserInfo(userPrefs, hostContext);

                    String dialogTip = hostContext.getString(R.string.force_off_line);
                    String leftString = hostContext.getString(R.string.dialog_cancel);
                    String rightString = hostContext.getString(R.string.user_login);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Dialog simpleNoticeDialog = NoticeDialogUtil.createSimpleNoticeDialog(hostContext, dialogTip, false, leftString, rightString, new NoticeDialogUtil.DialogClickListener() {
                                @Override
                                public void onClickLeft(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Log.d("ShortCutActivity", "finish 02");
                                    finish();
                                }

                                @Override
                                public void onClickRight(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Intent intent = new Intent(hostContext, LoginActivity.class);
                                    startActivity(intent);
                                    String aLong = hostContext.getString(R.string.login_over);
                                    if(!TextUtils.isEmpty(aLong)) {
                                        ToastUtil.showToast(hostContext, aLong);
                                    } else {
                                        ToastUtil.showToast(hostContext, "登录完成后请再次点击快捷图标启动双开应用");
                                    }
                                    Log.d("ShortCutActivity", "finish 03");
                                    finish();
                                }
                            });
                            if (simpleNoticeDialog != null && simpleNoticeDialog.isShowing()) {
                                simpleNoticeDialog.dismiss();
                            }
                            // hostContext is cast to Activity here, and the dialog is shown only
                            // while that activity is not finishing.
                            if (simpleNoticeDialog != null && !((Activity) hostContext).isFinishing()) {
                                simpleNoticeDialog.setCanceledOnTouchOutside(false);
                                simpleNoticeDialog.show();
                            }
                        }
                    });
                    Log.d("ShortCutActivity", "show Offline return");
                    return;
                }
            }
            // These two gates mirror the checks in startBackgroundServices. Their dialogs are
            // already shown from there, so the resume stops without launching.
            if (appInfo != null && MultiPayUtil.isMultiOverdue(hostContext, appInfo.getBelongFfhPkg())) {
                return;
            }
            if (appInfo != null && appInfo.getUid() != 0
                    && !WxDataMoveUtil.canFreeUseWx(hostContext, appInfo.getAppPackageName(), appInfo.getUid())
                    && !VipManager.hasAnyVip(hostContext)) {
                return;
            }

            // In mode 2 the loading animation is left running so the launch window stays on screen
            // until the app appears.
            if (loadingAnimation != null && launchMode != 2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                    }
                });
            }
            if (resumeTime == 0) {
                resumeTime = System.currentTimeMillis();
            }
            Log.d("ShortCutActivity", "onResume 1 mGameLib = " + gameLib);
            String gameId_ = getIntent().getStringExtra("gameid");
            // A resume counts as a new launch on the first pass, when the intent has no gameid, or
            // when the intent's gameid differs from the static one. For example, gameid "a" stored
            // and intent "b" gives a new launch.
            if (firstResume || gameId_ == null || !gameId_.equals(gameId)) {
                GameUtil.getInstance().setShortCutActivity(ShortCutActivity.this);

                VersionManager versionManager = VersionManager.getInstance();
                // VersionManager is initialized again before the main-thread launch chain uses it.
                versionManager.init(hostContext);

                final String lib = gameLib;
                final int uid = userId;

                // lib, uid and info are captured now, so the posted checkImportLogin uses these
                // values even if onNewIntent changes the fields later.
                final GaltenorAppInfo info = appInfo;
                Log.d("ShortCutActivity", "run: appInfo = " + info);
                if (info != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkImportLogin(versionManager, lib, uid, info);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showAlreadyRemoved();
                        }
                    });
                }
                firstResume = false;
                Log.d("ShortCutActivity", "onResume 2");
            } else {
                Log.d("ShortCutActivity", "onResume finish ");
                // A repeated resume more than 1000 ms after the first one finishes at once. For
                // example, with resumeTime 10000 and now 10400 the difference is 400, so
                // MSG_FINISH_ACTIVITY is sent after 100 ms, or 3000 ms in mode 2.
                if (Math.abs(System.currentTimeMillis() - resumeTime) > 1000) {     //1000ms
                    Log.d("ShortCutActivity", "finish 04");
                    finish();
                } else {
                    handler.removeMessages(MSG_FINISH_ACTIVITY);
                    Log.d("ShortCutActivity", "finish 14");
                    handler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, launchMode != 2 ? 100 : 3000);
                }
            }
        }
    };

    /**
     * The toast is wrapped in try so that a failure to show it still reaches finish().
     */
    private void showAlreadyRemoved() {
        try {
            Toast.makeText(this, getResources().getString(R.string.already_removed), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("ShortCutActivity", "finish 11");
        finish();
    }

    private void checkImportLogin(VersionManager versionManager, String lib, int uid,
                                  GaltenorAppInfo info) {
        Log.d("ShortCutActivity", "afterCheckImportLogin: " + info);
        // A 32-bit entry whose lib now requires the 64-bit apk cannot be launched here. A toast
        // naming this app is shown and the activity finishes.
        if (!info.isArm64()) {
            boolean showDialog = Arm64Utils.needsInstallTo64Apk(lib);
            Log.d("ShortCutActivity", "afterCheckImportLogin:not can use result = " + showDialog);
            if (showDialog) {
                ToastUtil.showToast(hostContext, String.format(hostContext.getString(R.string.cry_cx_handle), hostContext.getString(R.string.app_name)));
                finish();
                return;
            }
        }
        // When the install-permission check returns true, this method stops. Of the two callbacks
        // handed to it, the first continues to checkNotice and the second finishes the activity.
        if (PermissionRequester.checkFreeFireInstallPermissionWithFallback(hostContext, info.getAppPackageName(), new NoticeDialogUtil.CancelCallback() {
            @Override
            public void onCancel() {
                checkNotice(versionManager, lib, uid, info);
            }
        }, new NoticeDialogUtil.CancelCallback() {
            @Override
            public void onCancel() {
                finish();
            }
        })) {
            return;
        }
        StartAppConfigBean.DataBean.TipBean tipBean = StartOrAddAppCheckUtil.findTipConfig(hostContext, info.getAppPackageName());
        Log.d("ShortCutActivity", "afterCheckImportLogin: tipBean = " + tipBean);
        // A tip configured for the package is shown as a dialog first. Confirming continues to
        // checkNotice and cancelling finishes; without a tip the flow continues at once.
        if (tipBean != null) {
            Dialog dialog = StartOrAddAppCheckUtil.buildTipDialog(tipBean, hostContext,
                    new StartOrAddAppCheckUtil.ClickListener() {
                        @Override
                        public void onClick() {
                            checkNotice(versionManager, lib, uid, info);
                        }
                    }, new StartOrAddAppCheckUtil.CancelListener() {
                        @Override
                        public void onCancel() {
                            finish();
                        }
                    }, null, info.getAppPackageName()).create(hostContext);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            checkNotice(versionManager, lib, uid, info);
        }
    }

    private void checkNotice(VersionManager versionManager, String lib, int uid, GaltenorAppInfo info) {
        Log.d("ShortCutActivity", "afterCheckNotice: " + lib + ", " + uid);
        // Result 1 means no inner apk update blocks the launch. Any other result finishes the
        // activity.
        InnerApkUpdateUtil.checkNeedUpdateInnerApk(hostContext, info, new InnerApkUpdateUtil.ResultCallback() {
            @Override
            public void onResult(int result) {
                Log.d("ShortCutActivity", "afterCheckNotice onResult: " + result);
                if (result == 1) {
                    proceedWork(info, lib, uid, versionManager);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Fills in a missing icon, then handles the 64-bit plugin checks, and finally branches on
     * getSafe(). Safe apps query their owner for the install path; other apps go through
     * InstallHandler before checkNeedInstall32Wx.
     */
    private void proceedWork(GaltenorAppInfo info, String lib, int uid, VersionManager versionManager) {
        final String path = info.getPath();
        Log.d("ShortCutActivity", "afterCheckImportLogin: " + path);
        if (path != null) {
            boolean updatePath = false;
            Log.d("ShortCutActivity", "afterCheckImportLogin: " + path + ", " + GameUtil.getInstance().getInstalledApkPath(lib) + ", updatePath = " + updatePath);
            info.setPath(path);
            if (info.getAppIcon() == null) {
                Bitmap p = null;
                String iconPath = info.getIconPath();
                // An icon path equal to this app's own package name is treated as having no path,
                // so it is neither decoded as a file nor looked up as a resource.
                if (iconPath.equalsIgnoreCase(getPackageName())) {
                    iconPath = null;
                }
                if (iconPath != null) {
                    File file = new File(iconPath);
                    if (file.exists()) {
                        p = BitmapFactory.decodeFile(iconPath);
                    }
                }
                // Icon fallbacks in order: decode the file at iconPath, then a drawable resource
                // of this app with that name, then the icon of the package installed on the
                // device. The first bitmap found wins.
                if (p == null) {
                    //获取安装包中的资源
                    int mIdentifier = hostContext.getResources().getIdentifier(iconPath, "drawable",
                            hostContext.getPackageName());
                    if (mIdentifier > 0) {
                        try {
                            p = GameUtil.drawableToBitmap(hostContext.getResources().getDrawable(mIdentifier));
                        } catch (Exception e) {
                            Log.d("ShortCutActivity", "Resources Not Found");
                        }
                    }
                }
                if (p == null) {
                    try {
                        //获取安装包中的资源
                        PackageInfo pi = getPackageManager().getPackageInfo(info.getAppPackageName(),
                                0);
                        if (pi != null) {
                            info.setIcon(GameUtil.toBitmapDrawable(pi.applicationInfo.loadIcon(
                                    getPackageManager()), hostContext).getBitmap());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    info.setIcon(p);
                }
            }

            Log.d("ShortCutActivity", "afterCheckImportLogin: mIsRalArm64 = " + ralArm64 + ", " + info.isArm64() + ", " + info);
            // A 64-bit entry needs the arm64 plugin. If it is missing, a prompt is shown and all
            // three outcomes finish; if it is present but outdated, cancelling the update dialog
            // continues the launch while confirming or dismissing it finishes.
            if (info.isArm64()) {
                final boolean versionB64Exists = Arm64Utils.isArm64PluginInstalled(hostContext);
                Log.d("ShortCutActivity", "afterCheckImportLogin: versionB64Exists = " + versionB64Exists);
                if (!versionB64Exists) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Arm64Utils.getInstance().showPromptDialog(hostContext,
                                    new Arm64Utils.ActionCallback() {
                                        @Override
                                        public void onCancel() {
                                            //finish
                                            Log.d("ShortCutActivity", "finish 07");
                                            finish();
                                        }

                                        @Override
                                        public void onConfirm() {
                                            //finish
                                            Log.d("ShortCutActivity", "finish 08");
                                            finish();
                                        }

                                        @Override
                                        public void onDismiss() {
                                            //finish
                                            Log.d("ShortCutActivity", "finish 09");
                                            finish();
                                        }
                                    });
                        }
                    });
                    return;
                } else {
                    boolean versionNeedUpdate = Arm64Utils.checkNeedUpdate(hostContext);
                    Log.d("ShortCutActivity", "afterCheckImportLogin: checkNeedUpdate = " + versionNeedUpdate);
                    if (versionNeedUpdate) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Arm64Utils.getInstance().showUpdateDialog(hostContext,
                                        new Arm64Utils.ActionCallback() {
                                            @Override
                                            public void onCancel() {
                                                // Continuing without the update passes ralArm64 as
                                                // the immediate flag, so the loading animation is
                                                // scheduled with no 200 ms delay.
                                                checkNeedInstall32Wx(info, path, false, ralArm64);
                                            }

                                            @Override
                                            public void onConfirm() {
                                                //finish
                                                Log.d("ShortCutActivity", "finish 05");
                                                finish();
                                            }

                                            @Override
                                            public void onDismiss() {
                                                //finish
                                                Log.d("ShortCutActivity", "finish 06");
                                                finish();
                                            }
                                        });
                            }
                        });
                        return;
                    }
                }
            }

            Log.d("ShortCutActivity", "afterCheckImportLogin: " + info.isRalArm64() + ", " + info);
            // Safe apps ask the owning package for their install path using the keys
            // <pkg>_<uid>_sourceDir and <pkg>_<uid>_sourceDir_exits. For example, package p with
            // uid 3 reads "p_3_sourceDir".
            if (info.getSafe() && pluginHelper != null) {
                pluginHelper.getInfoFromMulti(new MainFragment.BundleCallback() {
                    @Override
                    public void onBundleResult(Bundle result, String method) {
                        Log.d("ShortCutActivity", "checkForFfhApp callResult: " + result + ", " + method);
                        if (result != null) {
                            String sourceDir = result.getString(info.getAppPackageName() + "_" + info.getUid() + "_sourceDir");
                            boolean exists = result.getBoolean(info.getAppPackageName() + "_" + info.getUid() + "_sourceDir_exits");
                            Log.d("ShortCutActivity", "checkForFfhApp callResult: sourceDir = " + sourceDir + ", " + exists);
                            // The running copy is stopped and the launch window shown when the
                            // path is missing, marked not existing, or outside the inner apk
                            // parent directory. The last case applies only when the fixed package
                            // name in the code needs the 64-bit install. Because && binds tighter
                            // than ||, only that last case includes the directory test.
                            if (sourceDir == null || !exists || Arm64Utils.needsArm64Install(hostContext, "com.tencent.mm")
                                    && !sourceDir.contains(Arm64Utils.getFfhInnerApkParentPath(hostContext, info.getAppPackageName(), info.getBelongFfhPkg()))) {
                                PlatSdk.getInstance().stopApp(hostContext, info.getAppPackageName(), info.getUid());
                                launchApp(info);
                            }
                            // The launch continues whether or not a result came back. Immediate is
                            // true in arm64 mode or mode 1.
                            checkNeedInstall32Wx(info, path, false, ralArm64 || launchMode == 1);
                        } else {
                            checkNeedInstall32Wx(info, path, false, ralArm64 || launchMode == 1);
                        }
                    }
                }, "type_get_app_install_path", info.getBelongFfhPkg(), info.getAppPackageName(), info.getUid(), hostContext);
            } else {
                boolean launching = getLaunchingApp();
                // A launch already in flight means this is a repeated tap. The flag is cleared
                // first because finish() does nothing while it is set.
                if (launching) {
                    setLaunchingApp(false);
                    Log.d("ShortCutActivity", "proceedWork: finishself");
                    finish();
                    return;
                }
                Log.d("ShortCutActivity", "proceedWork: checkHandleSelf");
                InstallHandler.handleSelf(getContext(), info.getAppPackageName(), info.getUid(), new InstallHandler.ResultListener() {
                    @Override
                    public void onResult(int code, String msg) {
                        Log.d("ShortCutActivity", "handleUIWithPkg: " + code + ", " + msg);
                        // Code 1001 keeps the install dialog in tipDialog so that onDestroy can
                        // dismiss it. Code 1002 opens MainActivity with the package and uid and
                        // finishes; other codes are only logged.
                        if (code == 1001) {
                            tipDialog = InstallHandler.showInstallDialog(hostContext, 0, msg);
                        } else if (code == 1002) {
                            Intent intent = new Intent(hostContext, MainActivity.class);
                            intent.putExtra("from", "UIWrapperProvider");
                            intent.putExtra("uid", info.getUid());
                            intent.putExtra("pkgName", info.getAppPackageName());
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onStatus(int status) {
                        Log.d("ShortCutActivity", "handleUI: flag = " + status);
                    }
                }, new InstallHandler.PermissionCallback() {
                    @Override
                    public void onReady() {
                        Log.d("ShortCutActivity", "handleLaunch: " + ShortCutActivity.getLaunchingApp());

                        // If the RepairUtil check returns true, the launch continues from its
                        // onComplete callback; otherwise it continues at once. Both paths clear
                        // launchingApp before moving on.
                        if (RepairUtil.shouldRepairDouyin(hostContext, info,new RepairUtil.RepairCallback(){
                            @Override
                            public void onComplete() {
                                setLaunchingApp(false);
                                checkNeedInstall32Wx(info, path, false, ralArm64 || launchMode == 1);
                            }
                        })) {
                            return;
                        } else {
                            setLaunchingApp(false);
                            checkNeedInstall32Wx(info, path, false, ralArm64 || launchMode == 1);
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Decides whether to show the loading animation or start directly, and runs on the
     * serial-then-computation executor. The lib parameter receives the apk path from proceedWork
     * and is passed through as the path and solve payload.
     */
    private void checkNeedInstall32Wx(final GaltenorAppInfo info, final String lib, final boolean solve, final boolean immediate) {
        Log.d("ShortCutActivity", "aftercheckNeedInstall32Wx: " + info);
        if (info == null) {
            Log.e("ShortCutActivity", "aftercheckNeedInstall32Wx: appInfo is null");
            return;
        }

        Log.d("ShortCutActivity", "aftercheckNeedInstall32Wx: mIsRalArm64 = " + ralArm64 + ", " + info.isArm64() + ", " + timeIsOk);
        ThreadPoolManager.executeSerialThenComputation(new Runnable() {
            @Override
            public void run() {
                // condition1 covers a 32-bit app that is not running yet, or any 32-bit app when
                // timeIsOk is set. condition2 covers a 64-bit app not running in the helper. For
                // example, a 32-bit app already running with timeIsOk false starts directly
                // without the animation.
                boolean condition1 = !info.isArm64() &&
                        (!PlatSdk.getInstance().isRunning(hostContext, info.getAppPackageName(), info.getUid()) || timeIsOk);
                boolean condition2 = info.isArm64() && !Arm64Utils.isRunningInHelper(bindHelper, info.getAppPackageName(), info.getUid());
                Log.d("ShortCutActivity", "aftercheckNeedInstall32Wx: condition1 = " + condition1 + ", " + condition2);
                if (condition1 || condition2) {
                    //show loading
                    handler.removeMessages(MSG_HIDE_LOADING_ANIMATION);
                    // The hide timeout is scheduled before the show, 300000 ms for repairable
                    // packages and 100000 ms otherwise. The animation is therefore closed even if
                    // the start never reports back.
                    if (RepairUtil.checkRepairable(info.getAppPackageName())) {
                        handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING_ANIMATION, TimeUnit.MINUTES.toMillis(5));
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING_ANIMATION, TimeUnit.SECONDS.toMillis(100));
                    }

                    handler.removeMessages(MSG_SHOW_LOADING_ANIMATION);
                    Message message = handler.obtainMessage(MSG_SHOW_LOADING_ANIMATION);
                    message.obj = new Object[]{info, solve, lib};
                    // Immediate launches show at once; others wait 200 ms. The show handler then
                    // starts the app through startMultiApp.
                    handler.sendMessageDelayed(message, immediate ? 0 : 200);
                } else {
                    startMultiApp(info, solve, lib);
                }
            }
        });
    }

    /**
     * Starts the app immediately when the proxy is loaded. Otherwise it queues a single
     * MSG_LOAD_PLT, with the lib string as payload when transparent is true (leading to
     * MSG_INIT_PLAT_SDK) and info when false (leading to MSG_START_APP).
     */
    private void startMultiApp(GaltenorAppInfo info, boolean transparent, String lib) {
        Log.d("ShortCutActivity", "startMultiApp: mLoading = " + loading + ", " + GameUtil.isPtLoaded() + "," + info);
        if (GameUtil.isPtLoaded()) {
            startApp(info);
        } else {
            // While a load is already queued or running, further calls are dropped. The pending
            // load leads to one start.
            if (!loading) {
                loading = true;
                handler.removeMessages(MSG_LOAD_PLT);
                Message msg = handler.obtainMessage(MSG_LOAD_PLT);
                msg.obj = transparent ? lib : info;
                handler.sendMessageDelayed(msg, 10); // 交给下次循环处理
            }
        }
    }

    private void startApp(GaltenorAppInfo appInfo) {
        Log.d("ShortCutActivity", "startApp: ");
        // Apps imported from the SD card take their arm64 type from the last inner apk path;
        // others are checked by package name. The result overwrites the static ralArm64 and the
        // entry's flag.
        if (appInfo.isImportFromSdCard()) {
            String apkPath = Arm64Utils.getLastInnerApkPath(hostContext, appInfo.getAppPackageName());
            ralArm64 = Arm64Utils.isArm64Type(hostContext, appInfo.getAppPackageName(), apkPath);
        } else {
            ralArm64 = Arm64Utils.needsArm64Install(hostContext, appInfo.getAppPackageName());
        }
        Log.d("ShortCutActivity", "startApp: " + ralArm64);
        appInfo.setRalArm64(ralArm64);
        // The helper is used for 64-bit apps and for packages VersionManager marks as custom
        // multi.
        AppConfig.launchWithHelper = ralArm64 || VersionManager.getInstance().isCustomMulti(hostContext,
                appInfo.getAppPackageName(), appInfo.getUid());
        if (hostContext == null) {
            Log.e("ShortCutActivity", "mContext==null");
            return;
        }

        if (gridAdapter == null) {
            gridAdapter = new AppShortcutGridAdapter(hostContext);
        }
        // Position 3 is the same value onCreate passes for the shortcut ad, and the adapter is
        // asked to start the app with its second argument true.
        gridAdapter.splashPostion = 3;
        gridAdapter.startApp(appInfo, true);
    }

    @Override
    protected void onPause() {
        Log.d("ShortCutActivity", "LifeCycleUtil onPause " + getLaunchingApp());
        super.onPause();
        // During a launch in flight the activity stays alive. Otherwise leaving the screen
        // unregisters the context from Arm64Utils and finishes.
        if (getLaunchingApp()) {
            return;
        }
        Arm64Utils.unRegisterContext();
        Log.d("ShortCutActivity", "onPause: finish");
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ShortCutActivity", "LifeCycleUtil onStart: ");
        if (getLaunchingApp()) {
            return;
        }
    }

    @Override
    public void onStop() {
        try {
            // Exceptions from super.onStop are caught and printed, so the cleanup below still
            // runs.
            super.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("ShortCutActivity", "LifeCycleUtil onStop " + skipStopFinish + ", " + getLaunchingApp());
        if (getLaunchingApp()) {
            return;
        }
        // Preferences are copied and the privacy dialog dismissed on every stop that is not part
        // of a launch, before deciding whether to finish.
        GameUtil.copySharedPrefs(this);

        PermissionPrivacyDialog.getInstance().dismissDialog();
        // By default every stop finishes the activity. A false value skips exactly one such
        // finish.
        if (skipStopFinish) {
            stopAnimation();
            Log.d("ShortCutActivity", "finish 15");
            finish();
        } else {
            skipStopFinish = true;
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("ShortCutActivity", "LifeCycleUtil setLauncherIcon ondestroy");
        // Dialogs are closed and receivers released before super.onDestroy. Each risky release is
        // wrapped in try, so one failure does not block the others.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        try {
            LaunchWindowAnimation.getInstance().dismissDialog();
            LaunchWindowAnimation.getInstance().unregisterReceiver(hostContext);
            // Unbinding uses the same getSafe() condition as the binding in
            // startBackgroundServices.
            if (appInfo != null && appInfo.getSafe()) {
                pluginHelper.unbindMultiSyncService(ShortCutActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UpdateChecker.getInstance(hostContext).dismissDialog();
        if (gridAdapter != null) {
            try {
                unregisterReceiver(gridAdapter.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            // Removing every callback and message stops pending hide, finish, poll and bind
            // messages, and the hideRunnable, from running after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        ThreadPoolManager.logStatus("ShortCutActivity");
        // After the pool status is logged, all ThreadPoolManager executors are shut down.
        ThreadPoolManager.shutdownAll();
    }

    @Override
    public void onBackPressed() {
        Log.d("ShortCutActivity", "LifeCycleUtil onBackPressed: ");
        if (isFinishing()) {
            return;
        }
        // On API 24 only, the task is moved to the back and a finish is scheduled 100 ms later.
        // super.onBackPressed still runs on every level.
        if (Build.VERSION.SDK_INT == 24) {
            try {
                moveTaskToBack(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.removeMessages(MSG_FINISH_ACTIVITY);
            Log.d("ShortCutActivity", "finish 16");
            handler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, 100);
        }
        super.onBackPressed();
    }

    private void stopAnimation() {
        // Also cancels a pending MSG_HIDE_LOADING_ANIMATION, so the timeout scheduled in
        // checkNeedInstall32Wx no longer fires after this call.
        handler.removeMessages(MSG_HIDE_LOADING_ANIMATION);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Starts the package through PlatSdk for userId on the computation executor, then sends
     * MSG_START_APP. A call made while a previous one is still running is ignored.
     */
    private void initPlatSdk(final String pkgName) {
        if (handlingMessage) {
            return;
        }
        handlingMessage = true;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The preference key is built from the static ids. For example, userId 2 with
                // gameLib "a.b" reads "add_path_only_icon_2_a.b"; when it is set, the install is
                // registered with statistics pending before the start.
                boolean add = PrefsHelper.getBoolean(hostContext, "statistic", "add_path_only_icon_" + userId + "_" + gameLib, false);
                if (add) {
                    PlatSdk.getInstance().setStatisticPending(true);
                    PlatSdk.getInstance().addInstallPkg(gameLib);
                }

                PlatSdk.getInstance().startAppForUid(hostContext, pkgName, false, userId);
                handlingMessage = false;
                handler.removeMessages(MSG_START_APP);
                handler.sendEmptyMessage(MSG_START_APP);
            }
        };
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeComputation(runnable);

            }
        });
    }

    /**
     * Sets launchMode from the external app settings. It returns early, leaving the mode
     * unchanged, when the global config is off or userId is not positive.
     */
    private void refreshExtAppInfo() {
        if (!GlobalConfigManager.isEnabled()) {
            return;
        }
        if (userId <= 0) {
            return;
        }
        GameUtil.getInstance().registerExtReceiver(hostContext);
        boolean isEnable = false;
        try {
            // The enabled value is read as an int, and only 1 means enabled. If reading it as an
            // int throws, it is read as a boolean, removed, and rewritten as int 1 when true, so
            // later calls take the int path.
            int number = PrefsHelper.getInt(hostContext, "ext_app_info", "enabled", -1);
            if (number == 1) {
                isEnable = true;
            }
        } catch (Exception e) {
            try {
                isEnable = PrefsHelper.getBoolean(hostContext, "ext_app_info", "enabled", false);
                PrefsHelper.remove(hostContext, "ext_app_info", "enabled");
                if (isEnable) {
                    PrefsHelper.putInt(hostContext, "ext_app_info", "enabled", 1);
                }
            } catch (Exception e2) {
                // do not implement
            }
        }

        // An empty pkg default is passed to isAppInstalled, so mode 1 depends on that check.
        String pkg = PrefsHelper.getString(hostContext, "ext_app_info", "pkg", "");
        boolean installed = GameUtil.isAppInstalled(hostContext, pkg);

        if (installed && isEnable) {
            launchMode = 1;

            // If the external package's ":platform.gameplugin" process is not running but PlatSdk
            // still holds running entries, that list is reset. For example, pkg "p" checks the
            // process "p:platform.gameplugin".
            String processName = pkg + ":platform.gameplugin";
            if (!GameUtil.getInstance().isProcessRunning(hostContext, processName)) {
                Map<String, Boolean> map = PlatSdk.getInstance().getRunningMap();
                boolean empty = map == null || map.size() == 0;
                if (!empty) {
                    PlatSdk.getInstance().setRunningList((String) null, (String) null);
                }
            }
        } else {
            launchMode = 0;
        }
    }

    /**
     * Every finish in this class goes through here. While launchingApp is true the call is
     * swallowed; otherwise the activity finishes and the flag is cleared for the next shortcut
     * tap.
     */
    @Override
    public void finish() {
        boolean isLaunchApp = getLaunchingApp();
        Log.d("ShortCutActivity", "finish: isLaunchApp = " + isLaunchApp);
        if (isLaunchApp) {
            Log.d("ShortCutActivity", "finish: return");
            return;
        }
        Log.d("ShortCutActivity", "finish: ShortCutActivity");
        super.finish();
        setLaunchingApp(false);
    }
}
