/*
 * Drives an APK download from a modal progress dialog, with timers that switch to a retry dialog
 * when progress stalls. `startDownload` builds the dialog and sets the URL, then goes through
 * `checkAndDownload` and `ensureDownloaded`. That path either finds a complete APK locally and
 * broadcasts 100%, or asks a service in the same package to download it. Each outcome of
 * `ensureDownloaded` calls `finishCallback`, which arms a 15 s no-progress watchdog. Progress then
 * arrives through `updateProgress`, which needs `setTotalSize` and `startDownload` first; it
 * re-arms a 6 s stall watchdog and, at 100%, calls `completeCallback` and closes the dialog.
 * `installApk` launches the system installer for a finished file.
 */
package com.galtenor.kxqp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.CustomNoticeDialogUtil;
import com.galtenor.kxqp.ui.DownProgress;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class DownloadDialogUtil {

    /**
     * Replaced by a fresh Dialog on every `startDownload`, including retries.
     */
    private Dialog downloadDialog;
    private DownProgress progressView;
    private TextView progressText;
    private String totalSize;
    /**
     * Set true when a request is sent and cleared by the retry dialog or by finding a complete
     * local APK. While it is true, `ensureDownloaded` sends no second request.
     */
    private boolean isDownloading;
    private String currentUrl;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the watchdog runnables run on that thread and construction needs a Looper thread.
     */
    Handler handler = new Handler();

    /**
     * A 0 here when the 15 s watchdog fires means no positive progress has arrived since the
     * watchdog was armed.
     */
    private int currentProgress;
    private Dialog retryDialog;
    private String downloadUrl;

    /**
     * `totalSize` holds a byte count as text. For example, "5242880" at 30% gives 1572864 bytes
     * now, so the label reads "1.5MB/5.0MB". It needs `startDownload` to have run so that
     * `progressView` and `progressText` exist.
     */
    public void updateProgress(Context context, final int progressPercent) {
        Log.d("DownProgressDialogUtil", "setDialogProgress--progressPercent=" + progressPercent);
        String strSize = getTotalSize();
        float fTotalSize = Float.parseFloat(strSize);
        String totalSize = null;
        String curSize = null;
        Log.d("DownProgressDialogUtil", "size=" + strSize);
        float fCurSize = fTotalSize * progressPercent / 100;
        totalSize = (String.format("%.1f", fTotalSize / (1024 * 1024))) + "MB";
        // Under 1024 bytes the label shows whole bytes, under 1 MiB whole KB, and otherwise MB
        // with one decimal.
        if (fCurSize < 1024) {
            curSize = String.format("%.0f", fCurSize) + "B";
        } else if (fCurSize >= 1024 && fCurSize < (1024 * 1024)) {
            fCurSize = fCurSize / 1024;
            curSize = String.format("%.0f", fCurSize) + "KB";
        } else {
            fCurSize = fCurSize / (1024 * 1024);
            curSize = String.format("%.1f", fCurSize) + "MB";
        }
        progressView.updateProgress(100, progressPercent);
        currentProgress = progressPercent;
        // A 0% update leaves any pending watchdog untouched. Each positive update replaces it with
        // a 6 s one. If no further positive update removes that task, `lastProgress` still equals
        // the captured percent when it runs, so below 100 the dialog closes and the retry dialog
        // opens.
        if (progressPercent > 0) {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (lastProgress > 0 && lastProgress != 100 && progressPercent == lastProgress) {
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                            showRetryDialog(context);
                        }
                    }
                }
            };
            Log.d("DownProgressDialogUtil", "setDialogProgress: postDelay 6000");
            handler.postDelayed(timeoutTask, 6000L);
            lastProgress = progressPercent;
        }
        progressText.setText(curSize + "/" + totalSize);
        // Completion is acted on only while the progress dialog is still showing, so after a stall
        // has closed it, a later 100% calls no `completeCallback`.
        if (progressPercent >= 100 && downloadDialog != null && downloadDialog.isShowing()) {
            if (completeCallback != null) {
                completeCallback.onComplete();
            }
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            downloadDialog.dismiss();
        }
    }

    /**
     * Holds the last positive percent; only the 6 s watchdog reads it.
     */
    private int lastProgress;

    private String getTotalSize() {
        return totalSize;
    }

    /**
     * Must be a decimal number string before `updateProgress` runs: null makes `Float.parseFloat`
     * throw NullPointerException, and other text throws NumberFormatException.
     */
    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Holds at most one pending watchdog; every path that posts a new one first removes the old
     * one from `handler`.
     */
    private Runnable timeoutTask;

    /**
     * The dialog is built before the context check. A null, non-Activity or finishing context
     * returns without showing it or starting anything.
     */
    public void startDownload(final Context context, String url) {
        Log.d("DownProgressDialogUtil", "toDownload: " + url);
        createDownloadDialog(context);
        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        setCurrentUrl(url);
        downloadUrl = url;
        // A true result means a complete APK is already on disk and its 100% broadcast has been
        // sent, so no dialog is shown.
        if (!checkAndDownload(context, url)) {
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            // `finishCallback` has already armed this watchdog inside `ensureDownloaded`; arming
            // it again here replaces that task and restarts the 15 s wait.
            startWatchdog(context);
        }
    }

    /**
     * Clears `currentProgress` and, after 15 s with no positive update, swaps the progress dialog
     * for the retry dialog. A positive `updateProgress` removes this task because it shares
     * `timeoutTask`.
     */
    private void startWatchdog(final Context context) {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        currentProgress = 0;
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.d("DownProgressDialogUtil", "run: currentProcess = " + currentProgress);
                if (currentProgress == 0 && downloadDialog != null) {
                    downloadDialog.dismiss();
                    showRetryDialog(context);
                }
            }
        };
        handler.postDelayed(timeoutTask, 15000L);
    }

    private void createDownloadDialog(Context context) {
        downloadDialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.apk_download_dialog, null);
        downloadDialog.setContentView(contentView);
        progressView = (DownProgress) contentView.findViewById(R.id.downPrg);
        progressView.hidePercentText();
        progressView.setBgBlueDrawable(context);
        progressText = (TextView) contentView.findViewById(R.id.down_text);
    }

    CompleteCallback completeCallback = null;

    public void setCompleteCallback(CompleteCallback callback) {
        this.completeCallback = callback;
    }

    /**
     * Installs a `finishCallback` bound to this context so every `ensureDownloaded` outcome arms
     * the watchdog. An exception is printed and reported as false, so the progress dialog still
     * appears.
     */
    private boolean checkAndDownload(final Context context, String url) {
        try {
            finishCallback = new FinishCallback() {
                @Override
                public void onFinish() {
                    Log.d("DownProgressDialogUtil", "finish: ");
                    startWatchdog(context);
                }
            };
            return ensureDownloaded(false, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears `isDownloading` so a retry sends a new request. The retry dialog is built once and
     * reused, and its buttons keep the context from that first call. The left button ends the flow
     * through `completeCallback`; the right one restarts `startDownload` with the current
     * `downloadUrl`.
     */
    public void showRetryDialog(Context context) {
        isDownloading = false;
        final String warn = context.getString(R.string.network_bad);
        final String left = context.getString(R.string.exit_dialog_no);
        final String right = context.getString(R.string.retry_download);
        if (retryDialog == null) {
            retryDialog =
                    CustomNoticeDialogUtil.createNoticeDialog(context, "",
                            true, true, warn, false, left, right,
                            new CustomNoticeDialogUtil.DialogClickListener() {
                                @Override
                                public void onLeftClick(Dialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        if (completeCallback != null) {
                                            completeCallback.onComplete();
                                        }
                                    }
                                }

                                @Override
                                public void onRightClick(Dialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    startDownload(context, downloadUrl);

                                }
                            }, false, null);
        }
        // Removing the pending watchdog here stops a second timer from reopening the retry dialog.
        if (retryDialog != null && !retryDialog.isShowing()) {
            retryDialog.setCanceledOnTouchOutside(false);
            retryDialog.show();
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Starts the service whose action is the package name plus ".action.dcomp", limited to this
     * package. The file name is the last URL segment; a name longer than 50 characters is cut to
     * its first 51.
     */
    public void sendDownloadRequest(String urlPath, Context context) {
        isDownloading = true;
        String action = context.getPackageName() + ".action.dcomp";
        Intent intent = new Intent(action);
        String filename = urlPath.substring(urlPath.lastIndexOf("/") + 1);
        if (filename != null && filename.length() > 50) {
            filename = filename.substring(0, 51);
        }
        Log.d("DownProgressDialogUtil", "apkName = " + filename);
        intent.putExtra("filename", filename);
        intent.putExtra("isShowUpatePrompt", false);
        intent.putExtra("filepath", getDownloadDir(context));
        intent.putExtra("urlpath", urlPath);
        intent.putExtra("type", "apk");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
        Toast.makeText(context, R.string.downloading, Toast.LENGTH_LONG).show();
    }

    /**
     * Both branches give the app data directory, so the result is always `dataDir` + "/apk",
     * created if it does not exist.
     */
    public static String getDownloadDir(Context context) {
        String path;

        /*
         * 存放到应用数据 下
         */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = context.getApplicationInfo().dataDir + "/";
        } else {
            path = context.getApplicationInfo().dataDir + "/";
        }

        path += "apk";
        Log.v("path", "path:" + path);
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * Looks for the last URL segment as a file in the download directory; a missing file or one
     * that fails to open as a zip returns false.
     */
    public boolean checkLocalApk(String url, Context context) {
        String apkFilename = url.substring(url.lastIndexOf("/") + 1);
        String path = getDownloadDir(context) + File.separator + apkFilename;
        File file = new File(path);
        Log.v("DownProgressDialogUtil", path);
        if (file.exists()) {
            try {
                // opening as zip checks that the apk is complete
                new ZipFile(path).close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            isDownloading = false;
            // Receivers of the package's ".download.progress" action get progress 100 with
            // `currentUrl` and the file name.
            String action = context.getPackageName() + ".download.progress";
            Intent intentBroadCast = new Intent(action);
            intentBroadCast.putExtra("progress", 100);
            intentBroadCast.putExtra("urlpath", currentUrl);
            intentBroadCast.putExtra("filename", apkFilename);
            Log.e("DownProgressDialogUtil", "sendBroadcast(intent)--url=" + currentUrl + ",  filename=" + apkFilename);
            context.sendBroadcast(intentBroadCast);
            return true;
        }
        return false;
    }

    public FinishCallback finishCallback;

    /**
     * Returns true only when a complete local APK exists. Every path calls `finishCallback`, and
     * `isWifi` only changes the log line, since both branches send the same request.
     */
    public boolean ensureDownloaded(boolean isWifi, Context context) {
        if (checkLocalApk(getCurrentUrl(), context)) {
            Log.v("DownProgressDialogUtil", "apkIsExits");
            if (finishCallback != null) {
                finishCallback.onFinish();
            }
            return true;
        }

        if (isDownloading) {
            Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
            Log.v("DownProgressDialogUtil", "apkIsExits");
            if (finishCallback != null) {
                finishCallback.onFinish();
            }
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (!isWifi) {
            sendDownloadRequest(getCurrentUrl(), context);
            if (finishCallback != null) {
                finishCallback.onFinish();
            }
            return false;
        }
        Log.d("DownProgressDialogUtil", "showDownDialog: isWifi");
        sendDownloadRequest(getCurrentUrl(), context);
        if (finishCallback != null) {
            finishCallback.onFinish();
        }
        return false;
    }

    public static interface CompleteCallback {
        void onComplete();
    }

    public static interface FinishCallback {
        void onFinish();
    }

    /**
     * From API 24 (N) the file is shared through the ".fileprovider" authority with a read grant,
     * and below that as a file URI. `getUriForFile` sits outside the try, so its exceptions reach
     * the caller.
     */
    public boolean installApk(Context context, String path) {
        Log.d("DownProgressDialogUtil", "installApk: " + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        try {
            context.startActivity(intent);
            String action = context.getPackageName() + ".iconPackage.requestInstall";
            Intent intentBroad = new Intent(action);
            // Drops the last four characters of the path, e.g. ".../apk/game.apk" becomes
            // ".../apk/game".
            String packageName = path.substring(0, path.length() - 4);
            intentBroad.putExtra("packageName", packageName);
            context.sendBroadcast(intentBroad);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
