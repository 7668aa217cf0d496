/*
 * A process-wide registry of LogcatReporter objects keyed by string, which also uploads finished
 * log files. The first getInstance call builds the single instance on the application context. Its
 * constructor schedules a pass over old logs: a JobScheduler job on Lollipop and later, or a
 * service start on older releases. LogcatReporter removes itself from the shared reporter map when
 * it stops. uploadOldLogs walks the log directory tree, and uploadFile sends each file to
 * CommonData.SERVER_URL and deletes it once the server answers with result code 1.
 */
package com.galtenor.logcat;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.util.CommonData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: Manager log
 */

public class LogcatManager {

    private final Context context;
    /**
     * A concurrent map, so removeReporter, which is not synchronized, can run at the same time as
     * getReporter.
     */
    private final Map<String, LogcatReporter> reporters;
    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile LogcatManager instance;
    /**
     * Fixed job id. Scheduling again with the same id replaces any pending job that has that id.
     */
    private int jobId = 2;

    private LogcatManager(Context context) {
        this.context = context;
        this.reporters = new ConcurrentHashMap<String, LogcatReporter>();
        scheduleOldLogUpload();
    }

    public static LogcatManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LogcatManager.class) {
                if (instance == null) {
                    // Keeps the application context rather than the caller's context. It falls
                    // back to the caller's context only when getApplicationContext returns null.
                    Context appContext = context.getApplicationContext();
                    if (appContext == null) {
                        appContext = context;
                    }
                    instance = new LogcatManager(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * The get and put run under the manager lock, so one key gets a single reporter even when
     * threads ask for it at once.
     */
    public synchronized LogcatReporter getReporter(String key) {
        LogcatReporter reporter = reporters.get(key);
        if (reporter == null) {
            reporter = new LogcatReporter(context, key);
            reporters.put(key, reporter);
        }
        return reporter;
    }

    public void removeReporter(String key) {
        // Once the key is removed, the next getReporter call for it builds a new reporter with a
        // new timestamped file.
        reporters.remove(key);
    }

    private void scheduleOldLogUpload() {
        Log.d("logcat-reporter", String.format("LogcatManager/uploadOldFiles:thread(%s)", Thread.currentThread().getName()));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName componentName = new ComponentName(context, UploadLogJobService.class);
                // The job runs only while the device is charging and on an unmetered network, and
                // it is not kept across reboots.
                JobInfo jobInfo = new JobInfo.Builder(jobId, componentName)
                        .setPersisted(false)
                        .setRequiresCharging(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .build();
                jobScheduler.schedule(jobInfo);
            } catch (Exception e) {
                // Scheduling failures are only logged, so the constructor still completes and
                // getInstance still returns an instance.
                e.printStackTrace();
                Log.e("logcat-reporter", "LogcatManager/uploadOldFiles:" + e.toString());
            }
        } else {
            try {
                Intent uploadIntent = new Intent(context, UploadLogService.class);
                uploadIntent.setAction("logcat.reporter.action.check.log.file");
                context.startService(uploadIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("logcat-reporter", "LogcatManager/uploadOldFiles run:" + e.toString());
            }
        }
    }

    public void uploadOldLogs() {
        String logPath;
        String cachePath = context.getCacheDir().getAbsolutePath();
        // Uses the external cache when external storage is emulated and that directory exists;
        // otherwise it uses the internal cache. In both cases the "log" subfolder is appended.
        if (Environment.isExternalStorageEmulated()) {
            if (context.getExternalCacheDir() != null) {
                logPath = context.getExternalCacheDir().getAbsolutePath();
            } else {
                logPath = cachePath;
            }
        } else {
            logPath = cachePath;
        }

        logPath = logPath + File.separator + "log";
        uploadLogsInDir(logPath);
    }

    /**
     * Recurses into subdirectories, one per reporter key. It uploads each non-empty file that
     * ReportUtil.isTempFile does not flag, so files a worker is still writing are skipped.
     */
    private void uploadLogsInDir(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        File[] logFiles = file.listFiles();
        if (logFiles == null) {
            return;
        }
        for (File logFile : logFiles) {
            if (logFile.isFile()) {
                if (!ReportUtil.isTempFile(logFile.getAbsolutePath()) && logFile.length() != 0) {
                    uploadFile(logFile.getAbsolutePath());
                }
            } else {
                uploadLogsInDir(logFile.getAbsolutePath());
            }
        }
    }

    public void uploadFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            Map<String, File> fileMap = new HashMap<String, File>();
            fileMap.put(file.getName(), file);
            try {
                // The upload runs synchronously on the calling thread.
                ReportUtil.UploadResult result = ReportUtil.uploadFiles(CommonData.SERVER_URL, null, fileMap);
                if (result.resultCode == 1) {
                    Log.d("logcat-reporter", String.format("LogcatManager/uploadFileToServer:thread(%s) filePath(%s) success", Thread.currentThread().getName(), filePath));
                    // If the delete fails, forceDelete throws IOException, which the catch below
                    // logs.
                    org.apache.commons.io.FileUtils.forceDelete(file);
                } else {
                    Log.d("logcat-reporter", String.format("LogcatManager/uploadFileToServer:thread(%s) filePath(%s) fail msg(%s)", Thread.currentThread().getName(), filePath, result.message));
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("logcat-reporter", "LogcatManager/uploadFileToServer:" + e.toString());
            }
        }
    }
}
