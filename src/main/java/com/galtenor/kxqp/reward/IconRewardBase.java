/*
 * Base class for the icon-slot trial dialogs: checkRewardDialog and checkShowRewardDialog hand
 * control to the subclass's showRewardIfNeeded, which decides whether to show a dialog.
 * rewardToNoAd and rewardToVip request a reward ad through RewardAdManager2 and, once the ad
 * completes, closes or fails with data, call the subclass's matching trial-granting method. Click
 * debouncing keeps one timestamp per instance. Reporting maps a button id to a description string
 * and sends a statistics event.
 */
package com.galtenor.kxqp.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.galtenor.kxqp.avds.AvdRewardCallBack;
import com.galtenor.kxqp.avds.Avds_TongjiData;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.RewardAdManager2;

/**
 * Desc: 广告收益通用操作抽象类
 */

public abstract class IconRewardBase {

    /**
     * Subclass hook reached through checkShowRewardDialog; it decides whether a reward dialog is
     * shown for the activity.
     */
    protected abstract void showRewardIfNeeded(Activity activity);

    /**
     * Grants the no-ad trial; rewardToNoAd calls it from its completion, close and data-carrying
     * error callbacks.
     */
    protected abstract void rewardToNoAdFreeTrial(Activity activity);

    /**
     * Grants the VIP trial; rewardToVip calls it from the same three callbacks.
     */
    protected abstract void rewardToVipFreeTrial(Activity activity);

