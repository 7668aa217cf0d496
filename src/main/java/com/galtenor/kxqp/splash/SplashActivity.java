/*
 * Shows a splash ad and then closes. Finishing comes from a missing position, a timeout posted on
 * the main-thread handler, the ad's dismiss callback, or the load-result runnable finding nothing
 * to show. Every path goes through finishSplash, which runs once and calls SplashManager's
 * callback. For a launch carrying gamelib, it also reopens ShortCutActivity.
 */
package com.galtenor.kxqp.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.galtenor.app.ShortCutActivity;
import com.galtenor.kxqp.avds.AdParallelStrategy;

import java.util.Map;

/**
 * 开屏页：按 position（1 主界面，2 应用，3 快捷方式）并行拉取开屏广告，有最优广告则展示，广告关闭、无广告或超时后结束。
 * 从快捷方式来时，结束后带 gamelib、user、gameid 重新打开 ShortCutActivity。
 */
public class SplashActivity extends Activity {

    private SplashParallelStrategy strategy;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finishSplash, so later calls from the timeout, dismiss or load result do
     * nothing; onComplete and the ShortCutActivity launch happen once.
     */
    private boolean finished;

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finishSplash();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout container = new FrameLayout(this);
        setContentView(container);
        int position = getIntent().getIntExtra("position", 0);
        Log.d("SplashActivity", "onCreate: position = " + position);
        // A missing position reads as 0 and ends the splash at once, before any timer or strategy
        // is created.
        if (position <= 0) {
            finishSplash();
            return;
        }
        // stoptime 下发的等待上限（秒），未下发时等 3 秒
        int outTime = getSharedPreferences("adSwitcher", Context.MODE_PRIVATE).getInt("splashOutTime", -1);
        // A stored 5 gives 5000 ms; 0 or below also uses the 3000 ms default.
        handler.postDelayed(finishTask, outTime > 0 ? outTime * 1000L : 3000L);
        strategy = new SplashParallelStrategy();
        strategy.setCallBackForAdAction(new AdParallelStrategy.CallBackForAdAction() {
            @Override
            public void onAdDismiss() {
                finishSplash();
            }

            @Override
            public void onHandle(int type, Map<String, Object> extraInfo) {
                // 展示后由广告自己结束
                if (type == 1004) {
                    // Once the timeout is removed, the ad ends the splash through onAdDismiss.
                    handler.removeCallbacks(finishTask);
                }
            }

            @Override
            public void onRemember() {
            }
        });
        boolean init = strategy.init(this, position, new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }
                // showAd is tried only when parallel loading succeeded; a failed load or a false
                // showAd both end the splash.
                if (!strategy.isParallelAdSuccess() || !strategy.showAd(container)) {
                    finishSplash();
                }
            }
        });
        // When init returns false, no ad is loaded and the posted timeout ends the splash.
        if (init) {
            strategy.loadMultiAd(this, container);
        }
    }

    private void finishSplash() {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(finishTask);
        SplashManager.getInstance().setEnabled(false);
        if (SplashManager.getInstance().getCallback() != null) {
            SplashManager.getInstance().getCallback().onComplete();
        }
        String gameLib = getIntent().getStringExtra("gamelib");
        if (gameLib != null) {
            Intent intent = new Intent(this, ShortCutActivity.class);
            intent.putExtra("from", "SplashActivity");
            intent.putExtra("gamelib", gameLib);
            intent.putExtra("user", getIntent().getIntExtra("user", 0));
            intent.putExtra("gameid", getIntent().getStringExtra("gameid"));
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the timeout so it cannot run after destruction; strategy is null when position
        // was 0 or less.
        handler.removeCallbacksAndMessages(null);
        if (strategy != null) {
            strategy.destroy();
        }
    }
}
