/*
 * Runs the leftover-log sweep when JobScheduler starts the job LogcatManager schedules. The upload
 * runs on a new background-priority thread because onStartJob is called on the main thread, and
 * returning true tells the scheduler the work continues until jobFinished is called.
 */
package com.galtenor.logcat;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Process;
import android.util.Log;

/**
 * Description: Job service to upload old log
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UploadLogJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("logcat-reporter", String.format("UploadANRJobService/onStartJob:thread(%s)", Thread.currentThread().getName()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                LogcatManager.getInstance(getApplicationContext()).uploadOldLogs();
                // false asks the scheduler not to reschedule, even if some uploads failed.
                jobFinished(params, false);
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("logcat-reporter", String.format("UploadANRJobService/onStopJob:thread(%s)", Thread.currentThread().getName()));
        // false means no retry when the system stops the job early; the upload thread is not
        // interrupted and keeps running.
        return false;
    }
}
