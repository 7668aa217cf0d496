/*
 * Runs the scheduled upload of cached ANR reports as a JobScheduler job, doing the file and
 * network work on a separate thread at background priority.
 */
package com.mibelor.tool;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Process;
import android.util.Log;

public class UploadANRJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("ANRHandler", String.format("UploadANRJobService/onStartJob:thread(%s)", Thread.currentThread().getName()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ANRReporter reporter = ANRReporter.getInstance(getApplicationContext());
                reporter.reportCachedFiles();
                jobFinished(params, false);
            }
        }).start();
        // Returning true keeps the job running until the new thread calls jobFinished. Passing
        // false there asks for no reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("ANRHandler", String.format("UploadANRJobService/onStopJob:thread(%s)", Thread.currentThread().getName()));
        // Returning false means a job stopped early is not rescheduled.
        return false;
    }
}
