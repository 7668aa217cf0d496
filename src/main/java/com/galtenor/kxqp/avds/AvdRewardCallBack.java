/*
 * Adds show, close and completion hooks for rewarded video, each empty so subclasses override only
 * what they use.
 */
package com.galtenor.kxqp.avds;

/**
 * 激励视频广告回调
 */
public abstract class AvdRewardCallBack extends AvdCallBack {

    public void onAdShow() {
    }

    public void onAdClose() {
    }

    /**
     * 视频播放完成
     */
    public void onComplete() {
    }
}
