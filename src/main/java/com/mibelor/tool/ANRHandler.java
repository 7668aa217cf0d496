/*
 * Runs ANR monitoring as a single instance per process. Construction builds a watchdog thread
 * whose callback sends each captured AnrError to ANRService, and it also schedules a later upload
 * of reports already cached on disk. Callers get the instance, may set the upload URL and the
 * thread-dump mode, and then call startWatchDog. The stored URL is read only when a report is
 * sent, so setting it after getInstance still applies to later sends. If the service cannot be
 * started, the callback saves and uploads the report itself through ANRReporter.
 */
package com.mibelor.tool;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class ANRHandler {
    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed instance.
     */
    private volatile static ANRHandler instance;

    /**
     * start ANRService标记
     */
    static final String ACTION_ANR_HAPPENED = "action.anr.happened";

    /**
     * 检查并上传缓存的ANR文件
     */
    static final String ACTION_CHECK_FILE = "action.anr.check.file";

    /**
     * bundle key:ANR异常堆栈数据
     */
    static final String KEY_ANR_ERROR = "anr_error";

    /**
     * bundle key:上传文件到该URL
     */
    static final String KEY_UPLOAD_URL = "key_upload_url";

    private boolean dumpAllThreads = false;
    private String uploadUrl;

    /**
     * context and uploadUrl are read only when an ANR is reported, by which time the constructor
     * has set context. The error travels to the service as a Serializable intent extra.
     */
    private AnrCallback reportListener = new AnrCallback() {
        @Override
        public void onAppNotResponding(AnrError error) {
            Log.d("ANRHandler", String.format("ANRHandler/onAppNotResponding:thread(%s)", Thread.currentThread().getName()));
            Intent intent = new Intent(context, ANRService.class);
            intent.setAction(ACTION_ANR_HAPPENED);
            intent.putExtra(KEY_ANR_ERROR, error);
            if (!TextUtils.isEmpty(uploadUrl)) {
                intent.putExtra(KEY_UPLOAD_URL, uploadUrl);
            }
            try {
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ANRHandler", "ANRHandler/onAppNotResponding:" + e.toString());
                // startService失败时直接保存并上传文件
                ANRReporter reporter = ANRReporter.getInstance(context);
                // This fallback runs on whichever thread invoked the callback, so both the file
                // write and the network upload block that thread.
                String filePath = reporter.saveAnrReport(error);
                reporter.uploadFile(filePath);
            }
        }
    };
    /**
     * Field initializers run in order before the constructor body, so this already holds
     * reportListener when the constructor passes it to the watchdog.
     */
    private AnrCallback defaultListener = reportListener;

    private Context context;
    private ANRWatchDog watchDog;

    private ANRHandler(Context context) {
        this.context = context;
        watchDog = new ANRWatchDog(defaultListener);
        scheduleUploads();
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static ANRHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (ANRHandler.class) {
                if (instance == null) {
                    instance = new ANRHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * 上传文件的url地址
     *
     * @param uploadUrl
     */
    public ANRHandler setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
        ANRReporter.getInstance(context).setUploadUrl(uploadUrl);
        return this;
    }

    /**
     * 设置是否dump所有线程堆栈
     *
     * @param dumpAllThreads
     */
    public ANRHandler setDumpAllThreads(boolean dumpAllThreads) {
        this.dumpAllThreads = dumpAllThreads;
        watchDog.setDumpAllThreads(dumpAllThreads);
        return this;
    }

    /**
     * 开始监视是否产生ANR
     */
    public void startWatchDog() {
        // A Thread can be started only once. The NEW check turns repeated calls into no-ops
        // instead of throwing IllegalThreadStateException.
        if (watchDog.getState() == Thread.State.NEW) {
            watchDog.start();
        }
    }

    private void scheduleUploads() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // 构建job参数，设置成条件为充电&挂起
                JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(context, UploadANRJobService.class))
                        .setPersisted(false)
                        .setRequiresCharging(true)
                        .setRequiresDeviceIdle(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .build();
                // Job id 1 also needs an unmetered network. Scheduling again with the same id
                // replaces any pending job with that id rather than adding a second one.
                jobScheduler.schedule(jobInfo);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ANRHandler", "ANRHandler/uploadOldFiles:" + e.toString());
            }
        } else {
            // Before Lollipop there is no JobScheduler, so the service is asked to check cached
            // files after 10 * 1000 ms on the main thread. uploadUrl is read when the runnable
            // runs, so a URL set within those 10 seconds is included.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(context, ANRService.class);
                        intent.setAction(ACTION_CHECK_FILE);
                        if (!TextUtils.isEmpty(uploadUrl)) {
                            intent.putExtra(KEY_UPLOAD_URL, uploadUrl);
                        }
                        context.startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ANRHandler", "ANRHandler/uploadOldFiles run:" + e.toString());
                    }
                }
            }, 10 * 1000);
        }
    }
}
