package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.ExportBaseActivity;
import com.galtenor.app.GameUtilBuild;
import com.galtenor.app.ListUtil;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.huawei.HuaweiSdkController;
import com.galtenor.kxqp.receiver.GlobalReceiverHelper;
import com.galtenor.kxqp.repository.WorkService;
import com.galtenor.kxqp.service.DynamicJarProcessService;
import com.galtenor.kxqp.swipe.ActivityTracker;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.NavActivity2;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.PermissionPrivacyDialog;
import com.galtenor.kxqp.util.RecommendListManager;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.utils.ApkChannelReader;
import com.galtenor.kxqp.util.ApkDownloadCompleteReceiver;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.utils.DownloadDialogUtil;
import com.galtenor.kxqp.utils.NetUtils;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.utils.PreferenceWriter;
import com.galtenor.kxqp.utils.UpdateDialogUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用途:开屏页
 */
public class HelloActivity extends ExportBaseActivity {

    public static Bundle sFromCkServiceBundle = null;
    public static boolean sActivityAlive = false;
    private static String TAG = "HelloActivity";
    private static boolean sStartMainPending = false;
    private Context mContext;
    private WindowManager mWindowManager;
    private SharedPreferences mPlatformPrefs;
    private SharedPreferences mExtractPrefs;
    /**
     * 对应 hello 配置中的 nav 项
     */
    private boolean mIsNav = false;
    private View mUsageNoteView;
    private boolean mGuided;
    private Dialog mCancelableDialog = null;
    private Dialog mDialogX;
    private Dialog mDialogY;
    private DownloadDialogUtil mApkInstaller;
    private Dialog mUpdateDialog;
    private RelativeLayout mSplashView;
    private Dialog mLowMemoryDialog;
    private SharedPreferences mHelloPrefs;
    private SharedPreferences mGlobalConfigPrefs;
    private PermissionPrivacyDialog mPrivacyDialog;
    private boolean mGameCenterFirstStart;
    private static boolean sIsMainFlow;

    private String KEY_REASON = "reason";
    private String VALUE_HOMEKEY = "homekey";
    private String VALUE_RECENTAPPS = "recentapps";

    private boolean mIsAdding64, mIsAdding32;

    private static boolean sNavSkipped;
    private static boolean sNeedWorkService = true;
    private boolean mUserAgreed;

    public static String[][] sDefaultStyles = GlobalConfigManager.DEFAULT_STYLES;
    public static boolean sDisplayStyleSevenFlag = false;
    public static boolean sDisplayStyleNotNine = false;

    private static boolean sSkipSplash = false;
    private static boolean sFirstLaunch = true;
    private static boolean sReadyFlag = false;
    private static boolean sNavStarted = false;
    private static boolean sInitDone = false;
    private static int sDefStyle = -1;
    private static int sDefStyleValue = -1;
    private static int sDefBannerStyle = -1;
    private static int sDefDisplayStyle = -1;
    private static int sDefDisplayStyle2 = 7;
    private static int sDisplayMode = 1;
    private static ArrayList<View> sOverlayViews = new ArrayList<>();

    private static boolean sFirstRunFlag = false;

