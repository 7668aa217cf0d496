/*
 * Replays another frame animation once and reports its end through onAnimationDone, timed with a
 * Handler delay because AnimationDrawable has no end callback. The constructor copies every frame
 * with its duration, and start and stop manage the pending callback.
 */
package com.galtenor.kxqp.ui.multiple;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * 类描述:只播放一次的帧动画
 */
public abstract class OneShotAnimationDrawable extends AnimationDrawable {

    Handler handler;

    public abstract void onAnimationDone();

    public OneShotAnimationDrawable(final AnimationDrawable animation) {
        setOneShot(true);

        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            this.addFrame(animation.getFrame(i), animation.getDuration(i));
        }
    }

    @Override
    public void start() {
        super.start();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Bound to the calling thread's Looper, so start must run on a Looper thread. The delay is
        // 5/3 of the summed frame time with integer division, e.g. 100 ms waits 166 ms.
        handler = new Handler();
        //添加一个计时服务，用来计算完成一次完整的循环还有多长时间，相对不那么精确
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onAnimationDone();
            }
        }, getTotalDuration() * 5 / 3);
    }

    @Override
    public void stop() {
        super.stop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public long getTotalDuration() {
        int iDuration = 0;
        for (int i = 0; i < this.getNumberOfFrames(); i++) {
            iDuration += this.getDuration(i);
        }
        return iDuration;
    }
}
