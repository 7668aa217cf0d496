/*
 * Starts an app through PlatSdk from the "apkPath", "pkgName", "uid" and "ignoreLimit" extras,
 * then closes itself. A missing or empty apkPath finishes at once; otherwise the start runs
 * through ThreadPoolManager's executeSerialThenComputation and finish follows it.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.util.ThreadPoolManager;

public class DummyActivity2 extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DummyActivity2", "onCreate: ");
        Intent intent = getIntent();
        if (intent != null) {
            // uid defaults to 0 and ignoreLimit to false when the extras are absent.
            final int uid = intent.getIntExtra("uid", 0);
            final String pkgName = intent.getStringExtra("pkgName");
            final String apkPath = intent.getStringExtra("apkPath");
            final boolean ignoreLimit = getIntent().getBooleanExtra("ignoreLimit", false);
            Log.d("DummyActivity2", "onCreate: " + uid + ", " + pkgName + ", " + apkPath + ", " + ignoreLimit);
            if (TextUtils.isEmpty(apkPath)) {
                finish();
                return;
            }
            ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                @Override
                public void run() {
                    // startAppOnThread gets this activity as its context; finish runs after it
                    // returns, on the same worker.
                    PlatSdk.getInstance().startAppOnThread(DummyActivity2.this, apkPath, pkgName, uid, false, ignoreLimit, false);
                    finish();
                }
            });
        }
    }
}
