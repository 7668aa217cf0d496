/*
 * Captures the output of the logcat command for one key into a timestamped file, then hands the
 * finished file to the upload service. The constructor fixes the final path and sets up a
 * ProcessWorker to write to the temp form of that path. start launches the worker. stop(true)
 * commits the temp file to the final path and asks UploadLogService to upload it, while
 * stop(false) deletes the temp file. In both cases stop removes this reporter from LogcatManager,
 * so a later getReporter call with the same key builds a fresh reporter and file.
 */
package com.galtenor.logcat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description: Log cat reporter
 */

public class LogcatReporter {

    private Context context;
    private ProcessWorker worker;
    private String logFilePath;
    /**
     * Optional text written at the top of the log. It takes effect only if set before start.
     */
    private String header;
    private String key;

    public LogcatReporter(Context context, String key) {
        this.context = context;
        this.key = key;
        this.logFilePath = buildLogFilePath(key);
        String tempLogPath = ReportUtil.getTempFilePath(logFilePath);
        worker = new ProcessWorker(this.context, "logcat", tempLogPath);
    }

    /**
     * Returns this so calls can be chained, e.g. getReporter(key).setHeader(h).start().
     */
    public LogcatReporter setHeader(String header) {
        this.header = header;
        return this;
    }

    private String buildLogFilePath(String key) {
        String fileName = buildFileName(key);
        String filePath;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            filePath = context.getExternalCacheDir() + File.separator + "log" + File.separator + key + File.separator + fileName;
        } else {
            filePath = context.getCacheDir() + File.separator + "log" + File.separator + key + File.separator + fileName;
        }
        return filePath;
    }

    private String buildFileName(String key) {
        String action = "";
        try {
            String packageName = context.getPackageName();
            Bundle metaData = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            // A missing key, or no meta-data at all, reads as 0.
            int mainChId = metaData != null ? metaData.getInt("MainChId") : 0;
            int subChId = metaData != null ? metaData.getInt("SubChId") : 0;
            int version = getVersionCode(context);
            // Example: main 3, sub 7, package p, key k and version 12 give the prefix
            // "3_7_p_k_12_". If any lookup throws, the prefix stays empty and the name is only the
            // timestamp plus ".txt".
            action = mainChId + "_" + subChId + "_" + context.getPackageName() + "_" +key + "_" + version + "_";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The timestamp has one-second resolution, so two reporters for the same key built within
        // the same second get the same file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date(System.currentTimeMillis());
        return action + sdf.format(date) + ".txt";
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public void start() {
        Log.d("logcat-reporter", String.format("LogcatReporter/start:thread(%s) key(%s)", Thread.currentThread().getName(), key));
        if (!TextUtils.isEmpty(header)) {
            worker.setHeader(header);
        }
        worker.start();
    }

    public void stop(boolean commit) {
        // ProcessWorker.stop joins the worker thread, so the temp file is closed before it is
        // committed or deleted.
        worker.stop();
        if (commit) {
            ReportUtil.commitTempFile(logFilePath);
            uploadLogFile(logFilePath);
        } else {
            String tempLogPath = ReportUtil.getTempFilePath(logFilePath);
            deleteFile(tempLogPath);
        }
        LogcatManager.getInstance(context).removeReporter(key);
    }

    private void deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            new File(filePath).delete();
        }
    }

    /**
     * Hands the upload to the service and returns once the start request is made. Failures are
     * only logged.
     */
    public void uploadLogFile(String filePath) {
        Log.d("logcat-reporter", String.format("LogcatReporter/uploadLogFile:thread(%s) filePath(%s)", Thread.currentThread().getName(), filePath));
        try {
            Intent uploadIntent = new Intent(context, UploadLogService.class);
            uploadIntent.setAction("logcat.reporter.action.upload.log.file");
            uploadIntent.putExtra("key_log_file_path", filePath);
            context.startService(uploadIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("logcat-reporter", "ANRHandler/uploadOldFiles run:" + e.toString());
        }
    }
}
