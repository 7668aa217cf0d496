/*
 * Runs PlatSdk.checkApiLevelChanged off the calling thread: onCreate hands initWork to
 * ThreadPoolManager's I/O executor, and each step logs its thread name so the hand-off shows in
 * the log. onDestroy only logs.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.util.Log;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.util.ThreadPoolManager;

public class InitObserver {
    /**
     * Kept so the background task can pass it to PlatSdk.
     */
    private Context context;

    public InitObserver(Context context) {
        this.context = context;
    }

    public void onCreate() {
        Log.d("InitObserver", String.format("InitObserver/onCreate:thread(%s)",
                Thread.currentThread().getName()));
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                initWork();
            }
        });
    }

    private void initWork() {
        Log.d("InitObserver", String.format("InitObserver/initWork:thread(%s)",
                Thread.currentThread().getName()));
        PlatSdk.checkApiLevelChanged(context);
    }

    public void onDestroy() {
        Log.d("InitObserver", String.format("InitObserver/onDestroy:thread(%s)",
                Thread.currentThread().getName()));
    }
}
