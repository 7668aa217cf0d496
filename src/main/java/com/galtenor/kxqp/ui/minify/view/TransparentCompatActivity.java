/*
 * Hosts an app launch animation in its own activity. It reads a "data" bundle from the intent,
 * looks the app up in AppRepository, gives the app and its on-screen position to the
 * LaunchWindowAnimation singleton, and shows the animation dialog. The activity finishes when a
 * local broadcast with the finish action arrives, or after 60 seconds when the timeout also
 * dismisses the dialog.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.multiple.AnimationSetUtil;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.util.FlavorUtil;

import java.util.List;

public class TransparentCompatActivity extends Activity {

    private Handler mainHandler;

    /**
     * Receives both the finish and start actions, but only finish closes the activity.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finishOnAction(intent);
        }
    };
    private int[] position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_compat_activity);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_transparent_compat);
        int color = FlavorUtil.getColor(this, "add_title_bg");
        frameLayout.setBackgroundColor(color);
        String name = TransparentCompatActivity.class.getSimpleName();
        String text = String.format("%s/onCreate:thread(%s)", name, Thread.currentThread().getName());
        Log.d(name, text);
        this.mainHandler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter("action.transparent.compat.finish");
        filter.addAction("action.transparent.compat.start");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra("data");
        position = data.getIntArray("position");
        String packageName = data.getString("packageName");
        String type = data.getString("game_type");
        int uid = data.getInt("uid");
        boolean arm64 = data.getBoolean("arm64");
        GaltenorAppInfo appInfo = null;
        // The lookup needs both a package name and a numeric game_type; the first match is used,
        // otherwise appInfo stays null.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(type)) {
            List<GaltenorAppInfo> list = AppRepository.getInstance(this).queryApps(Integer.valueOf(type), uid, packageName, arm64);
            if (list != null && list.size() != 0) {
                appInfo = list.get(0);
            }
        }
        LaunchWindowAnimation.getInstance().setLaunchStatus(true).setAppInfoAndLocation(appInfo, position);
        boolean hasPermission = LaunchWindowAnimation.getInstance().hasOverlayPermission(this);
        //显示启动动画
        boolean isTransparentCompat = appInfo != null && appInfo.getSafe();
        // The floating window is used only for a non-safe app with overlay permission; safe apps,
        // a null appInfo without permission, and missing permission all use the non-floating
        // dialog.
        if (!isTransparentCompat && hasPermission) {
            LaunchWindowAnimation.getInstance().setAppInfo(appInfo).setFloatWindow(true).showAppAnimationDialog(this);
        } else {
            LaunchWindowAnimation.getInstance().setAppInfo(appInfo).setFloatWindow(false).showAppAnimationDialog(this);
        }
        //延时60s退出
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears the launch status before dismissing so the singleton no longer reports a
                // launch, then ends the animation set and closes.
                LaunchWindowAnimation.getInstance().setLaunchStatus(false).dismissDialog();
                AnimationSetUtil.getInstance().finishAnimation();

                finish();
            }
        }, 60 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String name = TransparentCompatActivity.class.getSimpleName();
        String text = String.format("%s/onDestroy:thread(%s)", name, Thread.currentThread().getName());
        Log.d(name, text);
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // A null token removes every pending callback, including the 60-second timeout, so it
        // cannot run after destruction.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void finishOnAction(Intent intent) {
        String action = intent.getAction();
        // The start action also reaches here and is ignored.
        if (!TextUtils.isEmpty(action) && "action.transparent.compat.finish".equals(action)) {
            finish();
        }
    }

}
