package com.galtenor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.galtenor.kxqp.ui.HelloActivity;

/**
 * Base of the app's exported entry screens (the launcher screen and the shortcut screens). Before
 * the user has agreed to the privacy terms, an entry other than the launch screen hands over to
 * HelloActivity, which asks for the agreement; the launch screen turns this off with
 * mBaseInitEnabled. preCreateFlag drops the title bar before the window is made, postCreateFlag
 * makes the status bar translucent after.
 */
public class ExportBaseActivity extends Activity {
    protected boolean mBaseInitEnabled = true;
    protected boolean preCreateFlag = true;
    protected boolean postCreateFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (preCreateFlag) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        if (postCreateFlag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (mBaseInitEnabled && !GameUtilBuild.isUserAgree(this)) {
            Intent intent = new Intent(this, HelloActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