    /*** 检查弹出奖励 */
    public void checkRewardDialog(Context context) {
        // Non-Activity contexts such as an application context are ignored, so no dialog flow
        // starts for them.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            checkShowRewardDialog(activity);
        }
    }

    /*** 判断弹窗广告，展示奖励弹窗 */
    public void checkShowRewardDialog(Activity activity) {
        DebugLog.log("IconReward", "checkShowRewardDialog: ");
        showRewardIfNeeded(activity);
    }

    /** 弹窗-安全显示弹窗 */
    public void showDialogSafely(Dialog dialog) {
        try {
            // The isShowing check keeps an already visible dialog from being shown again, and the
            // try/catch stops a show failure from crashing the caller.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*** 关闭弹窗 */
    public void dismissDialogSafely(Dialog dialog) {
        try {
            // Only a dialog that is currently showing is dismissed, so repeated calls do nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹窗交付广告-无广告特权
     */
    protected void rewardToNoAd(final Activity activity) {

        DebugLog.log("IconReward", "rewardToNoAd: ");
        // The trial is granted on completion, on close and on the data-carrying error, so a closed
        // or failed ad still ends with the user getting the trial.
        AvdRewardCallBack callBack = new AvdRewardCallBack() {
            @Override
            public void onComplete() {
                DebugLog.log("IconReward", "rewardToNoAd onComplete: ");
                rewardToNoAdFreeTrial(activity);
            }

            @Override
            public void onAdClose() {
                DebugLog.log("IconReward", "rewardToNoAd onAdClose: ");
                rewardToNoAdFreeTrial(activity);
            }

            @Override
            public void onAdLoaded(ViewGroup adLayout, Avds_TongjiData data) {
                DebugLog.log("IconReward", "rewardToNoAd onAdLoaded: ");
            }

            @Override
            public void onError(String err_msg, int err_code) {

            }

            @Override
            public void onAdclick(Avds_TongjiData data) {
                DebugLog.log("IconReward", "onAdclick: ");
            }

            @Override
            public void onError(Avds_TongjiData data, String err_msg, int err_code) {
                DebugLog.log("IconReward", "onError: ");
                rewardToNoAdFreeTrial(activity);
            }

        };
        // Requests the reward ad with category 7, the same category value that reportReward sends.
        RewardAdManager2.getInstance(activity).checkToReward(activity,
                7, callBack);
    }

    /**
     * 弹窗交付广告-VIP特权
     */
    protected void rewardToVip(final Activity activity) {
        // Uses the same callback pattern as rewardToNoAd but grants the VIP trial instead.
        AvdRewardCallBack callBack = new AvdRewardCallBack() {
            @Override
            public void onComplete() {
                DebugLog.log("IconReward", "rewardToNoAd onComplete: ");
                // 激励视频播放完成，发放相应的激励
                rewardToVipFreeTrial(activity);
            }

            @Override
            public void onAdClose() {
                DebugLog.log("IconReward", "rewardToNoAd onAdClose: ");
                rewardToVipFreeTrial(activity);
            }

            @Override
            public void onError(String err_msg, int err_code) {

            }

            @Override
            public void onError(Avds_TongjiData data, String err_msg, int err_code) {
                DebugLog.log("IconReward", "rewardToNoAd onError: ");
                rewardToVipFreeTrial(activity);
            }

            @Override
            public void onAdLoaded(ViewGroup adLayout, Avds_TongjiData data) {
            }

            @Override
            public void onAdclick(Avds_TongjiData data) {
            }

        };
        DebugLog.log("IconReward", "rewardToVip: ");
        RewardAdManager2.getInstance(activity).checkToReward(activity,
                7, callBack);
    }


    /**
     * Time of the last accepted click in milliseconds; it starts at 0, so the first click is never
     * treated as rapid.
     */
    private double lastClickTime = 0;

    /*** 判断输入是否重复点击 */
    public boolean isRepeatedClick() {
        return isRapidClick(300);
    }

    /*** 判断输入是否快速点击 */
    public boolean isRapidClick(int period) {
        boolean isRapidClick;
        double currentClickTime = System.currentTimeMillis();
        double diff = currentClickTime - lastClickTime;
        // Example with period 300: a click accepted at 1000 and a new click at 1200 gives diff
        // 200, so it is rapid and the timestamp stays 1000. A click at 1350 gives diff 350 and is
        // accepted.
        if (diff > 0 && diff < period) {
            isRapidClick = true;
        } else {
            // The timestamp moves only on accepted clicks, so a run of rapid clicks is measured
            // from the last accepted one. A diff of 0 or less also counts as accepted.
            lastClickTime = currentClickTime;
            isRapidClick = false;
        }
        return isRapidClick;
    }

    /**奖励弹窗统计*/
    /*** 上报奖励情况 */
    public void reportReward(Context context, int buttonId) {
        // Sends event 86000 in category 7, with the button id and its description text.
        StatisticsManager2.getInstance().newBuilder()
                .setDescription(getRewardText(buttonId))
                .setEventId(86000)
                .setCategory(7)
                .setButtonId(buttonId)
                .build()
                .report(context);
    }

    /*** 根据交付的广告奖励，判断获取上报描述字段内容 */
    public String getRewardText(int type) {
        // Ids outside 18–25 match no case and return an empty string.
        String fStatisticsBtn = "";

        switch (type) {
            case 18:
                fStatisticsBtn += "icon位去广告试用弹窗-展示";
                break;
            case 19:
                fStatisticsBtn += "icon位去广告试用弹窗-取消";
                break;
            case 20:
                fStatisticsBtn += "icon位去广告试用弹窗-点击观看激励视频";
                break;
            case 21:
                fStatisticsBtn += "icon位去广告试用弹窗-跳转支付(了解更多)";
                break;

            case 22:
                fStatisticsBtn += "icon位VIP试用弹窗-展示";
                break;
            case 23:
                fStatisticsBtn += "icon位VIP试用弹窗-取消";
                break;
            case 24:
                fStatisticsBtn += "icon位VIP试用弹窗-点击观看激励视频";
                break;
            case 25:
                fStatisticsBtn += "icon位VIP试用弹窗-跳转支付(了解更多)";
                break;
        }
        return fStatisticsBtn;
    }

    /*** 上报奖励 */
    public void reportRewardByType(Context context, int adType, int type) {
        // adType 1 passes type through unchanged as the button id, so 18–21 select the no-ad
        // texts. Any adType other than 1, 2 or 3 reports nothing.
        if (adType == 1) {//广告-去广告权益
            int value = type;
            reportReward(context, value);
        } else if (adType == 2 || adType == 3) {//广告-vip权益
            int startNum = 4;//广告-vip起始值为4
            // Shifting by 4 moves the no-ad ids onto the VIP ids. For example, type 20 with adType
            // 2 gives 24, the VIP "click to watch reward video" text.
            int value = startNum + type;
            reportReward(context, value);
        }
    }
}
