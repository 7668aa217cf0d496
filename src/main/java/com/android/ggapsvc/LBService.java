/*
 * Runs a background service that queues download, component-download and crash-report requests
 * onto one handler thread, counts outstanding work, and stops itself when idle. Intents that
 * arrive in onStartCommand become handler messages, and the handler passes them either to helper
 * objects or to the crash path. The crash path builds a report with device and user details,
 * disables any listed component whose name appears in the report, and uploads it on a separate
 * thread, falling back to a file. A static counter and a static set of message tags together mean
 * busy; once both are empty, an unbind broadcast is scheduled after 5 seconds and a self-stop
 * after 10 seconds, each re-checked when it runs.
 */
package com.android.ggapsvc;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.CrashReporter;
import com.galtenor.app.DownloadComponentService;
import com.galtenor.kxqp.utils.DownloadService;
import com.galtenor.app.FragmentCallback;
import com.galtenor.app.GameJNI;
import com.galtenor.app.GameUtil;
import com.galtenor.app.IDownloadComponent;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ResultCallback;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.ComponentUtils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.utils.Listener;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VersionInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as the callback for its three helper objects, so their onSuccess and onFailure calls raise
 * and lower the same busy count that decides when the service unbinds and stops.
 */
public class LBService extends Service implements ResultCallback, Listener {

    private ConnectivityManager connectivityManager;
    private NotificationManager notificationManager;
    private ServiceHandler handler;
    private Looper looper;

    private DownloadComponentService downloadCompHandler;
    private DownloadService downloadHandler;
    private CrashReporter taskHandler;

    private Context appContext;

    private int serviceState = 0;
    private boolean crashPending = false;
    private boolean uploading = false;
    private int retryCount = 0;
    private int errorCount = 0;
    private int lastCode = -1;
    private boolean fileDumped = false;

    /**
     * Path of the crash log file written for the current crash, or null when none was written; the
     * upload thread reads it to choose its source and to delete the file after a successful
     * upload.
     */
    private String dumpFilePath = null;
    private String logFileName = null;
    /**
     * In-memory crash report for the current crash; null means building it failed, and the upload
     * then reads the file at dumpFilePath instead.
     */
    private String crashLogContent = null;
    private String apkInfo = null;
    /**
     * Last started upload thread, kept so the next crash can join it before overwriting the shared
     * crash fields.
     */
    private UploadThread uploadThread = null;

    private IBinder binder = new DownloadHelper();
    /**
     * Tags of pending delayed messages, each made from a class name plus a message code, so a
     * duplicate add of the same tag counts only once.
     */
    private static Set<String> busyMessages = new HashSet<String>();
    /**
     * Net count of onSuccess minus onFailure calls; it is static, so every instance of this class
     * shares it.
     */
    private static int busyCount = 0;

    /**
     * Replaces any queued message with the same code, so repeated idle checks leave only one
     * pending stop and one pending unbind, each timed from the latest call.
     */
    private void sendDelayedMessage(Context context, int msgid, int delay) {
        if (msgid != 15 && msgid != 16) {
            addBusyMessage(this, msgid);
        }
        handler.removeMessages(msgid);
        Message msg = handler.obtainMessage(msgid);
        // arg2 of 1 marks a delayed message; the handler uses it to remove a busy tag rather than
        // call onFailure.
        msg.arg2 = 1;
        handler.sendMessageDelayed(msg, delay);
    }

