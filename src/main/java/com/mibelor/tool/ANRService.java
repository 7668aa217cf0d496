/*
 * Handles report work sent by ANRHandler on the IntentService worker thread, one intent at a time.
 * An ANR-happened intent saves and uploads the attached AnrError, and a check-file intent uploads
 * reports already cached on disk.
 */
package com.mibelor.tool;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class ANRService extends IntentService {
    public ANRService() {
        super("ANRService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ANRHandler", String.format("ANRService/onCreate:thread(%s)", Thread.currentThread().getName()));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // The URL is applied to the shared reporter before either action, so both kinds of upload
        // use the caller's URL instead of whatever the reporter held.
        String uploadUrl = intent.getStringExtra(ANRHandler.KEY_UPLOAD_URL);
        if (!TextUtils.isEmpty(uploadUrl)) {
            ANRReporter.getInstance(this).setUploadUrl(uploadUrl);
        }
        if (ANRHandler.ACTION_ANR_HAPPENED.equals(action)) {
            // A missing extra yields null, and the intent is then dropped without saving anything.
            AnrError error = (AnrError) intent.getSerializableExtra(ANRHandler.KEY_ANR_ERROR);
            if (error != null) {
                ANRReporter reporter = ANRReporter.getInstance(this);
                String filePath = reporter.saveAnrReport(error);
                reporter.uploadFile(filePath);
            }
        } else if (ANRHandler.ACTION_CHECK_FILE.equals(action)) {
            ANRReporter reporter = ANRReporter.getInstance(this);
            reporter.reportCachedFiles();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ANRHandler", String.format("ANRService/onDestroy:thread(%s)", Thread.currentThread().getName()));
    }
}
