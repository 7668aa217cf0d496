/*
 * Decides how to launch an app inside the host's virtual environment and, when needed, copies or
 * downloads its APK first. The public entry points store the request in static pending fields,
 * then handleSelfInternal may ask for storage and phone-state permissions before
 * checkNeedReInstallAsync sorts the app into a numeric result code and delivers it on the main
 * thread. The handler for that code either downloads an ARM build (downloadThenInstall), starts
 * from an existing path, or prepares the APK with resolveApkPath, then starts it through PlatSdk
 * and saves the path with recordAppPath. showInstallDialog runs a separate static progress dialog
 * that a main-looper Handler advances once per second. All state is static, so there is one
 * pending request, one dialog and one install flag for the whole process.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.ShortCutActivity;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.view.AttachTrackingDialog;
import com.galtenor.kxqp.yingyongbao.ui.view.DownProgress;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理应用启动逻辑
 */
public class InstallHandler {
    
    /** 安装中状态 */
    private static boolean installing = false;
    /**
     * Maps a package to the Context that started its download. A second tap from the same Context
     * is ignored while the entry exists. The entry is removed on download success or failure, and
     * a different Context for the same package overwrites it.
     */
    private static Map<String, Context> donwloadingContexts = new HashMap<>();
    /**
     * Last request given to handleSelfWithExtra, replayed by handleSelfAfterPermission. Each new
     * call overwrites all five fields.
     */
    private static String pendingPackage;
    /**
     * Holds the userId argument of the stored request, not a separate action value.
     */
    private static int pendingAction;
    private static int pendingExtra;
    private static StatusListener pendingCallback;
    private static PermissionCallback pendingPermissionCallback;
    
    // ==================== 公开业务方法 ====================
    
    /**
     * 异步检查应用是否需要重新安装
     *
     * @param context  Context对象
     * @param pkg      应用包名
     * @param userId   用户ID
     * @param listener 处理结果回调，在主线程回调
     */
    public static void checkNeedReInstallAsync(final Context context, final String pkg, final int userId, final HandleResultListener listener) {
        // A null context returns with no callback, so the listener never hears back for this call.
        if (context == null) {
            android.util.Log.e("InnerHandleUtil", "checkNeedReInstall: context is null");
            return;
        }

        // 使用串行线程执行
        ThreadPoolManager.executeSerialThenComputation(new Runnable() {
            @Override
            public void run() {
                // checkNeedReInstall posts every result it produces to the main thread itself, so
                // listeners run on the main thread even though the check runs here.
                checkNeedReInstall(context, pkg, userId, listener);
            }
        });
    }

