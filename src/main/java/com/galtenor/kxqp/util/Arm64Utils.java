/*
 * Decides whether a package should run in the separate 64-bit engine, a companion package whose
 * name is the host package name plus ".b64", by scanning the native-library folders of the
 * package's installed APK files. It then drives the version check, download and hand-off for that
 * engine. It also keeps a local "inner" copy of server-listed compatible APKs under the app's data
 * directory, in two alternating slots ("-1" and "-2"), mirrored to a hidden external-storage
 * folder, and records the last version and path in preferences through PrefsHelper. Classification
 * and path helpers are static and use static caches. Dialog, download-progress and listener state
 * lives on the single instance returned by getInstance. Download progress comes in through
 * showProgressForDownload, which copies the finished file into a data slot and reports to
 * whichever StatusListener showDialogForDownloadArmApp or checkNeedDownloadApk installed last.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.DataWatcher;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.ShortCutActivity;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.GlobalConfigBean;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.sdk.Launch64Activity;
import com.galtenor.kxqp.swipe.ActivityTracker;
import com.galtenor.kxqp.swipe.ContextHolder;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.ResourceUtil;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.ad.HtcBanner;
import com.galtenor.kxqp.ui.view.AttachTrackingDialog;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.yingyongbao.ui.view.DownProgress;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields (dialogs, current ArmBean, listener, progress counters) exist once because
 * only getInstance creates an object, while package classification caches and configuration flags
 * are static and shared by every caller.
 */
public class Arm64Utils {

    /**
     * Built once when the class initialises, by appending a fixed file name to
     * CommonData.cdnServerHostUrl, so a later change to that host value does not reach this
     * constant.
     */
    public static final String ARM64_APK_URL = CommonData.cdnServerHostUrl + "twoeleven/Multiple_64.apk";
    private static Arm64Utils instance;

    /**
     * Reports the static flag that the failure branch of the listener installed by
     * checkNeedDownloadApk sets to true through setFlagSet; within this class nothing sets it back
     * to false.
     */
    public static boolean isFlagSet() {
        return flagSet;
    }

    /**
     * The package whose download is being tracked. downloadApkInWebView sets it only when it
     * creates a new downloader, and the background-update branch of checkNeedBackupPkg sets it
     * too. The progress, completion and error handlers read it and return early while it is null.
     */
    private ArmBean currentArmBean;

    /**
     * Creates the single object on first use and returns the same one afterwards. The constructor
     * is private, so every instance-level state in this class is shared by all callers that go
     * through here.
     */
    public static Arm64Utils getInstance() {
        if (instance == null) {
            instance = new Arm64Utils();
        }
        return instance;
    }

    /**
     * 是否需要64兼容
     */
    public static boolean needsArm64Install(Context context, String pkgName) {
        // Uses the plain native-library test first and, only when that says no, lets a short fixed
        // list of packages also count when their APKs carry both 32-bit and 64-bit libraries.
        // Example: with the special config at 0, an APK with armeabi-v7a and arm64-v8a libraries
        // gives flags 3, so the first test (exactly 2) fails; if the package is on the list,
        // isDualArchType then returns true.
        boolean needsInstall = hasArm64Lib(context, pkgName, false);
        if (!needsInstall) {
            boolean needInstallTo64Apk = needsInstallTo64Apk(pkgName);
            if (needInstallTo64Apk) {
                String installedApkPath = AppUtils.resolveInstalledApk(context, pkgName);
                needsInstall = Arm64Utils.isDualArchType(context, pkgName, installedApkPath);
            }
        }
        return needsInstall;
    }

    /**
     * 判断应用是否需要安装为64位版本
     */
    public static boolean needsInstallTo64Apk(String pkgName) {
        boolean needInstallTo64Apk;
        // One package qualifies only on API level 28 (P) or lower; four others qualify on every
        // level; any other name, including null, yields false.
        if (TextUtils.equals(pkgName, "org.crycx.messenger")) {
            needInstallTo64Apk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
        } else {
            needInstallTo64Apk = TextUtils.equals(pkgName, "com.tencent.tmgp.eyou.eygy") ||
                    TextUtils.equals(pkgName, "com.tgc.sky.android.test.gold") ||
                    TextUtils.equals(pkgName, "com.lilithgames.rok.offical.cn") ||
                    TextUtils.equals(pkgName, "com.earn.zysx");
        }
        DebugLog.logMessage("Arm64Utils", "needInstallTo64Apk: " + needInstallTo64Apk + ", " + pkgName);
        return needInstallTo64Apk;
    }

    /**
     * When the "special_arm64" preference is 1 and the caller does not ask for the split-aware
     * check, any arm64 library in any APK next to the install path is enough. Otherwise the cached
     * flag scan must report exactly 0x02, so a package that also ships 32-bit libraries does not
     * count. The two branches resolve the install path through different AppUtils calls.
     */
    public static boolean hasArm64Lib(Context context, String pkgName, boolean checkNativeSoDir) {
        loadArm64Config(context);
        boolean has = false;
        if (!checkNativeSoDir && specialArm64Config == 1) {
            has = hasArm64Library(context, pkgName);
        } else {
            String path = AppUtils.getInstance().getInstalledApkPath(pkgName);
            has = isArm64Type(context, pkgName, path);
        }
        return has;
    }

