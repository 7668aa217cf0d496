/*
 * Shows a centred message that the version check failed, with a back button that closes the
 * screen.
 */
package com.galtenor.kxqp.user;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;

/**
 * 检测版本失败页：提示检测失败，点击返回
 */
public class VersionUpdateErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView messageView = new TextView(this);
        messageView.setText(R.string.version_update_error);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView);
        TextView backButton = new TextView(this);
        backButton.setText(R.string.sure_back);
        backButton.setGravity(Gravity.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish() so that closing uses the slide-right animation pair
                // instead of the default transition.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            }
        });
        root.addView(backButton);
        setContentView(root);
    }
}