    @Override
    public void onCreate() {
        //sdk平台统一接入
        if (PlatSdk.getInstance().isSupported()) {
            String id;
            try {
                id = VersionInfo.DeviceInfo.getDeviceId(LBService.this);
            } catch (Exception e) {
                id = null;
            }
            // The device id is passed as null when reading it throws, so platform init still runs.
            PlatSdk.getInstance().sdkPlatformInit(id);
        }
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process'
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("LBService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        appContext = this;

        //初始化单例VersionManager
        VersionManager.getInstance().init(appContext);

        // The three helpers receive this service as their callback, so their results feed the
        // shared busy count.
        downloadHandler = new DownloadService(this, appContext);
        downloadCompHandler = new DownloadComponentService(this, appContext);
        taskHandler = new CrashReporter(this, appContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Holds the service busy for the whole of this call; the onFailure at the end releases
        // that hold, and the count can only reach zero there if no queued message still holds one.
        onSuccess(this);

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String pkgname = getPackageName();
            DebugLog.d("LBService", "onStartCommand action=" + action);
            // This broadcast goes out for any intent that has an action, including actions that
            // match none of the three below.
            Intent breq = new Intent(pkgname + ".action.bindreq");
            sendBroadcast(breq);
            // Actions are the package name plus a fixed suffix; for example, package p and action
            // p.action.download become message 11.
            if (action.equals(pkgname + ".action.downloadcomp")) {
                sendIntentMessage(10, startId, intent);
            } else if (action.equals(pkgname + ".action.download")) {
                sendIntentMessage(11, startId, intent);
            } else if (action.equals(pkgname + ".action.appcrash")) {
                sendIntentMessage(17, startId, intent);
            }
        }
        onFailure(this);
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    private void sendIntentMessage(int what, int startId, Intent intent) {
        onSuccess(this);
        // Each queued intent message takes one count through the onSuccess above; handleMessage
        // releases it with onFailure after the work is done, because arg2 is 0.
        Message msg = handler.obtainMessage(what, intent);
        msg.arg1 = startId;
        msg.arg2 = 0;
        handler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread, and messages still queued are dropped
        // without being handled.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugLog.d("LBService", "handleMessage: " + msg.what);

            // Codes 10, 11 and 17 come from onStartCommand; 15 and 16 are the delayed idle checks
            // queued by sendDelayedMessage.
            switch (msg.what) {
                // Handles the crash first, then always starts a component-download pass with an
                // intent limited to this package, even when the message carried no intent.
                case 17:
                    Intent intent = (Intent) msg.obj;
                    if (intent != null) {
                        Throwable ex = (Throwable) intent.getSerializableExtra("exception");
                        String pkg = intent.getStringExtra("pkg");
                        handleCrash(ex, pkg);
                    }
                    Intent downloadCompIntent = new Intent(appContext.getPackageName() + ".action.downloadcomp");
                    downloadCompIntent.setPackage(appContext.getPackageName());
                    downloadCompHandler.handleIntent(downloadCompIntent);
                    break;
                case 16:
                    // Re-checks busy state at run time, because new work may have arrived during
                    // the 5 second delay.
                    if (!isBusy()) {
                        DebugLog.d("LBService", "send unbind req");
                        Intent ubreq = new Intent(getPackageName() + ".action.unbindreq");
                        LBService.this.sendBroadcast(ubreq);
                    }
                    break;
                case 15:
                    // Stops only if still idle after 10 seconds; otherwise nothing happens, and
                    // the next release of work schedules a new check.
                    if (!isBusy()) {
                        DebugLog.d("LBService", "nothing to do, quit");
                        LBService.this.stopSelf();
                    }
                    break;
                case 18:
                    taskHandler.handleIntent((Intent) msg.obj);
                    break;
                case 11:
                    downloadHandler.handleIntent((Intent) msg.obj);
                    break;
                case 10:
                    downloadCompHandler.handleIntent((Intent) msg.obj);
                    break;
                default:
                    break;
            }

            // The idle checks took no count and added no tag, so they must not release either.
            if (msg.what == 15 || msg.what == 16) {
                return;
            }

            // Delayed messages release their tag; intent messages release the count that
            // sendIntentMessage took.
            if (msg.arg2 == 1) {
                removeBusyMessage(LBService.this, msg.what);
            } else {
                onFailure(LBService.this);
            }
        }
    }

    /**
     * Returned from onBind; getService gives in-process clients a direct reference to the running
     * service.
     */
    public class DownloadHelper extends IDownloadComponent.Stub {
        public LBService getService() {
            return LBService.this;
        }

        @Override
        public void empty() {
        }
    }

    @Override
    public Resources getResources() {
        return FragmentCallback.getResources(LBService.this);
    }

    @Override
    public synchronized void onSuccess(Object o) {
        // The log shows the combined busy total, counter plus tags; for example, a count of 1 and
        // one tag log 2.
        busyCount++;
        DebugLog.d("LBService", "add o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    public synchronized void addBusyMessage(Object o, int what) {
        // The tag is the caller's class name followed by the code, so the same code from different
        // classes counts separately.
        String tag = o.getClass().getName() + String.valueOf(what);
        busyMessages.add(tag);
        DebugLog.d("LBService", "add msg=" + tag + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    public synchronized void removeBusyMessage(Object o, int what) {
        String tag = o.getClass().getName() + String.valueOf(what);
        // Removing a tag that is not present does nothing and schedules no idle check.
        if (busyMessages.contains(tag)) {
            busyMessages.remove(tag);
            DebugLog.d("LBService", "remove msg=" + tag + ", busyCount=" + (busyCount + busyMessages.size()));
            if (!isBusy()) {
                sendDelayedMessage(this, 16, 5000);
                sendDelayedMessage(this, 15, 10000);
            }
        }
    }

    @Override
    public synchronized void onFailure(Object o) {
        // Every release re-runs the idle test; for example, a count going from 1 to 0 with no tags
        // schedules the unbind at 5 s and the stop at 10 s.
        busyCount--;
        DebugLog.d("LBService", "remove o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
        if (!isBusy()) {
            sendDelayedMessage(this, 16, 5000);
            sendDelayedMessage(this, 15, 10000);
        }
        return;
    }

    public boolean isBusy() {
        // Busy while any count is outstanding or any delayed message tag remains.
        return busyCount > 0 || !busyMessages.isEmpty();
    }

    /**
     * Runs on the handler thread; it rate-limits crashes, builds the report in memory or in a
     * file, takes a busy count, and starts the upload thread, which releases that count when it
     * ends.
     */
    private void handleCrash(Throwable ex, String pkg) {
        try {
            Log.e("LBService", "handleCrashEvent, apkInfo = " + pkg + ", ex = " + ex);
            GameUtil.getInstance().setContext(appContext);
            long current = System.currentTimeMillis();
            SharedPreferences sp = appContext.getSharedPreferences("logtime", Context.MODE_PRIVATE);
            long last = sp.getLong("lastTime", 0);
            DebugLog.d("LBService", "current=" + current / 1000 + ", last=" + last / 1000);
            long sub = current - last;
            // A crash is skipped when it comes 15000 ms or less after the previous one; for
            // example, last at 100000 and current at 110000 gives 10000, so it is skipped.
            if (sub > 15000) {
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong("lastTime", current);
                ed.commit();
            } else {
                DebugLog.d("LBService", "too short interval: " + sub / 1000);
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong("lastTime", current);
                ed.commit();
                return;
            }
            // The previous upload still reads the shared fields below, so it must finish first.
            if (uploadThread != null) {
                uploadThread.join();
            }
            dumpFilePath = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String date = sdf.format(new Date(current));
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // 日志文件名：主渠道号_子渠道号_apk版本_崩溃应用信息.log
            logFileName = bundle.getInt("MainChId") + "_" + bundle.getInt("SubChId") + "_"
                    + DualaidApkInfoUser.getApkVersion(appContext) + "_" + pkg + ".log";
            // Set before the report is built, because writeDeviceInfo prints this value.
            apkInfo = pkg;
            // The log is first kept in memory. It is written to the app's files only if building
            // it failed.
            captureCrashLog(ex);
            // A null report means captureCrashLog failed, so the same content is written to a file
            // that the upload reads instead.
            if (crashLogContent == null) {
                dumpCrashToSdcard(ex);
            }
            // Keeps the service busy until UploadThread calls onFailure with the same exception in
            // its finally block.
            onSuccess(ex);
            startUploadThread(null, ex);
        } catch (Exception e) {
            DebugLog.d("LBService", "e=" + e);
        }
    }

    /**
     * Fills crashLogContent with device details, a blank line and the stack trace; any failure in
     * that part leaves it null.
     */
    private void captureCrashLog(Throwable ex) {
        try {
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(writer);
            writeDeviceInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
            crashLogContent = writer.toString();
            // 崩溃堆栈涉及推送组件时，禁用该组件并记录禁用前后的状态
            try {
                // For each listed class name found in the report, it appends the component's state
                // before and after disabling it; for example, two matches add two such lines.
                if (!TextUtils.isEmpty(crashLogContent)) {
                    String[] componentNames = new String[]{
                            "com.xiaomi.mipush.sdk.MessageHandleService",
                            "com.xiaomi.push.service.receivers.NetworkStatusReceiver",
                            "com.xiaomi.push.service.receivers.PingReceiver",
                            "com.galtenor.kxqp.push.xiaomi.MyPushMessageReceiver",
                            "com.galtenor.kxqp.push.huawei.MyPushMessageReceiver",
                    };
                    Context context = getApplicationContext();
                    for (int i = 0; i < componentNames.length; i++) {
                        if (crashLogContent.contains(componentNames[i])) {
                            StringBuffer newBuffer = new StringBuffer().append(crashLogContent);
                            newBuffer.append("======" + componentNames[i]);
                            newBuffer.append(" B: " + ComponentUtils.getComponentState(context, componentNames[i]));
                            ComponentUtils.disableComponent(context, new ComponentName(context, componentNames[i]));
                            newBuffer.append(" A: " + ComponentUtils.getComponentState(context, componentNames[i]) + "\n");
                            crashLogContent = newBuffer.toString();
                        }
                    }
                }
            } catch (Throwable th) {
                Log.e("LBService", "dumpToBuffer has exception: " + th.getMessage());
            }
        } catch (Exception e) {
            Log.e("LBService", "Buffer dump crash info failed:" + e);
            crashLogContent = null;
        }
    }

    /**
     * Writes the same content as captureCrashLog to the logs directory of the app's own files, as
     * it holds the user id.
     */
    private void dumpCrashToSdcard(Throwable ex) throws IOException {
        PrintWriter pw = null;
        String logDir = appContext.getFilesDir().getPath() + "/logs/";
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(logDir + logFileName);
        // Canonical paths resolve any parent-directory parts coming from the package name inside
        // logFileName, and the file is written only if it still lies inside the logs directory.
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            Log.w("LBService", "invalid log file name,skip dump exception");
            return;
        }

        // Recorded before writing, so a later successful upload deletes this path even if the
        // write failed partway.
        dumpFilePath = file.getPath();
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writeDeviceInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            Log.e("LBService", "dump crash info failed:" + e);
            e.printStackTrace();
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Prints, one item per line: timestamp, game name, channel ids as main,sub,
     * versionName_versionCode_first apk version, user info, the GameJNI.c() value, release_sdk,
     * then manufacturer, brand, model and CPU ABI.
     */
    private void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        long current = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        String date = sdf.format(new Date(current));
        pw.println(date);
        SharedPreferences mSharePrefs = appContext.getSharedPreferences("gameInfo",
                Context.MODE_PRIVATE);
        // An empty or null package name is printed as none_0.
        String gameName = apkInfo;
        if (TextUtils.isEmpty(gameName)) {
            gameName = "none_0";
        }
        pw.println(gameName);
        if (gameName != null) {
            String gameVersion = mSharePrefs.getString(gameName, null);
        }
        ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        int MainChId = bundle.getInt("MainChId");
        int SubChId = bundle.getInt("SubChId");
        pw.print(MainChId);
        pw.print(",");
        pw.println(SubChId);
        final PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        pw.print(info.versionName);
        pw.print('_');
        pw.print(info.versionCode);
        pw.print('_');
        pw.println(DualaidApkInfoUser.getFirstApkVersion(appContext));
        String userInfo = buildUserInfo(appContext);
        pw.println(TextUtils.isEmpty(userInfo) ? "null" : userInfo);
        pw.println(GameJNI.c());
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);
        pw.print("V: ");
        pw.println(Build.MANUFACTURER);
        pw.printf("B: ");
        pw.println(Build.BRAND);
        pw.print("M: ");
        pw.println(Build.MODEL);
        pw.println(Build.CPU_ABI);
    }

    /**
     * 构建userInfo，格式为 用户Id_手机系统版本_手机基带版本_VIP值，
     * 存在扩展应用时再附加其包名和版本号。
     */
    private String buildUserInfo(Context context) {
        // Any exception is swallowed and returns whatever was appended up to that point, possibly
        // an empty string, which writeDeviceInfo prints as null.
        StringBuilder res = new StringBuilder();
        try {
            SharedPreferences prefs = context.getSharedPreferences("userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String userId = prefs.getString("uid", null);
            // A missing uid appends the text null.
            res.append(userId);
            res.append("_" + PhoneInfoUser.getSystemVersion(context));
            res.append("_" + PhoneInfoUser.getBasebandVersion(context));

            boolean vip = false;
            boolean kxtsUser = false;
            if (context != null) {
                vip = PayUtil.isVipUser(context) || VipManager.checkVip(context, false);
                kxtsUser = PayUtil.isKxtsUser(context, true, false);
            }
            // Reused for the VIP field, which stays null and prints as null when the user is
            // neither VIP nor kxts.
            userId = null;
            // vip开启或者是kxts用户就加入vip显示
            if (vip) {
                userId = SpAesUtil.getInstance().getUserId(context);
                if (TextUtils.isEmpty(userId) || TextUtils.equals(userId, "0")) {
                    if (kxtsUser) {
                        userId = "-1";
                    }
                }
            } else if (kxtsUser) {
                userId = "-1";
            }
            // Example: uid 42, not VIP, kxts user gives 42_<system>_<baseband>_-1.
            res.append("_" + userId);
            String pkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            // The package and version code are appended only when that package reports a version
            // code above 0.
            if (!TextUtils.isEmpty(pkg)) {
                int versionCode = GameUtil.getInstalledVersionCode(context, pkg);
                if (versionCode > 0) {
                    res.append("_" + pkg);
                    res.append("_" + versionCode);
                }
            }
        } catch (Exception e) {
        }
        return res.toString();
    }

    /**
     * The thread reads the shared crash fields directly, so handleCrash joins it before they are
     * changed.
     */
    private void startUploadThread(Thread t, Throwable e) {
        uploadThread = new UploadThread(t, e);
        uploadThread.start();
    }

    /**
     * Uploads the current crash report in the background, falls back to a file on failure, and
     * releases the busy count in every case.
     */
    class UploadThread extends Thread {

        Thread sourceThread;
        Throwable crashException;
        boolean running;
        boolean uploadSuccess;

        public UploadThread(Thread t, Throwable e) {
            running = true;
            uploadSuccess = false;
            sourceThread = t;
            crashException = e;
        }

        @Override
        public void run() {
            int retry = 0;
            Exception errorInfo = null;
            try {
                while (true) {
                    // Makes at most two attempts: retry becomes 1 and then 2, and the third loop
                    // raises it to 3 without trying, then throws the last error.
                    if (retry++ < 2) {
                        try {
                            Log.e("LBService", "try " + logFileName + " (" + retry + ")");
                            uploadCrashLog();
                            break;
                        } catch (Exception e) {
                            errorInfo = e;
                            DebugLog.d("LBService", "run has exception =" + e);
                        }
                    }
                    if (retry > 2) {
                        if (errorInfo == null) {
                            errorInfo = new Exception();
                        }
                        throw errorInfo;
                    }
                }
            } catch (Exception e) {
                Log.e("LBService", "FileUploadThread: UploadFile " + logFileName + " failed!");
                try {
                    // A file is written only if none exists yet, so the report survives a failed
                    // upload.
                    if (dumpFilePath == null) {
                        dumpCrashToSdcard(crashException);
                    }
                } catch (Exception ex) {
                    DebugLog.d("LBService", "dumpExceptionToSDCard failed");
                }
            } finally {
                // A successful upload removes the local copy, so files stay only for crashes that
                // were not sent.
                if (uploadSuccess) {
                    if (dumpFilePath != null) {
                        DebugLog.d("LBService", "delete file " + dumpFilePath);
                        File file = new File(dumpFilePath);
                        file.delete();
                    }
                }
                // Balances the onSuccess in handleCrash, so the service can become idle once the
                // upload ends.
                onFailure(crashException);
            }
        }

        void uploadCrashLog() throws IOException {
            String targetUrl = CommonData.CRASH_LOG_URL;

            // VIP users post to a separate address.
            boolean vip = PayUtil.isVipUser(appContext) || VipManager.hasVip(appContext);
            if (vip) {
                targetUrl = CommonData.CRASH_LOG_URL_VIP;
            }
            StringBuilder sb = new StringBuilder(targetUrl);
            try {
                // URLEncoder turns spaces into plus signs, so they are replaced with %20; for
                // example, the model Pixel 7 becomes Pixel%207.
                sb.append("?&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
                sb.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
                sb.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
            } catch (Exception e) {
            }
            URL url = new URL(sb.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "**FileUploadThread**";

            byte[] buffer = new byte[4096];
            int length = 0;
            int responseCode;

            DataOutputStream ds = null;
            InputStream fc = null;
            // Chunked mode streams the body in 4096-byte chunks without knowing its length in
            // advance.
            connection.setChunkedStreamingMode(4096);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary="+boundary);
            try {
                ds = new DataOutputStream(connection.getOutputStream());
                // Writes a single multipart part: the boundary line, a disposition header with
                // logFileName as the file name, a blank line, the content, a CRLF, and the closing
                // boundary with two trailing hyphens.
                ds.writeBytes(twoHyphens + boundary + end);
                ds.writeBytes("Content-Disposition: form-data; "
                        + "name=\"uploadedfile\";filename=\""
                        + logFileName + "\"" + end);
                ds.writeBytes(end);
                // The in-memory report takes priority over the file.
                if (crashLogContent != null) {
                    fc = new ByteArrayInputStream(crashLogContent.getBytes("UTF-8"));
                } else if (dumpFilePath != null) {
                    fc = new FileInputStream(new File(dumpFilePath));
                } else {
                    fc = null;
                }

                // Copies up to 4096 bytes at a time until read returns 0 or less.
                length = fc.read(buffer, 0, 4096);
                while (length > 0) {
                    ds.write(buffer, 0, length);
                    length = fc.read(buffer, 0, 4096);
                }
                ds.writeBytes(end);
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();
                responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();
                // Only HTTP 200 counts as success; any other code throws, so run makes another
                // attempt.
                uploadSuccess = (responseCode == HttpURLConnection.HTTP_OK) ? true : false;
                DebugLog.d("LBService", "responseCode:" + responseCode + " responseMessage:" + responseMessage);
                if (!uploadSuccess) {
                    throw new IOException("responseCode:" + responseCode);
                }
            } finally {
                try {
                    if (fc != null) {
                        fc.close();
                    }
                    if (ds != null) {
                        ds.close();
                    }
                } catch (Exception e) {
                }
                // The connection is closed whether the upload succeeded or failed.
                connection.disconnect();
            }
        }

    }

    /** A download of the shared download helper has ended. */
    @Override
    public void onError(Object obj) {
        // Goes through onFailure, so once nothing else holds the service busy, the unbind and stop
        // messages are scheduled.
        onFailure(obj);
    }
}
