/*
 * Runs an in-app APK download dialog. Every public entry point ends in showDownloadProgress, which
 * asks for storage permissions on Android M and later and then picks one of three flows from the
 * static mode flags: multi-pay, customized, or the default extension download. Each flow builds a
 * fresh dialog, gets a URL either directly or from a background query whose result is posted back
 * through the handler, and passes it to checkAndDownloadApk, which reuses or creates an HtcBanner
 * task keyed by URL. The single Runnable field r is shared by the no-progress timeout and the
 * stall check, so arming either one cancels the other. When one fires, showBadNetworkDialog
 * deletes the partial file and offers a retry.
 */
package com.galtenor.kxqp.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.multi.MultiInfoBean;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.ad.HtcBanner;
import com.galtenor.kxqp.util.ResourceUtil;
import com.galtenor.kxqp.yingyongbao.ui.view.DownProgress;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkDownloader {
    private Dialog dialog;
    private TextView messageText;
    private TextView downloadText;
    private TextView bottomHint;

    private String downloadUrl;
    /**
     * Tasks keyed by download URL, so a repeat request for the same URL reuses its HtcBanner. The
     * map is cleared once progress reaches 100 while the dialog is showing.
     */
    public Map<String, HtcBanner> downloadTasks = new HashMap<String, HtcBanner>();
    /**
     * Task most recently picked by checkAndDownloadApk. showBadNetworkDialog reads its URL to
     * delete the partial file, so it starts as an empty HtcBanner rather than null.
     */
    public HtcBanner currentTask = new HtcBanner();

    /**
     * Bound to the looper of the thread that constructs this object. Background query results are
     * posted through it, so dialog and view work runs on that thread.
     */
    Handler handler = new Handler();
    DownloadListener2 finishListener = null;

    private DownProgress progressBar;
    /**
     * Last positive percent recorded by setDialogProgress. The stall check compares it with the
     * percent it was scheduled for.
     */
    private int lastProgress;

    /**
     * The one pending timeout. scheduleTimeout and the stall check in setDialogProgress each
     * remove the previous runnable before posting their own, so at most one is pending.
     */
    private Runnable r;

    /**
     * Static, so the flags outlive any one instance until resetFlags or a successful flow clears
     * them. showDownloadProgress and the retry handler check isMultiPayMode before
     * isCustomizedMode.
     */
    public static boolean isMultiPayMode = false;
    /**
     * When set, the multi-pay flow ignores the given URL and asks
     * VersionManager.checkMultiPayVersion for one instead.
     */
    public static boolean isMultiPayForced = false;
    /**
     * When non-null, its size replaces the stored extension size in the progress text. It is
     * filled by the multi-pay background query and cleared by resetFlags.
     */
    private MultiInfoBean mInfo;

    public static boolean isCustomizedMode = false;
    DownloadResultListener resultListener;


    public void setMultiPayInfo(MultiInfoBean multiInfo) {
        this.mInfo = multiInfo;
    }

    public interface DownloadListener2 {
        void onFinish();
    }

    public void setFinishListener(DownloadListener2 l) {
        this.finishListener = l;
    }

    public interface DownloadResultListener {
        void onResult(boolean success);
    }

    public void setResultListener(DownloadResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * 设置dialog的进度
     *
     * @param progressPercent
     */
    public void setDialogProgress(final Context context, int progressPercent) {
        DebugLog.logInfo("DownProgressDialogUtil", "setDialogProgress--progressPercent=" + progressPercent + ", " + mInfo);

        // Total size in bytes, read as a string from the extension prefs (default "0") or from
        // mInfo, then parsed as a float.
        String size = PrefsHelper.getPrefString(context, "ext_app_info", "size", "0");
        if (mInfo != null) {
            size = mInfo.getSize();
        }
        float fileSize = Float.parseFloat(size);
        Log.d("DownProgressDialogUtil", "size=" + size);
        // Bytes are derived from the percent, not reported. Example: size 10485760 at 1% gives
        // 104857.6 bytes, which takes the KB branch as "102KB" next to the total "10.0MB".
        float downloadedSize = progressPercent * fileSize / 100;
        String s1 = String.format("%.1f", fileSize / (float) (1024 * 1024)) + "MB";
        String s2;
        // The unit is picked from the downloaded bytes: under 1024 shows whole bytes, under 1 MiB
        // shows whole KB, and anything larger shows MB to one decimal place.
        if (downloadedSize < 1024) {

            s2 = String.format("%.0f", downloadedSize)
                    + "B";
        } else if (downloadedSize >= 1024 && downloadedSize < (1024 * 1024)) {
            s2 = String.format("%.0f", downloadedSize / (float) 1024)
                    + "KB";
        } else {
            s2 = String.format("%.1f", downloadedSize / (float) (1024 * 1024)) + "MB";
        }
        progressBar.setProgress(100, progressPercent);
        // scheduleTimeout's runnable reads this value, so any non-zero report here stops the
        // no-progress failure from firing.
        currentProgress = progressPercent;
        // Only positive progress rearms the timer. A report of 0 leaves the pending no-progress
        // timeout in place.
        if (progressPercent > 0) {
            if (r != null) {
                handler.removeCallbacks(r);
            }
            // Progress that stays unchanged until the delay expires counts as a stalled download
            r = new Runnable() {
                @Override
                public void run() {
                    // Fires only if no newer positive report replaced this runnable within 10 s,
                    // so lastProgress still equals the captured percent. 100 is excluded because
                    // completion is handled below.
                    if (lastProgress > 0 && lastProgress != 100 && progressPercent == lastProgress && dialog != null) {
                        dialog.dismiss();
                        showBadNetworkDialog(context);
                        return;
                    }
                }
            };
            Log.d("DownProgressDialogUtil", "setDialogProgress: postDelay 6000");
            handler.postDelayed(r, 10000);
            lastProgress = progressPercent;
        }
        downloadText.setText(s2 + "/" + s1);

        // Flags are reset on completion whether or not the dialog is showing. The finish callback,
        // timer removal, dismissal and clearing of the task map happen only while the dialog is
        // visible.
        if (progressPercent >= 100) {
            MainFragment.activeFlag = true;
            resetFlags();
            if (dialog != null && dialog.isShowing()) {
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                if (r != null) {
                    handler.removeCallbacks(r);
                }
                dialog.dismiss();
                downloadTasks.clear();
            }
        }
    }

    private void resetFlags() {
        // Returns later requests to the default extension flow. Called on completion and when the
        // retry dialog is declined.
        isCustomizedMode = false;
        isMultiPayMode = false;
        isMultiPayForced = false;
        mInfo = null;
    }

    public void showDownloadProgress(Context context, String downloadUrl) {
        // The runtime grant is needed only when both the device and the target SDK are M or later.
        // Older targets go straight to the mode dispatch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            boolean sdPermission = GlobalConfigManager.checkSdPermission(context);
            Log.d("DownProgressDialogUtil", "showDownloadProgressBar: sdPermission=" + sdPermission);
            if (!sdPermission) {
                String[] permissionStrS = {Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE};
                // Casts context to Activity, so this path needs an Activity context. The URL is
                // kept in the field, readable through getDownloadUrl, and no download starts here.
                ActivityCompat.requestPermissions((Activity) context, permissionStrS, PermissionRequester.stage);
                this.downloadUrl = downloadUrl;
                return;
            }
        }
        // Mode flags decide the flow. Multi-pay wins over customized if both are set.
        if (isMultiPayMode) {
            toDownloadMultiPay(context, downloadUrl);
        } else if (isCustomizedMode) {
            toCustomizedDownload(context, downloadUrl);
        } else {
            toDownload(context, downloadUrl);
        }
    }

    private void toDownload(final Context context, String downloadUrl) {
        Log.d("DownProgressDialogUtil", "toDownload: " + downloadUrl);
        // Rebuilt on every call, replacing the views that setDialogProgress writes to.
        initDialog(context);

        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            // A given URL is used only when the stored extension "enabled" value is 1. Otherwise
            // it is dropped and the URL is queried in the background.
            int isEnabled = PrefsHelper.getPrefInt(context, "ext_app_info", "enabled", -1);
            if (isEnabled != 1) {
                downloadUrl = null;
            }
            this.downloadUrl = downloadUrl;
            if (TextUtils.isEmpty(downloadUrl)) {
                dialog.setCancelable(false);
                dialog.show();
                scheduleTimeout(context);
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DownProgressDialogUtil", "onClickRight needShowMultiDialog run: start");
                        // Blocking query with 6000 timeouts, run on the IO pool. On success the
                        // URL is then read from the extension prefs key "path".
                        boolean queryResult = VersionManager.getInstance().queryMultiApp(6000, 6000);
                        Log.d("DownProgressDialogUtil", "onClickRight needShowMultiDialog run: result = " + queryResult);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener hears the raw query result, even when the stored
                                // path turns out to be empty.
                                if (resultListener != null) {
                                    resultListener.onResult(queryResult);
                                }
                                if (queryResult) {
                                    String durl = PrefsHelper.getPrefString(context, "ext_app_info", "path", "");
                                    ApkDownloader.this.downloadUrl = durl;
                                    if (!TextUtils.isEmpty(durl)) {
                                        // Drops any cached task for this URL so
                                        // checkAndDownloadApk builds a new task instead of reusing
                                        // the old one.
                                        if (downloadTasks != null && downloadTasks.containsKey(durl)) {
                                            downloadTasks.remove(durl);
                                        }
                                        checkAndDownloadApk(context, durl);
                                        return;
                                    }
                                }
                                // Reached when the query failed or the stored path is empty. The
                                // progress dialog closes and retry is offered.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showBadNetworkDialog(context);
                            }
                        });
                    }
                });
            } else {
                // When checkAndDownloadApk returns true the progress dialog is not shown. False,
                // including an exception inside it, shows the dialog and arms the 15 s timeout.
                boolean apkExits = checkAndDownloadApk(context, downloadUrl);
                Log.d("DownProgressDialogUtil", "toDownload: apkExits=" + apkExits);
                if (!apkExits) {
                    dialog.setCancelable(false);
                    dialog.show();
                    scheduleTimeout(context);
                }
            }
        }
    }

    /**
     * 分身在线更新
     *
     * @param context
     * @param downloadUrl
     */
    private void toDownloadMultiPay(final Context context, final String downloadUrl) {
        Log.d("DownProgressDialogUtil", "toDownloadMultiPay: " + downloadUrl);
        initDialog(context);

        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            this.downloadUrl = downloadUrl;
            // A given URL is used directly unless the forced flag is set. An empty URL or forced
            // mode goes to the background query.
            if (!TextUtils.isEmpty(downloadUrl) && !isMultiPayForced) {
                boolean apkExits = checkAndDownloadApk(context, downloadUrl);
                Log.d("DownProgressDialogUtil", "toDownload: apkExits=" + apkExits);
                if (!apkExits) {
                    dialog.setCancelable(false);
                    dialog.show();
                    scheduleTimeout(context);
                }
            } else {
                dialog.setCancelable(false);
                dialog.show();
                scheduleTimeout(context);
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DownProgressDialogUtil", "onClickRight needShowMultiDialog run: start");
                        VersionManager versionManager = VersionManager.getInstance();
                        // Runs on the IO thread. durl stays null if neither the forced check nor
                        // the next-download info yields a URL.
                        versionManager.init(context);
                        String durl = null;
                        if (isMultiPayForced) {
                            durl = versionManager.checkMultiPayVersion(downloadUrl);
                        } else {
                            versionManager.queryPayMultiOrder(true);
                            // mInfo is replaced here, so its size drives the progress text of this
                            // download.
                            mInfo = MultiPayUtil.getNextMultiDownloadInfo(context);
                            if (mInfo != null && !TextUtils.isEmpty(mInfo.getDurl())){
                                durl = mInfo.getDurl();
                            }
                            DebugLog.logInfo("DownProgressDialogUtil", "toDownloadMultiPay run: durlTmp=" + durl + ", " + mInfo);
                        }

                        ApkDownloader.this.downloadUrl = durl;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The mode is checked again on the handler thread. If it was
                                // cleared meanwhile, for example by declining a retry, the result
                                // is treated as a failure.
                                if (isMultiPayMode) {
                                    if (resultListener != null) {
                                        resultListener.onResult(!TextUtils.isEmpty(ApkDownloader.this.downloadUrl));
                                    }

                                    if (!TextUtils.isEmpty(ApkDownloader.this.downloadUrl)) {
                                        if (downloadTasks != null){
                                            downloadTasks.remove(ApkDownloader.this.downloadUrl);
                                        }
                                        checkAndDownloadApk(context, ApkDownloader.this.downloadUrl);
                                        // Flags are cleared only after a successful handoff, so a
                                        // failed attempt's retry stays in multi-pay mode.
                                        isMultiPayMode = false;
                                        isMultiPayForced = false;
                                        return;
                                    }
                                }
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showBadNetworkDialog(context);
                            }
                        });
                    }
                });

            }

        }
    }

    /**
     * Last percent passed to setDialogProgress. scheduleTimeout sets it to zero, and its runnable
     * shows the failure dialog if it is still zero.
     */
    private int currentProgress;

    // Shows the bad network dialog if no progress arrives within the delay
    private void scheduleTimeout(final Context context) {
        if (r != null) {
            handler.removeCallbacks(r);
        }
        // Zeroing here means that only a setDialogProgress call within 15 s can stop the failure
        // dialog.
        currentProgress = 0;
        r = new Runnable() {
            @Override
            public void run() {
                Log.d("DownProgressDialogUtil", "run: currentProcess = " + currentProgress);
                if (currentProgress == 0 && dialog != null) {
                    dialog.dismiss();
                    showBadNetworkDialog(context);
                    return;
                }
            }
        };
        handler.postDelayed(r, 15000);
    }

    private void initDialog(final Context context) {
        // Builds a new Dialog and rebinds all four view fields. It must run before
        // setDialogProgress touches progressBar or downloadText.
        int theme = R.style.pop_custom_dialog_theme;
        dialog = new Dialog(context, theme);
        View downView = LayoutInflater.from(context).inflate(R.layout.download_dialog,
                null);
        dialog.setContentView(downView);
        progressBar = (DownProgress) downView.findViewById(R.id.downPrg);
        progressBar.hideText();
        progressBar.setBgBlueDrawable(context);
        downloadText = (TextView) downView.findViewById(R.id.down_text);
        bottomHint = (TextView) downView.findViewById(R.id.bottom_hint);
        messageText = (TextView) downView.findViewById(R.id.tv_message);
    }

    /**
     * 如果不存在,下载并安装
     *
     * @param downloadUrl
     * @return
     */
    private boolean checkAndDownloadApk(final Context context, String downloadUrl) {
        boolean apkExits;
        try {
            // Reuses the cached task for this URL. Otherwise it creates one, caches it and
            // attaches a completion callback.
            if (downloadTasks.containsKey(downloadUrl)) {
                currentTask = downloadTasks.get(downloadUrl);
                apkExits = currentTask.showDownDialog(false);
            } else {
                currentTask = new HtcBanner(context);
                currentTask.setUrl(downloadUrl);
                downloadTasks.put(downloadUrl, currentTask);
                currentTask.listener = new HtcBanner.Callback() {
                    @Override
                    public void onComplete() {
                        Log.d("DownProgressDialogUtil", "finish: ");
                        // On task completion the no-progress timeout is armed again rather than
                        // cancelled.
                        scheduleTimeout(context);
                    }
                };
                apkExits = currentTask.showDownDialog(false);
            }
            return apkExits;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Built once per instance and reused. Its buttons keep the context from the first call that
     * built it.
     */
    private Dialog tryDialog;

    public void showBadNetworkDialog(final Context context) {
        Log.d("DownProgressDialogUtil", "showDialogForTryInBadNetWork: ");
        try {
            // Marks the current task idle and deletes its partial file, named by the last URL
            // segment ("…/b.apk" gives "b.apk") in HtcBanner's APK directory. Failures here are
            // swallowed so the dialog still appears.
            currentTask.downloading = false;
            String url = currentTask.getUrl();
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            File f = new File(HtcBanner.getApkDir(context)+File.separator+fileName);
            if (f.exists()) f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = context.getString(R.string.network_bad);
        String noString = context.getString(R.string.exit_dialog_no);
        String ok = context.getString(R.string.retry_download);
        if (tryDialog == null) {
            tryDialog = NoticeDialogUtil.createNoticeDialogWithCheckbox(context, "", true, true, message,
                    false, noString, ok, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null)
                                dialog.dismiss();
                            resetFlags();
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null)
                                dialog.dismiss();
                            // Retry reads the downloadUrl field at click time and re-enters
                            // whichever flow the current flags select.
                            if (isMultiPayMode){
                                toDownloadMultiPay(context, downloadUrl);
                            } else if (isCustomizedMode) {
                                toCustomizedDownload(context, downloadUrl);
                            } else {
                                toDownload(context, downloadUrl);
                            }
                        }
                    }, false, null);
        }
        // Shown only when not already visible. The pending timer is then removed so it cannot fire
        // over the retry dialog.
        if (tryDialog != null && !tryDialog.isShowing()) {
            tryDialog.setCanceledOnTouchOutside(false);
            RewardAdManager2.getInstance(context).showDialog(tryDialog);
            if (r != null) {
                handler.removeCallbacks(r);
            }
        }
    }

    private void toCustomizedDownload(final Context context, String downloadUrl) {
        Log.d("DownProgressDialogUtil", "toDownloadMultiPay: " + downloadUrl);
        initDialog(context);
        // Customized mode hides the size text and hint and shows a localized "downloading" message
        // instead.
        downloadText.setVisibility(View.GONE);
        bottomHint.setVisibility(View.GONE);
        messageText.setText(ResourceUtil.getLocalizedString(context, "downloading"));
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            this.downloadUrl = downloadUrl;
            if (TextUtils.isEmpty(downloadUrl)) {
                dialog.setCancelable(false);
                dialog.show();
                scheduleTimeout(context);
                fetchCustomizedDownload(context);
            } else {
                boolean apkExists = checkAndDownloadApk(context, downloadUrl);
                Log.d("DownProgressDialogUtil", "toDownload: apkExits=" + apkExists);
                if (!apkExists) {
                    dialog.setCancelable(false);
                    dialog.show();
                    scheduleTimeout(context);
                }
            }
        }
    }

    private void fetchCustomizedDownload(final Context context) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                Log.d("DownProgressDialogUtil", "onClickRight needShowMultiDialog run: start");
                VersionManager versionManager = VersionManager.getInstance();
                versionManager.init(context);
                // Runs on the IO pool. The URL is read only afterwards, on the handler thread.
                versionManager.loadCustomizedApk();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read from the "firstStart" prefs after loadCustomizedApk. An empty value
                        // counts as failure for the listener and shows the retry dialog.
                        String durl = PrefsHelper.getPrefString(context, "firstStart", "customized_apk_url", "");

                        if (resultListener != null) {
                            resultListener.onResult(!TextUtils.isEmpty(durl));
                        }
                        Log.d("DownProgressDialogUtil", "toDownloadMultiPay run: durl=" + durl);
                        downloadUrl = durl;
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            if (downloadTasks != null && downloadTasks.containsKey(durl)) {
                                downloadTasks.remove(durl);
                            }
                            checkAndDownloadApk(context, durl);
                            // The mode is cleared only on success, so a retry after failure stays
                            // in customized mode.
                            isCustomizedMode = false;
                            return;
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        showBadNetworkDialog(context);
                    }
                });
            }
        });
    }

    /**
     * Same as showDownloadProgress, as are downloadApk, startDownload, showDownloadProgressBar and
     * install.
     */
    public void download(Context context, String downloadUrl) {
        showDownloadProgress(context, downloadUrl);
    }

    public void downloadApk(Context context, String downloadUrl) {
        showDownloadProgress(context, downloadUrl);
    }

    public void startDownload(Context context, String downloadUrl) {
        showDownloadProgress(context, downloadUrl);
    }

    public void showDownloadProgressBar(Context context, String downloadUrl) {
        showDownloadProgress(context, downloadUrl);
    }

    /**
     * Alias of setDialogProgress, as is updateState.
     */
    public void updateProgress(Context context, int progressPercent) {
        setDialogProgress(context, progressPercent);
    }

    public void updateState(Context context, int progressPercent) {
        setDialogProgress(context, progressPercent);
    }

    /** The progress last reported to the dialog. */
    public int getState() {
        return currentProgress;
    }

    /** The progress last seen by the stall check. */
    public int getLastId() {
        return lastProgress;
    }

    public void setListener(DownloadListener2 l) {
        setFinishListener(l);
    }

    /** The apk at apkPath (the extension's download URL) is downloaded, and its install offered. */
    public void install(Context context, String apkPath) {
        // Takes the same permission check and mode dispatch as every other entry point. No install
        // step runs here.
        showDownloadProgress(context, apkPath);
    }
}
