package com.galtenor.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtenor.kxqp.util.CrashReportUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles the crash reports the engine sends ("exception" a Throwable, or "stack" its text, with
 * "pkg" and "processName"): a Throwable goes to CrashReportUtils, a text is written to the app's
 * "crash" folder. The callback is told when each report starts and ends.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";
    private final ResultCallback callback;
    private final Context context;

    public CrashReporter(ResultCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        callback.onSuccess(intent);
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    report(intent);
                } finally {
                    callback.onFailure(intent);
                }
            }
        });
    }

    /** The file written, or null when the report went to CrashReportUtils or had nothing. */
    File report(Intent intent) {
        String pkg = intent.getStringExtra("pkg");
        String process = intent.getStringExtra("processName");
        Object ex = intent.getSerializableExtra("exception");
        if (ex instanceof Throwable) {
            CrashReportUtils.handleCrashEvent(context, (Throwable) ex, pkg, process);
            return null;
        }
        String stack = intent.getStringExtra("stack");
        if (stack == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "crash_" + time + "_" + (pkg == null ? "app" : pkg) + ".log");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write("pkg=" + pkg + "\nprocess=" + process + "\n" + stack + "\n");
            return file;
        } catch (Exception e) {
            Log.e(TAG, "report: " + e);
            return null;
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception ignored) {
            }
        }
    }
}