    /**
     * 检查应用是否需要重新安装
     *
     * @param context Context对象
     * @param pkg  应用包名
     * @param userId  用户ID
     * @param listener 处理结果回调
     */
    private static void checkNeedReInstall(final Context context, final String pkg, final int userId, final HandleResultListener listener) {
        // Looks up the app for this user through the proxy. The result can be null, and each later
        // use checks for that before reading sourceDir.
        ApplicationInfo applicationInfo = PackageManagerProxy.getInstance().getApplicationInfo(userId, pkg, 0);
        String apkPath = GameUtil.resolveInstalledApk(context, pkg);
        // The ARM32-only check reads the APK path that GameUtil resolves for the package on the
        // device, not the per-user sourceDir above.
        boolean checkIsOnlyArm32 = Arm64Utils.isArm32Type(context, pkg, apkPath);
        DebugLog.log("InnerHandleUtil", "checkNeedReInstall: checkIsOnlyArm32 = " + checkIsOnlyArm32
                + ", " + pkg + ", " + (applicationInfo != null ? applicationInfo.sourceDir : null));
        // The ARM32-only branch runs only with a listener. Without one, or for other apps, control
        // falls through to the copied-app and outside-app checks below.
        if (checkIsOnlyArm32 && listener != null) {
            if (applicationInfo != null && new File(applicationInfo.sourceDir).exists()) {
                // A sourceDir that does not contain the host package name lies outside the host's
                // own storage, so the result is 7. If it does contain the name, the copied-app
                // logic below decides.
                if (!applicationInfo.sourceDir.contains(context.getPackageName())) {
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHandleResult(7);
                        }
                    });
                    return;
                }
                // 内部安装的，继续其他逻辑
            } else {
                // ARM32-only app with no usable sourceDir: 8 if the package is installed on the
                // device, 4 for the one hard-coded package, and for any other package no callback
                // at all.
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (GameUtil.isAppInstalled(context, pkg)) {
                            listener.onHandleResult(8);
                        } else if (TextUtils.equals(pkg, "com.tencent.mm")) {
                            listener.onHandleResult(4);
                        }
                    }
                });
                return;
            }
        }
        // Packages in innerPackages are run from a copy: one path under the host's data area and
        // one on external storage. Their relation decides codes 1, 2, 3, 4 and 5.
        if (AppConstants.innerPackages.contains(pkg)) {
            DebugLog.log("InnerHandleUtil", "checkNeedReInstall: handle inner app");
            // 拷贝的应用
            String dataApkPath = Arm64Utils.getInnerApkPath(context, pkg);
            File dataApkFile = new File(dataApkPath);
            String sdApkPath = Arm64Utils.getExternalApkOrJarPath(context, pkg);
            final File sdApkFile = new File(sdApkPath);
            // The registered sourceDir is already the data copy, so only a newer external copy
            // matters: 2 if one was copied, otherwise 6. With a null listener nothing is checked
            // or reported.
            if (applicationInfo != null && dataApkPath.equals(applicationInfo.sourceDir)) {
                boolean copyResult = false;
                if (listener != null) {
                    DebugLog.log("InnerHandleUtil", "checkNeedReInstall: sdApkFile " + sdApkFile.exists());
                    // Runs synchronously on the current thread. If it returns true, it has already
                    // posted result 2.
                    copyResult = copyNewerApkFromSdCard(sdApkFile, context, dataApkFile, pkg, dataApkPath, sdApkPath, listener);
                    if (copyResult) {
                        // 回调已在copyNewerApkFromSdCard中调用
                        return;
                    }
                    // 无法处理的都回调
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHandleResult(6);
                        }
                    });
                }
            } else {
                // Not yet registered at the data path, so the file checks move to the computation
                // pool. Data APK missing with storage access and external APK present gives 1.
                // Missing otherwise gives 3 for a dual-arch build, else 4. Data APK present gives
                // 2 after a newer external copy, else 5.
                ThreadPoolManager.executeComputation(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log("InnerHandleUtil", "run: dataApkFile.exists() = " + dataApkFile.exists());
                        if (!dataApkFile.exists()) {
                            if (GlobalConfigManager.hasStorageAccess(context) && sdApkFile.exists()) {
                                if (listener != null) {
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onHandleResult(1);
                                        }
                                    });
                                    return;
                                }
                            } else {
                                // Held in a final local because the main-thread Runnable below
                                // captures it.
                                final boolean isDualArchType = Arm64Utils.isDualArchType(context, pkg, GameUtil.getInstance().getInstalledApkPath(pkg));
                                if (listener != null) {
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onHandleResult(isDualArchType ? 3 : 4);
                                        }
                                    });
                                    return;
                                }
                            }
                        } else {
                            // 有拷贝的应用
                            boolean copyResult = copyNewerApkFromSdCard(sdApkFile, context, dataApkFile, pkg, dataApkPath, sdApkPath, listener);
                            if (copyResult) {
                                // 回调已在copyNewerApkFromSdCard中调用
                                return;
                            }
                            // Only reached when no newer external copy was applied, so the
                            // existing data APK is used as is (code 5).
                            if (listener != null) {
                                ThreadPoolManager.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onHandleResult(5);
                                    }
                                });
                                return;
                            }
                        }
                    }
                });
            }
        } else {
            // Packages not in innerPackages: no existing sourceDir gives 7 when needsArm64Install
            // says so, else 8. An existing sourceDir gives 6 inside the host's storage and 7
            // outside it.
            DebugLog.log("InnerHandleUtil", "checkNeedReInstall: handle outer app");
            // 外app
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (applicationInfo == null || !new File(applicationInfo.sourceDir).exists()) {
                            if (Arm64Utils.needsArm64Install(context, pkg)) {
                                listener.onHandleResult(7);
                            } else {
                                listener.onHandleResult(8);
                            }
                        } else {
                            // Example: a sourceDir under the host package's directory contains its
                            // package name and yields 6. A path under the system app directory
                            // yields 7.
                            listener.onHandleResult(applicationInfo.sourceDir.contains(context.getPackageName()) ? 6 : 7);
                        }
                    }
                }
            });
        }
    }

    /**
     * 检查并更新app，sdcard中的apk版本更新时拷贝到内部目录
     * @return 已拷贝并回调时返回true
     */
    private static boolean  copyNewerApkFromSdCard(File sdApkFile, Context context, File dataApkFile, String pkg, String dataApkPath
            , String sdApkPath, HandleResultListener listener) {
        // Returns true only when the external APK exists, its versionCode is higher than the data
        // copy's, and a listener exists. Example: external 12 and data 10 copies the file and
        // posts 2. With a null listener the copy still happens but the method returns false.
        DebugLog.log("InnerHandleUtil", "run: sdApkFile.exists() = " + sdApkFile.exists());
        if (sdApkFile.exists()) {
            final int apkVersionInSdCard = GameUtil.getApkVersionCode(context, sdApkFile.getAbsolutePath());
            int versionCode = GameUtil.getApkVersionCode(context, dataApkFile.getAbsolutePath());
            DebugLog.log("InnerHandleUtil", "run: apkVersionInSdCard = " + apkVersionInSdCard
                    + ", " + versionCode);
            // Equal or lower external versions are never copied, so a downgrade on external
            // storage is ignored.
            if (apkVersionInSdCard > versionCode) {

                // The copy target comes from getUseDataDir and may differ from dataApkPath. When
                // it does, the old data APK is deleted after the copy, so only the new file
                // remains.
                String copiedPath = Arm64Utils.getUseDataDir(context, pkg);
                DebugLog.log("InnerHandleUtil", "run: copy new version apk from sdcard = " + copiedPath + ", " + dataApkPath);
                FileCopyUtil.copyFile(context, sdApkPath, copiedPath, true);
                if (!TextUtils.equals(copiedPath, dataApkPath)) {
                    FileUtil.deleteRecursively(dataApkFile);// 删除之前的apk
                }
                if (listener != null) {
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHandleResult(2);
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理启动自己的应用，安装应用，获取应用路径，进程路径，拉起进程
     *
     * @param context Context对象
     * @param pkg  应用包名
     * @param userId  用户ID
     * @param listener 处理结果回调
     */
    public static void handleSelf(Context context, String pkg, int userId, StatusListener listener, PermissionCallback retainedCallback) {
        // -1 means no extra flag. Permission checks are enabled because handleSelfWithExtra passes
        // true.
        handleSelfWithExtra(context, pkg, userId, listener, -1, retainedCallback);
    }

    /**
     * 继续执行handleSelfWithExtra流程，在权限授予后回调
     */
    public static void handleSelfAfterPermission(Context context) {
        // Replays the stored request with permission checks on again. If handleSelfWithExtra never
        // ran, the fields still hold their defaults (null package, user 0, null callbacks).
        DebugLog.log("InnerHandleUtil", "checkHandleSelfAfterRequestPermission: " + pendingPackage + ", " + pendingAction);
        handleSelfWithExtra(context, pendingPackage, pendingAction, pendingCallback, pendingExtra, pendingPermissionCallback);
    }

    /**
     * 启动自己的应用，可设置额外标志
     *
     * @param context Context对象
     * @param pkg  应用包名
     * @param userId  用户ID
     * @param listener 处理结果回调
     * @param extra    额外标志（-1表示无）
     */
    public static void handleSelfWithExtra(Context context, String pkg, int userId, StatusListener listener, int extra, PermissionCallback retainedCallback) {
        // Stored before any work, so a flow interrupted for permissions can be resumed by
        // handleSelfAfterPermission with the same arguments.
        pendingPackage = pkg;
        pendingAction = userId;
        pendingCallback = listener;
        pendingExtra = extra;
        pendingPermissionCallback = retainedCallback;
        handleSelfInternal(context, pkg, userId, listener, extra, true, retainedCallback);
    }
    
    // ==================== 内部业务方法 ====================

    /**
     * 处理启动自己的应用，可设置额外标志
     *
     * @param context       Context对象
     * @param pkg        应用包名
     * @param userId        用户ID
     * @param listener        处理结果回调
     * @param extra           额外标志
     * @param previousResult  是否检查权限
     */
    public static void handleSelfInternal(final Context context, final String pkg, final int userId, final StatusListener listener, final int extra,
                                          boolean previousResult, final PermissionCallback rvc) {
        // previousResult true allows the permission checks. Every continuation from those checks
        // re-enters with false, so one launch asks at most once per permission before it reaches
        // the classification step.
        DebugLog.log("InnerHandleUtil", "checkHandleSelf: " + pkg + ", " + userId + ", " + Thread.currentThread().getName());
        boolean isShortCutActivity = context instanceof ShortCutActivity;
        // Launches from ShortCutActivity set the launching flag and always skip the permission
        // checks.
        if (isShortCutActivity) {
            ShortCutActivity.setLaunchingApp(true);
            previousResult = false;
        }
        // Permission checks run only when AppListHelper reports the app list is not yet readable.
        boolean needSetPermission = previousResult && !AppListHelper.isReadAppList(context);
        if (needSetPermission) {
            // 检查存储权限
            if (!GlobalConfigManager.checkExternalStorage(context, false)) {
                // The stored request time defaults to 0, so on first use the gap is huge and the
                // request goes ahead.
                long storageTime = PrefsHelper.getLong(context,"user_phone_info","permission_storage",0L);
                // 172800000 ms is 48 hours. Math.abs means a stored time in the future also counts
                // as recent. Example: a request made 10 hours ago gives 36000000, which is below
                // the limit, so the request is skipped and the launch continues directly.
                boolean needRequesStorage = Math.abs(System.currentTimeMillis()-storageTime) < 172800000L ? false : true;
                if(needRequesStorage){
                    // Grant and denial both resume the launch with checks off, so a refused
                    // permission never blocks starting the app.
                    PermissionRequester.requestStoragePermissions(context, 4, new PermissionRequester.PermissionRequestCallback() {
                        @Override
                        public void onGranted() {
                            android.util.Log.d("InnerHandleUtil", "onPermissionGranted: ");
                            handleSelfInternal(context, pkg, userId, listener, extra, false,rvc);
                        }

                        @Override
                        public void onDenied(){
                            android.util.Log.d("InnerHandleUtil", "onPermissionDenied: ");
                            handleSelfInternal(context, pkg, userId, listener, extra, false, rvc);
                        }
                    });
                }else{
                    android.util.Log.d("InnerHandleUtil", "time not 48");
                    handleSelfInternal(context, pkg, userId, listener, extra, false,rvc);
                }
                // Always stops here, because the launch continues from the callback or the direct
                // re-entry above.
                return;
            }

            // 检查读取手机信息权限
            String oaid = DualaidApkInfoUser.getOAID(context);
            android.util.Log.d("InnerHandleUtil", "oaid= "+oaid);
            // The phone-state request is considered only when ShareUtil wants the install dialog
            // and no OAID could be read.
            if (ShareUtil.getInstance().shouldShowInstallDialog(context) && TextUtils.isEmpty(oaid)) {
                long phoneTime = PrefsHelper.getLong(context,"user_phone_info","permission_read_phone_info",0L);
                boolean needRequesPhoneInfo = Math.abs(System.currentTimeMillis()-phoneTime) < 172800000L ? false : true;
                if(needRequesPhoneInfo){
                    boolean requestStarted = PermissionRequester.checkPhoneStatePermission(context, new PermissionRequester.PermissionRequestCallback() {
                        @Override
                        public void onGranted() {
                            android.util.Log.d("InnerHandleUtil", "onPermissionGranted: ");
                            handleSelfInternal(context, pkg, userId, listener, extra, false, rvc);
                        }

                        @Override
                        public void onDenied(){
                            android.util.Log.d("InnerHandleUtil", "onPermissionDenied: ");
                            handleSelfInternal(context, pkg, userId, listener, extra, false, rvc);
                        }
                    });
                    // If no request was started, there is no callback to wait for, so control
                    // falls through to classification in this same call.
                    if (requestStarted) {
                        return;
                    }
                } // end 时间判断
            }
        }
        // Resets the shared permission-handled flag before the classification below.
        PermissionRequester.setPermissionHandled(false);
        checkNeedReInstallAsync(context, pkg, userId, new HandleResultListener() {
            @Override
            public void onHandleResult(int handleResult) {
                DebugLog.log("InnerHandleUtil", "checkHandleSelf handleResult: " + handleResult);
                // Results are acted on when the caller is not a ShortCutActivity, is one that is
                // finishing, or the code is 6 or 7. A live ShortCutActivity with any other code
                // goes to the final else branch instead.
                if (!(context instanceof ShortCutActivity) || ((ShortCutActivity) context).isFinishing() ||
                        handleResult == 7 || handleResult == 6) {
                    if (handleResult == 4) {
                        // A one-element array lets the background Runnable replace the bean after
                        // refreshing config, since captured locals cannot be reassigned.
                        final ArmBean[] armBean = {Arm64Utils.findArmBean(context, pkg)};
                        DebugLog.log("InnerHandleUtil", "checkHandleSelf handleResult: armBean = " + armBean);
                        if (armBean[0] == null) {
                            // No bean and no network: a toast is shown and the listener is never
                            // called.
                            if(!VersionInfo.DeviceInfo.isNetworkAvailable(context)){
                                ToastUtil.showToast(context,context.getResources().getString(R.string.no_network_hint));
                                return;
                            }
                            ThreadPoolManager.executeComputation(new Runnable() {
                                @Override
                                public void run() {
                                    //主动拉取配置
                                    ServerConfigSync.pullGlobalConfigDefault(context);
                                    //重新获取armBean
                                    armBean[0] = Arm64Utils.findArmBean(context, pkg);
                                    // Still no bean after pulling the global config: the flow ends
                                    // silently, with no listener callback.
                                    if (armBean[0] == null) {
                                        return;
                                    }
                                    // The bean carries the clicked package and user into the
                                    // download dialog.
                                    armBean[0].setClickPkg(pkg);
                                    armBean[0].setUid(userId);
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The Runnable passed here is the success hook.
                                            // downloadThenInstall posts it to the main thread when
                                            // the download finishes.
                                            downloadThenInstall(armBean[0], context, userId, new Runnable() {
                                                @Override
                                                public void run() {
                                                    boolean apkInstallSuccess = Arm64Utils.checkApkInstallSuccess(context, pkg, Arm64Utils.getInnerApkPath(context, pkg));

                                                    DebugLog.log("InnerHandleUtil", "checkHandleSelf: forDownload " + listener + ", apkInstallSuccess = " + apkInstallSuccess);

                                                    // Only ResultListener and SimpleResultListener get
                                                    // 1001. A plain StatusListener gets nothing.
                                                    // apkInstallSuccess is computed only for the log.
                                                    if (listener instanceof ResultListener) {
                                                        ((ResultListener) listener).onResult(1001, pkg);
                                                    } else if (listener instanceof SimpleResultListener) {
                                                        listener.onStatus(1001);
                                                    }
                                                }

                                            }, pkg, rvc);
                                        }
                                    });
                                }
                            });
                            return;
                        }
                        armBean[0].setClickPkg(pkg);
                        armBean[0].setUid(userId);
                        // Same download path as above, taken straight away because a bean was
                        // already in the config.
                        downloadThenInstall(armBean[0], context, userId, new Runnable() {
                            @Override
                            public void run() {
                                boolean apkInstallSuccess = Arm64Utils.checkApkInstallSuccess(context, pkg, Arm64Utils.getInnerApkPath(context, pkg));

                                DebugLog.log("InnerHandleUtil", "checkHandleSelf: forDownload " + listener + ", apkInstallSuccess = " + apkInstallSuccess);

                                if (listener instanceof ResultListener) {
                                    ((ResultListener) listener).onResult(1001, pkg);
                                } else if (listener instanceof SimpleResultListener) {
                                    listener.onStatus(1001);
                                }
                            }

                        }, pkg, rvc);
                    } else if (handleResult == 6 || handleResult == 7) {
                        // Codes 6 and 7 mean a usable install already exists, so the app is
                        // started without copying.
                        ThreadPoolManager.executeComputation(new Runnable() {
                            @Override
                            public void run() {
                                boolean running = PlatSdk.getInstance().isRunning(context, pkg, userId);
                                DebugLog.log("InnerHandleUtil", "handleResult: running = " + running + ", " + listener + ", " + pkg + ", " + userId + ", " + extra + ", " + rvc);
                                // This reduces to: the listener is non-null and either rvc is
                                // given or the app is not running. Only a ResultListener then
                                // receives onResult(100, null). Example: rvc null and app already
                                // running gives no callback, but the start below still happens.
                                if ((running == false && rvc == null && listener != null) || (rvc != null && listener != null)) {
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener instanceof ResultListener) {
                                                ((ResultListener) listener).onResult(100, null);
                                            }
                                        }
                                    });
                                }
                                DebugLog.log("InnerHandleUtil", "computation: handleApp " + pkg + ", " + handleResult + ", " + userId + ", " + rvc);
                                if (rvc == null) {
                                    // Code 7 starts the APK GameUtil resolves on the device. Code
                                    // 6 starts the host's data copy.
                                    String finalApkPath = handleResult == 7 ?
                                            GameUtil.resolveInstalledApk(context, pkg) : Arm64Utils.getInnerApkPath(context, pkg);
                                    PlatSdk.getInstance().startAppByUid(context, finalApkPath, pkg, userId);
                                } else {
                                    // With a PermissionCallback, starting is left to the caller:
                                    // onReady runs on the main thread and startAppByUid is not
                                    // called here.
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            rvc.onReady();
                                        }
                                    });
                                }
                            }
                        });
                    } else {// 待安装处理
                        // The codes that reach this branch are 1, 2, 3, 5 and 8. A download
                        // already started for this package from the same Context blocks a second
                        // attempt.
                        if (donwloadingContexts.containsKey(pkg) && donwloadingContexts.get(pkg) == context) {
                            DebugLog.log("InnerHandleUtil", "handleResult: downloading " + pkg);
                            return;
                        }
                        // needReInstallApp is false only for 7, which never reaches this branch,
                        // so here it is true and a ResultListener gets onResult(1001, pkg).
                        final boolean needReinstallApp = needReInstallApp(handleResult);
                        if (listener != null) {
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener instanceof ResultListener) {
                                        DebugLog.log("InnerHandleUtil", "checkHandleSelf: apkInstallSuccess = " + Arm64Utils.checkApkInstallSuccess(context, pkg, Arm64Utils.getInnerApkPath(context, pkg)) + ", needReInstallApp = " + needReinstallApp);
                                        ((ResultListener) listener).onResult( !needReinstallApp ? 100 : 1001, needReinstallApp ? pkg : null);
                                    } else if (listener instanceof SimpleResultListener) {
                                        // A SimpleResultListener is told 1001 for every code here
                                        // except 8.
                                        if (handleResult != 8) {
                                            listener.onStatus(1001);
                                        }
                                    }
                                }
                            });
                        }
                        ThreadPoolManager.executeComputation(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.log("InnerHandleUtil", "checkHandleSelf: installApp = " + installing);
                                // The static flag drops an install request that arrives while
                                // another is preparing. It is cleared after the start or the
                                // onReady handoff.
                                if (installing) {
                                    return;
                                }
                                installing = true;
                                // Copies or selects the APK for the code, registers it with
                                // PlatSdk and saves the path before the start below.
                                final String apkPath = resolveApkPath(context, pkg, handleResult, userId);
                                DebugLog.log("InnerHandleUtil", "checkHandleSelf: = " + apkPath);
                                if (rvc == null) {
                                    PlatSdk.getInstance().startAppByUid(context, apkPath, pkg,  userId);
                                } else {
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            rvc.onReady();
                                        }
                                    });
                                }
                                installing = false;
                            }
                        });
                    }
                } else {
                    // 快捷方式无法处理
                    if (listener instanceof ResultListener) {
                        // The launching flag is cleared so the shortcut screen can be used again,
                        // and the caller receives 1002. Other listener types get nothing.
                        ShortCutActivity.setLaunchingApp(false);
                        ((ResultListener) listener).onResult(1002, null);
                    }
                }
            }
        });
    }

    /**
     * 下载应用的，下载完则安装
     */
    private static void downloadThenInstall(final ArmBean armBean, final Context context, final int userId, Runnable runnable, String pkg, final PermissionCallback rvc) {
        // A repeat call for the same package and Context is ignored until the entry is removed on
        // success or failure.
        if (donwloadingContexts.containsKey(pkg) && donwloadingContexts.get(pkg) == context) {
            DebugLog.log("InnerHandleUtil", "forDownload: double click " + pkg + ", " + userId);
            return;
        }
        donwloadingContexts.put(pkg, context);
        Arm64Utils.getInstance().showDialogForDownloadArmApp(context, armBean, false, false, new Arm64Utils.ProgressCallback() {

            @Override
            public void onSuccess() {
                DebugLog.log("InnerHandleUtil", "forDownload onSuccess: ");
                // The success hook is queued on the main thread before the install work is
                // submitted, and nothing makes it wait for that work.
                ThreadPoolManager.postToMain(runnable);
                ThreadPoolManager.executeComputation(new Runnable() {
                    @Override
                    public void run() {
                        String apkPath = Arm64Utils.getInnerApkPath(context, pkg);
                        DebugLog.log("InnerHandleUtil", "forDownload makeAppCacheNew: " + apkPath + ", " + userId);
                        // The entry is removed only once the background install starts, so taps
                        // during the download dialog stay blocked.
                        if (donwloadingContexts.containsKey(pkg)) {
                            donwloadingContexts.remove(pkg);
                        }
                        // Registers the downloaded data copy with true for the flag that
                        // resolveApkPath computes as is64bitApp, then saves its path.
                        boolean startSuccess = PlatSdk.getInstance().startAppForUid(context, apkPath, true, userId);
                        recordAppPath(context, userId, pkg, apkPath, startSuccess);
                        if (rvc == null) {
                            PlatSdk.getInstance().startAppByUid(context, apkPath, pkg,  userId);
                        } else {
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    rvc.onReady();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(String info) {
                DebugLog.log("InnerHandleUtil", "forDownload onFailed: info = " + info + ", " + pkg + ", " + userId);
                if (donwloadingContexts.containsKey(pkg)) {
                    donwloadingContexts.remove(pkg);
                }
                // Only the "dialog_dismiss" failure closes a ShortCutActivity caller. Every
                // failure clears the download entry, so a retry is allowed.
                if (TextUtils.equals(info, "dialog_dismiss")) {//取消下载,加载框消失
                    if (context instanceof ShortCutActivity) {//从快捷方式调用,恢复shortcutActivity交互
                        final ShortCutActivity mShortCutActivity = (ShortCutActivity) context;
                        ShortCutActivity.setLaunchingApp(false);
                        mShortCutActivity.finish();
                    }
                }
            }

        });
    }

    /**
     * 处理应用的拷贝安装并获取应用路径
     *
     * @param context Context对象
     * @param pkg  应用包名
     * @param handleResult 处理结果
     * @param userId  用户ID
     * @return 应用APK路径
     */
    private static String resolveApkPath(Context context, String pkg, int handleResult, int userId) {
        // Starts from the APK GameUtil resolves, replaced by this user's sourceDir when that file
        // exists. Codes 1 and 2 then copy the external APK to the data path, 3 uses copyApkToData,
        // 5 takes the data path as is, and any other code keeps the installed path. Example: code
        // 8 with an existing sourceDir registers that sourceDir.
        DebugLog.log("InnerHandleUtil", "handleApp: " + pkg + ", " + handleResult + ", " + userId);
        String apkPath = GameUtil.resolveInstalledApk(context, pkg);
        ApplicationInfo applicationInfo = PackageManagerProxy.getInstance().getApplicationInfo(userId, pkg, 0);
        DebugLog.log("InnerHandleUtil", "handleApp: applicationInfo = " + applicationInfo);
        if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.sourceDir) && new File(applicationInfo.sourceDir).exists()) {
            apkPath = (applicationInfo.sourceDir);// 已安装的路径
        }

        switch (handleResult) {
            case 2:
            case 1: {
                apkPath = Arm64Utils.getInnerApkPath(context, pkg);
                FileCopyUtil.copyFile(context, Arm64Utils.getExternalApkOrJarPath(context, pkg), apkPath, true);
            }
            break;
            case 3:{
                apkPath = Arm64Utils.getInnerApkPath(context, pkg);
                FileCopyUtil.copyApkToData(context, pkg, true);
            }
            break;
            case 5: {
                apkPath = Arm64Utils.getInnerApkPath(context, pkg);
            }
            break;
        }
        File apkFile = new File(apkPath);
        DebugLog.log("InnerHandleUtil", "run: apkPath exits = " + apkFile.exists() + ", " + apkPath);
        // The path counts as 64-bit only when it contains the host package name, meaning it lies
        // in the host's own storage.
        boolean is64bitApp = apkPath.contains(context.getPackageName());
        DebugLog.log("InnerHandleUtil", "handleApp: makeAppCacheNew " + apkPath + ", " + userId + ", " + is64bitApp);

         // The start result only decides whether recordAppPath updates the saved path.
         boolean startResult = PlatSdk.getInstance().startAppForUid(context, apkPath, is64bitApp, userId);
        recordAppPath(context, userId, pkg, apkPath, startResult);
        return apkPath;
    }

    /**
     * 保存apk路径到配置文件
     *
     * @param context Context对象
     * @param userId  用户ID
     * @param pkg  应用包名
     * @param apkPath 应用APK路径
     * @param startResult 启动结果
     */
    public static void recordAppPath(Context context, int userId, String pkg, String apkPath, boolean startResult) {
        // The path is written only when registration succeeded, a saved entry exists for the
        // package and user, and the path changed. It then sets savepath to the new path and
        // dstatus to 1 in that user's app list file. Example: a saved external path and a new data
        // path trigger one write.
        GaltenorAppInfo exAppInfo = InitialData.getInstance(context).findAppInfo(-1, userId, pkg);
        DebugLog.log("InnerHandleUtil", "updateConfigFile: " + userId
                + ", " + pkg + ", " + apkPath + ", " + startResult + ", " + exAppInfo);
        if (startResult && exAppInfo != null && !TextUtils.equals(apkPath, exAppInfo.getPath())) {
            VersionManager versionMgr = VersionManager.getInstance();
            Map<String, String> vals = new HashMap<String, String>();
            vals.put("savepath", apkPath);
            vals.put("dstatus", String.valueOf(1));
            versionMgr.editAppListFile("", pkg, vals, versionMgr.getAppListPathById(userId));
            DebugLog.log("InnerHandleUtil", "updateConfigFile editAppListFileDetail : " + userId + ", " + pkg + ", " + apkPath);
        }
    }
    
    // ==================== 工具方法 ====================

    /**
     * 根据处理结果判断是否需要重新安装应用
     *
     * @param handleResult 处理结果
     * @return true如果需要重新安装，false如果不需要
     */
    private static boolean needReInstallApp(int handleResult) {
        // Every code except 7 counts as needing a reinstall.
        boolean needReinstallApp = true;
        DebugLog.log("InnerHandleUtil", "needReInstallApp: " + handleResult);
        if (handleResult == 7) {
            needReinstallApp = false;
        }
        return needReinstallApp;
    }

    
    // ==================== UI相关字段 ====================
    
    /** 应用安装对话框 */
    private static Dialog installDialog;

    /** 应用安装对话框进度 */
    private static DownProgress progressView;

    /** 进度计数 */
    private static int progressCount = 0;

    /** 进度更新Handler */
    private static Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each message 100 adds one tick and schedules the next one a second later while the
            // dialog is showing. A hidden or missing dialog resets the count to 0 and stops the
            // chain.
            super.handleMessage(msg);
            DebugLog.log("InnerHandleUtil", "handleMessage: msg.what = " + msg.what);
            switch (msg.what) {
                case 100: {
                    progressCount++;
                    DebugLog.log("InnerHandleUtil", "handleMessage: sProcess = " + progressCount + ", " + installDialog);
                    if (installDialog != null && installDialog.isShowing() && progressView != null) {
                        // Example: the 101st tick clamps the count to 100 and sends no further
                        // message, so the automatic progress stops at full.
                        if (progressCount > 100) {
                            progressCount = 100;
                            progressHandler.removeMessages(100);
                        } else {
                            // Pending ticks are cleared before a new one is sent, so only one
                            // one-second chain runs at a time.
                            progressHandler.removeMessages(100);
                            progressHandler.sendEmptyMessageDelayed(100, 1000);
                        }
                        progressView.setProgress(100, progressCount);
                    } else {
                        progressCount = 0;
                    }
                }
                break;
            }
        }
    };
    
    /** 当前处理的包名 */
    private static String dialogPackage;
    
    /** 对话框关联的Context */
    private static Context dialogContext;

    /**
     * 显示应用安装进度对话框
     *
     * @param context       Context对象
     * @param progress      进度（0-100）
     * @param currentPkg 当前安装的应用包名
     * @return 显示的Dialog对象
     */
    public static Dialog showInstallDialog(Context context, int progress, String currentPkg) {
        DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: progress = " + progress
                + ", " + dialogPackage + ", " + currentPkg + ", " + context);
        // A completion (100) for a package other than the one being shown, or when none is shown,
        // is ignored and returns null.
        if (progress == 100 && (dialogPackage == null || !TextUtils.equals(dialogPackage, currentPkg))) {
            DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: return null, " + dialogPackage + ", " + currentPkg);
            return null;
        }
        // A null context or a finishing Activity never shows a dialog, so the caller gets null.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: activity has finished");
            return null;
        }

        // 初始化Dialog
        DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: sDialog Status = " + (installDialog != null ? installDialog.isShowing() : null));
        if (installDialog != null && installDialog.isShowing()) {
            // The open dialog is replaced only when a ShortCutActivity caller meets a dialog owned
            // by something else, or the reverse. Matching callers reuse it.
            boolean isNewShortCutActivity = !(dialogContext instanceof ShortCutActivity) && (context instanceof ShortCutActivity);
            boolean isOldShortCutActivity = (dialogContext instanceof ShortCutActivity) && !(context instanceof ShortCutActivity);
            if (isNewShortCutActivity || isOldShortCutActivity) {
                DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: dismiss Dialog " + isNewShortCutActivity + ", " + isOldShortCutActivity);
                try {
                    // The dismiss listener is removed first so it does not clear state that this
                    // method is about to reset.
                    installDialog.setOnDismissListener(null);
                    installDialog.dismiss();
                } catch (Exception e) {
                    android.util.Log.e("InnerHandleUtil", "showDialogForInstallApp: has exception = " + e.getMessage());
                }
                installDialog = null;
                progressHandler.removeMessages(100);
                // When a non-shortcut caller takes over from a ShortCutActivity, that shortcut
                // screen is finished unless it is already finishing, and its launching flag is
                // cleared.
                if (isOldShortCutActivity && dialogContext != null && dialogContext instanceof ShortCutActivity) {
                    ShortCutActivity shortCutActivity = (ShortCutActivity) dialogContext;
                    if (shortCutActivity != null) {
                        if (!shortCutActivity.isFinishing()) {
                            ShortCutActivity.setLaunchingApp(false);
                            shortCutActivity.finish();
                            DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: finish shortcutActivity");
                        }
                    } else if (dialogContext != null && dialogContext instanceof Activity) {
                        ((Activity) dialogContext).finish();
                        DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: finish activity " + dialogContext);
                    }
                }
            }
        }
        if (installDialog == null) {
            // The new dialog's owner is remembered so the next call can compare caller types.
            dialogContext = context;
            if (context == null) return null;
            installDialog = new AttachTrackingDialog(context, R.style.pop_custom_dialog_theme);
            View view = LayoutInflater.from(context).inflate(R.layout.ly_dialog_install_inner_app, null);
            installDialog.setContentView(view);
            progressView = view.findViewById(R.id.downPrg);
            progressView.setBgBlueDrawable(context);
            String appName = GameUtil.getAppLabel(context, currentPkg);
			TextView content = view.findViewById(R.id.tv_content);
			// For the one hard-coded package, a missing label falls back to the R.string.wx
			// resource.
			if (TextUtils.isEmpty(appName) && TextUtils.equals(currentPkg, "com.tencent.mm")) {
				appName = context.getString(R.string.wx);
			}

            // The layout's text is used as a format template, with the app name filled in.
            content.setText(String.format(String.valueOf(content.getText()), appName));
            Window dialogWindow = installDialog.getWindow();
            dialogWindow.setBackgroundDrawableResource(R.color.dialog_bg_color);
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Width starts at MATCH_PARENT and NoticeDialogUtil may then adjust it.
            NoticeDialogUtil.adjustDialogWidth(context, params);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            // 将属性设置给窗体
            dialogWindow.setAttributes(params);
            // Not cancelable, so it closes only through this method or an owner change.
            installDialog.setCancelable(false);
        }
        if (installDialog == null) return null;
        // The first show happens only for an Activity context. It resets the counter, remembers
        // the package for the completion check above and starts the one-second ticks. A
        // non-Activity context goes to the else branch instead.
        if (!installDialog.isShowing() && context instanceof Activity) {
            installDialog.show();
            DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: show dialog");
            installDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    installDialog = null;
                    dialogContext = null;
                    progressHandler.removeMessages(100);
                    DebugLog.log("InnerHandleUtil", "onDismiss: set dialog null");
                }
            });
            progressCount = 0;
            dialogPackage = currentPkg;
            progressHandler.removeMessages(100);
            progressHandler.sendEmptyMessageDelayed(100, 1000);
        } else {
            // On an already showing dialog the given progress replaces the tick count, until the
            // next tick sets its own count again.
            if (progressView != null) {
                progressView.setProgress(100, progress);
            }
            // Completion stops the ticks and dismisses only when the caller Activity is still
            // alive. The package and dialog are cleared either way, so a later call starts from
            // scratch.
            if (progress == 100) {
                try {
                    progressHandler.removeMessages(100);
                    DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: dismiss " + context + ", " + (installDialog != null ? installDialog.isShowing() : null));
                    if (installDialog != null && installDialog.isShowing()
                            && context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                        installDialog.dismiss();
                    }
                    dialogPackage = null;
                    installDialog = null;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        DebugLog.log("InnerHandleUtil", "showDialogForInstallApp: return " + installDialog);
        return installDialog;
    }

    /**
     * 处理结果回调接口
     */
    public interface HandleResultListener {
        /**
         * 处理结果回调
         *
         * @param checkResult 处理结果
         */
        void onHandleResult(int checkResult);
    }

    /**
     * 应用状态监听器
     */
    public interface StatusListener {
        /**
         * In this class only SimpleResultListener callers receive onStatus, always with 1001.
         */
        void onStatus(int status);
    }

    /**
     * 简单结果回调接口
     */
    public interface SimpleResultListener extends StatusListener {

    }
    
    /**
     * 详细结果回调接口
     */
    public interface ResultListener extends StatusListener {

        /**
         * 处理结果回调
         *
         * @param status   状态码
         * @param pkg    应用包名
         */
        void onResult(int status, String pkg);
    }

    /**
     * When one is supplied, each launch path here calls onReady on the main thread instead of
     * starting the app with startAppByUid, so the caller must start it.
     */
    public interface PermissionCallback {
        void onReady();
    }
}