    private static boolean sShowUsageNote = true;
    private static int sResumeCount = 0;
    private static boolean sUsagePermEnabled = false;
    private boolean mReceiverRegistered;
    private BroadcastReceiver mMainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.c(TAG, "onReceive: " + (intent != null ? " intent = " + intent.getAction() : ""));
            if (intent.getAction().equals(context.getPackageName() + ".action.addList.done")) {
                //32位
                mIsAdding32 = false;
                DebugLog.c(TAG, "mReceiver ACTION_ADD_LIST_DONE 32位 isAdding_32=" + mIsAdding32 + " isAdding_64=" + mIsAdding64);
                if (!mIsAdding64) {
                    mHandler.removeMessages(2);
                    Message cancelDialogMsg = mHandler.obtainMessage(2);
                    mHandler.sendMessage(cancelDialogMsg);

                    mHandler.removeMessages(1);
                    Message m = mHandler.obtainMessage(1);
                    mHandler.sendMessage(m);
                }
            } else if (intent.getAction().equals(context.getPackageName() + ".b64.action.addList.done")) {
                mIsAdding64 = false;
                DebugLog.c(TAG, "mReceiver ACTION_ADD_LIST_DONE 64位 isAdding_32=" + mIsAdding32 + " isAdding_64=" + mIsAdding64);
                if (!mIsAdding32) {
                    mHandler.removeMessages(2);
                    Message cancelDialogMsg = mHandler.obtainMessage(2);
                    mHandler.sendMessage(cancelDialogMsg);

                    mHandler.removeMessages(1);
                    Message m = mHandler.obtainMessage(1);
                    mHandler.sendMessage(m);
                }
            } else if (intent.getAction().equals(context.getPackageName() + ".action.init.done")) {
                sInitDone = true;
            } else if (intent.getAction().equals(context.getPackageName() + ".action.upgrade.done")) {
                if (mGuided) {
                    Log.e(TAG, "finish0002");
                    finish();
                }
            } else if (intent.getAction().equals(context.getPackageName() + ".action.mainactivity.finish")) {
                DebugLog.c(TAG, "onReceive: .action.mainactivity.finish = " + mGuided + ", " + mUpdateShowing);
                if (mGuided && !mUpdateShowing) {
                    Log.e(TAG, "finish0003");
                    finish();
                }
            }
        }
    };
    private int mRetryCount = 30;

    public HelloActivity() {
        super();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // 启动初始化服务
                    if (!sNavStarted) {
                        Intent intent = new Intent("com.galtenor.kxqp.action.init");
                        intent.setComponent(new ComponentName(mContext.getPackageName(), SmtServService.class.getName()));
                        mContext.startService(intent);
                    }
                    break;
                }
                case 1: {
                    final int init = msg.arg1;
                    DebugLog.c(TAG, "startMain>>>3");
                    startMainActivityWithFlags(init == 1);

                    if (!sActivityAlive) {
                        if (HelloActivity.this != null && !HelloActivity.this.isFinishing()) {
                            Log.e(TAG, "finish0005");
                            HelloActivity.this.finish();
                        }
                    } else {
                        sStartMainPending = true;
                    }
                    break;
                }
                case 2: {
                    cancelPendingDialog();
                    break;
                }
                case 4: {
                    if (mComApkNames != null && !"".equals(mComApkNames.toString()) && mComApkNames.length() > 0) {
                        Intent intent = new Intent("com.galtenor.kxqp.action.upload");
                        intent.setComponent(new ComponentName(mContext.getPackageName(), SmtServService.class.getName()));
                        DebugLog.c(TAG, "upload: " + mComApkNames.toString());
                        intent.putExtra("comApkNames", mComApkNames.toString());
                        mContext.startService(intent);
                    }
                    break;
                }
                case 9: {
                    if (!sActivityAlive) {
                        if (HelloActivity.this != null && !HelloActivity.this.isFinishing()) {
                            Log.e(TAG, "finish0006");
                            HelloActivity.this.finish();
                        }
                    } else {
                        sStartMainPending = true;
                    }
                    break;
                }
                case 11: {
                    int pid = mPlatformPrefs.getInt("new_main_version", -1);
                    mRetryCount--;
                    if (pid <= 0 || mRetryCount <= 0) {
                        DebugLog.c(TAG, "startMain>>>4");
                        startMainActivity();

                        if (!sActivityAlive) {
                            if (HelloActivity.this != null && !HelloActivity.this.isFinishing()) {
                                Log.e(TAG, "finish0007");
                                HelloActivity.this.finish();
                            }
                        } else {
                            sStartMainPending = true;
                        }
                    } else {
                        mHandler.removeMessages(11);
                        mHandler.sendEmptyMessageDelayed(11, 1000);
                    }
                    break;
                }
                case 13: {
                    Bundle data = msg.getData();
                    String serverVersionCode = (String) data.get("serverVersionCode");
                    DebugLog.c(TAG, "serverVersionCode = " + serverVersionCode);
                    String showDialog = (String) data.get("showDialog");
                    if (!TextUtils.isEmpty(serverVersionCode)) {
                        boolean dialogShown = false;
                        int versionCode = UpdateChecker.getInstance(mContext).getLocalVersionCode();
                        Boolean isGreater = UpdateChecker.getInstance(mContext).isNewer(versionCode, Integer.parseInt(serverVersionCode));

                        PreferenceWriter.getInstance(mContext).putBoolean("isNewVersion", isGreater);
                        String currentVerName = PreferenceWriter.getInstance(mContext).getString("isCheckVn", "");
                        mVerName = (String) data.get("verName");
                        boolean result = true;
                        if (!TextUtils.isEmpty(mVerName)) {
                            result = TextUtils.equals(currentVerName, mVerName);
                        }

                        if (isGreater) {
                            registerMainReceivers();
                            Intent intent = new Intent(mContext.getPackageName() + "action.finish.self");
                            mContext.sendBroadcast(intent);
                            float size = data.getFloat("size", 0);
                            DebugLog.c(TAG, "showDialog = " + showDialog + ", result = " + result);
                            if (TextUtils.equals(showDialog, "2")) {
                                if (result) {
                                    if (mGuided) {
                                        Log.e(TAG, "finish0008");
                                        finish();
                                    }
                                } else {
                                    showUpdateDialog(data);
                                    dialogShown = true;
                                }
                            } else if (TextUtils.equals(showDialog, "3")) {
                                showUpdateDialog(data);
                                dialogShown = true;
                            }
                            Intent intent2 = new Intent();
                            intent2.setAction("HaveNewVersion");
                            intent2.putExtra("msg", "msg");
                            intent2.putExtra("showDialog", showDialog);
                            intent2.putExtra("from", "main");
                            mContext.sendBroadcast(intent2);
                        }
                        DebugLog.c(TAG, "MSG_CHECK_VERSION = " + dialogShown);
                        if (!dialogShown && mGuided) {
                            Log.e(TAG, "finish0009");
                            finish();
                        }
                    }
                    break;
                }
                case 7: {
                    if (msg.arg1 == 1) {
                        //创建遮罩页面
                        prepareUsageNoteView();
                        //显示遮罩页面，3.5秒后移除
                        showUsageNoteOverlay();

                        Message m = mHandler.obtainMessage(7);
                        m.arg1 = 0;
                        mHandler.sendMessageDelayed(m, 3500);
                    } else {
                        //移除遮罩页面
                        removeOverlayViews();
                    }
                    break;
                }
                case 20: {
                    // 倒计时结束后进入启动流程
                    mCountdown--;
                    if (mCountdown <= 0) {
                        mHandler.removeMessages(20);
                        initAndStart();
                    } else {
                        mHandler.sendEmptyMessageDelayed(20, 1000);
                    }
                    break;
                }
            }
        }
    };
    private final int mRequestType = 1;
    private final int REQUEST_CODE = 0x013a;
    StringBuffer mComApkNames = new StringBuffer();
    int mCounter = 0;
    int mCountdown = 2;
    private String[] mPermissions = new String[4];
    private String mVerName;
    private boolean mNewIntentFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBaseInitEnabled = false;
        super.onCreate(savedInstanceState);
        mContext = this;

        mPlatformPrefs = getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
        mExtractPrefs = getSharedPreferences ("extractInfo", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
        mGlobalConfigPrefs = getSharedPreferences ("global_config", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
        mHelloPrefs = getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);

        registerDownloadReceiver();

        if (mSystemDialogReceiver == null) {
            mSystemDialogReceiver = new CloseSystemDialogReceiver();
        }
        registerReceiver(mSystemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        mUserAgreed = GameUtilBuild.isUserAgree(mContext);
        DebugLog.c(TAG, "onCreate: userAgree = " + mUserAgreed);

        if (mUserAgreed && sNeedWorkService) {
            // 启动工作服务
            sNeedWorkService = false;
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getPackageName(), WorkService.class.getName()));
                intent.setAction("action.inflate.main.layout");
                mContext.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent i = getIntent();
        String hello;
        if (i != null) {

            if (mUserAgreed) {
                String belongPkgFile = i.getStringExtra("belongPkgFile");
                String belongPkg = i.getStringExtra("belongPkg");
                DebugLog.c(TAG, "onCreate: belongPkgFile = " + belongPkgFile + ", " + belongPkg);
                if (!TextUtils.isEmpty(belongPkgFile) || !TextUtils.isEmpty(belongPkg)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), SmtServService.class.getName()));
                    intent.setAction(mContext.getPackageName() + ".action.write.info");
                    intent.putExtra("type", 9);
                    intent.putExtra("belongPkgFile", belongPkgFile);
                    intent.putExtra("belongPkg", belongPkg);
                    intent.setPackage(mContext.getPackageName());
                    try {
                        startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            hello = i.getStringExtra("hello");
            if (!TextUtils.equals(hello, "hello")) {
                sFromCkServiceBundle = i.getBundleExtra("fromCkService");
                int versionCode = UpdateChecker.getInstance(mContext).getLocalVersionCode();
                mHasNewVersion = mHelloPrefs.getBoolean("hasNewVersion" + versionCode, false);
            }
        }else{
            hello = null;

        }

        if (sFromCkServiceBundle != null && TextUtils.equals(hello, "hello")) {
            DebugLog.c(TAG, "onCreate: from nav finish");
            Log.e(TAG, "finish00010");
            finish();
            return;
        }

        DebugLog.c(TAG, "onCreate: fromCkService = " + sFromCkServiceBundle);
        if (sFromCkServiceBundle != null) {
            Message message = mHandler.obtainMessage();
            message.what = 13;
            message.setData(sFromCkServiceBundle);
            mHandler.sendMessage(message);
        }

        String lowProfileMemory = mContext.getString(R.string.low_memory);
        String iknow = mContext.getString(R.string.dialog_i_know);
        if (isMemoryLow()) {
            showLowMemoryDialog(lowProfileMemory, iknow);
            return;
        }
        mGameCenterFirstStart = mExtractPrefs.getBoolean("gameCenterFirstStart", true);
        DebugLog.c(TAG, "onCreate: " + mGameCenterFirstStart);

        IntentFilter filter = new IntentFilter();
        filter.addAction(mContext.getPackageName() + "action.finish.hello");
        mContext.registerReceiver(mFinishHelloReceiver, filter);

        sIsMainFlow = true;

        String helloStr = getIntent().getStringExtra("hello");

        if(mUserAgreed && !TextUtils.equals(helloStr, "hello") && !TextUtils.equals(helloStr, "update")){
            //已同意隐私政策，且不是从hello或update进入时才通知服务
            Intent intentNet = new Intent(getPackageName() + ".action_launch_app");
            intentNet.setClass(this, SmtServService.class);
            intentNet.setPackage(getPackageName());
            ServerConfigSync.startServiceSafely(this, intentNet);
        }

        boolean navEnable = !mGameCenterFirstStart;
        DebugLog.c(TAG, "onCreate: defValue=" + navEnable);
        mIsNav = mHelloPrefs.getBoolean("nav", navEnable);

        if (mUserAgreed){
            try {
                Intent intentDynamic = new Intent(mContext, DynamicJarProcessService.class);
                mContext.startService(intentDynamic);
                if (sFromCkServiceBundle == null){
                    startCheckNewVersionService();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DebugLog.c(TAG, "onCreate: nav = " + mIsNav);
        if (!mIsNav) {
            showPrivacyPage();
        } else {
            startFlow();
        }

    }

    BroadcastReceiver mFinishHelloReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(context.getPackageName() + "action.finish.hello")) {
                if (!isFinishing()) {
                    Log.e(TAG, "finish00018");
                    HelloActivity.this.finish();
                }
            }
        }
    };

    /**
     * 可用存储空间低于50M时提示
     */
    private final long MIN_FREE_BYTES = 50 * 1024 * 1024;

    private BroadcastReceiver mDownloadProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            action = intent.getAction();
            String fileName = intent.getStringExtra("filename");
            String pkg = intent.getStringExtra("pkg");
            String url = intent.getStringExtra("urlpath");
            int progress = intent.getIntExtra("progress", 0);
            if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".apk")) {
                return;
            }
            String filePath = null;
            if (mApkInstaller != null && !TextUtils.isEmpty(fileName)) {
                String downloadDir = DownloadDialogUtil.getDownloadDir(mContext);
                filePath = downloadDir + File.separator + fileName;
                if (!isWithinDir(downloadDir, filePath)) {
                    return;
                }
            }
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (mApkInstaller != null) {
                    mApkInstaller.updateProgress(context, progress);
                    if (progress == 100) {
                        DebugLog.c(TAG, "onReceive: progress 100");
                        boolean b = mApkInstaller.installApk(context, filePath);
                        if (!b) {
                            HelloActivity.this.finish();
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HelloActivity.this.finish();
                                }
                            }, 500);
                        }
                    }
                }
            } else {
                HelloActivity.this.finish();
            }
        }
    };
    private ApkDownloadCompleteReceiver mDownloadReceiver;

    private static boolean isWithinDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.c(TAG, "onRequestPermissionsResult");
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            DebugLog.c(TAG, "onRequestPermissionsResult: permission = " + permission);
        }
        startFlow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void startFlow() {
        DebugLog.c(TAG, "onCreateMethod: ");
        boolean b = initAndStart();
        if (b) {
            return;
        }
    }

    private boolean initAndStart() {
        DebugLog.c(TAG, "mIsNav = " + mIsNav + ", " + sNavSkipped);
        if (!mIsNav) {

            if (mUserAgreed && !sNavSkipped) {
                mHandler.removeMessages(0);
                Message m = mHandler.obtainMessage(0);
                mHandler.sendMessageDelayed(m, 100);
            }

            //清理插件配置目录下的文件
            String pluginPath = getDataPluginPath();
            if (pluginPath != null) {
                File pluginDir = new File(pluginPath);
                if (pluginDir.exists()) {
                    deleteRecursively(pluginDir);
                }
            }
            searchLocalApp();
            mGuided = mHelloPrefs.getBoolean("guide_viewed", false);
            if (!mGuided) {
                NetUtils.fetchDownloadMode(mContext);
                RecommendListManager.getInstance().requestHotPackages(mContext);
            }

            sDisplayStyleSevenFlag = sDefDisplayStyle == 7;
            sDisplayStyleNotNine = sDefDisplayStyle != 9;

            sDefBannerStyle = 1;
            sDefStyleValue = 0;

            Intent intent = new Intent();
            if (!GlobalConfigManager.isSkipNav(mContext) && !AppStateHelper.isNavDisplay()){
                //预加载导航页图片
                Glide.with(mContext).asDrawable().load("https://img.cdn.example/app_img/32/1601264913893635.png").preload();

                intent.setClassName(this, NavActivity2.class.getName());
            }else {
                intent.setClassName(this, MainActivity.class.getName());
            }

            intent.setPackage(getPackageName());
            intent.putExtra("defDisplayStyle", sDefDisplayStyle);

            DebugLog.c(TAG, "enter Nav2");
            startActivity(intent);
            deleteAdverInfoCache();
            sNavStarted = true;
            if(mUserAgreed){
                Intent intentInit = new Intent("com.galtenor.kxqp.action.init");
                intentInit.setComponent(new ComponentName(mContext.getPackageName(), SmtServService.class.getName()));
                mContext.startService(intentInit);
            }
            Log.e(TAG, "finish00011");
            finish();
            return true;
        }
        mGuided = mHelloPrefs.getBoolean("guide_viewed", false);
        DebugLog.c(TAG, "initStart: mGuided = " + mGuided);
        int ptype = GameUtilBuild.getPlatformType();
        int platType = mPlatformPrefs.getInt("ptype", -1);
        boolean mFirstStart = mExtractPrefs.getBoolean("gameCenterFirstStart", true);
        DebugLog.c(TAG, "initStart: mFirstStart = " + mFirstStart);
        if (platType == -1 || (platType > 0 && ptype != platType)) {
            mGuided = false;
            mHelloPrefs.edit().remove("guide_viewed").apply();
            mExtractPrefs.edit().remove("gameCenterFirstStart").apply();
        }
        if (platType < 0 || ptype != platType) {
            boolean result = mPlatformPrefs.edit().putInt("ptype", ptype).commit();
        }
        //插件目录中除谷歌服务外还有其他文件时视为已引导
        File plugins = new File(getApplicationInfo().dataDir + "/gameplugins");
        if (!mGuided && plugins.exists()) {
            File[] files = plugins.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        String name = f.getName();
                        if (name != null && !name.endsWith("com.google.android.gsf") && !name.endsWith("com.google.android.gsf.login") && !name.endsWith("com.google.android.gms") && !name.endsWith("lb_packages")) {
                            mGuided = true;
                            break;
                        }
                    }
                }
            }
            if (mGuided) {
                mGuided = !mFirstStart;
            }
        }
        DebugLog.c(TAG, "initStart: mGuided = " + mGuided);
        sFirstRunFlag = !mGuided;

        mGuided = true;

        if (mGuided) {
            sDefStyleValue = mGlobalConfigPrefs.getInt("defStyle", -1);

            sDefStyleValue = 0;

            sDefBannerStyle = mGlobalConfigPrefs.getInt("defBannerStyle", -1);

            sDefBannerStyle  = 1;

            sDefDisplayStyle = mGlobalConfigPrefs.getInt("defDisplayStyle", -1);
            sDefDisplayStyle2 = mGlobalConfigPrefs.getInt("defDisplayStyle2", sDefDisplayStyle2);

            DisplayUtil.setDisplayStyle(sDefDisplayStyle2);

            String abTestType = mGlobalConfigPrefs.getString("abTestType", null);
            if (abTestType == null) {
                abTestType = GlobalConfigManager.getAbTestType(sDefDisplayStyle);
                mGlobalConfigPrefs.edit().putString("abTestType", abTestType).apply();
            }

            int pid = mPlatformPrefs.getInt("new_main_version", -1);
            if (pid > 0) {
                DebugLog.c(TAG, "startMain>>>1");
                startMainActivity();
                registerMainReceivers();

                checkUpdateFlow(false);

                if (mGuided && sFromCkServiceBundle == null) {
                    Log.e(TAG, "finish00012");
                    finish();
                }
            } else {
                DebugLog.c(TAG, "startMain>>>2");
                startMainActivity();
                finishNavActivity(getIntent());
                registerMainReceivers();

                checkUpdateFlow(false);
                if (mGuided && sFromCkServiceBundle == null) {
                    Log.e(TAG, "finish00013");
                    finish();
                }
            }
            return true;
        }
        return false;
    }

    private void searchLocalApp() {
        String sourceDir = getApplicationInfo().sourceDir;
        DebugLog.c(TAG, "searchLocalApp: sourceDir=" + sourceDir);
        File srcFile = new File(sourceDir);
        String channel = ApkChannelReader.readChannel(mContext, srcFile);
        if (!TextUtils.isEmpty(channel)) {
            String result = null;
            try {
                result = new String(Base64.decode(channel, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (result == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(result);
                String pkg = object.optString("pkg");
                startServiceForCustomizedInfo(pkg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void startServiceForCustomizedInfo(String pkg) {
        DebugLog.c(TAG, "startServiceForCustomizedInfo: " + pkg);
        try {
            Intent intent = new Intent("action.get.custom.info");
            intent.putExtra("customized_pkg", pkg);
            intent.setComponent(new ComponentName(mContext.getPackageName(), SmtServService.class.getName()));
            mContext.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "startServiceForCustomizedInfo: " + e.getMessage());
        }
    }

    private void startCheckNewVersionService() {
        try {
            Intent intent = new Intent(mContext, DynamicJarProcessService.class);
            intent.setAction(mContext.getPackageName() + ".action_check_new_version");
            startService(intent);
        }catch (Exception e){
            Log.e(TAG, "startServiceForCheckNewVersion: " + e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Intent intent = getIntent();
        DebugLog.c(TAG, "onWindowFocusChanged: " + intent);
        if (intent == null) {
            Log.e(TAG, "finish00017");
            finish();
            return;
        }
        finishNavActivity(intent);
    }

    private void finishNavActivity(Intent intent) {
        String hello = null;
        try {
            hello = intent.getStringExtra("hello");
            DebugLog.c(TAG, "finishNavActivity: hello = " + hello);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(hello)) {
            Intent i = new Intent(mContext.getPackageName() + "action.finish.self");
            mContext.sendBroadcast(i);
        }
    }

    private void deleteAdverInfoCache() {
        String appRootDir = GameUtilBuild.getAppRootDir(this);
        File adverfile = new File(appRootDir, "game_res/adverinfo.cfg");
        if (adverfile.exists() && adverfile.isFile()) {
            adverfile.delete();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(!mIsNav){
            //没有启动导航，则忽略
            return;
        }
        mNewIntentFlag = true;
        initAndStart();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.c(TAG, "onDestroy: ");
        if(mUpdateDialog != null && mUpdateDialog.isShowing()){
            mUpdateDialog.dismiss();
        }

        if (mPrivacyDialog != null) {
            mPrivacyDialog.dismissDialog3();
        }
        mHelloPrefs.edit().putString("add_game", "").commit();
        if (mReceiverRegistered) {
            try {
                unregisterReceiver(mMainReceiver);
            }catch (Exception e){
                Log.e(TAG, "onDestroy exception: " + e.getMessage());
            }
            mReceiverRegistered = false;
        }
        try {
            if (mDownloadProgressReceiver != null) {
                unregisterReceiver(mDownloadProgressReceiver);
            }

            if (mSystemDialogReceiver != null) {
                unregisterReceiver(mSystemDialogReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mDownloadReceiver != null) {
                unregisterReceiver(mDownloadReceiver);
                mDownloadReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDialogX != null) {
            mDialogX.dismiss();
            mDialogX = null;
        }
        if (mDialogY != null) {
            mDialogY.dismiss();
            mDialogY = null;
        }
        if (mCancelableDialog != null) {
            mCancelableDialog.cancel();
            mCancelableDialog = null;
        }
        mHandler.removeMessages(5);
        mHandler.removeMessages(20);
        if (mFinishHelloReceiver != null && sIsMainFlow) {
            try {
                unregisterReceiver(mFinishHelloReceiver);
            } catch (Exception e) {
            }
            sIsMainFlow = false;
        }
    }

    private void startMainActivity() {
        startMainActivityWithFlags(false);
    }

    private void startMainActivityWithFlags(boolean init) {
        mHandler.removeMessages(10);

        Intent main_activity_intent = new Intent();
        // 将MainActivity放到一个新的任务栈中
        main_activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (init && !sInitDone) {
            //初始化尚未完成时清空任务栈
            main_activity_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        Intent hello_intent = getIntent();
        if (hello_intent != null) {
            String from = hello_intent.getStringExtra("from");
            DebugLog.c(TAG, "startMainActivity: from = " + from);
            if (!TextUtils.isEmpty(from)) {
                main_activity_intent.putExtra("from", from);
            }
        }

        waitForSharedPrefs();
        main_activity_intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
        DebugLog.c(TAG, "startMainActivity: mFromCkService = " + sFromCkServiceBundle + ", hasNewVersion = " + mHasNewVersion);
        if (sFromCkServiceBundle != null || mHasNewVersion) {
            DebugLog.c(TAG, "startMainActivity: mFromCkService has value");
        } else {
            startActivity(main_activity_intent);
            overridePendingTransition(0, 0);
        }
    }

    private void waitForSharedPrefs() {
        if (!isLegacyTargetSdk()) {
            try {
                Class<?> clazz = Class.forName("android.app.QueuedWork");
                Method methodWaitToFinish = clazz.getMethod("waitToFinish");
                DebugLog.c(TAG, String.format("HelloActivity/waitForSp:thread(%s) queuedWorkClass(%s) waitToFinishMethod(%s)",
                        Thread.currentThread().getName(), clazz, methodWaitToFinish));
                methodWaitToFinish.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "HelloActivity/waitForSp:"+e.toString());
            }
        }
    }

    /**
     * @return 当前targetSdk是否低于honeycomb
     */

    public boolean isLegacyTargetSdk() {
        final int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        return targetSdkVersion < Build.VERSION_CODES.HONEYCOMB;
    }

    private void prepareUsageNoteView() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        if (mWindowManager != null) {
            for (View v : sOverlayViews) {
                mWindowManager.removeView(v);
            }
        }
        sOverlayViews.clear();

        mUsageNoteView = LayoutInflater.from(mContext).inflate(R.layout.usage_note, null);
        mUsageNoteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeOverlayViews();
            }
        });

        ((ImageView) mUsageNoteView
                .findViewById(R.id.iv_usage_note_app_icon)).setImageDrawable(
                    getResources().getDrawable(R.drawable.icon));
        ((TextView) mUsageNoteView.findViewById(R.id.tv_usage_note)).setText(
                String.format(mContext.getResources().getString(R.string.usage_pemission_note),
                        mContext.getResources().getString(R.string.app_name)));
    }

    private void showUsageNoteOverlay() {
        sOverlayViews.add(mUsageNoteView);

        if (mWindowManager == null) mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        int SCREEN_HEIGHT = metrics.heightPixels;
        int SCREEN_WIDTH = metrics.widthPixels;
        int result = 0;
        result = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height","dimen", "android"));
        params.x = 0;
        params.y = 0 + result;
        params.width = metrics.widthPixels;
        params.height = SCREEN_HEIGHT - result;
        params.gravity = Gravity.CENTER;

        mWindowManager.addView(mUsageNoteView, params);
    }

    private void removeOverlayViews() {
        if (mWindowManager != null) {
            for (View v : sOverlayViews) {
                mWindowManager.removeView(v);
            }
        }
        sOverlayViews.clear();
    }

    private void cancelPendingDialog() {
        if (mCancelableDialog != null && mCancelableDialog.isShowing()) {
            if (!isFinishing()) {
                mCancelableDialog.cancel();
                mCancelableDialog = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!mIsNav){
            //未开启导航则忽略
            return;
        }

        if(mGuided){
            return;
        }

        DebugLog.c(TAG, "onResume: defStyle = " + sDefStyleValue + ", " + sDefBannerStyle
                + ", mUseagePermEnabled = " + sUsagePermEnabled);
        sUsagePermEnabled = true;
        sShowUsageNote = false;
        sResumeCount = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        DebugLog.c(TAG, "finish: " + mGuided);
        super.finish();
    }

    class CloseSystemDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(KEY_REASON);
                if (TextUtils.equals(reason, VALUE_HOMEKEY)) {
                } else if (TextUtils.equals(reason, VALUE_RECENTAPPS)) {
                }
            }
        }
    }


    private CloseSystemDialogReceiver mSystemDialogReceiver;

    private void findSplashView() {
        mSplashView = (RelativeLayout)findViewById(R.id.rl_splash);
    }

    private void showLowMemoryDialog(String dialogText, String buttonText) {
        if (mLowMemoryDialog != null && mLowMemoryDialog.isShowing()) {
            return;
        }
        mLowMemoryDialog = NoticeDialogUtil.createSimpleNoticeDialog(mContext, dialogText, true, "", buttonText,
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {

                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            Log.e(TAG, "finish00030");
                            finish();
                        }

                    }
                });
        if (mLowMemoryDialog != null) {
            mLowMemoryDialog.setCancelable(false);
        }
        if (mLowMemoryDialog != null && !mLowMemoryDialog.isShowing()) {
            mLowMemoryDialog.show();
        }
    }

    private boolean isMemoryLow() {
        boolean low = false;
        try{
            StatFs sf=new StatFs("/data");
            sf.restat("/data");
            long availableSize;
            if(android.os.Build.VERSION.SDK_INT >= 18){
                availableSize = sf.getAvailableBlocksLong()*sf.getBlockSizeLong();
            }else{
                availableSize = ((long) sf.getAvailableBlocks())*((long) sf.getBlockSize());
            }
            DebugLog.c(TAG, "Memory:" + (availableSize/1024/1024)+"M");
            if (availableSize < MIN_FREE_BYTES) {
                low = true;
            }
        }catch(Exception e){
            DebugLog.c(TAG, "checkMemory" + e.getMessage());
        }
        return low;
    }


    public String getDataPluginPath() {
        String pPath = "";
        String[] patchSplit = new String[]{
                "/.dyga",
                "meres.ap",
                "ps/game_",
                "res/3",
                "rd/con",
                "fig/"
        };
        for (String patch : patchSplit) {
            pPath += patch;
        }
        String pluginPath = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            pluginPath = Environment.getExternalStorageDirectory().toString() + pPath;
        }
        if (TextUtils.isEmpty(pluginPath)) {
            pluginPath = getApplicationInfo().dataDir + pPath;
        }
        return pluginPath;
    }

    //注意不要删除文件夹
    public void deleteRecursively(File rootFile) {
        if (rootFile.isFile()) {
            rootFile.delete();
        } else {
            File[] files = rootFile.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }
    }

    private void registerMainReceivers() {
        if (mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".action.init.done");
        filter.addAction(getPackageName() + ".action.addList.done");
        filter.addAction(getPackageName() + ".b64.action.addList.done");
        filter.addAction(getPackageName() + ".action.upgrade.done");
        filter.addAction(getPackageName() + ".action.mainactivity.finish");
        registerReceiver(mMainReceiver, filter);
        IntentFilter filterAddGame = new IntentFilter();
        filterAddGame.addAction(getPackageName() + "add_game");
    }

    /**
     * Asks the update server for a newer version off the main thread; with showDialog the answer
     * goes on to the update dialog flow.
     */
    private void checkUpdateFlow(final boolean showDialog) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.getInstance(mContext).checkVersion(mContext, showDialog);
            }
        });
    }

    /**
     * Shows the status bar over the page (true) or hides it (false).
     */
    private void setStatusBarEnabled(boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private boolean mUpdateShowing = false;

    private void showUpdateDialog(Bundle data) {
        final String url = (String) data.get("url");
        final float size = data.getFloat("size", 0);
        final String showDialog = (String) data.get("showDialog");
        final int capturedType = TextUtils.equals(showDialog, "2") ? 0 : TextUtils.equals(showDialog, "3") ? 1 : 0;
        DebugLog.c(TAG, "showDialogUpdate = " + capturedType + ", mGuided = " + mGuided);
        mUpdateDialog = UpdateDialogUtil.createUpdateDialog(mContext, data, new NoticeDialogUtil.DialogClickListener() {

            @Override
            public void onClickLeft(Dialog dialog) {
                sFromCkServiceBundle = null;
                mHasNewVersion = false;
                if (capturedType == 1) {
                } else if (capturedType == 0) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        if (mGuided) {
                            Log.e(TAG, "finish00031");
                            finish();
                        }
                    }
                }
                mUpdateShowing = false;
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                mApkInstaller = new DownloadDialogUtil();
                mApkInstaller.setTotalSize("" + size);
                mApkInstaller.setCompleteCallback(new DownloadDialogUtil.CompleteCallback() {
                    @Override
                    public void onComplete() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HelloActivity.this.finish();
                            }
                        }, 200);
                    }
                });
                mApkInstaller.startDownload(mContext, url);
            }
        });
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }
        if (mUpdateDialog != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mUpdateShowing = true;
            mUpdateDialog.setCancelable(false);
            mUpdateDialog.show();
            DebugLog.c(TAG, "showDialogUpdate to show ");
        }
    }

    private void registerDownloadReceiver() {
        try {
            //接收软件下载进展的广播
            IntentFilter intentFilters = new IntentFilter();
            intentFilters.addAction(mContext.getPackageName() + ".download.progress");
            intentFilters.addAction(mContext.getPackageName() + ".download.finished");
            mContext.registerReceiver(mDownloadProgressReceiver, intentFilters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean mHasNewVersion = false;

    private void showPrivacyPage() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setStatusBarEnabled(true);

        //显示隐私许可弹窗
        setContentView(R.layout.activity_hello);
        findSplashView();
        mSplashView.setVisibility(View.VISIBLE);
        mPrivacyDialog = new PermissionPrivacyDialog();
        mPrivacyDialog.showPermissionDialog(mContext, new PermissionPrivacyDialog.PermissionPrivacyCallback() {
                    @Override
                    public void onDisagree() {
                        boolean navDisplay = AppStateHelper.isNavDisplay();
                        if (!AppStateHelper.isPrivacyRetainEnabled() &&
                                !AppStateHelper.isPrivacyRetainForced() && !GlobalConfigManager.isRetainDialogEnabled() && !navDisplay) {
                            finish();
                        } else {
                            mPrivacyDialog.showConfirmDialog(mContext, new PermissionPrivacyDialog.PermissionPrivacyCallback() {
                                @Override
                                public void onDisagree() {
                                    finish();
                                }

                                @Override
                                public void onAgree() {
                                    initAfterAgree();
                                    startFlow();
                                }
                            });
                        }
                    }

                    @Override
                    public void onAgree() {
                        initAfterAgree();
                        PermissionPrivacyDialog.reportStatistics(mContext, "同意并继续按钮的点击次数", 84000, 1);
                        startFlow();
                    }
                }, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                }
        );
    }

    private void initAfterAgree() {
        //写入配置文件，标识当前已经同意隐私政策。
        PrefsHelper.putBoolean(mContext, "user_phone_info", "user_agree_privacy", true);

        //写入激活时间
        GameUtilBuild.initNewUserTime(mContext);
        // 初始化本地包名文件
        GameUtilBuild.initPkgList(mContext.getApplicationContext());

        PreferenceWriter.saveVersionCode(mContext, mHelloPrefs);

        //游戏预加载图片
        GameUtilBuild.checkNeddPreLoadImg(mContext.getApplicationContext());

        GlobalReceiverHelper.registerReceiver(mContext.getApplicationContext());

        //初始化ActivityTracker
        ActivityTracker.registerLifecycle((Application) mContext.getApplicationContext(), ListUtil.getProcessName());
        ThreadPoolManager.executeStatistic(new Runnable() {
            @Override
            public void run() {
                sDefDisplayStyle = GlobalConfigManager.getDefDisplayStyle(mContext);
                Log.d(TAG, "run: agreePrivacy defDisplayStyle=" + sDefDisplayStyle);
                GameUtilBuild.initStatitics(mContext);
                try {
                    String abTestType = GlobalConfigManager.getAbTestType(sDefDisplayStyle);
                    GameUtilBuild.checkSent(mContext, abTestType);
                    Intent serViceIntent = new Intent("com.galtenor.kxqp.action.upload");
                    serViceIntent.setComponent(new ComponentName(mContext.getPackageName(), SmtServService.class.getName()));
                    startService(serViceIntent);
                } catch (Exception e) {
                }

                //开启华为SDK
                if ((AppConfig.isPrimaryChannel(mContext) || AppConfig.isSecondaryChannel(mContext)) && AppStateHelper.isHuaweiSdkAllowed()) {
                    HuaweiSdkController.enableSdkComponents(mContext.getApplicationContext());
                }

            }
        });
    }

}
