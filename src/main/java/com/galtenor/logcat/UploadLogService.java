/*
 * Handles the two upload actions on the IntentService worker thread, one intent at a time. The
 * check action sweeps all old logs and the upload action sends the single path taken from the
 * key_log_file_path extra, both through LogcatManager. Any intent arriving while Wi-Fi is off is
 * dropped without retry.
 */
package com.galtenor.logcat;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * Upload log intent service.
 */

public class UploadLogService extends IntentService {

    public UploadLogService() {
        super("UploadLogService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("logcat-reporter", String.format("UploadLogService/onCreate:thread(%s)", Thread.currentThread().getName()));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive when the system restarts the service, so it is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        boolean isWifiConnected = ReportUtil.isWifiConnected(getApplicationContext());
        // A dropped request leaves its files on disk, since only a successful uploadFile deletes
        // them.
        if (!isWifiConnected) {
            Log.d("logcat-reporter", String.format("UploadLogService/onHandleIntent:thread(%s) wifi not connected", Thread.currentThread().getName()));
            return;
        }

        if ("logcat.reporter.action.check.log.file".equals(action)) {
            LogcatManager.getInstance(this).uploadOldLogs();
        } else if ("logcat.reporter.action.upload.log.file".equals(action)) {
            String logFilePath = intent.getStringExtra("key_log_file_path");
            // An empty or missing path is ignored.
            if (!TextUtils.isEmpty(logFilePath)) {
                LogcatManager.getInstance(this).uploadFile(logFilePath);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("logcat-reporter", String.format("UploadLogService/onDestroy:thread(%s)", Thread.currentThread().getName()));
    }
}
