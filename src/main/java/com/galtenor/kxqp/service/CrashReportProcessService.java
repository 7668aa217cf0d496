package com.galtenor.kxqp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galtenor.app.CrashReporter;
import com.galtenor.app.ResultCallback;
import com.galtenor.kxqp.util.CrashReportUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;

/**
 * crash 上报相关的 service 都在这个 service 里面处理
 *
 */
public class CrashReportProcessService extends Service implements ResultCallback {
    private Context appContext;
    private CrashReporter crashReporter;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CrashReportProcessService", String.format("CrashReportProcessService/onCreate:thread(%s)", Thread.currentThread().getName()));
        appContext = getApplicationContext();

        // The service itself is the ResultCallback, so reporter results land in onSuccess and
        // onFailure.
        crashReporter = new CrashReporter(this, appContext);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, such as on a sticky restart, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Log.d("CrashReportProcessService", "onStartCommand: action = " + action);
            // getAction may return null; an intent without an action is ignored.
            if((appContext.getPackageName() + ".action.appcrash").equals(action)){
                // Crash handling runs on the IO pool, off the main thread; the intent is captured
                // by the runnable.
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        // The exception arrives serialized in the extra; it is null if the extra
                        // was not set.
                        Throwable ex = (Throwable) intent.getSerializableExtra("exception");
                        String crashPkg = intent.getStringExtra("pkg");
                        String crashProcess = intent.getStringExtra("processName");
                        CrashReportUtils.handleCrashEvent(appContext, ex, crashPkg, crashProcess);
                    }
                });
            } else if ("com.galtenor.kxqp.platform.action.CRASH_REPORT".equals(action)){
                if (crashReporter != null){
                    crashReporter.handleIntent(intent);
                }
            }
        }
        // Keeps the default start mode returned by Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuccess(Object data) {
        Log.d("CrashReportProcessService", "add: " + data);
    }

    @Override
    public void onFailure(Object data) {
        Log.d("CrashReportProcessService", "remove: " + data);
    }
}
