/*
 * Declares how a rewarded video is requested: subclasses implement the three-argument form, and
 * the two-argument form fills in default parameters.
 */
package com.galtenor.kxqp.avds;

import android.app.Activity;

/**
 * 激励视频广告
 */
public abstract class RewardAvd extends BaseAvd {

    public abstract void applyReward(Activity activity, Prams prams, AvdRewardCallBack callBack);

    public void applyReward(Activity activity, AvdRewardCallBack callBack) {
        // A fresh Prams has positionId 0.
        applyReward(activity, new Prams(), callBack);
    }

    /**
     * 请求参数
     */
    public static class Prams {
        private int positionId;

        /**
         * Returns this so calls can be chained, as in new Prams().setPositionId(2).
         */
        public Prams setPositionId(int positionId) {
            this.positionId = positionId;
            return this;
        }

        public int getPositionId() {
            return positionId;
        }
    }
}
