/*
 * Acts as a short-lived launcher screen. On creation it has an I/O pool thread start
 * SmtServService with the extra from=multi. Each time it resumes, it schedules its own close with
 * a slide animation half a second later.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.ThreadPoolManager;

public class EmptyActivity extends Activity {
    private Context hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EmptyActivity", String.format("EmptyActivity/onCreate:thread(%s)", Thread.currentThread().getName()));
        hostActivity = EmptyActivity.this;
        // startService is issued from an I/O pool thread rather than the main thread. The
        // anonymous Runnable uses EmptyActivity.this as the Context for the intent.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(EmptyActivity.this, SmtServService.class);
                intent.putExtra("from", "multi");
                startService(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen schedules another close after 500 ms.
        ThreadPoolManager.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                EmptyActivity.this.finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        }, 500L);
    }

}
