/*
 * The screen shown after a clean. It builds its views in code and shows the cleaned size from the
 * "cleaned_memory" extra, formatted by CleanManager, with a notice below it. It adds a button that
 * starts the package in WECHAT_PACKAGE, but only when that package has a launch intent.
 */
package com.galtenor.kxqp.cleanmaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.cleanmaster.manager.CleanManager;
import com.galtenor.kxqp.res.R;

/**
 * Shown after the normal clean: how much was cleaned (extra "cleaned_memory", in bytes) and where
 * WeChat's own storage management is, with a button that opens WeChat.
 */
public class DeepCleanGuideActivity extends Activity {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, the value is 0 and the text reads "0B".
        long cleaned = getIntent().getLongExtra("cleaned_memory", 0L);
        // Converts 24 dp to pixels by the screen density; at density 2.0 this gives 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        TextView done = new TextView(this);
        // A framework id, so the size text can be found by that id.
        done.setId(android.R.id.text1);
        done.setText(getString(R.string.clean_complete) + "\n"
                + getString(R.string.wechat_clean_cleaned, CleanManager.getInstance().formatSize(cleaned)));
        done.setTextSize(18);
        root.addView(done);
        TextView notice = new TextView(this);
        notice.setText(R.string.wechat_clean_deep_notice);
        notice.setPadding(0, pad, 0, pad);
        root.addView(notice);
        // Null when the package is not installed or has no launcher activity; in that case the
        // screen shows no button.
        final Intent launch = getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
        if (launch != null) {
            Button open = new Button(this);
            open.setText(R.string.wechat_clean_open_wechat);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(launch);
                    // Finishing here means that coming back from the started app does not return
                    // to this screen.
                    finish();
                }
            });
            root.addView(open);
        }
        setContentView(root);
    }
}
