package com.galtenor.kxqp.repository;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galtenor.kxqp.util.ThreadPoolManager;

/**
 * Prepares the main screen while the launch screen shows: on "action.inflate.main.layout" it
 * inflates the main layout ahead and decodes the launch image into the view repository.
 */
public class WorkService extends Service {
    public static final String ACTION_INFLATE_MAIN_LAYOUT = "action.inflate.main.layout";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_INFLATE_MAIN_LAYOUT.equals(intent.getAction())) {
            final ViewRepository repository = ViewRepository.getInstance(getApplicationContext());
            repository.inflate();
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    repository.decodeBitmap("share");
                    stopSelf(startId);
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
