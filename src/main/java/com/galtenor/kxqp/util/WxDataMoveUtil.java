/*
 * Restores a backup of the target package's data, made by one of two other packages, into a uid
 * slot of this app's container, and records which slot now holds it. checkNeedRestoreWxData is the
 * entry point: it checks a feature switch and the backup marker, may wait for a 64-bit package
 * download, and then calls restoreWxData. restoreWxData picks a uid slot and hands off to
 * restoreWxDataForUid, which installs on an IO thread, unzips the backup through restoreWxFiles
 * and ZipUtil, and posts UI steps to the main-thread handler, ending in refreshUIAndStartApp. The
 * static flags needCheckRestoreWxData and isRestoring stop runs from overlapping, and a JSON
 * preference of package-to-uid entries marks which slots are free of charge.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WxDataMoveUtil {
    /**
     * Source packages whose backups can be restored; hasCloneAppInstalled probes the same two
     * entries that getWxBackupRootDir accepts as preference values.
     */
    public final static List<String> cloneAppPackages = Arrays.asList("com.qihoo.magic", "com.doubleopen.wxskzs");
    /**
     * Single listener, replaced by each setRestoreCallback call, and notified by
     * refreshUIAndStartApp only on the success path.
     */
    private static RestoreCallback restoreCallback;
    /**
     * Main-looper handler: it retries a restore until AppUtils reports ready, and it runs every
     * dialog, toast and launch step posted from the IO thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 100 carries the Context to restore with; when the payload is not a Context
            // the message is dropped and no retry follows.
            if (msg.what == 100) {
                if (AppUtils.isReady()) {
                    Object obj = msg.obj;
                    if (obj != null && obj instanceof Context) {
                        Context mContext = (Context) obj;
                        restoreWxData(mContext);
                        return;
                    }
                } else {
                    // Clears any pending retry first, so at most one retry per second stays queued
                    // however many messages arrive.
                    handler.removeMessages(100);
                    // the message being handled is still in use, so a copy is queued for the retry
                    handler.sendMessageDelayed(Message.obtain(msg), 1000);
                }
            }
        }
    };

    /**
     * Returns "<root>data/" where the root comes from getWxBackupRootDir, or null when no source
     * package is recorded.
     */
    public static String getWxDataDir(Context context) {
        String wxBackupRootDir = getWxBackupRootDir(context);
        if (TextUtils.isEmpty(wxBackupRootDir)) return null;
        return wxBackupRootDir + "data" + File.separator;
    }

    /**
     * Only the two source package values give a path, "<external
     * storage>/docker/.superDemo/<target package>/"; an empty or any other stored value falls
     * through the switch and returns null, which makes every derived path null too.
     */
    private static String getWxBackupRootDir(Context context) {
        String belongPkg = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg", "");
        Log.d("WxDataMoveUtil", "checkHasBackUpFile: " + belongPkg);
        String wxMoveDir = null;
        switch (belongPkg) {
            case "com.qihoo.magic":
            case "com.doubleopen.wxskzs":
                wxMoveDir = Environment.getExternalStorageDirectory()
                        + File.separator
                        + "docker"
                        + File.separator
                        + ".superDemo"
                        + File.separator
                        + "com.tencent.mm"
                        + File.separator;
                break;
        }
        return wxMoveDir;
    }

    /**
     * Same root as getWxDataDir, with "sdcard/" appended; holds the external-storage part of the
     * backup, such as MicroMsg.zip.
     */
    private static String getSdcardBackupDir(Context context) {
        String wxBackupRootDir = getWxBackupRootDir(context);
        if (TextUtils.isEmpty(wxBackupRootDir)) return null;
        return wxBackupRootDir + "sdcard" + File.separator;
    }

    /**
     * The marker file name is read from a preference and falls back to "success.info" when empty;
     * the root is checked first, so an unknown source package gives null even when a name is
     * stored.
     */
    public static String getSuccessInfoFilePath(Context context) {
        String successInfoFileName = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg_file", "");
        Log.d("WxDataMoveUtil", "getSuccessInfoFilePath: " + successInfoFileName);
        String wxBackupRootDir = getWxBackupRootDir(context);
        if (TextUtils.isEmpty(wxBackupRootDir)) return null;
        if (!TextUtils.isEmpty(successInfoFileName)) {
            return wxBackupRootDir + successInfoFileName;
        } else {
            return wxBackupRootDir + "success.info";
        }
    }

    /**
     * A backup counts only when the marker file exists and at least one of the two payload
     * directories exists; any null path gives false.
     */
    public static boolean hasBackUpFile(Context context) {
        String wxMoveDataDir = getWxDataDir(context);
        String sdcardBackupDir = getSdcardBackupDir(context);
        String successInfoPath = getSuccessInfoFilePath(context);
        Log.d("WxDataMoveUtil", "checkHasBackUpFile: " + wxMoveDataDir
                + ", " + sdcardBackupDir + ", " + successInfoPath);
        if (TextUtils.isEmpty(wxMoveDataDir)
                || TextUtils.isEmpty(sdcardBackupDir)
                || TextUtils.isEmpty(successInfoPath)) return false;
        File wxMoveDataDirFile = new File(wxMoveDataDir);
        File sdcardBackupDirFile = new File(sdcardBackupDir);
        File successInfoFile = new File(successInfoPath);
        return successInfoFile.exists() && (wxMoveDataDirFile.exists() || sdcardBackupDirFile.exists());
    }

    /**
     * No null check on the root here, so callers should have confirmed hasBackUpFile first.
     */
    public static String getSdcardFilePath(Context context, String fileName) {
        return getSdcardBackupDir(context) + fileName;
    }

    /**
     * Lets callers set or clear the in-progress flag of the 64-bit download path from outside.
     */
    public static void setNeedCheckRestoreWxData(boolean needCheckReStoreWxData) {
        Log.d("WxDataMoveUtil", "setNeedCheckReStoreWxData: " + needCheckReStoreWxData);
        WxDataMoveUtil.needCheckRestoreWxData = needCheckReStoreWxData;
    }

    /**
     * True while checkNeedRestoreWxData waits on the asynchronous ARM check or download; every
     * callback exit clears it so a later call can try again.
     */
    public static boolean needCheckRestoreWxData = false;

    /**
     * Synchronized on the class, but the callbacks run later outside the lock, so the flag at
     * needCheckRestoreWxData is what keeps a second call from starting another download meanwhile.
     */
    public static synchronized void checkNeedRestoreWxData(final Activity activity) {
        Arm64Utils.registerContext(activity);
        boolean isWxReStoreEnabled = GlobalConfigManager.isWxRestoreEnabled(activity);
        Log.d("WxDataMoveUtil", "WxMoveData checkNeedReStoreWxData: " + isWxReStoreEnabled);
        if (!isWxReStoreEnabled) return;
        if (hasBackUpFile(activity)) {
            // A download started by an earlier call is still pending; its onSuccess performs the
            // restore.
            if (needCheckRestoreWxData) return;
            // When the target package needs a 64-bit install, the restore waits for the APK;
            // otherwise it restores at once.
            boolean needsArm64Install = Arm64Utils.needsArm64Install(activity, "com.tencent.mm");
            Log.d("WxDataMoveUtil", "WxMoveData : arm64 = " + needsArm64Install);
            if (needsArm64Install) {
                // Set before starting the asynchronous check so that re-entry returns early.
                needCheckRestoreWxData = true;
                Arm64Utils.getInstance().checkArmInfo(activity, new Arm64Utils.ArmInfoCallback() {
                    @Override
                    public void onSuccess() {
                        ArmBean armBean = Arm64Utils.findArmBean(activity, "com.tencent.mm");
                        // If no ArmBean is found, no download starts and needCheckRestoreWxData
                        // is cleared so later checks can run.
                        if (armBean == null) {
                            needCheckRestoreWxData = false;
                        }
                        if (armBean != null) {
                            // Error code recorded before the download starts.
                            Arm64Utils.setLastErrorCode(103);
                            Arm64Utils.checkAndDownloadApk(activity, armBean, null, new Arm64Utils.ProgressCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.d("WxDataMoveUtil", "WxMoveData checkNeedDownloadApk onSuccess: ");
                                    // The platform SDK may not be initialised yet; message 100
                                    // then retries through the handler every second until it is.
                                    if (!AppUtils.isReady()) {
                                        Message msg = handler.obtainMessage(100);
                                        msg.obj = activity;
                                        handler.removeMessages(100);
                                        handler.sendMessageDelayed(msg, 1000);
                                    } else {
                                        restoreWxData(activity);
                                    }
                                    // Cleared whichever branch ran; restoreWxData has its own
                                    // isRestoring guard against a second run.
                                    needCheckRestoreWxData = false;
                                }

                                @Override
                                public void onFailure(String msg) {
                                    Log.d("WxDataMoveUtil", "WxMoveData checkNeedDownloadApk onFailed: " + msg);
                                    needCheckRestoreWxData = false;
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        Log.d("WxDataMoveUtil", "WxMoveData onFailed: " + msg);
                        needCheckRestoreWxData = false;
                    }
                });
            } else {
                restoreWxData(activity);
            }
        }
    }

    /**
     * Guards one restore at a time; it is cleared on each failure path and, on success, only at
     * the end of refreshUIAndStartApp after the app has been started.
     */
    public static boolean isRestoring = false;

    /**
     * Chooses the uid slot: a slot saved by an earlier restore for this source package is reused
     * after stopping the running app there; otherwise the first slot from 0 up that lacks the
     * target package is used.
     */
    public static synchronized void restoreWxData(Context context) {
        if (isRestoring) return;
        isRestoring = true;
        boolean hasBackUpFile = hasBackUpFile(context);
        Log.d("WxDataMoveUtil", "WxMoveData : checkHasBackUpFile = " + hasBackUpFile);
        // When no backup is found, isRestoring is released and the call returns.
        if (!hasBackUpFile) {
            isRestoring = false;
            return;
        }
        if (hasBackUpFile) {
            String belongPkg = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg", "");
            if (TextUtils.isEmpty(belongPkg)) {
                Log.d("WxDataMoveUtil", "restroreWxData: belongPkg is empty");
                isRestoring = false;
                return;
            }
            // Key is per source package, for example "wx_data_belong_uid_" followed by the stored
            // source value; -1 means no slot has been recorded yet.
            int belongUid = PrefsHelper.getInt(context, "inner_app", "wx_data_belong_uid_" + belongPkg, -1);
            if (belongUid >= 0) {
                PlatSdk.getInstance().stopApp(context, "com.tencent.mm", belongUid);
                restoreWxDataForUid(context, belongUid);
            } else {
                // Slot 0 is checked against both its own list and the installed list from
                // getAppList(1), so a plain install there also counts as occupied.
                ArrayList<GaltenorAppInfo> installedAppList = InitialData.getInstance(context).getAppList(1);
                ArrayList<GaltenorAppInfo> appList = null;
                int versionCode = PlatSdk.getMaxUid(context);
                for (int realPos = 0; realPos <= versionCode; realPos++) {
                    appList = InitialData.getInstance(context).getAppList(-1, realPos);
                    if (realPos == 0) {
                        appList.addAll(installedAppList);
                    }
                    boolean containsMM = false;
                    for (int i = 0; i < appList.size(); i++) {
                        if (TextUtils.equals("com.tencent.mm", appList.get(i).getAppPackageName())) {
                            containsMM = true;
                            break;
                        }
                    }
                    // Trace with max uid 2: if slot 1 lacks the package it is chosen at realPos 1;
                    // if slots 0, 1 and 2 all hold it, realPos is bumped to 3 so a new slot past
                    // the current maximum is used.
                    if (!containsMM || realPos >= versionCode) {
                        if (containsMM && realPos == versionCode) {
                            realPos++;
                            containsMM = false;
                        }
                        Log.d("WxDataMoveUtil", "WxMoveData onSuccess2: containsMM = " + containsMM + ", " + realPos);
                        if (!containsMM) {
                            restoreWxDataForUid(context, realPos);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative uids are ignored. When a 64-bit APK exists inside this app's storage it replaces
     * the default APK path and switches the install to importFromSdCard.
     */
    public static void restoreWxDataForUid(final Context context, final int uid) {
        if (uid >= 0) {
            boolean canUseMultiVip = VipManager.isVipBySubscription(context);
            Log.d("WxDataMoveUtil", "WxMoveData : canUseMultiVip = " + canUseMultiVip);
            ArmBean armBean = Arm64Utils.findArmBean(context, "com.tencent.mm");
            boolean needsArm64Install = Arm64Utils.needsArm64Install(context, "com.tencent.mm");
            String savePath = AppUtils.getInstance().getApkPath(context, "com.tencent.mm");
            boolean importFromSdCard = false;
            if (needsArm64Install && armBean != null) {
                String innerApkPath = Arm64Utils.getInnerApkPath(context, armBean.getPkgName());
                File innerApkFile = new File(innerApkPath);
                Log.d("WxDataMoveUtil", "WxMoveData restroreWxData: " + innerApkPath + ", " + innerApkFile.exists());
                if (innerApkFile.exists()) {
                    savePath = innerApkPath;
                    importFromSdCard = true;
                }
            }
            Log.d("WxDataMoveUtil", "WxMoveData restroreWxData: " + savePath + ", " + importFromSdCard + ", " + uid);
            //显示ProgressDialog
            final ProgressDialogHelper[] progressDialogHelper = new ProgressDialogHelper[1];
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialogHelper[0] = ProgressDialogHelper.getInstance();
                    progressDialogHelper[0].setContext(context);
                    progressDialogHelper[0].showProgressDialog("app_list_fixing");
                }
            });
            // Final copies for the anonymous runnable, since savePath and importFromSdCard are
            // reassigned above.
            final String savePathCopy = savePath;
            final boolean fromSdCardCopy = importFromSdCard;
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    VersionManager versionManager = VersionManager.getInstance();
                    versionManager.init(context);
                    // Registers the package in the config for this uid before installing; the
                    // returned item decides later whether the app-list entry is edited.
                    AppItem sg = versionManager.addLocalPkgToCfg("com.tencent.mm", uid, false);
                    boolean ret = PlatSdk.getInstance().installApp(context, savePathCopy, fromSdCardCopy, uid, true, false, false);
                    Log.d("WxDataMoveUtil", "WxMoveData ret = " + ret
                            + ", " + savePathCopy + ", " + fromSdCardCopy + ", " + uid);
                    // If the install fails or the data directory is missing, the dialog is
                    // dismissed and isRestoring is cleared.
                    if (ret) {
                        String dataDir = context.getApplicationInfo().dataDir;
                        // Slot 0 has no uid segment: uid 0 gives "<dataDir>/gameplugins/<target
                        // package>/", uid 3 gives "<dataDir>/gameplugins/3/<target package>/".
                        String wxGameData = dataDir
                                + File.separator
                                + "gameplugins"
                                + File.separator
                                + ((uid > 0) ? uid + File.separator : "")
                                + "com.tencent.mm"
                                + File.separator;
                        File wxGameDataFile = new File(wxGameData);
                        Log.d("WxDataMoveUtil", "WxMoveData wxGameData = " + wxGameData + ", " + wxGameDataFile.exists());
                        if (wxGameDataFile.exists()) {
                            // Each failure branch below posts the same failed toast, releases
                            // isRestoring and dismisses the dialog on the main thread.
                            boolean isSuccess = restoreWxFiles(wxGameData, context, uid);
                            if (isSuccess) {
                                if (!canUseMultiVip && uid > 0) {
                                    Log.d("WxDataMoveUtil", "WxMoveData 免费送一个空间的微信 " + uid);
                                }
                                // Re-read because the source package is stored per source; the uid
                                // saved next makes a later restoreWxData reuse this slot.
                                String belongPkg = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg", "");
                                if (TextUtils.isEmpty(belongPkg)) {
                                    Log.d("WxDataMoveUtil", "backUpWxWithUid: belongPkg is empty");
                                    isRestoring = false;
                                    return;
                                }
                                PrefsHelper.putInt(context, "inner_app", "wx_data_belong_uid_" + belongPkg, uid);
                                // Adds the slot to the JSON list that canFreeUseWx reads.
                                insertUid(context, belongPkg, uid);
                                boolean existsInList = versionManager.existsInAppList(savePathCopy, -1, 0, uid);
                                Log.d("WxDataMoveUtil", "WxMoveData sg = " + sg + ", " + existsInList);
                                // Marks the existing app-list entry as installed with the chosen
                                // APK path and import mode.
                                if (sg != null && existsInList) {
                                    Map<String, String> alterParams = new HashMap<>();
                                    alterParams.put("savepath", savePathCopy);
                                    alterParams.put("dstatus", String.valueOf(1));
                                    alterParams.put("importFromSdCard", String.valueOf(fromSdCardCopy));
                                    Log.d("WxDataMoveUtil", "WxMoveData : savePath = " + savePathCopy + ", " + fromSdCardCopy);
                                    versionManager.editAppListFileByType("", savePathCopy, alterParams, versionManager.getAppListType(uid), true);
                                }
                                AppUtils.getInstance().importLoginSdk(context, savePathCopy, uid);
                                //刷新游戏页面
                                //启动游戏
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppRepository.getInstance(context).markDirty();
                                        ToastUtil.show(context, DensityUtil.getResString(context, "data_restore_success"));
                                        progressDialogHelper[0].dismissProgressDialog();
                                        refreshUIAndStartApp(context, uid, savePathCopy);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.show(context, DensityUtil.getResString(context, "data_restore_failed"));
                                        isRestoring = false;
                                        progressDialogHelper[0].dismissProgressDialog();
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.show(context, DensityUtil.getResString(context, "data_restore_failed"));
                                    isRestoring = false;
                                    progressDialogHelper[0].dismissProgressDialog();
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.show(context, DensityUtil.getResString(context, "data_restore_failed"));
                                isRestoring = false;
                                progressDialogHelper[0].dismissProgressDialog();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread after a successful restore; it deletes the marker and the backup
     * folder that holds it, then starts the app and releases isRestoring.
     */
    private static void refreshUIAndStartApp(Context context, int uid, String savePath) {
        if (restoreCallback != null) {
            restoreCallback.onRestoreDone();
        }
        //删除 success.info 文件
        String backupRootDir = getSuccessInfoFilePath(context);
        File backupRootFile = new File(backupRootDir);
        if (backupRootFile.exists()) {
            Log.d("WxDataMoveUtil", "refreshUIAndStartApp: " + backupRootFile.getAbsolutePath());
            //delete rootDir
            FileUtil.deleteRecursively(backupRootFile);
            //delete parentDir
            FileUtil.deleteRecursively(backupRootFile.getParentFile());
            // With the source preference removed, getWxBackupRootDir returns null, so
            // hasBackUpFile stays false and no restore repeats.
            PrefsHelper.remove(context, "inner_app", "wx_data_belong_pkg");
        }
        // The launch window is shown only when the app is not already running in this slot;
        // startApp below is called either way.
        if (!PlatSdk.getInstance().isAppRunning(context, "com.tencent.mm", uid)) {
            //弹出分身的空间窗口
            ArrayList<GaltenorAppInfo> allApp = InitialData.getInstance(context).loadAppList(-1, uid, false);
            for (int i = 0; i < allApp.size(); i++) {
                GaltenorAppInfo galtenorAppInfo = allApp.get(i);
                if (TextUtils.equals(galtenorAppInfo.getAppPackageName(), "com.tencent.mm")) {
                    Log.d("WxDataMoveUtil", "WxMoveData: LaunchWindowAnimation");
                    LaunchWindowAnimation.getInstance().setAppInfo(galtenorAppInfo).setAutoLaunch(true)
                            .setShowGuide(false).setFromShortcut(false).show(context, true);
                    break;
                }
            }
        }
        PlatSdk.getInstance().startApp(context, savePath, "com.tencent.mm", uid);
        isRestoring = false;
    }

    /**
     * Unzips each file of the data backup into the slot's data folder and MicroMsg.zip into a
     * per-uid external folder; it returns true when nothing is found to restore, and false when
     * any unzip throws.
     */
    private static boolean restoreWxFiles(String wxGameData, Context context, int uid) {
        String microMsgDirPath = getWxDataDir(context);
        File microMsgDir = new File(microMsgDirPath);
        Log.d("WxDataMoveUtil", "WxMoveData microMsgDir = " + microMsgDir + ", " + microMsgDir.exists());
        boolean isShuccess = true;
        if (microMsgDir.exists()) {
            File[] files = microMsgDir.listFiles();
            if (files != null && files.length > 0) {
                isShuccess = true;
                for (File file : files) {
                    try {
                        //解压微信数据文件
                        String newZipFile = wxGameData + file.getName().replace(".zip", "");
                        ZipUtil.unzipFile(file.getAbsolutePath(), newZipFile);
                        File newZipFileDir = new File(newZipFile);
                        Log.d("WxDataMoveUtil", "WxMoveData: " + newZipFileDir.getAbsolutePath() + ", " + newZipFileDir.exists());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("WxDataMoveUtil", "false, WxMoveData has exception = " + e.getMessage());
                        // A failed archive marks the result but the loop continues with the
                        // remaining files.
                        isShuccess = false;
                    }
                }
            }
        }
        String sdcardDir = getSdcardFilePath(context, "MicroMsg.zip");
        Log.d("WxDataMoveUtil", "WxMoveData sdcardDir = " + sdcardDir + ", " + new File(sdcardDir).exists());
        if (new File(sdcardDir).exists()) {
            // Target is "<external storage>/<this app's package>/<uid>/tencent/MicroMsg"; any
            // existing copy is deleted first so old files do not mix with the backup.
            String sdcardPath = Environment.getExternalStorageDirectory()
                    + File.separator
                    + context.getPackageName()
                    + File.separator
                    + uid
                    + File.separator
                    + "tencent" + File.separator
                    + "MicroMsg";
            Log.d("WxDataMoveUtil", "run: " + sdcardPath);
            File newAlbumDir = new File(sdcardPath);
            //清空目录
            if (newAlbumDir.exists()) {
                FileUtil.deleteRecursively(newAlbumDir);
            }

            try {
                //解压 MicroMsg 目录
                ZipUtil.unzipFile(sdcardDir, newAlbumDir.getAbsolutePath());
                Log.d("WxDataMoveUtil", "WxMoveData: " + newAlbumDir.getAbsolutePath() + ", " + newAlbumDir.exists());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("WxDataMoveUtil", isShuccess + "WxMoveData has exception = " + e.getMessage());
                isShuccess = false;
            }
        }
        return isShuccess;
    }

    public static void setRestoreCallback(RestoreCallback callback) {
        restoreCallback = callback;
    }

    /**
     * Implemented by a screen that must refresh once a restore finishes.
     */
    public interface RestoreCallback {
        void onRestoreDone();
    }

    /**
     * The preference holds one JSON object mapping source package to uid, for example {"a":2};
     * inserting "b" with 3 gives {"a":2,"b":3}, and uid -1 removes the key. When the stored text
     * fails to parse, nothing is written.
     */
    public static void insertUid(Context context, String belongPkg, int uid) {
        String uidListStr = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg_uid_list", "");
        JSONObject jsonObject = null;
        if (TextUtils.isEmpty(uidListStr)) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(uidListStr);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (jsonObject != null) {
            try {
                if (uid == -1) {
                    jsonObject.remove(belongPkg);
                } else {
                    jsonObject.put(belongPkg, uid);
                }
                Log.d("WxDataMoveUtil", "insertUid: " + jsonObject.toString());
                PrefsHelper.putString(context,
                        "inner_app", "wx_data_belong_pkg_uid_list", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 有多少个微信空间就有多少个备份记录
     */
    public static int getUidListSize(Context context) {
        // Counts the keys of the JSON map; an empty preference or a parse error gives 0.
        String uidListStr = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg_uid_list", "");
        if (TextUtils.isEmpty(uidListStr)) {
            return 0;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(uidListStr);
                int length = jsonObject.length();
                Log.d("WxDataMoveUtil", "wxMoveDataUidListSize: " + length);
                return length;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 这些微信空间都是免费的，不需要进行收费判断
     */
    public static List<Integer> getWxMoveDataUidList(Context context) {
        // Collects the uid values of the JSON map in key order; a value that is not an int reads
        // as 0 through optInt, and two sources sharing a uid add it twice.
        String uidListStr = PrefsHelper.getString(context, "inner_app", "wx_data_belong_pkg_uid_list", "");
        List<Integer> wxIds = new ArrayList<>();
        if (TextUtils.isEmpty(uidListStr)) {
            return wxIds;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(uidListStr);
                int length = jsonObject.length();
                Log.d("WxDataMoveUtil", "wxMoveDataUidListSize: " + length);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!TextUtils.isEmpty(key)) {
                            int value = jsonObject.optInt(key);
                            Log.d("WxDataMoveUtil", "getWxMoveDataUidList: key = " + key + ", value = " + value);
                            wxIds.add(value);
                        }
                    }
                }
                return wxIds;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wxIds;
    }

    /**
     * True only for the target package in a uid listed by getWxMoveDataUidList.
     */
    public static boolean canFreeUseWx(Context context, String pkg, int uid) {
        boolean canFree = TextUtils.equals("com.tencent.mm", pkg)
                && getWxMoveDataUidList(context).contains(uid);
        Log.d("WxDataMoveUtil", "canFreeUseWx: " + canFree);
        return canFree;
    }

    /**
     * A package counts as installed when it has a launch intent; the first hit returns true.
     */
    public static boolean hasCloneAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String cloneApp : cloneAppPackages) {
            if (pm.getLaunchIntentForPackage(cloneApp) != null) return true;
        }
        return false;
    }
}
