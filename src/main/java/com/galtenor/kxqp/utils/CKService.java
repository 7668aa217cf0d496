/*
 * Counts the download tasks its helpers report through Listener: onSuccess raises the count,
 * onError lowers it and checks for idle, so the service lives as long as tasks are running.
 */
package com.galtenor.kxqp.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs component downloads: ".action.dcomp" hands the intent to DownloadService and
 * ".action.downloadcomp" to DownloadComponentService. The service stops itself when the last
 * running task has ended.
 */
public class CKService extends Service implements Listener {
    private int runningTasks;
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remembered so that stopSelf(int) stops the service only if no newer start request has
        // arrived since.
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        if ((getPackageName() + ".action.dcomp").equals(action)) {
            new DownloadService(this, this).handleIntent(intent);
        } else if ((getPackageName() + ".action.downloadcomp").equals(action)) {
            new DownloadComponentService(this, this).handleIntent(intent);
        } else {
            // A null intent or an unknown action starts no task, so the service stops at once
            // unless tasks are still counted.
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onSuccess(Object task) {
        runningTasks++;
    }

    @Override
    public synchronized void onError(Object task) {
        runningTasks--;
        stopIfIdle();
    }

    private synchronized void stopIfIdle() {
        if (runningTasks <= 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