    /**
     * Returns false for a null context, empty package name, or an install path that cannot be
     * resolved. Otherwise it opens every ".apk" in the install directory, which covers split APKs,
     * and stops at the first entry under lib/arm64-v8a/ whose name starts with "lib" and ends in
     * "so".
     */
    public static boolean hasArm64Library(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        boolean has = false;
        //查找apk文件夹路径
        String resolveInstalledApk = AppUtils.resolveInstalledApk(context, pkg);
        if (TextUtils.isEmpty(resolveInstalledApk)) {
            return false;
        }
        File apkFile = new File(resolveInstalledApk);
        if (apkFile.exists()) {
            File parentFile = apkFile.getParentFile();
            // listFiles returns null when the directory cannot be read, which the next check
            // handles by leaving the result false.
            File[] files = parentFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".apk");
                }
            });
            if (files != null && files.length > 0) {
                int length = files.length;
                // The loop condition ends the scan over files as soon as one APK has produced a
                // match, so later split files are not opened.
                for (int i = 0; i < length && !has; i++) {
                    File file = files[i];
                    ZipFile zipFile = null;
                    try {
                        // A file that cannot be opened as a zip is logged and skipped; the finally
                        // block closes every archive that did open, whether or not a match was
                        // found.
                        zipFile = new ZipFile(file);
                        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                        while (zipEntries.hasMoreElements()) {
                            ZipEntry zipEntry = zipEntries.nextElement();
                            String name = zipEntry.getName();
                            if (name.endsWith("so") && name.startsWith("lib/")) {
                                if (name.startsWith("lib/arm64-v8a/lib")) {
                                    has = true;
                                    break;
                                }
                                if (name.startsWith("lib")) {
                                    has = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (zipFile != null) {
                            try {
                                zipFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return has;
    }

    /**
     * Reads the preference only on the first call in the process; later calls keep the cached
     * value, so a change written to "special_arm64" takes effect only after a restart. The default
     * 0 selects the flag-scan branch of hasArm64Lib.
     */
    public static void loadArm64Config(Context context) {
        if (!arm64ConfigLoaded) {
            specialArm64Config = PrefsHelper.getInt(context, "sundry_config", "special_arm64", 0);
            arm64ConfigLoaded = true;
        }
    }


    /**
     * 引擎是否安装有插件
     */
    public static boolean isArm64PluginInstalled(Context context) {
        // Inside the engine package itself the answer is always true. Otherwise
        // PackageManager.getApplicationInfo throws NameNotFoundException when the companion
        // package is absent, which the catch turns into false.
        if (context.getPackageName().endsWith(".b64")) {
            DebugLog.logMessage("Arm64Utils", "64位插件检测自身,排查这个是在哪调用的");
            return true;
        }
        try {
            if (context.getPackageManager().getApplicationInfo(context.getPackageName() + ".b64", 0) != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 插件服务端是否有更新
     */
    public static boolean checkNeedUpdate(Context activity) {
        // Reads only the flags that checkVersion64 stored. A newer stored server code with the
        // forced flag returns true; without it, the update is offered unless the user already
        // ignored that exact code. Example: server 120, local 110, ignored 120 gives false; once
        // the server publishes 121, 121 differs from 120 and the prompt returns. The forced flag
        // is also kept in a static field that showUpdateDialog reads.
        boolean hasNewVersion = PrefsHelper.getBoolean(activity, "pl_version_config", "pl_has_new_version", false);
        DebugLog.logMessage("Arm64Utils", "checkNeedUpdate: hasNewVersion = " + hasNewVersion);
        if (hasNewVersion) {
            boolean localVersionNewer = isLocalVersionNewer(activity);
            DebugLog.logMessage("Arm64Utils", "checkNeedUpdate: " + localVersionNewer);
            if (localVersionNewer) {
                compulsoryUpdate = PrefsHelper.getBoolean(activity, "pl_version_config", "pl_compulsory_update", false);
                DebugLog.logMessage("Arm64Utils", "checkNeedUpdate: mCompulsoryUpdate = " + compulsoryUpdate);
                if (compulsoryUpdate) {
                    //强制更新
                    return true;
                } else {
                    //判断是否忽略了此次更新提示
                    int pl_version_code = PrefsHelper.getInt(activity, "pl_version_config", "pl_version_code", 0);
                    // The ignored code is written by the cancel button of showUpdateDialog; a
                    // default of 0 never matches a real stored code, so an untouched preference
                    // lets the prompt through.
                    int ignoreCode = PrefsHelper.getInt(activity, "pl_version_config", "pl_ignore_update", 0);
                    DebugLog.logMessage("Arm64Utils", "versionCode=" + pl_version_code + "   ignoreVersionCode= " + ignoreCode);
                    return pl_version_code != ignoreCode;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the stored server code exceeds the engine's local code, despite what the
     * name suggests. A local code of -1 means it could not be read, so no update is reported.
     * Example: stored 0 (never fetched) and local 5 gives false.
     */
    private static boolean isLocalVersionNewer(Context context) {
        boolean result = false;
        int versionCode = PrefsHelper.getInt(context, "pl_version_config", "pl_version_code", 0);
        int lvCode = UpdateChecker.getInstance(context).getLocalVersionCode64();
        if (lvCode == -1) {
            return false;
        }
        // Equal codes clear the stored "has new version" flag, so later calls to checkNeedUpdate
        // stop at their first test without reaching this method.
        if (versionCode == lvCode) {
            //服务器版本代码和本地版本代码一样，则说明当前没有新版本
            PrefsHelper.putBoolean(context, "pl_version_config", "pl_has_new_version", false);
        }
        //本地版本代码小于服务器版本代码，说明有新版本
        result = versionCode > lvCode;
        return result;
    }

    /**
     * Parsed copy of the server's "pkg64List", reused by getArmBeanList for under one second and
     * reset to null whenever parsing yields nothing.
     */
    private static List<ArmBean> armBeanList;

    private static long armBeanListTime;

    /**
     * Only one listener is held at a time and setStatusListener replaces it. onComplete means the
     * file is ready; onStatusChanged carries an abort reason such as "dialog_click_left",
     * "dialog_dismiss" or "file not exits".
     */
    public interface StatusListener {
        void onComplete();
        void onStatusChanged(String status);
    }

    /**
     * checkArmInfo always delivers these callbacks through the main-thread handler.
     */
    public interface ArmInfoCallback {
        /**
         * 有arm信息
         */
        void onSuccess();

        /**
         * 拉取无arm信息
         */
        void onFailure(String reason);
    }

    public interface ProgressCallback {
        void onSuccess();

        void onFailure(String reason);
    }

    /**
     * checkAndCopySdcardApk passes true only when the inner data copy exists at the end of its
     * work.
     */
    public interface ResultCallback {
        void onResult(boolean hasData);
    }

    private Arm64Utils() {
    }

    /**
     * Read and cleared by showDialogForDownloadArmApp at its start. checkNeedDownloadApk sets it
     * to 102 for import-login flows unless it already holds 106.
     */
    private static int lastErrorCode;

    public static void setLastErrorCode(int code) {
        Arm64Utils.lastErrorCode = code;
    }

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread, where dialogs
     * and callbacks must run.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the current download replaces an existing copy. On completion it selects the free
     * slot from getUseDataDir instead of the current path and picks which toast is shown.
     */
    private boolean updateFlow = false;
    /**
     * Set when the user presses the download button so the "download succeeded" statistic is sent
     * once, at 100 percent, and then cleared.
     */
    private boolean userClickedDownload = false;

    /**
     * One downloader per download URL, so a repeated request for the same URL reuses the existing
     * downloader instead of starting a second one.
     */
    private Map<String, HtcBanner> htcBannerMap = new HashMap<>();
    private Dialog mobileDownloadDialog;

    /**
     * Progress value seen by the previous call; the 12-second stall check compares it with the
     * value captured when the check was scheduled.
     */
    private int lastProgress;
    /**
     * The single pending stall check. Each new schedule removes the previous one first, so at most
     * one is queued.
     */
    private Runnable progressTimeoutTask;

    /**
     * Passed to HtcBanner to pick its download directory. Both download paths in this class set it
     * to false when external storage access is granted.
     */
    private static boolean useDataPath = false;
    private TextView bottomHintView;
    private Dialog assistantDialog;
    /**
     * Mirrors the checkbox of the assistant permission dialog; when it is true on confirm, the
     * "not remind" preference is written.
     */
    public boolean notRemindStartAssistant;

    private static Map<String, Boolean> booleanCache = new HashMap<>();
    private Dialog noticeDialog;

    /**
     * Activity registered through registerContext. Progress, retry and error dialogs prefer it
     * over the context they were given. It stays referenced until unRegisterContext clears it.
     */
    private static Activity activityContext;
    private AttachTrackingDialog downloadProgressDialog;
    private boolean progressShown;
    private DownProgress downProgressView;
    private TextView downTextView;

    private Dialog tryAgainDialog;

    /**
     * Cached "special_arm64" preference value; see loadArm64Config for when it is read.
     */
    private static int specialArm64Config;
    private static boolean arm64ConfigLoaded = false;
    private boolean hasPendingDialog = false;
    /**
     * Read and reset to -1 by showDialogForDownloadArmApp, then used as the suffix of the
     * per-package "login_no_remind" preference key.
     */
    private static int pendingNoticeType;

    private static boolean flagSet;
    private Dialog downloadDialog;
    /**
     * Expected MD5 of the engine APK, taken from the last update check or, when empty, lazily
     * reloaded from preferences by isApkMd5Matched.
     */
    private String serverMd5;
    private StatusListener statusListener;
    private boolean notifyFlag = false;

    /**
     * Latest positive download percentage. startDownloadTimeout resets it to 0, and its 15-second
     * check treats a value still at 0 as a stalled start.
     */
    private int currentProcess;

    /**
     * Static copy of the forced-update preference, refreshed by checkNeedUpdate and read by
     * showUpdateDialog; it keeps the last value read, not a live value.
     */
    private static boolean compulsoryUpdate;

    /**
     * Same as showNoticeDialog with no package and a show type of -1. Without a package the show
     * statistic is skipped, while the confirm click still reports with a null package.
     */
    public void showNotice(Context context, int title, int msg, boolean enableBack, int negBtn,
                             int posBtn, final ActionCallback listener) {
        showNoticeDialog(context, title, msg, enableBack, negBtn, posBtn, null, -1,
            listener);
    }

    /**
     * Dismisses the previous notice, builds a new one and shows it only when the context is a
     * non-finishing Activity; in any other context the dialog is built and kept but not shown.
     * Both buttons dismiss first and then call the listener, so the listener gets onCancel or
     * onConfirm and then onDismiss from the dismiss listener.
     */
    public void showNoticeDialog(final Context context, int title, int msg, boolean enableBack, int negBtn,
                             int posBtn, final String pkg, final int showType, final ActionCallback listener) {
        DebugLog.logMessage("Arm64Utils", "showNoticeDialog = " + noticeDialog + ", " + pkg + ", " + showType + ", " + listener);
        dismissNoticeDialog();
        noticeDialog = new NoticeDialogUtil.NoticeDialogBuilder()
            .setTitle(ResourceUtil.getString(context, title))
            .setMessage(ResourceUtil.getString(context, msg))
            .setEnableBack(enableBack)
            .setLeftText(ResourceUtil.getString(context, negBtn))
            .setRightText(ResourceUtil.getString(context, posBtn))
            .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                @Override
                public void onClickLeft(Dialog dialog) {
                    DebugLog.logMessage("Arm64Utils", "onClickLeft: ");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onCancel();
                    }
                }

                @Override
                public void onClickRight(Dialog dialog) {
                    DebugLog.logMessage("Arm64Utils", "onClickRight: ");
                    DataWatcher.StatisticUtil.report64BitEngineDownloadClick(context, pkg);

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            })
            .create(context);
        if (noticeDialog != null) {
            noticeDialog.setCanceledOnTouchOutside(true);
            noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                    // Clearing the field on dismiss keeps dismissNoticeDialog and
                    // showNoticeDialogIfAvailable from acting on a dialog that is already gone.
                    noticeDialog = null;
                }
            });
        }
        showNoticeDialogIfAvailable(context, pkg, showType);
    }
    /**
     * Returns without action if the dialog is missing, already showing, or the Activity is
     * finishing. Exceptions from show, for example a window that can no longer be attached, are
     * logged instead of thrown.
     */
    private void showNoticeDialogIfAvailable(Context context, String pkg, int showType) {
        DebugLog.logMessage("Arm64Utils", "showDialog: " + pkg + ", " + showType);
        if (context == null) return;
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        try {
            if (noticeDialog == null || noticeDialog.isShowing() ||
                    activity == null || activity.isFinishing()) return;
            noticeDialog.show();

            if (!TextUtils.isEmpty(pkg)) {
                DataWatcher.StatisticUtil.report64BitEngineDialogShow(context, pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Arm64Utils", "showDialog has exception = " + e.getMessage());
        }
    }

    /**
     * Clears the field only when a showing dialog was dismissed or the dismiss threw; a dialog
     * that was built but never shown stays in the field until the next showNoticeDialog replaces
     * it.
     */
    public void dismissNoticeDialog() {
        DebugLog.logMessage("Arm64Utils", "dismissDialog: " + (noticeDialog != null ? Boolean.valueOf(noticeDialog.isShowing()) : null));
        try {
            if (noticeDialog == null || !noticeDialog.isShowing()) return;
            noticeDialog.dismiss();
            noticeDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Arm64Utils", "dismissDialog has exception = " + e.getMessage());
            noticeDialog = null;
        }
    }

    public void showDefaultDialog(Context context) {
        showPromptDialog(context, null);
    }

    public void showPromptDialog(Context context, final ActionCallback listener) {
        showCustomDialog(context, null, -1, listener);
    }

    /**
     * The button text and action depend on whether a previously downloaded engine APK matches the
     * expected MD5. Because isApkMd5Matched deletes a file that does not match, a stale file turns
     * the button into "download" from then on. The caller's listener receives the same three
     * events after the install or download step runs.
     */
    public void showCustomDialog(final Context context, String pkg, int showType, final ActionCallback listener) {
        DebugLog.logMessage("Arm64Utils", "showCustomDialog: ");
        context.getResources();
        context.getPackageName();
        final String downloadApkPath = getDownloadApkPath();
        final boolean isMd5Matched = isApkMd5Matched(context, downloadApkPath);
        int positiveBtn = (isMd5Matched ? R.string.install :
            R.string.b64_download);
        // Clears the "not remind" choice of the assistant permission dialog, so that prompt is
        // shown again once the engine is installed.
        PrefsHelper.putBoolean(context, "abi_config", "start_assistant_pkg_permission_not_remind", false);
        showNoticeDialog(context, R.string.hint,
                R.string.version_b64_needed, false,
                R.string.b64_cancel, positiveBtn,
            pkg, showType, new ActionCallback() {
            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onConfirm() {
                if (isMd5Matched) {
                    ApkUpdateUtils.startInstall(context, new File(downloadApkPath));
                } else {
                    openDownloadPage(context);
                }
                if (listener != null) {
                    listener.onConfirm();
                }
            }

            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * 显示插件更新的提示对话框
     */
    public void showUpdateDialog(final Context context, final ActionCallback listener) {
        context.getResources();
        context.getPackageName();
        final String downloadApkPath = getDownloadApkPath();
        final boolean isMd5Matched = isApkMd5Matched(context, downloadApkPath);
        int positiveBtn = (isMd5Matched ? R.string.install :
                R.string.b64_download);
        showNotice(context, R.string.version_update_title_64,
                R.string.version_update_messgae_64,
                compulsoryUpdate,
                R.string.b64_ignore, positiveBtn, new ActionCallback() {
                    @Override
                    public void onCancel() {
                        if (compulsoryUpdate) {
                            return;
                        }
                        //记录忽略的版本
                        int versionCode = PrefsHelper.getInt(context, "pl_version_config", "pl_version_code", 0);
                        // The value stored here is the one checkNeedUpdate compares against the
                        // server code to decide whether to prompt again.
                        PrefsHelper.putInt(context, "pl_version_config", "pl_ignore_update", versionCode);
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }

                    @Override
                    public void onConfirm() {
                        if (isMd5Matched) {
                            ApkUpdateUtils.startInstall(context, new File(downloadApkPath));
                        } else {
                            accessAliWebViewActivity(context, true);
                        }
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }

                    @Override
                    public void onDismiss() {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
    }


    private boolean openDownloadPage(Context context) {
        return accessAliWebViewActivity(context, false);
    }

    /**
     * Opens the download URL stored by checkVersion64 through WebLauncher, using the web activity
     * that Launch64Activity supplies. With no stored URL it only logs and returns false, so the
     * confirm button then has no visible effect.
     */
    private boolean accessAliWebViewActivity(Context context, boolean isUpdate) {
        Intent intent = new Intent(context, AliWebViewActivity.class);
        String url = PrefsHelper.getString(context, "pl_version_config", "pl_download_url", "");
        DebugLog.logMessage("Arm64Utils", "accessToAliWebViewActivity url=" + url);
        if (!TextUtils.isEmpty(url)) {
            WebLauncher.openUrl(context, Launch64Activity.getWebActivity(context), url);
            return true;
        } else {
            DebugLog.logMessage("Arm64Utils", "activity icon url is empty");
        }
        return false;
    }

    /**
     * 检测插件服务器更新
     */
    public void checkVersion64(final Context context) {
        DebugLog.logMessage("Arm64Utils", "checkVersion_64");
        String path = UpdateChecker.getInstance(context).getUpdateUrl(UpdateChecker.checkType);
        DebugLog.logMessage("Arm64Utils", "checkVersion_64 path = " + path);

        InputStream is = null;
        HttpsURLConnection httpsURLConnection = null;
        HttpURLConnection httpURLConnection = null;
        try {
            // A null path selects the plain branch, and new URL(null) then throws
            // MalformedURLException, which the outer catch logs; no preference is written in that
            // case.
            final boolean needUseHttps = path != null && path.startsWith("https");
            URL url = new URL(path);
            if (needUseHttps) {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setSSLSocketFactory(VersionManager.getInstance().createSslSocketFactory());
                // Only a 5-second connect timeout is set, and the two branches differ only in the
                // SSL socket factory applied to HTTPS.
                httpsURLConnection.setConnectTimeout(5000);
                httpsURLConnection.setRequestMethod("GET");
                is = httpsURLConnection.getInputStream();
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestMethod("GET");
                is = httpURLConnection.getInputStream();
            }
            AppUpdateInfo appUpdateBean = ApkXmlReadUtil.getInstance().parseXml(is);
            if (appUpdateBean != null) {
                String versionCode = appUpdateBean.getVersionCode();
                int lvCode = UpdateChecker.getInstance(context).getLocalVersionCode64();
                try {
                    // A non-numeric version code throws NumberFormatException here and leaves
                    // every stored value untouched. Example: server "120" with local 110 stores
                    // 120 and sets the flag. With local -1 any non-negative server code counts as
                    // newer here, but checkNeedUpdate still declines because isLocalVersionNewer
                    // rejects -1.
                    int serverCode = Integer.parseInt(versionCode);

                    //服务器版本号大于本地版本号时需要更新
                    boolean newVersion = serverCode > lvCode;
                    DebugLog.logMessage("Arm64Utils", "run: lvCode = " + lvCode + ", code = " + serverCode);
                    if (newVersion) {
                        PrefsHelper.putInt(context, "pl_version_config", "pl_version_code", serverCode);
                        String apkUrl = appUpdateBean.getUrl();
                        PrefsHelper.putString(context, "pl_version_config", "pl_download_url", apkUrl);
                        serverMd5 = appUpdateBean.getMd5();
                        PrefsHelper.putString(context, "pl_version_config", "pl_file_md5", serverMd5);
                        // The forced flag is true only for the exact string "3"; any other value,
                        // including null, stores false.
                        boolean forceUpdate = "3".equals(appUpdateBean.getShowDialog());//是否强制更新
                        DebugLog.logMessage("Arm64Utils", "强制更新=" + forceUpdate);
                        PrefsHelper.putBoolean(context, "pl_version_config", "pl_compulsory_update", forceUpdate);
                        DebugLog.logMessage("Arm64Utils", "64位 Server Versioncode = " + serverCode);
                        DebugLog.logMessage("Arm64Utils", "64位 apkUrl = " + apkUrl);
                        DebugLog.logMessage("Arm64Utils", "64位 Server mMD5 = " + serverMd5);
                    }
                    // Written for both outcomes, so a server that now matches or trails the local
                    // version clears an earlier "true".
                    PrefsHelper.putBoolean(context, "pl_version_config", "pl_has_new_version", newVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Returns true only when the file exists and its MD5 equals the expected value. Side effect:
     * when no expected MD5 is known, or the hashes differ, the file is deleted, so the next check
     * sees no file.
     */
    private boolean isApkMd5Matched(Context context, String downloadApkPath) {
        if (TextUtils.isEmpty(downloadApkPath)) {
            return false;
        }
        File apkFile = new File(downloadApkPath);
        if (!apkFile.exists()) {
            return false;
        }
        // The field is empty after a restart, so the value persisted by checkVersion64 is loaded
        // on demand.
        if (TextUtils.isEmpty(serverMd5)) {
            serverMd5 = PrefsHelper.getString(context, "pl_version_config", "pl_file_md5", "");
        }
        if (TextUtils.isEmpty(serverMd5)) {
            apkFile.delete();
            return false;
        }
        String fileMd5 = AppUtils.getInstance().getFileMd5(downloadApkPath);
        if (serverMd5.equals(fileMd5)) {
            return true;
        } else {
            apkFile.delete();
            return false;
        }
    }

    /**
     * Returns "<external storage root>/Download/apk/Multiple_64.apk" when external storage is
     * mounted, otherwise an empty string, which isApkMd5Matched treats as "no file".
     */
    private String getDownloadApkPath() {
        String result = "";
        try {
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (sdCardExist) {
                String apkPath = "/Download/apk/Multiple_64.apk";
                String downloadApkPath = Environment.getExternalStorageDirectory().toString() + apkPath;
                result = downloadApkPath;
            } else {
                Log.e("Arm64Utils", "检查存储权限");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keys have the form "<package>_<uid>"; isRunning64 only tests for membership, so an entry
     * must use exactly that form to be found.
     */
    public static ArrayList<String> runningTasks = new ArrayList<>();

    public static boolean isRunning64(String pkgName, int uid) {
        String key = pkgName + "_" + uid;
        boolean result = runningTasks.contains(key);
        DebugLog.logMessage("Arm64Utils", "isRunning_64: " + result + ", " + key);
        return result;
    }

    /**
     * Prefers the connection helper held by the main fragment of MainActivity. It falls back to
     * the static list whenever the context is not MainActivity, the fragment is not a
     * MainFragment, or the helper is null.
     */
    public static boolean isRunningFor(Context context, String pkg, int uid) {
        if (context != null && context instanceof MainActivity) {
            Fragment fragment = ((MainActivity) context).getMainFragment();
            boolean instance = fragment instanceof MainFragment;
            DebugLog.logMessage("Arm64Utils", "isRunning_64: isMainFragment = " + instance);
            if (instance) {
                boolean running64 = isRunningInFragment((MainFragment) fragment, pkg, uid);
                DebugLog.logMessage("Arm64Utils", "isRunning_64: " + running64 + ", " + pkg + ", " + uid);
                return running64;
            }
        }
        return isRunning64(pkg, uid);
    }

    public static boolean isRunningInFragment(MainFragment fragment, String pkg, int uid) {
        if (fragment == null) {
            return isRunning64(pkg, uid);
        }
        return isRunningInHelper(fragment.appHelper, pkg, uid);
    }

    public static boolean isRunningInHelper(Connect64Helper help, String pkg, int uid) {
        DebugLog.logMessage("Arm64Utils", "isRunning_64: help = " + help + ", " + pkg + ", uid = " + uid);
        if (help == null) {
            return isRunning64(pkg, uid);
        } else {
            boolean running64 = help.isRunning64(pkg, uid);
            DebugLog.logMessage("Arm64Utils", "isRunning_64: running_64 = " + running64);
            return running64;
        }
    }

    /**
     * A non-empty server list replaces the static default list and is returned. Without a global
     * config the current static list is returned. If the config data or its list is null, the
     * resulting exception is caught and the current static list is returned as well.
     */
    public static List<String> getSupport32List(Context context) {
        List<String> support32pkg = new ArrayList<>();
        GlobalConfigBean globalConfig = GlobalConfigManager.getGlobalConfig(context);
        if (globalConfig == null) {
            return AppConstants.support32Pkgs;
        }
        try {
            support32pkg = globalConfig.getData().getSupport32pkg();
            DebugLog.logMessage("Arm64Utils", "getSupport32List: " + (support32pkg != null ? Integer.valueOf(support32pkg.size()) : null));

            if (support32pkg.size() > 0) {
                AppConstants.support32Pkgs = support32pkg;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return AppConstants.support32Pkgs;
    }

    /**
     * Runs the full needsArm64Install test for one hard-coded package only when that package is
     * installed; any exception during the test yields false.
     */
    public static boolean isWechatArm64(Context context) {
        boolean result = false;
        try {
            String installedApkPath = AppUtils.resolveInstalledApk(context, "com.tencent.mm");
            if (!TextUtils.isEmpty(installedApkPath)) {
                result = needsArm64Install(context, "com.tencent.mm");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Per-package cache of checkArmType results, valid only while pathCache holds the same
     * resolved install path for that package.
     */
    private static Map<String, Integer> armTypeCache = new HashMap<>();
    private static Map<String, String> pathCache = new HashMap<>();

    /**
     * apk中so库的架构标记: 0x01 为32位, 0x02 为64位
     */
    public static int getArchFlags(File apkFile) {
        if (apkFile == null) {
            return 0;
        }
        int result = 0;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFile);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                String name = zipEntry.getName();
                // Only entries directly under "lib/" ending in "so" count, so asset files or other
                // folders that happen to hold .so files are not considered.
                if (name.endsWith("so") && name.startsWith("lib/")) {
                    if (name.startsWith("lib/arm64-v8a/lib")) {
                        result |= 0x02;
                    }
                    if (name.startsWith("lib/armeabi/lib") || name.startsWith("lib/armeabi-v7a/lib")) {
                        result |= 0x01;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 判断架构类型.
     *
     * @return 1:32位, 2:64位, 3:双架构支持(32 & 64)
     */
    public static int checkArmType(Context context, String pkgName, String resolveInstalledApk) {
        int archFlag = 0;
        if (context != null && !TextUtils.isEmpty(pkgName)) {
            if (TextUtils.isEmpty(resolveInstalledApk)) {
                resolveInstalledApk = AppUtils.resolveInstalledApk(context, pkgName);
            }
            DebugLog.logMessage("Arm64Utils", "checkArm: " + pathCache.get(pkgName) + ", " + resolveInstalledApk);
            // Cache hits need both the same path string and a stored value, so reinstalling a
            // package to a new directory triggers a fresh scan.
            if (TextUtils.equals(pathCache.get(pkgName), resolveInstalledApk) && armTypeCache.get(pkgName) != null) {
                Integer count = armTypeCache.get(pkgName);
                DebugLog.logMessage("Arm64Utils", "checkArm: arm = " + count + ", " + pkgName);
                return count;
            }
            if (!TextUtils.isEmpty(resolveInstalledApk)) {
                File file = new File(resolveInstalledApk);
                if (file.exists()) {
                    File parentFile = file;
                    // A resolved path may name either the APK file or its directory; both end up
                    // listing the directory's APK files.
                    if (file.isFile()) {
                        parentFile = file.getParentFile();
                    }
                    File[] files = parentFile.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".apk");
                        }
                    });
                    if (files != null && files.length > 0) {
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            File file1 =  files[i];
                            archFlag |= getArchFlags(file1);
                        }
                    } else {
                        archFlag |= getArchFlags(file);
                    }
                }
            }
        }

        // APKs with no native libraries are classed as 32-bit, which makes isArm32Type true and
        // isArm64Type false for pure-Java apps.
        if (archFlag == 0) {
            archFlag = 0x01;//默认为32位应用
        }

        armTypeCache.put(pkgName, archFlag);
        pathCache.put(pkgName, resolveInstalledApk);
        return archFlag;
    }

    /**
     * True only for flags exactly 2; a dual-architecture package (3) returns false.
     */
    public static boolean isArm64Type(Context context, String pkgName, String resolveInstalledApk) {
        int i = checkArmType(context, pkgName, resolveInstalledApk);
        int arm64Flag = 0x02;
        return i == arm64Flag;
    }

    /**
     * True for flags exactly 1, which includes packages with no native libraries at all.
     */
    public static boolean isArm32Type(Context context, String pkgName, String resolveInstalledApk) {
        int i = checkArmType(context, pkgName, resolveInstalledApk);
        int arm32Flag = 0x01;
        return i == arm32Flag;
    }

    /**
     * True only when both a 32-bit and a 64-bit library folder were found across the package's APK
     * files.
     */
    public static boolean isDualArchType(Context context, String pkgName, String resolveInstalledApk) {
        int i = checkArmType(context, pkgName, resolveInstalledApk);
        DebugLog.logMessage("Arm64Utils", "checkIsArm32_64: " + i);
        int arm32_64Flag = 0x03;
        return i == arm32_64Flag;
    }

    /**
     * 是否不需要64架构兼容
     * @param context 上下文
     * @param pkgName 包名
     * @return 是否不需要兼容
     */
    public static boolean isNotArm64Package(Context context, String pkgName) {
        return isNotArm64App(context, pkgName, null);
    }

    /**
     * Only the context and package name reach needsArm64Install; the result is its negation.
     */
    public static boolean isNotArm64App(Context context, String pkgName, String resolveInstalledApk) {
        boolean needInstall = needsArm64Install(context, pkgName);
        return !needInstall;
    }

    /**
     * Written as true by the failure branch of the listener that checkNeedDownloadApk installs;
     * read through isFlagSet.
     */
    public static void setFlagSet(boolean set) {
        flagSet = set;
    }

    /** 查找特殊arm */
    public static ArmBean findArmBean(Context context, String pkg) {
        List<ArmBean> armBeanList = getArmBeanList(context);
        List<String> support32List = getSupport32List(context);
        if (support32List == null || support32List.size() == 0) {
            return null;
        }
        if (!support32List.contains(pkg)) {
            return null;
        }
        if (armBeanList == null || armBeanList.size() == 0) {
            return null;
        }

        for (int i = 0; i < armBeanList.size(); i++) {
            ArmBean armBean = armBeanList.get(i);
            if (TextUtils.equals(armBean.getPkgName(), pkg)) {
                return armBean;
            }
        }
        return null;
    }

    /**
     * 检测arm信息
     * @param context 页面上下文
     * @param callback 检测成功失败回调
     */
    public void checkArmInfo(final Context context, final ArmInfoCallback callback) {
        DebugLog.logMessage("Arm64Utils", "checkHasArmInfo: " + callback);
        final List<ArmBean> armBeanList = getArmBeanList(context);
        if (armBeanList == null || armBeanList.size() == 0) {
            if (!PhoneInfoUser.isNetworkConnected(context)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, R.string.arm_app_not_connect_network);
                        if (callback != null){
                            callback.onFailure("not network");
                        }
                    }
                });
                return;
            }
            final ProgressDialogHelper progress = ProgressDialogHelper.getInstance();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progress.setContext(context);
                    progress.showProgressDialog("checking");
                }
            });
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    final boolean pullServerConfig = ServerConfigSync.pullGlobalConfigDefault(context);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismissProgressDialog();
                            if (pullServerConfig) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure("服务器返回异常");
                                }
                            }
                        }
                    });
                }
            });
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public static List<ArmBean> getArmBeanList(Context context) {
        // Reuses the parsed list for under one second. Math.abs also treats a clock that moved
        // backwards by less than a second as still fresh.
        if (armBeanList != null && armBeanList.size() > 0 && Math.abs(System.currentTimeMillis() - armBeanListTime) < 1000) {//缓存一段时间
            return armBeanList;
        }
        // The source is the global config JSON that a server sync stored in preferences; an empty
        // value also clears the cached list.
        String config = PrefsHelper.getString(context, "global_config_from_server", "config_value", "");
        DebugLog.logMessage("Arm64Utils", "getArmBeanList: " + config);
        if (TextUtils.isEmpty(config)) {
            armBeanList = null;
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(config);
            // Called for its side effect of refreshing the static support-32 list from the same
            // config; its return value is not needed here.
            getSupport32List(context);
            JSONArray jsonArray = jsonObject.optJSONArray("pkg64List");
            DebugLog.logMessage("Arm64Utils", "getArmBeanList: " + jsonArray);
            if (jsonArray != null && jsonArray.length() > 0) {
                List<ArmBean> armBeanList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                    if (jsonObject1 != null) {
                        ArmBean armBean = new ArmBean();
                        armBean.setApkMd5(jsonObject1.optString("md5"));
                        armBean.setPkgName(jsonObject1.optString("pkg"));
                        armBean.setDownloadUrl(jsonObject1.optString("down_url"));
                        try {
                            // optString returns "" for a missing key, and parsing "" throws, so an
                            // entry missing size, version or force flag is dropped while the rest
                            // of the list is kept.
                            armBean.setApkSize(Integer.parseInt(jsonObject1.optString("size")));
                            armBean.setVerCode(Integer.valueOf(jsonObject1.optString("ver")));
                            int isForce = Integer.valueOf(jsonObject1.optString("is_force"));
                            // Only the value 2 marks an entry as a forced update; any other number
                            // leaves it optional.
                            armBean.setNeedUpdate(isForce == 2);
                            armBeanList.add(armBean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The local list shadows the static field, so the class name is used to store it
                // into the cache together with its time.
                Arm64Utils.armBeanList = armBeanList;
                armBeanListTime = System.currentTimeMillis();
                return armBeanList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        armBeanList = null;
        return null;
    }

    /**
     * 获取ffh包中内置应用所在父目录路径
     */
    public static String getFfhInnerApkParentPath(Context application, String pkgName, String fraPkg) {
        if (application == null) {
            application = GlobalConfigManager.getApplication();
        }
        if (application == null) {
            return "";
        }
        ApplicationInfo applicationInfo = application.getApplicationInfo();
        String baseDataDir = applicationInfo.dataDir;
        String originPkgName = application.getPackageName();
        String thisPkgDirPath = baseDataDir.replaceAll(originPkgName, fraPkg);
        String parentFolderPath = thisPkgDirPath + File.separator + "packages" + File.separator + pkgName;
        DebugLog.logMessage("Arm64Utils", "getFfhInnerApkParentPath: " + parentFolderPath);
        return parentFolderPath;
    }

    /**
     * Returns "<data dir>/packages/<pkg>"; for an empty package name it returns just the packages
     * directory with its trailing separator, and with no context it returns an empty string.
     */
    public static String getInnerPackagePath(Context context, String pkg) {
        if (context == null) {
            context = GlobalConfigManager.getApplication();
        }
        if (context == null) {
            return "";
        }
        String packagesDir = getPackagesDir(context);
        StringBuilder sb = new StringBuilder();
        sb.append(packagesDir).append(TextUtils.isEmpty(pkg) ? "" : pkg);
        return sb.toString();
    }

    /**
     * Always ends with a separator, so callers append the package name directly.
     */
    public static String getPackagesDir(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String dataDir = applicationInfo.dataDir;
        String fileSeparator = File.separator;
        StringBuilder sb = new StringBuilder();
        sb.append(dataDir).append(fileSeparator).append("packages").append(fileSeparator);
        return sb.toString();
    }

    /**
     * Slot one of the two alternating inner copies. Example: for package "p.q" it returns
     * "<data>/packages/p.q-1/" when AppUtils says that folder holds a split-APK set, otherwise
     * "<data>/packages/p.q-1/base.apk".
     */
    public static String getInnerApkPath1(Context context, String pkg) {
        String packagePath = getInnerPackagePath(context, pkg);
        String path = packagePath + "-1" + File.separator;
        boolean multiApkWithPath = AppUtils.isMultiApkWithPath(context, path);
        if (!multiApkWithPath) {
            path += "base.apk";
        }
        DebugLog.logMessage("Arm64Utils", "getInnerApkPath_1: " + path);
        return path;
    }

    /**
     * Slot two, with the same split-or-single rule as slot one but using the "-2" folder.
     */
    public static String getInnerApkPath2(Context context, String pkg) {
        String packagePath = getInnerPackagePath(context, pkg);
        String path = packagePath + "-2" + File.separator;
        boolean multiApkWithPath = AppUtils.isMultiApkWithPath(context, path);
        if (!multiApkWithPath) {
            path += "base.apk";
        }
        DebugLog.logMessage("Arm64Utils", "getInnerApkPath_2: " + path);
        return path;
    }

    /**
     * Prefers the recorded or detected current copy and falls back to slot one, so the result is
     * never empty even when no copy exists yet.
     */
    public static String getInnerApkPath(Context context, String pkg) {
        String lastInnerApkPath = getLastInnerApkPath(context, pkg);
        if (TextUtils.isEmpty(lastInnerApkPath)) {
            lastInnerApkPath = getInnerApkPath1(context, pkg);
        }
        DebugLog.logMessage("Arm64Utils", "getInnerApkPath: path = " + lastInnerApkPath);
        return lastInnerApkPath;
    }

    /** 获取上一次存储的内置app的版本号 */
    public static int getLastInnerApkVersion(Context context, String pkg) {
        String key = "inner_apk_last_version_" + pkg;
        int versionCode = PrefsHelper.getInt(context, "inner_app", key, -1);
        DebugLog.logMessage("Arm64Utils", "getLastInnerApkVersion: " + versionCode);
        return versionCode;
    }

    public static void setLastInnerApkVersion(Context context, String pkg, int version) {
        DebugLog.logMessage("Arm64Utils", "setLastInnerApkVersion: " + pkg + ", " + version);
        String key = "inner_apk_last_version_" + pkg;
        PrefsHelper.putInt(context, "inner_app", key, version);
    }

    /**
     * A stored path that does not contain the package name is treated as belonging to something
     * else: its preference is removed and detection starts over. With no usable stored path it
     * picks whichever slot exists; when both exist it picks the higher version code, slot one on a
     * tie; when neither exists the empty or null result makes getInnerApkPath fall back to slot
     * one.
     */
    public static String getLastInnerApkPath(Context context, String pkg) {
        String key = "inner_apk_last_path_" + pkg;
        String lastPath = PrefsHelper.getString(context, "inner_app", key, "");
        // The stored path is kept if it is empty or mentions the package; only a non-empty path
        // for another package is discarded.
        boolean hasExists = TextUtils.isEmpty(lastPath) || lastPath.contains(pkg);
        if (!hasExists) {
            PrefsHelper.remove(context, "inner_app", key);
            lastPath = null;
        }
        DebugLog.logMessage("Arm64Utils", "getLastInnerApkPath: " + pkg + ", " + lastPath);
        if (TextUtils.isEmpty(lastPath)) {
            String innerApkPath1 = getInnerApkPath1(context, pkg);
            String innerApkPath2 = getInnerApkPath2(context, pkg);
            File file1 = new File(innerApkPath1);
            File file2 = new File(innerApkPath2);
            int version1;
            int version2;
            // Example: slot one at version 250 and slot two at 300 both present selects slot two.
            if (file1.exists() && !file2.exists()) {
                lastPath = innerApkPath1;
            } else if (!file1.exists() && file2.exists()) {
                lastPath = innerApkPath2;
            } else if (file1.exists() && file2.exists()) {
                version1 = AppUtils.getApkVersionCode(context, innerApkPath1);
                version2 = AppUtils.getApkVersionCode(context, innerApkPath2);
                if (version1 >= version2) {
                    lastPath = innerApkPath1;
                } else {
                    lastPath = innerApkPath2;
                }
            }
        } else {
            // A stored path that points at one file of a split set is widened to its folder, so
            // callers handle the whole set.
            File file = new File(lastPath);
            if (file.exists() && file.isFile() && AppUtils.isMultiApkWithPath(context, lastPath)) {
                lastPath = file.getParentFile().getAbsolutePath();
            }
        }
        DebugLog.logMessage("Arm64Utils", "getLastInnerApkPath: " + lastPath);
        return lastPath;
    }

    public static void setLastInnerApkPath(Context context, String pkg, String path) {
        DebugLog.logMessage("Arm64Utils", "setLastInnerApkPath: " + pkg + ", " + path);
        String key = "inner_apk_last_path_" + pkg;
        PrefsHelper.putString(context, "inner_app", key, path);
    }

    /**
     * 获取内置app当前使用的版本号
     */
    public static int getCurrentApkVersionWithPkgAndUid(Context context, String pkg, int uid) {
        String key = "inner_app_current_version_" + pkg + "_" + uid;
        int versionCode = PrefsHelper.getInt(context, "inner_app", key, -1);
        DebugLog.logMessage("Arm64Utils", "getCurrentApkVersionWithPkgAndUid: " + versionCode);
        return versionCode;
    }

    /**
     * 设置内置app当前使用的版本号
     */
    public static void setCurrentApkVersionWithPkgAndUid(Context context, String pkg, int uid, int version) {
        String key = "inner_app_current_version_" + pkg + "_" + uid;
        PrefsHelper.putInt(context, "inner_app", key, version);
    }

    /**
     * 多开化后的应用使用的版本号 - 内置app
     */
    public static int getMultiAppVersionWithPkgAndUid(Context context, String pkg, int uid) {
        String key = "multi_app_current_version_" + pkg;
        int versionCode = PrefsHelper.getInt(context, "inner_app", key, -1);
        DebugLog.logMessage("Arm64Utils", "getMultiAppVersionWithPkgAndUid: " + versionCode + ", " + pkg);
        return versionCode;
    }

    /**
     * 多开化后的应用使用的版本号 - 内置app
     */
    public static void setMultiAppVersionWithPkgAndUid(Context context, String pkg, int uid, int version) {
        int currentVersion = getMultiAppVersionWithPkgAndUid(context, pkg, uid);
        DebugLog.logMessage("Arm64Utils", "setMultiAppVersionWithPkgAndUid: " + currentVersion
                + ", " + version + ", " + pkg);
        if (currentVersion > version && version != -1) {
            //不记录更低的版本号
            return;
        }
        String key = "multi_app_current_version_" + pkg;
        PrefsHelper.putInt(context, "inner_app", key, version);
    }

    /**
     * Returns "<external root>/.<resource folder>/game_res/3rd/packages/<pkg>/", with the folder
     * name taken from VersionManager after init is called on it each time.
     */
    public static String getExternalPackagesDir(Context context, String pkg) {
        VersionManager instance = VersionManager.getInstance();
        instance.init(context);
        String resFolderName = instance.getResFolderName();
        return Environment.getExternalStorageDirectory().toString() + "/." + resFolderName + "/game_res/3rd/packages/" + pkg + File.separator;
    }

    /**
     * A folder holding more than one ".apk" is a split set and is returned as a folder. Otherwise
     * the single copy is expected at "<folder><pkg>.jar", so single-APK copies on external storage
     * carry a ".jar" name.
     */
    public static String getExternalApkOrJarPath(Context context, String pkg) {
        String extPkgPath = getExternalPackagesDir(context, pkg);
        File file = new File(extPkgPath);
        if (file.exists()) {
            File[] apkFiles = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".apk");
                }
            });
            if (apkFiles != null && apkFiles.length > 1) {
                return extPkgPath;
            }
        }
        return extPkgPath + pkg + ".jar";
    }

    public void showDialogForDownloadArmApp(Context context, ArmBean armBean, boolean importLogin, boolean needUpdate) {
        showDialogForDownloadArmApp(context, armBean, importLogin, needUpdate, null);
    }

    /**
     * Consumes the pending error code and notice type, then looks for an existing copy before
     * asking the user. Copies that fail the zip check are deleted. When an update is needed and a
     * copy is older than the server version, that copy is deleted too. A usable external copy with
     * no data copy is copied into data on an I/O thread and reported as success without any
     * dialog. Otherwise an update goes straight to the download step, and a first install shows
     * the confirmation dialog.
     */
    public void showDialogForDownloadArmApp(final Context context, final ArmBean armBean, final boolean importLogin,
                                            boolean needUpdate, final ProgressCallback callback) {
        final int errorCode = Arm64Utils.lastErrorCode;
        Arm64Utils.lastErrorCode = 0;
        final int pendingType = Arm64Utils.pendingNoticeType;
        Arm64Utils.pendingNoticeType = -1;
        if (armBean == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure("armBean is null");
                    }
                }
            });
            return;
        }
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        String sdCardPath = getExternalApkOrJarPath(context, armBean.getPkgName());
        DebugLog.logMessage("Arm64Utils", "showDialogForDownloadArmApp: checkNeedUpdate = " + needUpdate);
        String innerDataPath;
        // An update writes into the free slot so the copy in use is not overwritten; a first
        // install checks the current inner path.
        if (needUpdate) {
            innerDataPath = getUseDataDir(context, armBean.getPkgName());
        } else {
            innerDataPath = getInnerApkPath(context, armBean.getPkgName());
        }

        File sdCardFile = new File(sdCardPath);
        File dataFile = new File(innerDataPath);
        boolean exists = isApkFileComplete(sdCardFile);

        boolean exists1 = isApkFileComplete(dataFile);
        DebugLog.logMessage("Arm64Utils", "showDialogForDownloadArmApp: sdFile " + exists + ", " + exists1 +
                ", dataFile.getAbsolutePath = " + dataFile.getAbsolutePath());

        // checkApkComplete may delete an unreadable single file, so the completeness test after it
        // is evaluated again instead of reusing the earlier value.
        if (exists1) {
            checkApkComplete(dataFile);
        }

        if (isApkFileComplete(dataFile)) {
            if (AppUtils.isMultiApkWithPath(context, dataFile.getAbsolutePath()) && dataFile.isFile()) {
                dataFile = dataFile.getParentFile();
                innerDataPath = dataFile.getAbsolutePath();
            }
            int innerApkVersion = AppUtils.getApkVersionCode(context, innerDataPath);
            DebugLog.logMessage("Arm64Utils", "showDialogForDownloadArmApp: innerApkPath = "
                    + innerApkVersion + ", checkNeedUpdate = " + needUpdate);
            // Example: server version 300, local copy 250 and a forced or requested update deletes
            // the local copy so it is downloaded again; with neither flag the old copy is kept.
            if ((armBean.isNeedUpdate() || needUpdate) && innerApkVersion < armBean.getVerCode()) {
                FileUtil.deleteRecursively(dataFile);
            }
        }
        final File finalDataFile = dataFile;

        // The external copy is considered only with storage access, and it gets the same
        // folder-widening, staleness and zip checks as the data copy.
        if (GlobalConfigManager.hasExternalStorageAccess(context) && isApkFileComplete(sdCardFile)) {
            if (AppUtils.isMultiApkWithPath(context, sdCardFile.getAbsolutePath()) && sdCardFile.isFile()) {
                sdCardFile = sdCardFile.getParentFile();
                sdCardPath = sdCardFile.getAbsolutePath();
            }
            int sdCardApkVersion = AppUtils.getApkVersionCode(context, sdCardPath);
            DebugLog.logMessage("Arm64Utils", "showDialogForDownloadArmApp: sdCardApkPath = "
                    + sdCardApkVersion + ", " + armBean.getVerCode() + ", " + sdCardPath);
            if ((armBean.isNeedUpdate() || needUpdate) && sdCardApkVersion < armBean.getVerCode()) {
                FileUtil.deleteRecursively(sdCardFile);
            }
            if (isApkFileComplete(sdCardFile)) {
                checkApkComplete(sdCardFile);
            }

            // The copy runs on an I/O thread and success is reported on the main thread; returning
            // here skips every dialog.
            if (isApkFileComplete(sdCardFile) && !isApkFileComplete(finalDataFile)) {
                final File copySource = sdCardFile;
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        copyApkFromSd2Data(context, finalDataFile.getAbsolutePath(), copySource.getAbsolutePath(), armBean.getPkgName());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    }
                });
                return;
            }
        }

        final File finalSdCardFile = sdCardFile;
        // Held in a one-element array so the click handler can later redirect it to the external
        // file if storage access is granted after the dialog was built.
        final File[] downloadPath = new File[] {finalDataFile};
        if (GlobalConfigManager.hasExternalStorageAccess(context)) {
            downloadPath[0] = finalSdCardFile;
        }

        String pkgName = armBean.getPkgName();
        String label = AppUtils.getAppLabel(context, pkgName);
        String appName = TextUtils.isEmpty(label) && TextUtils.equals(pkgName, "com.tencent.mm")
                ? context.getString(R.string.wx) : label;
        int apkSize = armBean.getApkSize();
        int msgRes = importLogin ? R.string.arm_app_install_with_sd_import_login_content
                : R.string.arm_app_install_with_sd_content;
        // Size is shown in whole MiB through integer division: 52,428,800 bytes shows 50, and
        // anything under 1,048,576 bytes shows 0.
        final String message = String.format(context.getString(msgRes), appName, apkSize / 1024 / 1024,
                context.getString(R.string.app_name));

        final boolean[] checked = {false};

        // Reset on every call so a previous update flow does not carry over into a first install.
        updateFlow = false;
        // The update flow skips the confirmation dialog and goes straight to the download step,
        // with no dialog to dismiss, and keeps the listener already installed.
        if (needUpdate) {
            updateFlow = true;
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    showDialogForDownloadClick(null, context, downloadPath, finalSdCardFile, errorCode, armBean, importLogin);
                }
            });
            return;
        }
        // Only a non-null callback replaces the listener; without one, whatever listener was set
        // earlier keeps receiving the results.
        if (callback != null) {
            setStatusListener(new StatusListener() {
                @Override
                public void onComplete() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onStatusChanged(String status) {
                    if (callback != null) {
                        callback.onFailure(status);
                    }
                }
            });
        }
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                armBean.setImportWx(importLogin);
                buildDownloadDialog(context, armBean, importLogin, errorCode, finalSdCardFile, downloadPath, message, checked, pendingType);
            }
        });
    }

    /**
     * Builds the confirmation dialog; the right button reads "install" when the download target
     * already exists. The left button and the back key both report a statistic and send an abort
     * status to the listener. Before showing, if a hidden progress dialog is marked as shown
     * earlier, progress is resumed instead.
     */
    private void buildDownloadDialog(final Context context, final ArmBean armBean, final boolean importLogin,
                                     final int errorCode, final File sdCardFile, final File[] downloadPath,
                                     String message, final boolean[] checked, final int pendingType) {
        NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(context.getString(R.string.arm_app_title))
                .setMessage(message)
                .setNoTitle(importLogin)
                .setEnableBack(true)
                .setLeftText(context.getString(importLogin ? R.string.arm_app_left_button_import_login
                        : R.string.arm_app_left_button))
                .setRightText(context.getString(downloadPath[0].exists() ? R.string.install_app
                        : R.string.arm_app_right_new_button))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        DebugLog.logMessage("Arm64Utils", "onClickLeft: ");
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        StatisticsManager2.getInstance().builder().setEventName("激活路径统计-内置应用-其他方式登录")
                                .setCategory(108000)
                                .setAction(5)
                            .setParams(AddPathRecordUtil.buildIntKey(context, armBean.getClickPkg(), armBean.getUid()))
                                .setExtras(JsonBuilder.create().object()
                                        .put("pkg", armBean.getClickPkg())
                                    .put("uid", armBean.getUid())
                                    .put("wxlogin", importLogin ? 1 : 0)
                                        .build()).send(context);
                        if (statusListener != null) {
                            statusListener.onStatusChanged("dialog_click_left");
                        }
                        // The per-package, per-notice-type "no remind" flag is written only for
                        // import-login dialogs whose checkbox state was recorded as checked.
                        if (importLogin && checked[0]) {
                            PrefsHelper.putBoolean(context, "wx_abi", "login_no_remind_" + armBean.getPkgName() + "_" + pendingType, true);
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        showDialogForDownloadClick(dialog, context, downloadPath, sdCardFile, errorCode, armBean, importLogin);
                    }
                });
        if (AppStateHelper.isDarkMode()) {
            builder.setTextColor(R.color.text_color_white);
        }
        downloadDialog = builder.create(context);
        DebugLog.logMessage("Arm64Utils", "showDialogForDownloadArmApp: downloadDialog = "
                 + downloadDialog + ", importLogin = " + importLogin);
        if (downloadDialog != null) {
            downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    DebugLog.logMessage("Arm64Utils", "onKey: keyCode = " + keyCode + ", " + String.valueOf(context));
                    // Back is handled the same way in both branches apart from the context check;
                    // returning false lets the dialog's default back handling run as well.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        WxDataMoveUtil.setNeedCheckRestoreWxData(false);
                        StatisticsManager2.getInstance().builder().setEventName("激活路径统计-内置应用-点击BACK")
                                .setCategory(108000)
                                .setAction(3)
                            .setParams(AddPathRecordUtil.buildIntKey(context, armBean.getClickPkg(), armBean.getUid()))
                                .setExtras(JsonBuilder.create().object()
                                        .put("pkg", armBean.getClickPkg())
                                        .put("uid", armBean.getUid())
                                        .put("wxlogin", importLogin ? 1 : 0)
                                        .build()).send(context);
                        if (!importLogin) {
                            if (context != null) {
                                if (statusListener != null) {
                                    statusListener.onStatusChanged("dialog_dismiss");
                                }
                            }
                        } else {
                            if (statusListener != null) {
                                statusListener.onStatusChanged("dialog_dismiss");
                            }
                        }
                        if (downloadDialog != null) {
                            if (downloadDialog.isShowing()) {
                                downloadDialog.dismiss();
                            }
                        }
                    }
                    return false;
                }
            });
            downloadDialog.setCanceledOnTouchOutside(false);
            DebugLog.logMessage("Arm64Utils", "showDialogForDownloadArmApp: context = " + context
                    + ", mDownProgressDialog = " + (downloadProgressDialog != null ? Boolean.valueOf(downloadProgressDialog.isShowing()) : null)
                    + ", " + progressShown);

            // A progress dialog that exists but is hidden takes precedence over showing the
            // confirmation dialog.
            if (downloadProgressDialog != null && !downloadProgressDialog.isShowing() && progressShown) {
                progressShown = false;
                showProgressForDownload(context, currentProcess);
            } else {
                if (context != null && context instanceof Activity) {
                    Activity activity1 = (Activity) context;
                    if (!activity1.isFinishing()) {
                        //保存路径
                        if (AddPathRecordUtil.getInstance(context).getPath(armBean.getUid(), armBean.getClickPkg()) == 2
                                && !importLogin) {
                            // Marked only when AddPathRecordUtil reports path value 2 for this uid
                            // and package and the flow is not import-login.
                            PrefsHelper.putBoolean(context, "statistic", "add_path_only_icon_" + armBean.getUid() + "_" + armBean.getClickPkg(), true);
                        }

                        String clickPkg = armBean.getClickPkg();
                        int uid = armBean.getUid();
                        DebugLog.logMessage("Arm64Utils", "showDownloadDialog: clickPkg = "
                            + clickPkg + ", " + uid + ", " + (armBean != null));
                        // Falls back to the target package for statistics when no clicked package
                        // was recorded.
                        if (TextUtils.isEmpty(clickPkg) && armBean != null) {
                            clickPkg = armBean.getPkgName();
                        }
                        StatisticsManager2.getInstance().builder().setEventName("激活路径统计-内置应用-下载弹窗展示")
                                .setCategory(108000)
                                .setAction(1)
                                .setParams(AddPathRecordUtil.buildIntKey(context, clickPkg, uid))
                                .setExtras(JsonBuilder.create().object()
                                        .put("pkg", clickPkg)
                                        .put("uid", uid)
                                        .put("wxlogin", importLogin ? 1 : 0)
                                        .build())
                                .send(context);
                        try {
                            // show can throw if the Activity window is gone by now, so the
                            // exception is caught and logged.
                            downloadDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the Activity if none is registered, so later progress dialogs have a window. If
     * the target file already exists the listener completes; otherwise it reports the click,
     * checks the network, downloads at once on Wi-Fi, and asks for confirmation on a mobile
     * connection. The dialog argument is null in the update flow.
     */
    private void showDialogForDownloadClick(Dialog dialog, Context context, File[] downloadPath,
                                            File sdCardFile, int errorCode, ArmBean armBean, boolean importLogin) {
        boolean hasExternalStorageAccess = GlobalConfigManager.hasExternalStorageAccess(context);
        DebugLog.logMessage("Arm64Utils", "onClickRight: " + hasExternalStorageAccess);
        DebugLog.logMessage("Arm64Utils", "onClickRight: " + activityContext + ", " + context);
        if (activityContext == null && context instanceof Activity) {
            registerContext((Activity) context);
        }
        // The external file replaces the data target whenever access is granted, matching where
        // downloads are stored with that access.
        if (hasExternalStorageAccess) {
            downloadPath[0] = sdCardFile;
        }
        DebugLog.logMessage("Arm64Utils", "onClickRight: downloadPath = " + downloadPath[0].getAbsolutePath() + ", " + downloadPath[0].exists());
        if (downloadPath[0].exists()) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            if (statusListener != null) {
                statusListener.onComplete();
            }
        } else {
            StatisticsManager2.getInstance().builder().setEventName("激活路径统计-内置应用-点击立即下载")
                    .setCategory(108000)
                    .setAction(2)
                    .setParams(AddPathRecordUtil.buildIntKey(context, armBean.getClickPkg(), armBean.getUid()))
                    .setExtras(JsonBuilder.create().object()
                            .put("pkg", armBean.getClickPkg())
                            .put("uid", armBean.getUid())
                            .put("wxlogin", importLogin ? 1 : 0)
                            .build()).send(context);
            userClickedDownload = true;
            boolean connected = PhoneInfoUser.isNetworkConnected(context);
            if (!connected) {
                ToastUtil.showToast(context, DensityUtil.getStringByKey(context, "arm_app_not_connect_network"));
                return;
            }
            // On Wi-Fi the confirmation dialog is dismissed before downloading; on a mobile
            // connection it stays open behind the cost prompt, and that prompt's own confirm
            // dismisses it.
            if (PhoneInfoUser.isWifiConnected(context)) {
                //wifi
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                toDownloadApk(context, armBean);
            } else {
                //mobile
                showMobileDownloadDialog(context, armBean);
            }
        }
    }

    /**
     * Asks before downloading over mobile data; nothing is shown for a finishing Activity. Confirm
     * dismisses the prompt and the download dialog, then starts the download; decline only closes
     * the prompt.
     */
    private void showMobileDownloadDialog(final Context context, final ArmBean armBean) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {//页面已经关闭了,不显示弹框
                return;
            }
        }
        try {
            if (mobileDownloadDialog != null) {
                if (mobileDownloadDialog.isShowing()) {
                    mobileDownloadDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message = context.getString(R.string.mobile_download_content);
        mobileDownloadDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setMessage(message)
                .setNoTitle(true)
                .setEnableBack(false)
                .setLeftText(context.getString(R.string.exit_dialog_no))
                .setRightText(context.getString(R.string.download))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        if (downloadDialog != null) {
                            if (downloadDialog.isShowing()) {
                                downloadDialog.dismiss();
                            }
                        }
                        toDownloadApk(context, armBean);
                    }
                })
                .create(context);
        if (mobileDownloadDialog != null) {
            if (!mobileDownloadDialog.isShowing()) {
                mobileDownloadDialog.setCanceledOnTouchOutside(false);
                try {
                    mobileDownloadDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops any previous progress dialog, dismissing it only when its Activity is still alive, and
     * always clears the reference so showProgressForDownload builds a new one for this download.
     */
    private void toDownloadApk(final Context context, final ArmBean armBean) {
        DebugLog.logMessage("Arm64Utils", "toDownloadApk: " + armBean);
        try {
            if (downloadProgressDialog != null) {
                if (downloadProgressDialog.isShowing() && downloadProgressDialog.isAttached()) {
                    Context tempContext = downloadProgressDialog.getContext();
                    DebugLog.logMessage("Arm64Utils", "toDownloadApk: tempContext = " + tempContext
                        + ", staticActivity = " + activityContext);
                    if (tempContext instanceof Activity) {
                        Activity activity1 = (Activity) tempContext;
                        boolean finishing = activity1.isFinishing();
                        DebugLog.logMessage("Arm64Utils", "toDownloadApk: finishing = " + finishing);
                        if (!finishing) {
                            downloadProgressDialog.dismiss();
                            downloadProgressDialog = null;
                        }
                    }
                }
                downloadProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadApkInWebView(context, armBean);
    }

    /**
     * Completion path for silent background downloads. At 100 percent it marks the downloader
     * idle, copies the finished file into the free data slot on an I/O thread and mirrors it back
     * to the external path, then records version and path if the slot file exists. Any other
     * percentage does nothing.
     */
    private void checkApkUpdateStatus(final Context context, final int process) {
        if (currentArmBean == null) {
            return;
        }
        DebugLog.logMessage("Arm64Utils", "checkApkUpdateStatus: " + process);

        if (process == 100) {
            final String path = currentArmBean.getFileDownloadPath();
            final File file = new File(path);
            final String legacyPath = getExternalApkOrJarPath(context, currentArmBean.getPkgName());
            final File fileExternal = new File(legacyPath);
            final boolean exists = isApkFileComplete(file);
            final boolean jarExists = isApkFileComplete(fileExternal);

            DebugLog.logMessage("Arm64Utils", "showProgressForDownload: " + path + ", " + exists + ", " + jarExists);
            if (exists || jarExists) {
                HtcBanner htcBanner = htcBannerMap.get(currentArmBean.getDownloadUrl());
                if (htcBanner != null) {
                    htcBanner.downloading = false;
                }
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logMessage("Arm64Utils", "copyFile start: copy to data");
                        String canUsePath = getUseDataDir(context, currentArmBean.getPkgName());

                        // A fresh download is copied into data and then from data out to the
                        // external path; with only the external copy present, that copy is taken
                        // into data instead.
                        if (exists) {
                            FileCopyUtil.copyFile(context, path, canUsePath, true);
                            FileCopyUtil.copyFile(context, canUsePath, legacyPath, true);
                        } else {
                            if (fileExternal.exists()) {
                                FileCopyUtil.copyFile(context, fileExternal.getAbsolutePath(), canUsePath, true);
                            }
                        }
                        DebugLog.logMessage("Arm64Utils", "run: canUsePath = " + canUsePath + ", " + currentArmBean.getVerCode());
                        if (TextUtils.isEmpty(canUsePath)) {
                            DebugLog.logMessage("Arm64Utils", "run: canusePath is empty");
                            return;
                        }
                        File canUseFile = new File(canUsePath);
                        if (canUseFile.exists()) {
                            setLastInnerApkVersion(context, currentArmBean.getPkgName(), currentArmBean.getVerCode());
                            setLastInnerApkPath(context, currentArmBean.getPkgName(), canUsePath);
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取可以写入新版本的内置app目录
     */
    public static String getUseDataDir(Context context, String pkg) {
        DebugLog.logMessage("Arm64Utils", "getUseDataDir: " + pkg);
        String innerApkPath1 = getInnerApkPath1(context, pkg);
        String innerApkPath2 = getInnerApkPath2(context, pkg);
        String canUsePath = null;
        File dataFile1 = new File(innerApkPath1);
        File dataFile2 = new File(innerApkPath2);

        // A slot with leftovers such as partial downloads is removed so it cannot count as
        // complete.
        if (hasNonApkFiles(dataFile1)) {
            FileUtil.deleteRecursively(dataFile1);
        }

        if (hasNonApkFiles(dataFile2)) {
            FileUtil.deleteRecursively(dataFile2);
        }

        boolean dataFileExists1 = isApkFileComplete(dataFile1);
        boolean dataFileExists2 = isApkFileComplete(dataFile2);
        if (dataFileExists1 && dataFileExists2) {
            int lastInnerApkVersion = getLastInnerApkVersion(context, pkg);
            int versionCode1 = AppUtils.getApkVersionCode(context, innerApkPath1);
            int versionCode2 = AppUtils.getApkVersionCode(context, innerApkPath2);
            DebugLog.logMessage("Arm64Utils", "run: lastInnerApkVersion = " + lastInnerApkVersion + ", "
                    + versionCode1 + ", " + versionCode2);
            // If both slots equal the last version, this first test wins and slot two is chosen.
            if (versionCode1 == lastInnerApkVersion) {
                canUsePath = innerApkPath2;
            } else {
                if (versionCode2 == lastInnerApkVersion) {
                    canUsePath = innerApkPath1;
                } else {
                    // Equal versions that are both below the last recorded version avoid the slot
                    // named by the last recorded path; any other mismatch chooses slot one.
                    if (versionCode1 == versionCode2) {
                        if (lastInnerApkVersion > versionCode1) {
                            if (TextUtils.equals(getLastInnerApkPath(context, pkg), innerApkPath1)) {
                                canUsePath = innerApkPath2;
                            } else {
                                canUsePath = innerApkPath1;
                            }
                        } else {
                            canUsePath = innerApkPath1;
                        }
                    } else {
                        canUsePath = innerApkPath1;
                    }
                }
            }
        } else if (dataFileExists1 && !dataFileExists2) {
            canUsePath = innerApkPath2;
        } else {
            canUsePath = innerApkPath1;
        }
        return canUsePath;
    }

    /**
     * For a single file, true when its folder holds anything besides that file; for a folder, true
     * when it has entries whose names do not end in ".apk". A path that does not exist yields
     * false.
     */
    private static boolean hasNonApkFiles(File dataFile1) {
        boolean result = false;
        if (dataFile1.exists()) {
            if (dataFile1.isFile()) {
                File parent = dataFile1.getParentFile();
                int childCount = parent.listFiles().length;
                DebugLog.logMessage("Arm64Utils", "file1ParentChildCounts: " + childCount);
                if (childCount != 1) {
                    result = true;
                }
            } else {
                //遍历获取文件
                File[] files = dataFile1.listFiles();
                File[] apks = dataFile1.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".apk");
                    }
                });
                int length1 = files.length;
                int length2 = apks.length;
                if (length1 > length2) {
                    //包含一些非apk文件
                    result = true;
                }
            }

        }
        return result;
    }

    /**
     * Main progress handler. Downloads whose banner has toasts turned off go to
     * checkApkUpdateStatus and show no UI. It builds the progress dialog once, with its own window
     * sizing, and shows it while the Activity is alive. For positive values it schedules a stall
     * check. At 100 it copies the file and completes, at 0 it stops after showing the dialog, and
     * in between it updates the bar and the "done/total" text.
     */
    public void showProgressForDownload(final Context context, final int process) {
        DebugLog.logMessage("Arm64Utils", "showProgressForDownload: " + currentArmBean + ", " + process);
        if (currentArmBean == null) return;
        HtcBanner htcBanner = htcBannerMap.get(currentArmBean.getDownloadUrl());
        DebugLog.logMessage("Arm64Utils", "showProgressForDownload: htcBanner = " + htcBanner);
        if (htcBanner != null) {
            boolean showUI = htcBanner.isShowToast();
            DebugLog.logMessage("Arm64Utils", "showProgressForDownload: showUI = " + showUI);
            if (!showUI) {
                checkApkUpdateStatus(context, process);
                return;
            }
        }
        // The registered Activity is preferred because the download may report progress after the
        // context given by the caller has gone.
        final Context showContext = activityContext != null ? activityContext : context;
        if (downloadProgressDialog == null) {
            if (tryAgainDialog != null) {
                if (tryAgainDialog.isShowing()) {
                    tryAgainDialog.dismiss();
                    tryAgainDialog = null;
                }
            }

            downloadProgressDialog = new AttachTrackingDialog(showContext,
                    R.style.pop_custom_dialog_theme);
            LayoutInflater inflater = LayoutInflater.from(showContext);
            View view = inflater.inflate(R.layout.download_dialog_for_arm, null);
            downloadProgressDialog.setContentView(view);
            downProgressView = (DownProgress) view.findViewById(R.id.downPrg);
            downProgressView.initViews();
            downProgressView.setBgBlueDrawable(showContext);
            downTextView = (TextView) view.findViewById(R.id.down_text);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.download_app_ing);
            String appName = AppUtils.getAppLabel(showContext, currentArmBean.getPkgName());
            bottomHintView = (TextView) view.findViewById(R.id.bottom_hint);
            if (TextUtils.isEmpty(appName) && TextUtils.equals(currentArmBean.getPkgName(), "com.tencent.mm")) {
                appName = showContext.getString(R.string.wx);
            }
            // The layout's hint text is used as a format string with the app label; for one
            // hard-coded package with no label a built-in name is used.
            String content = String.format(String.valueOf(bottomHintView.getText()), appName);

            bottomHintView.setText(content);
            Window mDownWindow = downloadProgressDialog.getWindow();
            mDownWindow.setBackgroundDrawableResource(R.color.dialog_bg_color);
            WindowManager.LayoutParams mDownLayoutParams = mDownWindow.getAttributes();
            mDownLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            NoticeDialogUtil.adjustWidth(showContext, mDownLayoutParams);
            mDownLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mDownLayoutParams.gravity = Gravity.CENTER;
            mDownWindow.setAttributes(mDownLayoutParams);
            progressShown = false;
            downloadProgressDialog.setCancelable(false);
        }
        if (downloadProgressDialog != null) {
            if (!downloadProgressDialog.isShowing()) {
                if (showContext != null) {
                    if (showContext instanceof Activity) {
                        Activity activity = (Activity) showContext;
                        if (!activity.isFinishing()) {
                            try {
                                if (!progressShown) {
                                    downloadProgressDialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        float fileSize = currentArmBean.getApkSize();
        DebugLog.logMessage("Arm64Utils", "size=" + fileSize + ", " + process);

        // Each positive value cancels the pending check and schedules a new one after 12 seconds.
        // That check fires only if no later progress call replaced it and the value is still
        // between 1 and 99. It then swaps the progress dialog for the retry dialog.
        if (process > 0) {//12秒进度不走，提示重试
            currentProcess = process;
            if (progressTimeoutTask != null) {
                mainHandler.removeCallbacks(progressTimeoutTask);
            }
            progressTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    DebugLog.logMessage("Arm64Utils", "run: " + lastProgress + ", " + process);
                    // The check sees only the value it captured and the latest lastProgress; any
                    // later progress call would already have removed this task.
                    if (lastProgress > 0 && lastProgress != 100 && process == lastProgress) {
                        if (downloadProgressDialog != null) {
                            if (downloadProgressDialog.isShowing() && downloadProgressDialog.isAttached()) {
                                downloadProgressDialog.dismiss();
                                downloadProgressDialog = null;
                                DebugLog.logMessage("Arm64Utils", "run: showDialogForTryInBadNetWork");
                                showDialogForTryInBadNetWork(showContext, currentArmBean);
                                return;
                            }
                        }
                    }
                }
            };
            DebugLog.logMessage("Arm64Utils", "setDialogProgress: postDelay 12000");
            mainHandler.postDelayed(progressTimeoutTask, 12000L);
            lastProgress = process;
        }
        DebugLog.logMessage("Arm64Utils", "showProgressForDownload: process = " + process + ", userClickDownload = " + userClickedDownload);
        if (process == 100) {

            // The success statistic goes out only for downloads the user started by clicking;
            // background downloads leave the flag false.
            if (userClickedDownload) {
                userClickedDownload = false;
                StatisticsManager2.getInstance().builder().setEventName("激活路径统计-内置应用-下载成功")
                        .setCategory(108000)
                        .setAction(4)
                        .setParams(AddPathRecordUtil.buildIntKey(showContext, currentArmBean.getClickPkg(), currentArmBean.getUid()))
                        .setExtras(JsonBuilder.create().object()
                            .put("pkg", currentArmBean.getClickPkg())
                            .put("uid", currentArmBean.getUid())
                                .put("wxlogin", currentArmBean.isImportWx() ? 1 : 0)
                                .build()).send(showContext);
            }
            final String downloadPath = currentArmBean.getFileDownloadPath();
            final File file = new File(downloadPath);
            final String path;
            // Updates write into the free slot, first installs into the current inner path.
            if (updateFlow) {
                path = getUseDataDir(showContext, currentArmBean.getPkgName());
            } else {
                path = getInnerApkPath(showContext, currentArmBean.getPkgName());
            }

            final String legacyPath = getExternalApkOrJarPath(showContext, currentArmBean.getPkgName());
            final File legacyFile = new File(legacyPath);
            // With neither the downloaded file nor an external copy present, the dialog closes and
            // the listener receives "file not exits" instead of completion.
            DebugLog.logMessage("Arm64Utils", "showProgressForDownload: " + downloadPath + ", " + path + ", " + file.exists());
            //下载完成后复制文件
            if (!file.exists() && !legacyFile.exists()) {
                if (downloadProgressDialog != null) {
                    if (downloadProgressDialog.isShowing() && downloadProgressDialog.isAttached()) {
                        downloadProgressDialog.dismiss();
                        downloadProgressDialog = null;
                    }
                }
                if (statusListener != null) {
                    statusListener.onStatusChanged("file not exits");
                }
            } else {
                if (!updateFlow) {
                    String appName = AppUtils.getApkLabel(showContext, !legacyFile.exists() ? downloadPath : legacyPath);
                    DebugLog.logMessage("Arm64Utils", "showProgressForDownload: appName = "
                            + appName + ", " + currentArmBean.getPkgName());
                    ToastUtil.showToast(showContext,
                            String.format(showContext.getString(R.string.jump_to_dualaid_main_ui), appName));
                }
                // Copying runs on an I/O thread. The downloaded file goes into data and, with
                // storage access, back to the external path; without a fresh download an external
                // copy is taken into data. Version and path are recorded only if the target
                // exists, then the dialog closes and the listener completes on the main thread.
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        String sdCardPath = getExternalApkOrJarPath(showContext, currentArmBean.getPkgName());
                        DebugLog.logMessage("Arm64Utils", "copyFile start: copy to data");
                        if (file.exists()) {
                            FileUtil.copyFile(downloadPath, path);
                            if (GlobalConfigManager.hasExternalStorageAccess(showContext)) {
                                FileUtil.copyFile(path, sdCardPath);
                            }
                        } else {
                            if (legacyFile.exists() && GlobalConfigManager.hasExternalStorageAccess(showContext)) {
                                FileUtil.copyFile(legacyFile.getAbsolutePath(), path);
                            }
                        }
                        if (new File(path).exists()) {
                            setLastInnerApkVersion(showContext, currentArmBean.getPkgName(), currentArmBean.getVerCode());
                            setLastInnerApkPath(showContext, currentArmBean.getPkgName(), path);
                        }
                        DebugLog.logMessage("Arm64Utils", "copyFile end: " + sdCardPath);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadProgressDialog != null) {
                                    if (downloadProgressDialog.isShowing() && downloadProgressDialog.isAttached()) {
                                        downloadProgressDialog.dismiss();
                                        downloadProgressDialog = null;
                                    }
                                }
                                if (statusListener != null) {
                                    statusListener.onComplete();
                                }
                                if (updateFlow) {
                                    ToastUtil.showToast(showContext, R.string.pop_app_update_finish);
                                }

                            }
                        });
                    }
                });

            }
            return;
        } else if (process == 0) {
            return;
        }

        // Bytes done are estimated from the percentage. Example: size 20,971,520 and 37 percent
        // gives 7,759,462.4 bytes, which is 1 MiB or more, so the text reads "7.4MB/20.0MB". Below
        // 1024 bytes it shows whole bytes, and below 1 MiB whole KB.
        float complate = process * fileSize / 100.0f;
        float mComplate = fileSize / (1024 * 1024);
        DebugLog.logMessage("Arm64Utils", "showProgressForDownload: fileSize = " + mComplate);
        String format = String.format("%.1f", mComplate);
        String eTotal = format + "MB";
        String curTotal = "";
        if (complate < 1024) {
            curTotal = String.format("%.0f", complate) + "B";
        } else if (complate >= 1024 && complate < (1024 * 1024)) {
            float v = complate / 1024;
            curTotal = String.format("%.0f", v) + "KB";
        } else {
            float v = complate / (1024 * 1024);
            String mValue1 = String.format("%.1f", v);
            curTotal = mValue1 + "MB";
        }

        if (downProgressView != null) {
            downProgressView.setProgress(100, process);
        }

        if (downTextView != null) {
            downTextView.setText(curTotal + "/" + eTotal);
        }
    }

    /**
     * Reuses the downloader for a known URL and turns its UI on. Otherwise it creates one with the
     * expected MD5 and size, stores it by URL, and has its completion callback start the 15-second
     * start-up check. Only the new-downloader branch sets currentArmBean. Returns the downloader's
     * result, or false if it throws.
     */
    private boolean downloadApkInWebView(final Context context, final ArmBean armBean) {
        final String url = armBean.getDownloadUrl();
        if (GlobalConfigManager.hasExternalStorageAccess(context)) {
            useDataPath = false;
        }
        DebugLog.logMessage("Arm64Utils", "downloadApkInWebView: url = " + url + ", useDataPath = " + useDataPath);
        try {
            if (htcBannerMap.containsKey(url)) {
                HtcBanner htcBanner = htcBannerMap.get(url);
                htcBanner.setShowToast(true);
                return htcBanner.showDownDialog(false, false, useDataPath);
            } else {
                HtcBanner htcBanner = new HtcBanner(context);
                htcBanner.setUrl(url);
                htcBanner.setMd5(armBean.getApkMd5());
                htcBanner.setSize(armBean.getApkSize());
                htcBanner.setLockFile(true);
                htcBannerMap.put(url, htcBanner);
                htcBanner.listener = new HtcBanner.Callback() {

                    @Override
                    public void onComplete() {
                        DebugLog.logMessage("Arm64Utils", "finish: ");
                        startDownloadTimeout(context, armBean);
                    }
                };
                setCurrentArmBean(armBean);
                return htcBanner.showDownDialog(false, false, useDataPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancels any pending check, resets the progress counter and schedules a new check after 15
     * seconds. If still no positive progress has arrived and the progress dialog is visible, the
     * check replaces it with the retry dialog.
     */
    private void startDownloadTimeout(final Context context, final ArmBean armBean) {
        if (progressTimeoutTask != null) {
            mainHandler.removeCallbacks(progressTimeoutTask);
        }
        currentProcess = 0;
        progressTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DebugLog.logMessage("Arm64Utils", "run: currentProcess = " + currentProcess);
                if (currentProcess == 0) {
                    if (downloadProgressDialog != null) {
                        if (downloadProgressDialog.isShowing() && downloadProgressDialog.isAttached()) {
                            downloadProgressDialog.dismiss();
                            downloadProgressDialog = null;
                            DebugLog.logMessage("Arm64Utils", "run: showDialogForTryInBadNetWork");
                            showDialogForTryInBadNetWork(context, armBean);
                            return;
                        }
                    }
                }
            }
        };
        mainHandler.postDelayed(progressTimeoutTask, 15000L);
    }

    /**
     * Marks the current downloader idle and cancels the stall check. The retry dialog is offered
     * only if a progress dialog was visible, using the registered Activity when there is one.
     */
    public void onDownloadError(Context context) {
        DebugLog.logMessage("Arm64Utils", "downloadError " + activityContext);
        if (activityContext != null) {
            context = activityContext;
        }
        if (htcBannerMap != null && currentArmBean != null && !TextUtils.isEmpty(currentArmBean.getDownloadUrl())) {
            HtcBanner htcBanner = htcBannerMap.get(currentArmBean.getDownloadUrl());
            DebugLog.logMessage("Arm64Utils", "downloadError: htcBanner = " + htcBanner);
            if (htcBanner != null) {
                htcBanner.downloading = false;
            }
        }
        if (progressTimeoutTask != null) {
            mainHandler.removeCallbacks(progressTimeoutTask);
        }
        if (downloadProgressDialog != null) {
            if (downloadProgressDialog.isShowing() && downloadProgressDialog.isAttached()) {
                downloadProgressDialog.dismiss();
                downloadProgressDialog = null;
                showDialogForTryInBadNetWork(context, currentArmBean);
                return;
            }
        }

    }

    /**
     * Silent background downloads return without UI. Otherwise the retry dialog is shown, the
     * listener receives "dialog_dismiss" right after it appears, and the stall check is cancelled.
     * Retry repeats the network and Wi-Fi or mobile choice used by the first download.
     */
    public void showDialogForTryInBadNetWork(final Context context, final ArmBean armBean) {
        DebugLog.logMessage("Arm64Utils", "showDialogForTryInBadNetWork: ");
        try {
            HtcBanner htcBanner = htcBannerMap.get(armBean.getDownloadUrl());
            if (htcBanner != null) {
                htcBanner.downloading = false;
                boolean showUI = htcBanner.isShowToast();
                DebugLog.logMessage("Arm64Utils", "showDialogForTryInBadNetWork: showUI = " + showUI);
                if (!showUI) {
                    return;
                }
            }
            String url = htcBanner.getUrl();
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            String filePath = HtcBanner.getApkDir(context, useDataPath) + File.separator + fileName;
            DebugLog.logMessage("Arm64Utils", "showDialogForTryInBadNetWork: " + filePath);
            new File(filePath).exists();

        } catch (Exception e) {
            e.printStackTrace();
        }
        final String message = context.getResources().getString(R.string.network_bad);
        final String btn_exit = context.getResources().getString(R.string.exit_dialog_no);
        final String btn_download = context.getResources().getString(R.string.retry_download);
        // The dialog is created only once and then reused, so its buttons keep the context and
        // ArmBean captured when it was first built; a context that is not an Activity prevents
        // creation.
        if (tryAgainDialog == null) {
            if (context == null || !(context instanceof Activity)) {
                return;
            }
            tryAgainDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setCancelable(true)
                    .setNoTitle(true)
                    .setMessage(message)
                    .setEnableBack(false)
                    .setLeftText(btn_exit)
                    .setRightText(btn_download)
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (statusListener != null) {
                                statusListener.onStatusChanged("dialog_dismiss");
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            boolean connected = PhoneInfoUser.isNetworkConnected(context);
                            if (!connected) {
                                ToastUtil.showToast(context, R.string.arm_app_not_connect_network);
                                return;
                            }
                            if (PhoneInfoUser.isWifiConnected(context)) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                toDownloadApk(context, armBean);
                            } else {
                                showMobileDownloadDialog(context, armBean);
                            }
                        }
                    }).create(context);
        }
        // Shown only when not already visible; show may throw for a detached window, which is
        // logged.
        if (tryAgainDialog != null && !tryAgainDialog.isShowing()) {
            tryAgainDialog.setCanceledOnTouchOutside(false);
            try {
                tryAgainDialog.show();
                if (statusListener != null) {
                    statusListener.onStatusChanged("dialog_dismiss");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progressTimeoutTask != null) {
                mainHandler.removeCallbacks(progressTimeoutTask);
            }
        }
    }

    public ArmBean getCurrentArmBean() {
        return currentArmBean;
    }

    public void setCurrentArmBean(ArmBean currentArmBean) {
        this.currentArmBean = currentArmBean;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Always false for one hard-coded package; for any other package it asks AppUtils whether the
     * package has import type 3.
     */
    public static boolean isImportWxLogin(Context context, String pkg, int uid) {
        AppUtils appUtils = AppUtils.getInstance();
        appUtils.init(context);
        if (!TextUtils.equals(pkg, "com.tencent.mm")) {
            boolean imported = appUtils.isImportType(context, pkg, 3);
            DebugLog.logMessage("Arm64Utils", "isImportWxLogin: " + imported);
            if (imported) {
                return true;
            }
        }
        return false;
    }

    /**
     * 备份32位兼容包到内置目录及sd卡目录
     */
    public synchronized void checkNeedBackupPkg(final Context context, String pkg) {
        GlobalConfigBean globalConfig = GlobalConfigManager.getGlobalConfig(context);
        DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: " + (globalConfig != null ? globalConfig.getData() : null));
        if (globalConfig != null && globalConfig.getData() != null) {
            List<String> support32pkg = globalConfig.getData().getSupport32pkg();
            DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: support32Pkg = "
                    + (support32pkg != null ? Integer.valueOf(support32pkg.size()) : null));
            if (support32pkg != null && support32pkg.size() > 0) {
                AppConstants.support32Pkgs = support32pkg;
            }
        }
        if (!AppConstants.support32Pkgs.contains(pkg)) {
            DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: inner not contains = " + pkg);
            return;
        }
        boolean needInstall = needsArm64Install(context, pkg);
        DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: " + needInstall + ", " + pkg + ", " + AppUtils.getPackageLocation(context, pkg));
        String innerPath = getInnerApkPath(context, pkg);
        String sdCardPath = getExternalApkOrJarPath(context, pkg);
        File innerFile = new File(innerPath);
        File sdCardFile = new File(sdCardPath);
        syncDataAndSdCard(context, innerPath, sdCardPath, pkg);
        if (!needInstall) {
            boolean innerExists = isApkFileComplete(innerFile);
            boolean sdCardExists = isApkFileComplete(sdCardFile);
            DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: " + innerExists + ", " + sdCardExists);
            String installedApk = AppUtils.resolveInstalledApk(context, pkg);
            if (!TextUtils.isEmpty(installedApk)) {
                int installedVersion = AppUtils.getInstalledVersionCode(context, pkg);
                DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: " + installedVersion);
                int sdCardVersion = 0;
                int innerVersion;
                if (innerExists) {
                    innerVersion = AppUtils.getApkVersionCode(context, innerPath);
                } else {
                    innerVersion = 0;
                }
                if (sdCardExists) {
                    sdCardVersion = AppUtils.getApkVersionCode(context, sdCardPath);
                }
                DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: " + innerVersion + ", " + sdCardVersion);
                // With no copy anywhere, the installed APK is copied to the inner path and
                // recorded, using the folder for split sets, and also copied to external storage
                // when access allows.
                if (!innerExists && !sdCardExists) {
                    if (FileCopyUtil.copyFile(context, installedApk, innerPath, true)) {
                        setLastInnerApkVersion(context, pkg, installedVersion);
                        setLastInnerApkPath(context, pkg, innerFile.isFile() && AppUtils.isMultiApkWithPath(context, innerFile.getAbsolutePath())
                                ? innerFile.getParentFile().getAbsolutePath() : innerPath);
                    }
                    if (GlobalConfigManager.hasExternalStorageAccess(context)) {
                        FileCopyUtil.copyFile(context, installedApk, sdCardPath, true);
                    }
                } else {
                    // Example: inner copy 250 and installed 300 copies the installed APK into the
                    // free slot and records 300. An inner version of 0, meaning unreadable, is
                    // left alone.
                    if (innerExists && innerVersion > 0 && innerVersion < installedVersion) {
                        String usePath = getUseDataDir(context, pkg);
                        boolean copied = FileCopyUtil.copyFile(context, installedApk, usePath, true);
                        DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: copyApkFile = " + copied);
                        if (copied) {
                            setLastInnerApkVersion(context, pkg, installedVersion);
                            File useFile = new File(usePath);
                            setLastInnerApkPath(context, pkg, useFile.exists() && useFile.isFile() && AppUtils.isMultiApkWithPath(context, useFile.getAbsolutePath())
                                    ? useFile.getParentFile().getAbsolutePath() : usePath);
                        }
                    }
                    if (sdCardExists && sdCardVersion > 0 && sdCardVersion < installedVersion && GlobalConfigManager.hasExternalStorageAccess(context)) {
                        DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: sdcard = " + FileCopyUtil.copyFile(context, installedApk, sdCardPath, true));
                    }
                }
            }
        } else {
            final ArmBean armBean = findArmBean(context, pkg);
            if (armBean != null && armBean.isNeedUpdate()) {
                int sdCardVersion = AppUtils.getApkVersionCode(context, getExternalApkOrJarPath(context, pkg));
                String currentInnerPath = getInnerApkPath(context, pkg);
                // Without a local inner copy there is nothing to update, so no background download
                // starts.
                if (!new File(currentInnerPath).exists()) {
                    DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: local no file,so not update");
                    return;
                }
                int innerVersion = AppUtils.getApkVersionCode(context, currentInnerPath);
                int serverVersion = armBean.getVerCode();
                DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: " + sdCardVersion + ", " + innerVersion + ", " + serverVersion);
                // Example: external 250, inner 250 and server 300 starts a background download,
                // but only on Wi-Fi; external 300 with inner 250 instead copies the external file
                // into the free slot.
                if (sdCardVersion < serverVersion && innerVersion < serverVersion) {
                    boolean networkConnected = PhoneInfoUser.isNetworkConnected(context);
                    DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: networkConnected = " + networkConnected);
                    if (!networkConnected) {
                        return;
                    }
                    boolean wifiConnected = PhoneInfoUser.isWifiConnected(context);
                    DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg: wifiConnected = " + wifiConnected);
                    if (!wifiConnected) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String url = armBean.getDownloadUrl();
                            DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg downloadApkInWebView: url = " + url);
                            try {
                                if (GlobalConfigManager.hasExternalStorageAccess(context)) {
                                    useDataPath = false;
                                }
                                if (htcBannerMap.containsKey(url)) {
                                    htcBannerMap.get(url).showDownDialog(false, false, useDataPath);
                                } else {
                                    HtcBanner htcBanner = new HtcBanner(context);
                                    htcBanner.setUrl(url);
                                    htcBanner.setMd5(armBean.getApkMd5());
                                    htcBanner.setSize(armBean.getApkSize());
                                    htcBanner.setLockFile(true);
                                    // Toasts off and background mode make progress go to
                                    // checkApkUpdateStatus, so nothing is shown to the user.
                                    htcBanner.setShowToast(false);
                                    htcBanner.setBackgroundDownload(true);
                                    htcBannerMap.put(url, htcBanner);
                                    htcBanner.listener = new HtcBanner.Callback() {
                                        @Override
                                        public void onComplete() {
                                            DebugLog.logMessage("Arm64Utils", "checkNeedBackupPkg finish: ");
                                        }
                                    };
                                    setCurrentArmBean(armBean);
                                    htcBanner.showDownDialog(false, false, useDataPath);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (sdCardVersion == serverVersion && innerVersion < serverVersion) {
                    copyApkFromSd2Data(context, getUseDataDir(context, pkg), sdCardPath, pkg);
                }
            }
        }
    }

    /**
     * 同步内置目录和sd卡目录中的apk
     */
    public static synchronized void syncDataAndSdCard(Context context, String dataPath, String sdCardPath, String pkg) {
        File dataFile = new File(dataPath);
        File sdCardFile = new File(sdCardPath);
        boolean dataExists = isApkFileComplete(dataFile);
        boolean sdCardExists = isApkFileComplete(sdCardFile);
        if (dataExists) {
            checkApkComplete(dataFile);
            if (dataExists && !sdCardExists) {
                if (GlobalConfigManager.hasExternalStorageAccess(context)) {
                    FileCopyUtil.copyFile(context, dataPath, sdCardPath, true);
                }
                return;
            }
        }
        if (GlobalConfigManager.hasExternalStorageAccess(context) && sdCardExists) {
            checkApkComplete(sdCardFile);
            if (sdCardExists && !dataExists) {
                copyApkFromSd2Data(context, dataPath, sdCardPath, pkg);
            } else if (sdCardExists && dataExists) {
                int sdCardVersion = AppUtils.getApkVersionCode(context, sdCardPath);
                int dataVersion = AppUtils.getApkVersionCode(context, dataPath);
                DebugLog.logMessage("Arm64Utils", "syncDataAndSdCard: apkVersionInSdcard = " + sdCardVersion + ", " + dataVersion);
                if (sdCardVersion > dataVersion) {
                    copyApkFromSd2Data(context, getUseDataDir(context, pkg), sdCardPath, pkg);
                }
            }
        }
    }

    /**
     * 是否为存在的apk文件，或没有未完成下载文件且含有多个apk的目录
     */
    public static boolean isApkFileComplete(File file) {
        if (file.isFile() && file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] apks = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".apk");
                }
            });
            File[] tmpFiles = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".apk.tmp");
                }
            });
            if ((tmpFiles == null || tmpFiles.length == 0) && apks != null && apks.length > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 无法作为zip打开的apk文件会被删除
     */
    private static void checkApkComplete(File file) {
        if (file.isDirectory()) {
            return;
        }
        ZipFile zipFile = null;
        try {
            String absolutePath = file.getAbsolutePath();
            zipFile = new ZipFile(absolutePath);
            if (zipFile.getEntry("classes.dex") == null) {
                DebugLog.logMessage("Arm64Utils", "no classes.dex continue apk = " + absolutePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Arm64Utils", "checkApkComplete: has exception = " + e.getMessage() + ", " + file.getAbsolutePath());
            file.delete();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized on the class. Skips the copy when the data target is already complete with the
     * same or a newer version; example: external 300 and data 300 returns early. Copying needs
     * external storage access. Afterwards the external copy's version and the data path are
     * recorded.
     */
    public static synchronized void copyApkFromSd2Data(Context context, String dataPath, String sdCardPath, String pkg) {
        DebugLog.logMessage("Arm64Utils", "copyApkFromSd2Data: " + dataPath + ", " + sdCardPath + ", " + pkg);
        if (TextUtils.isEmpty(dataPath)) {
            return;
        }
        File dataFile = new File(dataPath);
        if (isApkFileComplete(dataFile)) {
            int sdCardVersion = AppUtils.getApkVersionCode(context, sdCardPath);
            int dataVersion = AppUtils.getApkVersionCode(context, dataPath);
            DebugLog.logMessage("Arm64Utils", "copyApkFromSd2Data: apkVersionInSdcard = " + sdCardVersion + ", " + dataVersion);
            if (sdCardVersion <= dataVersion) {
                DebugLog.logMessage("Arm64Utils", "copyApkFromSd2Data: file exits and is last version");
                return;
            }
        }
        boolean hasAccess = GlobalConfigManager.hasExternalStorageAccess(context);
        DebugLog.logMessage("Arm64Utils", "copyApkFromSd2Data: " + hasAccess);
        if (hasAccess) {
            boolean copied = FileCopyUtil.copyFile(context, sdCardPath, dataPath, true);
            DebugLog.logMessage("Arm64Utils", "copyApkFromSd2Data: copyApkFile = " + copied + ", " + isApkFileComplete(dataFile));
            if (copied) {
                int version = AppUtils.getApkVersionCode(context, sdCardPath);
                String absolutePath = dataFile.getAbsolutePath();
                DebugLog.logMessage("Arm64Utils", "copyApkFromSd2Data: apkVersionWithPath = " + version + ", " + absolutePath);
                setLastInnerApkVersion(context, pkg, version);
                setLastInnerApkPath(context, pkg, absolutePath);
            }
        }
    }

    /**
     * Overload that passes no import-login and no forced update.
     */
    public static void checkNeedDownloadApk(Context context, ArmBean armBean, GaltenorAppInfo info, ProgressCallback callback) {
        checkNeedDownloadApk(context, armBean, false, info, callback);
    }

    public static synchronized void checkNeedDownloadApk(Context context, ArmBean armBean, boolean importLogin,
                                                         GaltenorAppInfo info, ProgressCallback callback) {
        checkNeedDownloadApk(context, armBean, importLogin, info, false, callback);
    }

    /**
     * Static and synchronized on the class. With external access, an external copy and no inner
     * copy, it may delete an external copy older than the version the clone already runs, then
     * copies the rest into data on an I/O thread. Success is reported only if the inner file
     * exists afterwards; if it doesn't, no callback comes from that branch. With an inner copy, a
     * similar staleness check runs, and unless an update is requested success is reported.
     * Otherwise a listener is installed and the download dialog shown.
     */
    public static synchronized void checkNeedDownloadApk(final Context context, final ArmBean armBean, boolean importLogin,
                                                         GaltenorAppInfo info, boolean needUpdate,
                                                         final ProgressCallback callback) {
        String innerPath = getInnerApkPath(context, armBean.getPkgName());
        String sdCardPath = getExternalApkOrJarPath(context, armBean.getPkgName());
        final File innerFile = new File(innerPath);
        final File sdCardFile = new File(sdCardPath);
        String installedApk = AppUtils.resolveInstalledApk(context, armBean.getPkgName());
        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk onClick: exit = " + innerFile.exists() + ", " + sdCardFile.exists());
        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: " + innerPath + ", " + sdCardPath);
        if (GlobalConfigManager.hasExternalStorageAccess(context) && sdCardFile.exists() && !innerFile.exists()) {
            if (info != null) {
                String path = info.getPath();
                boolean safe = info.getSafe();
                boolean importFromSdCard = info.isImportFromSdCard();
                DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: path = " + path + ", " + safe + ", "
                        + importFromSdCard + ", " + info.getUid());
                // The staleness check applies only when the clone was not imported from external
                // storage and its path lies outside the expected inner folder. That folder is this
                // app's packages folder for non-"safe" entries. For "safe" entries it is the
                // owning package's folder, and only when that package's installed version is above
                // 500.
                if (!importFromSdCard && (!safe && path != null && !path.startsWith(getInnerPackagePath(context, info.getAppPackageName()))
                        || safe && AppUtils.getInstalledVersionCode(context, info.getBelongFfhPkg()) > 500 && path != null
                        && !path.startsWith(getFfhInnerApkParentPath(context, info.getAppPackageName(), info.getBelongFfhPkg())))) {
                    int version;
                    // The running version comes from the proxied package info for the clone's uid,
                    // else from the stored multi-app version, else from the APK at the installed
                    // or clone path. For "safe" entries, or before the platform is ready, it is 0,
                    // so nothing is deleted.
                    if (AppUtils.isPlatformReady() && !safe) {
                        PackageInfo packageInfo = PackageManagerProxy.getInstance().getPackageInfo(info.getUid(), armBean.getPkgName(), 0);
                        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: packageInfo = " + packageInfo);
                        if (packageInfo != null && packageInfo.applicationInfo != null) {
                            version = AppUtils.getApkVersionCode(context, packageInfo.applicationInfo.sourceDir);
                        } else {
                            version = getMultiAppVersionWithPkgAndUid(context, armBean.getPkgName(), info.getUid());
                            if (version <= 0) {
                                version = AppUtils.getApkVersionCode(context,
                                        !TextUtils.equals(info.getAppPackageName(), armBean.getPkgName()) ? installedApk : path);
                            }
                        }
                    } else {
                        version = 0;
                    }
                    int sdCardVersion = AppUtils.getApkVersionCode(context, sdCardPath);
                    DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: version = " + version + ", " + sdCardVersion);
                    if (version > 0 && sdCardVersion < version) {
                        sdCardFile.delete();
                        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: deleteFile");
                    }
                }
            }
            if (sdCardFile.exists()) {
                checkApkComplete(sdCardFile);
            }
            if (sdCardFile.exists() && !innerFile.exists()) {
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        copyApkFromSd2Data(context, innerFile.getAbsolutePath(), sdCardFile.getAbsolutePath(), armBean.getPkgName());
                        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: exists = " + innerFile.exists());
                        if (innerFile.exists()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                            });
                            return;
                        }
                    }
                });
                return;
            }
        }
        if (innerFile.exists()) {
            if (info != null) {
                String path = info.getPath();
                boolean safe = info.getSafe();
                boolean importFromSdCard = info.isImportFromSdCard();
                DebugLog.logMessage("Arm64Utils",
                        "checkNeedDownloadApk: " + path + ", " + safe + ", " + importFromSdCard + ", " + info.getUid());
                if (!importFromSdCard) {
                    boolean checkInnerApkVersion;
                    if (!safe && path != null && !path.startsWith(getInnerPackagePath(context, info.getAppPackageName())) || safe
                            && AppUtils.getInstalledVersionCode(context, info.getBelongFfhPkg()) > 500 && path != null
                            && !path.startsWith(getFfhInnerApkParentPath(context, info.getAppPackageName(), info.getBelongFfhPkg()))) {
                        checkInnerApkVersion = true;
                    } else {
                        checkInnerApkVersion = false;
                    }
                    DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: checkInnerApkVersion = " + checkInnerApkVersion);
                    if (checkInnerApkVersion) {
                        int version;
                        if (AppUtils.isPlatformReady() && !safe) {
                            PackageInfo packageInfo = PackageManagerProxy.getInstance().getPackageInfo(info.getUid(), armBean.getPkgName(), 0);
                            DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: packageInfo = " + packageInfo);
                            if (packageInfo != null && packageInfo.applicationInfo != null) {
                                version = AppUtils.getApkVersionCode(context, packageInfo.applicationInfo.sourceDir);
                            } else {
                                version = getMultiAppVersionWithPkgAndUid(context, armBean.getPkgName(), info.getUid());
                                if (version <= 0) {
                                    version = AppUtils.getApkVersionCode(context,
                                            !TextUtils.equals(info.getAppPackageName(), armBean.getPkgName()) ? installedApk : path);
                                }
                            }
                        } else {
                            version = 0;
                        }
                        int innerVersion = AppUtils.getApkVersionCode(context, innerPath);
                        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: version = " + version + ", " + innerVersion);
                        if (version > 0 && innerVersion < version) {
                            // The inner file is deleted only when it is alone in its folder, while
                            // a stale external copy is always deleted.
                            int length = innerFile.getParentFile().listFiles().length;
                            DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: parent child file size = " + length);
                            if (length <= 1) {
                                innerFile.delete();
                            }
                            if (sdCardFile.exists()) {
                                sdCardFile.delete();
                            }
                            DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: deleteFile");
                        }
                    }
                }
            }
            if (innerFile.exists()) {
                checkApkComplete(innerFile);
            }
            // With needUpdate set, an existing inner copy does not end the flow; it falls through
            // to the download dialog.
            if (!needUpdate && innerFile.exists()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
                return;
            }
        }
        // One-element array so the listener's anonymous class can update the value after the
        // download.
        final boolean[] fileExists = {innerFile.exists()};
        // Replaces any earlier listener on the shared instance; completion is reported only if the
        // inner file exists, and every failure also sets the static flag read by isFlagSet.
        getInstance().setStatusListener(new StatusListener() {
            @Override
            public void onComplete() {
                fileExists[0] = innerFile.exists();
                DebugLog.logMessage("Arm64Utils", "fileHasExits: " + fileExists[0]);
                if (fileExists[0]) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                }
            }

            @Override
            public void onStatusChanged(final String status) {
                DebugLog.logMessage("Arm64Utils", "onFailed: info = " + status);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFlagSet(true);
                        if (callback != null) {
                            callback.onFailure(status);
                        }
                    }
                });
            }
        });
        DebugLog.logMessage("Arm64Utils", "checkNeedDownloadApk: " + importLogin + ", " + lastErrorCode);
        // Import-login flows record error code 102 unless 106 is already set;
        // showDialogForDownloadArmApp reads and clears it.
        if (importLogin && lastErrorCode != 106) {
            lastErrorCode = 102;
        }
        getInstance().showDialogForDownloadArmApp(context, armBean, importLogin, needUpdate);
    }

    /**
     * Stores a static reference to the Activity so later progress and retry dialogs have a window;
     * it stays referenced until unRegisterContext.
     */
    public static void registerContext(Activity activity) {
        Arm64Utils.activityContext = activity;
        DebugLog.logMessage("Arm64Utils", "registerContext: " + Arm64Utils.activityContext);
    }


    public static void unRegisterContext() {
        Arm64Utils.activityContext = null;
        DebugLog.logMessage("Arm64Utils", "unRegisterContext: ");
    }

    /**
     * No external copy gives false and an existing inner copy gives true, both on the caller's
     * thread. Otherwise work runs on an I/O thread, queued through the serial executor. If the
     * clone installed for this uid has a higher version than the external copy, the answer is
     * false. If not, a progress dialog is shown, the copy is made, and the answer is whether the
     * inner file now exists.
     */
    public static void checkAndCopySdcardApk(final Context context, final int uid, final String pkg, final ResultCallback callback) {
        final String innerAgpPath = getInnerApkPath(context, pkg);
        final File inDataFile = new File(innerAgpPath);
        final String sdcardPath = getExternalApkOrJarPath(context, pkg);
        final File sdcardApkFile = new File(sdcardPath);
        DebugLog.logMessage("Arm64Utils", "run: sdcardApkFile " + sdcardApkFile.exists() + ", " + inDataFile.exists());
        if (!sdcardApkFile.exists()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        if (!inDataFile.exists()) {
            final Runnable runnable = new Runnable() {
                private ProgressDialogHelper progressDialogHelper;

                @Override
                public void run() {
                    ApplicationInfo applicationInfo = PackageManagerProxy.getInstance().getApplicationInfo(uid, pkg, 0);
                    if (applicationInfo != null && AppUtils.getApkVersionCode(context, applicationInfo.sourceDir) > AppUtils.getApkVersionCode(context, sdcardPath)) {
                        if (callback != null) {
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(false);
                                }
                            });
                        }
                        return;
                    }
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            progressDialogHelper = ProgressDialogHelper.getInstance();
                            progressDialogHelper.setContext(context);
                            progressDialogHelper.showProgressDialog("checking");
                        }
                    });
                    copyApkFromSd2Data(context, innerAgpPath, sdcardPath, pkg);
                    if (callback != null) {
                        ThreadPoolManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialogHelper != null) {
                                    progressDialogHelper.dismissProgressDialog();
                                }
                                callback.onResult(inDataFile.exists());
                            }
                        });
                    }
                }
            };
            ThreadPoolManager.executeSerial(new Runnable() {
                @Override
                public void run() {
                    ThreadPoolManager.executeIo(runnable);
                }
            });

        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Uses a numbering different from checkArmType: 64-bit only gives 3, dual architecture gives
     * 2, and everything else, including a null context, gives 1. Example: flags 2 gives 3 and
     * flags 3 gives 2.
     */
    public static int getArmTypeOfPackage(String pkg, Context context) {
        int armType = 1;
        if (context == null) {
            return armType;
        }
        String resolveInstalledApk = AppUtils.resolveInstalledApk(context, pkg);
        if (isArm64Type(context, pkg, resolveInstalledApk)) {
            armType = 3;
        } else if (isDualArchType(context, pkg, resolveInstalledApk)) {
            armType = 2;
        }
        return armType;
    }

    /**
     * Reports the flag that tryInstallArm64App sets after handing a package to the engine.
     */
    public boolean isFlagG() {
        return notifyFlag;
    }

    public void setFlagG(boolean flagG) {
        this.notifyFlag = flagG;
    }

    /**
     * Acts only when GlobalConfigManager is enabled, the app is not already 64-bit, and its
     * package is on the fixed list. It must also be dual-architecture, or for one listed package
     * pass needsArm64Install. If the engine is missing it shows the install prompt on the main
     * thread and returns true. Otherwise it adds the package to the engine config, launches it
     * there and uninstalls the local clone. Returns true whenever it took over, even if adding to
     * the config returned null.
     */
    public boolean tryInstallArm64App(final Context context, GaltenorAppInfo appInfo) {
        if (GlobalConfigManager.isEnabled() && context != null && appInfo != null && !appInfo.isArm64()) {
            boolean needInstallTo64Apk = needsInstallTo64Apk(appInfo.getAppPackageName());
            if (!needInstallTo64Apk) return false;
            String resolveInstalledApk = AppUtils.resolveInstalledApk(context, appInfo.getAppPackageName());

            boolean dualArch = isDualArchType(context, appInfo.getAppPackageName(), resolveInstalledApk);
            boolean isHasArm64Lib = false;
            if (!dualArch && TextUtils.equals(appInfo.getAppPackageName(), "com.tgc.sky.android.test.gold")) {
                isHasArm64Lib = needsArm64Install(context, appInfo.getAppPackageName());
            }

            if (!dualArch && !isHasArm64Lib) {
                return false;
            }
            if (!isArm64PluginInstalled(context)) {
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Arm64Utils.getInstance().showDefaultDialog(context);
                    }
                });
                return true;
            }

            VersionManager instance = VersionManager.getInstance();
            instance.init(context);
            AppItem addedAppItem = instance.addLocalPkgToCfg(appInfo.getAppPackageName(), appInfo.getUid(), true);
            if (addedAppItem != null) {
                setFlagG(true);
                startActivity64(context, addedAppItem.path, addedAppItem.pkgName, appInfo.getUid());
                AppConfig.skipSplash = false;
                AppUninstaller appUninstaller = new AppUninstaller();
                appUninstaller.uninstallApp(context, appInfo);
            }
            return true;
        }
        return false;
    }

    public void startPermissionActivity(Context context, GaltenorAppInfo appInfo) {
        startActivity64(context, appInfo.getPath(), appInfo.getAppPackageName(), appInfo.getUid());
    }

    /**
     * Sends an explicit intent to PermissionRequestActivity inside the engine package, with type 1
     * and the path, package and uid. The launching flag and the highest uid are saved before the
     * start. If the engine cannot be reached, the ActivityNotFoundException is caught and logged.
     */
    public void startActivity64(final Context context, final String path, final String pkg, final int uid) {
        try {
            DebugLog.logMessage("Arm64Utils", "startActivity64 path=" + path + ", pkg=" + pkg + ", uid=" + uid);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName() + ".b64",
                    "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
            intent.setPackage(context.getPackageName() + ".b64");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("type", 1);
            intent.putExtra("path", path);
            intent.putExtra("pkg", pkg);
            intent.putExtra("user", uid);
            AppConfig.arm64Launching = true;

            PlatSdk.saveMaxUid(context, uid);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends type 2 for a downloaded 64-bit app. Any other app is first removed from this app's
     * list and then sent as type 4. There is no try block here, so an ActivityNotFoundException
     * reaches the caller.
     */
    public void startActivityForType(final Context context, GaltenorAppInfo info) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName() + ".b64",
                "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
        intent.setPackage(context.getPackageName() + ".b64");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean downloaded = info.getDownloadStatus() == 1;
        if (info.isArm64() && downloaded) {
            intent.putExtra("type", 2);
        } else {
            VersionManager instance = VersionManager.getInstance();
            if (instance.existsInAppList(info.getAppPackageName(), -1, 0, info.getUid())) {
                instance.removeGameByPackage(info.getAppPackageName(), info.getUid());
            }
            intent.putExtra("type", 4);
        }
        intent.putExtra("path", info.getPath());
        intent.putExtra("pkg", info.getAppPackageName());
        intent.putExtra("user", info.getUid());
        context.startActivity(intent);
    }

    /**
     * Every method is a no-op, so callers override only the events they need.
     */
    public static class ActionCallback {

        public void onCancel() {
        }

        public void onConfirm() {
        }

        public void onDismiss() {
        }
    }

    /**
     * Asks for permission to start the engine's assistant. Forbid closes the dialog, finishes a
     * ShortCutActivity context and dismisses the launch animation. Grant saves the "not remind"
     * choice if the checkbox was ticked and then calls onConfirm, so the callback must not be
     * null. An ActivityTracker listener dismisses the dialog when it runs. Returns the dialog, or
     * null if it could not be created.
     */
    public Dialog showStartAssistantPkgDialog(final Context context, final ActionCallback callback) {
        Log.d("Arm64Utils", "showDialogForStartAssistantPkg: ");
        final String message = context.getString(R.string.content_for_start_64_assistant);
        final String btn_exit = context.getString(R.string.forbid);
        notRemindStartAssistant = false;
        final String btn_download = context.getString(R.string.grant);
        NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder()
            .setMessage(message)
            .setNoTitle(true)
            .setLeftText(btn_exit)
            .setRightText(btn_download)
            .setShowCheckBox(true)
            .setCheckBoxText(context.getString(R.string.not_remind_and_agree))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (context instanceof ShortCutActivity) {
                            ((ShortCutActivity) context).finish();
                        }
                        LaunchWindowAnimation.getInstance().dismissDialog();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        DebugLog.logMessage("Arm64Utils", "onClickRight: mStartAssistantPkgPermissionNotRemind=" + notRemindStartAssistant);
                        if (notRemindStartAssistant) {
                            PrefsHelper.putBoolean(context, "abi_config", "start_assistant_pkg_permission_not_remind", true);
                        }
                        callback.onConfirm();
                    }
                }).setCheckedCallback(new NoticeDialogUtil.CheckedCallback() {
                    @Override
                    public void onChecked(boolean checked) {
                        notRemindStartAssistant = checked;
                    }
                });
        try {
            if (assistantDialog != null && assistantDialog.isShowing()) {
                assistantDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        assistantDialog = builder.create(context);
        if (assistantDialog != null) {
            if (!assistantDialog.isShowing()) {
                assistantDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the key-down of back finishes a ShortCutActivity; returning false
                        // keeps the dialog's default back behaviour.
                        if (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
                            if (context instanceof ShortCutActivity) {
                                ((ShortCutActivity) context).finish();
                            }
                        }
                        return false;
                    }
                });
                assistantDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The identity check stops an old dialog's dismiss from clearing the field
                        // after a newer dialog has replaced it.
                        if (assistantDialog == dialog) {
                            assistantDialog = null;
                        }
                    }
                });

                assistantDialog.setCanceledOnTouchOutside(false);
                assistantDialog.show();
                ActivityTracker.addListener(new ContextHolder(context) {

                    @Override
                    public void execute() {
                        try {
                            if (assistantDialog != null && assistantDialog.isShowing()) {
                                assistantDialog.dismiss();
                            }
                            assistantDialog = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
        return assistantDialog;
    }

    /**
     * Hides the start button and shows the "adding" text; either view may be null.
     */
    public static void handleUIForStartBit64(View startAppBtn, TextView stateMessage) {
        DebugLog.logMessage("Arm64Utils", "handleUIForStartBit64: ");
        if (startAppBtn != null) {
            startAppBtn.setVisibility(View.GONE);
        }
        if (stateMessage != null) {
            stateMessage.setText(R.string.adding);
        }
    }

    /**
     * Forwards to checkNeedDownloadApk without import-login or forced update.
     */
    public static void checkAndDownloadApk(Context context, ArmBean armBean, GaltenorAppInfo info, ProgressCallback callback) {
        checkNeedDownloadApk(context, armBean, info, callback);
    }

    /**
     * Forwards to checkAndCopySdcardApk.
     */
    public static void checkApk(Context context, int uid, String pkg, ResultCallback callback) {
        checkAndCopySdcardApk(context, uid, pkg, callback);
    }

    /**
     * Forwards to checkArmInfo.
     */
    public void loadArmInfo(Context context, ArmInfoCallback callback) {
        checkArmInfo(context, callback);
    }

    /** Offers the download of the arm build of the package, when the server lists one. */
    public void downloadArmPlugin(Context context, String pkg, int armFlag, ProgressCallback callback) {
        // A package without a server entry gets onFailure at once on the caller's thread, while
        // the dialog branch posts its results to the main thread.
        ArmBean armBean = findArmBean(context, pkg);
        if (armBean != null) {
            showDialogForDownloadArmApp(context, armBean, false, false, callback);
        } else if (callback != null) {
            callback.onFailure("no arm info for " + pkg);
        }
    }

    /**
     * Both this and isArm64 return needsArm64Install unchanged.
     */
    public static boolean is64BitApp(Context context, String pkg) {
        return needsArm64Install(context, pkg);
    }

    public static boolean isArm64(Context context, String pkg) {
        return needsArm64Install(context, pkg);
    }

    /**
     * Path helpers that forward to the inner-copy and other-package path builders.
     */
    public static String getApkPath(Context context, String pkg) {
        return getInnerApkPath(context, pkg);
    }

    public static String getAppDataPath(Context context, String pkg) {
        return getInnerPackagePath(context, pkg);
    }

    public static String getFfhAppDataPath(Context context, String pkg, String ffhPkg) {
        return getFfhInnerApkParentPath(context, pkg, ffhPkg);
    }

    /** True when the app's inner copy and the apk at apkPath have the same version code. */
    public static boolean isSameApk(Context context, String pkg, String apkPath) {
        String innerApkPath = getInnerApkPath(context, pkg);
        if (TextUtils.isEmpty(innerApkPath) || TextUtils.isEmpty(apkPath) || !new File(innerApkPath).exists()) {
            return false;
        }
        // getPackageArchiveInfo returns null for a file it cannot parse, which makes the result
        // false.
        PackageInfo inner = context.getPackageManager().getPackageArchiveInfo(innerApkPath, 0);
        PackageInfo other = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return inner != null && other != null && inner.versionCode == other.versionCode;
    }

    /**
     * Forwards to isSameApk.
     */
    public static boolean isApkCompatible(Context context, String pkg, String apkPath) {
        return isSameApk(context, pkg, apkPath);
    }

    /** True when the apk at apkPath exists and is a readable package named pkg. */
    public static boolean checkApkInstallSuccess(Context context, String pkg, String apkPath) {
        // A folder fails the isFile test, so a split-set folder path returns false.
        if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return false;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info != null && TextUtils.equals(info.packageName, pkg);
    }
}
