/*
 * The cleaner's first screen, with its views built in code: a title, a notice of what will be
 * cleaned and a start button. The button opens NormalCleanActivity and closes this screen, so the
 * scan begins only when the user taps.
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

import com.galtenor.kxqp.res.R;

/**
 * Entry of the WeChat cleaner: says what will be cleaned and starts the scan
 * (NormalCleanActivity).
 */
public class SelectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Padding of 24 dp in pixels; at density 3.0 it is 72 px, used on all sides and above and
        // below the notice.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.wechat_clean_title);
        title.setTextSize(20);
        root.addView(title);
        TextView notice = new TextView(this);
        notice.setText(R.string.wechat_clean_select_notice);
        notice.setPadding(0, pad, 0, pad);
        root.addView(notice);
        Button start = new Button(this);
        // A framework id, so the start button can be found by that id.
        start.setId(android.R.id.button1);
        start.setText(R.string.wechat_clean_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectActivity.this, NormalCleanActivity.class));
                // Finishing here means Back from the scan screen skips this screen.
                finish();
            }
        });
        root.addView(start);
        setContentView(root);
    }
}
