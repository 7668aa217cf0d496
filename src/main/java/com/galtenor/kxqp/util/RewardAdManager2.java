/*
 * Plays rewarded-video ads, falls back to a free-trial grant, and records an analytics event at
 * each stage. Callers enter through checkReward or one of the two dialogs, which lead to
 * requestReward or checkToReward; both wrap loadRewardAd. loadRewardAd picks an ad platform, sets
 * the shared hasCloseCallback and usePositionId flags from the SDK jar version, and starts the ad.
 * When the ad closes or completes, requestReward turns that into PayCallback.onCancel, and the
 * wrapper in checkReward then chooses the next step from the position. The singleton also holds a
 * pending trial status callback, which showAd stores and onServerStatus takes and clears under the
 * instance lock.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.avds.AvdRewardCallBack;
import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.Avds_TongjiData;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.avds.RewardAvd;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.freetrial.FreeTrialManager;
import com.galtenor.kxqp.intercept.AdInterceptor;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DensityUtil;

/**
 * 激励视频广告、免费试用弹窗及相关统计
 */
public class RewardAdManager2 {
    /**
     * Application context taken once in the constructor, so the long-lived singleton holds no
     * Activity. Preference reads, statistics, VIP checks and trial dialog resources all go through
     * it.
     */
    private final Context appContext;
    /**
     * Set by checkJarVersion before every ad request. When true, the SDK's onAdClose is forwarded
     * and onComplete is dropped; when false, the reverse happens. So at most one of the two events
     * reaches the caller.
     */
    private boolean hasCloseCallback;
    /**
     * Also set by checkJarVersion. Chooses whether applyReward gets a Prams carrying
     * getPositionId(position) or is called without one.
     */
    private boolean usePositionId;

    /**
     * Private, so every caller goes through getInstance.
     */
    private RewardAdManager2(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Built lazily. The context from the first call decides it, and the contexts passed on later
     * calls are ignored.
     */
    private static RewardAdManager2 instance;

    /**
     * Synchronized so two threads cannot both see null and create two instances.
     */
    public static synchronized RewardAdManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new RewardAdManager2(context);
        }
        return instance;
    }

    /**
     * One field shared by both dialogs. It is reset to false just before a dismiss listener is
     * installed and set to true by every button that leads on, so the listener can tell a plain
     * dismissal from a chosen action.
     */
    private boolean clicked; //点击标志

    public void checkReward(Activity activity, int position, PayCallback payCallback) {
        // When the interceptor reports true, no ad is requested and the trial check runs at once
        // with the caller's own callback.
        if (new AdInterceptor(activity).intercept(null)) {
            checkFreeTrialAccess(activity, payCallback);
            return;
        }
        // The wrapper passes onSuccess and onDismiss2 straight through. onCancel, which
        // requestReward sends when the ad closes or completes, tells the caller and then runs the
        // position switch in onContinue.
        requestReward(activity, position, new PayCallback() {
            @Override
            public void onSuccess() {
                if (payCallback != null) payCallback.onSuccess();
            }

            @Override
            public void onDismiss2() {
                if (payCallback != null) payCallback.onDismiss2();
            }

            @Override
            public void onContinue() {
                // Example: position 5 ends in rewardToNoAdFreeTrial, position 3 ends in onFailure,
                // and position 7 or any unlisted value does nothing further.
                switch (position) {
                    case 1:
                    case 2: // 添加
                        checkFreeTrialAccess(activity, payCallback);
                        break;
                    case 3://红包
                        if (payCallback != null) payCallback.onFailure();
                        break;
                    case 4: // banner
                    case 5: // 信息流
                    case 6: // 设置
                        FreeTrialManager.getInstance().rewardToNoAdFreeTrial(activity, payCallback);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCancel() {
                if (payCallback != null) payCallback.onCancel();
                // This calls the wrapper's own onContinue, not payCallback's, so the position
                // switch runs after every cancel.
                onContinue();
            }
        });
    }

    /**
     * 申请广告
     */
    public void requestReward(Activity activity, int position, PayCallback payCallback) {
        // Starts the ad load and, without waiting for it, reports action 6 and calls onDismiss2.
        // Later SDK events reach payCallback this way: an error shows a toast and calls onSuccess,
        // while a close or a completion reports action 9 and calls onCancel. Load and show events
        // are only reported; clicks are ignored.
        Log.d("RewardAdUtil", "checkToReward: ");
        loadRewardAd(activity, position, new AvdRewardCallBack() {
            @Override
            public void onAdLoaded(ViewGroup viewGroup, Avds_TongjiData avds_tongjiData) {
                DebugLog.log("RewardAdUtil", "onAdLoaded: ");
                // Action 7 is labelled as a successful ad request by buildStatLabel.
                reportIfNeeded(position, 7);
            }

            @Override
            public void onAdclick(Avds_TongjiData avds_tongjiData) {

            }

            @Override
            public void onError(String s, int i) {

            }

            @Override
            public void onError(Avds_TongjiData avds_tongjiData, String s, int i) {
                // An empty or null SDK message falls back to the network_error string.
                ToastUtil.showToast(activity, TextUtils.isEmpty(s) ? activity.getString(R.string.network_error) : s);
                // An error ends in onSuccess, which the checkReward wrapper only passes through,
                // so the position switch in onContinue does not run for a failed ad.
                if (payCallback != null) payCallback.onSuccess();
            }

            @Override
            public void onAdShow() {
                DebugLog.log("RewardAdUtil", "onAdShow: ");
                reportIfNeeded(position, 8);
            }

            @Override
            public void onAdClose() {
                DebugLog.log("RewardAdUtil", "onAdClose: ");
                reportIfNeeded(position, 9);
                if (payCallback != null) payCallback.onCancel();//取消才会继续下步操作
            }

            @Override
            public void onComplete() {
                DebugLog.log("RewardAdUtil", "onComplete: ");
                reportIfNeeded(position, 9);
                if (payCallback != null) payCallback.onCancel();//取消才会继续下步操作
            }
        });
        // Runs after loadRewardAd returns. If loadRewardAd caught an exception, it has already
        // called onAdClose here, so action 9 and onCancel come before this action 6 report.
        reportIfNeeded(position, 6);
        // Called synchronously exactly once per request, whatever the ad later does.
        if (payCallback != null) payCallback.onDismiss2();
    }

    public void checkToReward(Activity activity, int position, AvdRewardCallBack callBack) {
        // Loads and reports like requestReward, but hands error, close and completion to the
        // caller's AvdRewardCallBack unchanged. Load, show and click are not passed on, and
        // nothing maps to a PayCallback.
        Log.d("RewardAdUtil", "checkToReward: ");
        loadRewardAd(activity, position, new AvdRewardCallBack() {
            @Override
            public void onAdLoaded(ViewGroup viewGroup, Avds_TongjiData avds_tongjiData) {
                DebugLog.log("RewardAdUtil", "onAdLoaded: ");
                reportIfNeeded(position, 7);
            }

            @Override
            public void onAdclick(Avds_TongjiData avds_tongjiData) {

            }

            @Override
            public void onError(String s, int i) {

            }

            @Override
            public void onError(Avds_TongjiData avds_tongjiData, String s, int i) {
                if (callBack != null) {
                    callBack.onError(avds_tongjiData, s, i);
                }
            }

            @Override
            public void onAdShow() {
                DebugLog.log("RewardAdUtil", "onAdShow: ");
                reportIfNeeded(position, 8);
            }

            @Override
            public void onAdClose() {
                DebugLog.log("RewardAdUtil", "onAdClose: ");
                reportIfNeeded(position, 9);
                if (callBack != null) {
                    callBack.onAdClose();
                }
            }

            @Override
            public void onComplete() {
                DebugLog.log("RewardAdUtil", "onComplete: ");
                reportIfNeeded(position, 9);
                if (callBack != null) {
                    callBack.onComplete();
                }
            }
        });
        reportIfNeeded(position, 6);
    }


    /**
     * 获取广告加载，有回调
     */
    public void loadRewardAd(Activity activity, int position, AvdRewardCallBack callback) {
        // Chooses the platform and builds its factory, sets the version flags through
        // checkJarVersion, and then asks the reward ad to play with a wrapping callback. Any
        // exception on the way is caught and reported to callback as onAdClose, so the caller sees
        // a close and never an error. Exceptions that are caught this way include a null factory
        // or ad (NullPointerException) and a cast to a type it is not (ClassCastException).
        Log.d("RewardAdUtil", "getRewardAd: ");
        try {
            // Platform used for every position unless one of the branches below overrides it.
            int rewardPlatform = 17;
            if (position == 7) {//对icon位特殊处理
                // Position 7 takes its platform from preferences under key "reward_2", defaulting
                // to 17, and ignores the global switch.
                rewardPlatform = getRewardSetting(position, 17);
            } else {
                // Every other position switches to platform 31 when the global config is enabled.
                if (GlobalConfigManager.isEnabled()) {
                    rewardPlatform = 31;
                }
            }
            Log.d("RewardAdUtil", "getRewardAd: rewardPlatform = " + rewardPlatform);
            AvdsFactory adsFactory = InitFactory.initAdFactory(activity, rewardPlatform);
            Log.d("RewardAdUtil", "getRewardAd: adsFactory = " + adsFactory);
            // The cast throws ClassCastException, caught below, if getAD(8) returns any other kind
            // of ad.
            RewardAvd awardAd = (RewardAvd) adsFactory.getAD(8);
            Log.d("RewardAdUtil", "getRewardAd: awardAd = " + awardAd);
            // Must run before applyReward and before any callback event, because the wrapper below
            // and the branch at the end both read the flags it sets.
            checkJarVersion(adsFactory, rewardPlatform);
            AvdRewardCallBack rewardCallback = new AvdRewardCallBack() {
                @Override
                public void onAdLoaded(ViewGroup viewGroup, Avds_TongjiData avds_tongjiData) {
                    DebugLog.log("RewardAdUtil", "callback: ");
                    if (callback != null) {
                        callback.onAdLoaded(viewGroup, avds_tongjiData);
                    }
                }

                @Override
                public void onAdclick(Avds_TongjiData avds_tongjiData) {
                    DebugLog.log("RewardAdUtil", "onAdclick: ");
                    if (callback != null) {
                        callback.onAdclick(avds_tongjiData);
                    }
                }

                @Override
                public void onError(String s, int i) {

                }

                @Override
                public void onError(Avds_TongjiData avds_tongjiData, String s, int i) {
                    DebugLog.log("RewardAdUtil", "onError: ");
                    if (callback != null) {
                        callback.onError(avds_tongjiData, s, i);
                    }
                }

                @Override
                public void onAdShow() {
                    DebugLog.log("RewardAdUtil", "onAdShow: ");
                    if (callback != null) {
                        callback.onAdShow();
                    }
                }

                @Override
                public void onAdClose() {
                    DebugLog.log("RewardAdUtil", "onAdClose: ");
                    // The flag is read when the event arrives, so it holds whatever the most
                    // recent checkJarVersion call left.
                    if (hasCloseCallback) {
                        if (callback != null) {
                            callback.onAdClose();
                        }
                    }
                }

                @Override
                public void onComplete() {
                    DebugLog.log("RewardAdUtil", "onComplete: mHasCloseCallback=" + hasCloseCallback);
                    // The opposite test to onAdClose, so one flag value forwards only one of the
                    // close and complete events.
                    if (!hasCloseCallback) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }
            };
            // Example: platform 31 with jar version "18" gives usePositionId false, so the plain
            // applyReward below is used; version "21" or any platform other than 31 adds a Prams
            // with the position id.
            if (usePositionId) {
                awardAd.applyReward(activity, new RewardAvd.Prams().setPositionId(getPositionId(position)), rewardCallback);
            } else {
                awardAd.applyReward(activity, rewardCallback);
            }
        } catch (Exception e) {
            // After a failure, the caller still hears onAdClose. Under requestReward that means
            // onCancel, so the checkReward flow goes on to its position step.
            e.printStackTrace();
            if (callback != null) {
                callback.onAdClose();
            }
        }
    }

    /**
     * 检查试用
     */
    public void checkFreeTrialAccess(Activity activity, PayCallback payCallback) {
        // Uses short toasts. Like checkFreeTrial, it reports through onSuccess on status 3 and
        // through onFailure then onResult otherwise.
        checkFreeTrial(activity, false, payCallback);
    }

    /**
     * 检查试用
     */
    public void checkFreeTrial(Activity activity, boolean longToast, PayCallback payCallback) {
        // Asks FreeTrialManager for the trial and finishes inside its status callback. Status 3
        // shows network_error and ends in onSuccess. Any other status reads PayUtil.checkFreePay,
        // calls GameUtil.onClickRight when that returns true, shows a toast, and ends in onFailure
        // followed by onResult.
        FreeTrialManager.getInstance().tryFreePay(activity, new FreeTrialCallbacks.StatusCallback() {
            @Override
            public void onStatusChanged(int status) {
                Log.d("RewardAdUtil", "status = " + status);
                if (status == 3) {
                    if (showToast) ToastUtil.showToast(activity, activity.getString(R.string.network_error));
                    if (payCallback != null) payCallback.onSuccess();
                } else {
                    // The result comes from PayUtil, not from the status value, so every status
                    // except 3 reaches this check.
                    boolean freePay = PayUtil.checkFreePay(activity, true);
                    Log.d("RewardAdUtil", "freePay = " + freePay);
                    if (freePay) {
                        GameUtil.onClickRight(activity);
                        if (showToast) {
                            // A granted trial in the special A/B group shows get_vip_success as a
                            // short toast; other users see free_trial_reward_toast with the
                            // requested length.
                            if (GlobalConfigManager.isSpecialAbTestGroup(activity)) {
                                ToastUtil.showToast(activity, activity.getString(R.string.get_vip_success));
                            } else {
                                ToastUtil.showToast(activity, activity.getString(R.string.free_trial_reward_toast), longToast);
                            }
                        }
                    } else {
                        if (showToast) ToastUtil.showToast(activity, activity.getString(R.string.free_trial_toast_2), longToast);
                    }
                    // Both onFailure and onResult are sent whether or not the trial was granted,
                    // so only onResult's flag tells the two apart.
                    if (payCallback != null) payCallback.onFailure();
                    if (payCallback != null) payCallback.onResult(freePay);
                }
            }
        });
    }

    /**
     * Gates every toast in checkFreeTrial; it starts out true.
     */
    private boolean showToast = true;

    /**
     * 免费试用弹窗
     */
    public void showFreeTrialDialog(final Activity c, final int position, final PayCallback payCallback) {
        // Shows the trial notice and reports action 3. The right button reports action 4, closes
        // the dialog and runs checkReward; the left button only closes it. A dismissal without the
        // right click reports action 5.
        final Dialog dialog = new Dialog(c, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(c).inflate(R.layout.dialog_ad_reward_notice, null);
        dialog.setContentView(view);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        SpannableString ss = new SpannableString(c.getString(R.string.free_trial_vip_dialog2));
        // Colours characters 2 and 3 (the end index is exclusive). The length check keeps setSpan
        // from throwing IndexOutOfBoundsException on a shorter translation.
        if (ss.length() >= 4) {
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#0F9D58")), 2, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        tvContent.setText(ss);
        // Adds 15 px of extra space between lines, with the line height multiplier left at 1.
        tvContent.setLineSpacing(15, 1);
        View llLeft = view.findViewById(R.id.ll_left);
        final View llRight = view.findViewById(R.id.ll_right);
        // Only the special A/B group gets the restyled right button. Its weight of 2 against the
        // left's 1 gives it two thirds of the space that the row shares out by weight.
        if (GlobalConfigManager.isSpecialAbTestGroup(c)) {
            llRight.setBackgroundResource(R.drawable.bg_dialog_trial_btn);
            TextView rightView = (TextView) view.findViewById(R.id.tv_right);
            rightView.setTextColor(c.getResources().getColor(R.color.color_333333));
            Drawable drawable = appContext.getResources().getDrawable(R.drawable.video_logo_coffee);
            // setCompoundDrawables draws with the bounds already set on the drawable, so without
            // this the icon would have zero size; the values are 48 by 48 pixels.
            drawable.setBounds(0, 0, 48, 48);
            rightView.setCompoundDrawables(drawable, null, null, null);
            rightView.setCompoundDrawablePadding(DensityUtil.dpToPx(appContext, 5));
            LinearLayout.LayoutParams rparams = (LinearLayout.LayoutParams) llLeft.getLayoutParams();
            rparams.weight = 1;
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) llRight.getLayoutParams();
            lparams.weight = 2;
            llLeft.setLayoutParams(rparams);
            llRight.setLayoutParams(lparams);
        }
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭
                dismissDialog(dialog);
            }
        });
        llRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //领取
                clicked = true;
                // clicked is set before the dismissal, so the dismiss listener below skips the
                // cancel report for this path.
                reportIfNeeded(position, 4);
                dismissDialog(dialog);
                // The dialog is already closed when checkReward either requests the ad or goes
                // straight to the trial check.
                checkReward(c, position, payCallback);
            }
        });

        // 未点击领取而关闭弹窗时记为取消
        clicked = false;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!clicked) {
                    reportIfNeeded(position, 5);
                }
            }
        });

        // A transparent background and full width let the inflated layout draw its own shape
        // across the screen.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        showDialog(dialog);
        // Reported even when the show failed, because showDialog swallows exceptions.
        reportIfNeeded(position, 3);
    }

    /**
     * 展示关闭广告的回调弹窗
     */
    public void showCloseRewardDialog(Activity c, int position, PayCallback payCallback) {
        // Reports action 11 before anything is built. The bottom dialog offers two purchase
        // buttons (actions 13 and 14), both opening the same pay screen, and a watch-ad button
        // (action 15) that runs checkReward. A dismissal without a click reports action 16.
        reportIfNeeded(position, 11);
        Dialog dialog = new Dialog(c, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(c).inflate(R.layout.dialog_ad_close_reward, null);
        dialog.setContentView(view);
        TextView tvOpenVip = (TextView) view.findViewById(R.id.tv_open_vip);
        TextView tvOpenNoAdVip = (TextView) view.findViewById(R.id.tv_open_no_ad_vip);
        View llOpenAd = view.findViewById(R.id.ll_open_ad);

        String payMonthVip = c.getString(R.string.pay_month_vip);
        String monthVipNotice = c.getString(R.string.month_vip_notice);
        String payNoAdVip = c.getString(R.string.pay_no_ad_vip);
        String noAdVipNotice = c.getString(R.string.no_ad_vip_notice);
        SpannableString vip = new SpannableString(payMonthVip + monthVipNotice);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
        // Shrinks only the notice part to 75%. For example, a title of 6 characters and a notice
        // of 8 give a small span over indices 6 to 13.
        vip.setSpan(sizeSpan, payMonthVip.length(), vip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvOpenVip.setText(vip);
        SpannableString noAdVip = new SpannableString(payNoAdVip + noAdVipNotice);
        noAdVip.setSpan(sizeSpan, payNoAdVip.length(), noAdVip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvOpenNoAdVip.setText(noAdVip);

        final ImageView ivRedGift = (ImageView) view.findViewById(R.id.iv_red_gift);
        // Assumes the image's drawable in the layout is an animation; any other drawable makes
        // this cast throw.
        final AnimationDrawable giftAnim = (AnimationDrawable) ivRedGift.getDrawable();
        Intent intent = new Intent();
        // Both branches target NewPayVipActivity: one by class name inside the caller's package,
        // the other by class object.
        if (GlobalConfigManager.isSpecialAbTestGroup(c)) {
            intent.setComponent(new ComponentName(c, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
        } else {
            intent.setClass(c, NewPayVipActivity.class);
        }

        tvOpenVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                dismissDialog(dialog);
                reportIfNeeded(position, 13);
                c.startActivity(intent);
                // Records the pay path and event only for positions 4, 5 and 6; see reportAdEvent.
                reportAdEvent(c, position);
            }
        });
        tvOpenNoAdVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                dismissDialog(dialog);
                reportIfNeeded(position, 14);
                c.startActivity(intent);
                reportAdEvent(c, position);
            }
        });
        llOpenAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                dismissDialog(dialog);
                reportIfNeeded(position, 15);
                // 点击领取，播放激励广告
                checkReward(c, position, payCallback);
            }
        });

        // 未点击任何按钮而关闭弹窗时记为取消
        clicked = false;
        // Besides the cancel report, a dismissal stops the gift animation so it does not keep
        // running after the dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!clicked) {
                    reportIfNeeded(position, 16);
                }
                if (giftAnim != null && giftAnim.isRunning()) {
                    giftAnim.stop();
                }
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Together with Gravity.BOTTOM below, this makes the dialog slide in as a sheet from
            // the bottom edge.
            window.setWindowAnimations(R.style.dialogWindowAnim);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }

        showDialog(dialog);
        reportIfNeeded(position, 12);

        // Started after show. After 1200 ms it is stopped, and if the dialog is still on screen
        // the image is swapped for the static red_pkg picture.
        giftAnim.start();
        ivRedGift.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (giftAnim != null && giftAnim.isRunning()) {
                    giftAnim.stop();
                }
                if (dialog.isShowing()) {
                    ivRedGift.setImageResource(R.drawable.red_pkg);
                }
            }
        }, 1200);
    }

    private void reportAdEvent(Context c, int position) {
        // Maps the screen position to a pay path and statistics position: 4 goes to 7, 5 to 8 and
        // 6 to 17. Any other position records nothing.
        if (position == 5) {
            PayPathManager.getInstance().setPayPath(c, 8);
            StatisticsManager2.getInstance().newEvent().setEventId(64000)
                    .setPositionId(8).setFlag().send(c);
        }
        if (position == 4) {
            PayPathManager.getInstance().setPayPath(c, 7);
            StatisticsManager2.getInstance().newEvent().setEventId(64000)
                    .setPositionId(7).setFlag().send(c);
        }
        if (position == 6) {
            PayPathManager.getInstance().setPayPath(c, 17);
            StatisticsManager2.getInstance().newEvent().setEventId(64000)
                    .setPositionId(17).setFlag().send(c);
        }
    }

    /**
     * 统一结算弹窗show
     */
    public void showDialog(Dialog dialog) {
        // Null-safe and does nothing if the dialog is already showing. Exceptions from show are
        // logged and swallowed, such as the window token error raised when the Activity is
        // finishing.
        try {
            if (dialog == null) {
                return;
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 统一结算弹窗dismiss
     */
    public void dismissDialog(Dialog dialog) {
        // The counterpart of showDialog. It ignores null and dialogs that are not showing, and
        // swallows exceptions, so callers may call it twice.
        try {
            if (dialog == null) {
                return;
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean needsFreeTrial() {
        // True only when the interceptor does not intercept, the user has not paid, and the VIP
        // check fails.
        return !(new AdInterceptor(appContext).intercept(null)
                || PayUtil.isPaid(appContext)
                || VipManager.checkVip(appContext, true));
    }

    public boolean needsFreeTrialFor(int position) {
        // Same test as needsFreeTrial, except that position 7 always passes, so icon-position
        // stats are reported even for paid or VIP users.
        return !(new AdInterceptor(appContext).intercept(null)
                || PayUtil.isPaid(appContext)
                || VipManager.checkVip(appContext, true)) || position == 7;
    }

    public void reportIfNeeded(int position, int action) {
        // Event 86000 carries the position, the action and the label, and goes out through
        // sendNow, unlike the send used elsewhere in this class.
        if (needsFreeTrialFor(position)) {
            StatisticsManager2.getInstance().newEvent()
                    .setLabel(buildStatLabel(position, action))
                    .setEventId(86000)
                    .setPositionId(position)
                    .setActionId(action)
                    .build().sendNow(appContext);
        }
    }

    public void reportStat(int position, int action) {
        // The opposite gate from reportIfNeeded: it sends only when the interceptor does
        // intercept, and it uses send rather than sendNow.
        if (new AdInterceptor(appContext).intercept(null)) {
            StatisticsManager2.getInstance().newEvent()
                    .setLabel(buildStatLabel(position, action))
                    .setEventId(86000)
                    .setPositionId(position)
                    .setActionId(action)
                    .build().send(appContext);
        }
    }

    public String buildStatLabel(int position, int action) {
        // The label is a position prefix followed by an action suffix, and unknown codes add
        // nothing. For example, (5, 9) gives "信息流关闭广告广告播放完成数", while (8, 9) gives only "广告播放完成数".
        String label = "";
        switch (position) {
            case 1:
                label += "支付界面";
                break;
            case 2:
                label += "添加界面";
                break;
            case 3:
                label += "红包签到";
                break;
            case 4:
                label += "banner关闭广告";
                break;
            case 5:
                label += "信息流关闭广告";
                break;
            case 6:
                label += "设置关闭广告";
                break;
            case 7:
                label += "icon位";
        }
        switch (action) {
            case 1:
                label += "试用按钮展示数";
                break;
            case 2:
                label += "试用按钮点击次数";
                break;
            case 3:
                label += "试用弹框展示数";
                break;
            case 4:
                label += "试用弹框领取按钮点击数";
                break;
            case 5:
                label += "试用弹框取消数";
                break;
            case 6:
                label += "广告请求数";
                break;
            case 7:
                label += "广告请求成功数";
                break;
            case 8:
                label += "广告播放数";
                break;
            case 9:
                label += "广告播放完成数";
                break;
            case 10:
                label += "签到按钮点击数";
                break;
            case 11:
                label += "关闭广告按钮点击数";
                break;
            case 12:
                label += "ActionBar展示数";
                break;
            case 13:
                label += "ActionBar '开通11元会员'按钮的点击数";
                break;
            case 14:
                label += "ActionBar '开通8.8去广告'按钮的点击数";
                break;
            case 15:
                label += "ActionBar '观看视频领取权益'按钮点击数";
                break;
            case 16:
                label += "ActionBar 取消数";
                break;
            case 17:
                label += "签到按钮点击数(新用户)";
                break;
        }
        return label;
    }

    public void checkJarVersion(AvdsFactory adsFactory, int rewardPlatform) {
        // Any platform other than 31, or a null factory, turns both flags on.
        if (rewardPlatform != 31 || adsFactory == null) {
            hasCloseCallback = true;
            usePositionId = true;
            return;
        }
        String jarVersion = adsFactory.getJarVersion();
        Log.d("RewardAdUtil", "checkJarVersion: jarVersion = " + jarVersion);
        // Example: version "15" gives hasCloseCallback true and usePositionId false, "21" turns
        // both on, and "9" turns both off. A null or non-numeric version makes parseInt throw
        // NumberFormatException, and the flags keep the values from the previous request.
        try {
            hasCloseCallback = (Integer.parseInt(jarVersion) >= 15);
            usePositionId = (Integer.parseInt(jarVersion) >= 21);
        } catch (NumberFormatException ex) {
        }
    }

    public void reportTrialDialog(boolean hasAd) {
        int positionId;
        String label;
        // Event 82000 at position 12 when an ad is offered, or position 11 for the plain trial.
        if (hasAd) {
            positionId = 12;
            label = "(限时购买 看视频,送会员) 看视频,送会员点击";
        } else {
            positionId = 11;
            label = "(限时购买 免费试用) 免费试用点击";
        }

        StatisticsManager2.getInstance().newEvent()
                .setLabel(label)
                .setEventId(82000)
                .setPositionId(positionId)
                .build().send(appContext);
    }

    public void reportLimitedBuyClick(boolean isSpecial, boolean hasAd) {
        int positionId;
        String label;
        // isSpecial wins over hasAd, giving positions 10, 9 or 8 under event 82000.
        if (isSpecial) {
            positionId = 10;
            label = "(限时购买) 限时购买点击";
        } else {
            if (hasAd) {
                positionId = 9;
                label = "(限时购买 看视频,送会员) 限时购买点击";
            } else {
                positionId = 8;
                label = "(限时购买 免费试用) 限时购买点击";
            }
        }

        StatisticsManager2.getInstance().newEvent()
                .setLabel(label)
                .setEventId(82000)
                .setPositionId(positionId)
                .build().send(appContext);
    }

    public void reportLimitedBuyShow(boolean isSpecial, boolean hasAd) {
        int positionId;
        String label;
        // Same selection as the click report, one step lower: positions 7, 6 or 5.
        if (isSpecial) {
            positionId = 7;
            label = "(限时购买) 展示";
        } else {
            if (hasAd) {
                positionId = 6;
                label = "(限时购买 看视频,送会员) 展示";
            } else {
                positionId = 5;
                label = "(限时购买 免费试用) 展示";
            }
        }

        StatisticsManager2.getInstance().newEvent()
                .setLabel(label)
                .setEventId(82000)
                .setPositionId(positionId)
                .build().send(appContext);
    }

    /**
     * 支付统计
     */
    public void reportPayEvent(boolean isSpecialForSub, boolean hasAd) {
        int payIndex;
        String payPath;
        // isSpecialForSub wins over hasAd, giving pay paths 25, 24 or 23.
        if (isSpecialForSub) {
            payIndex = 25;
        } else {
            if (hasAd) {
                payIndex = 24;
            } else {
                payIndex = 23;
            }
        }
        PayPathManager.getInstance().setPayPath(appContext, payIndex);
        // Read only after setPayPath, so the label is taken once the path above has been stored.
        payPath = PayPathManager.getInstance().getPathDescription(appContext);
        // Sent with setFlag; reportPayEventDirect sends the same event without it and through
        // build().
        StatisticsManager2.getInstance().newEvent()
                .setLabel(payPath)
                .setEventId(64000)
                .setPositionId(payIndex)
                .setFlag()
                .send(appContext);
    }

    /**
     * 支付统计
     */
    public void reportPayEventDirect(boolean isSpecialForSub, boolean hasAd) {
        // Same path choice and label as reportPayEvent. It differs only in skipping setFlag and
        // sending through build().
        int payIndex;
        String payPath;
        if (isSpecialForSub) {
            payIndex = 25;
        } else {
            if (hasAd) {
                payIndex = 24;
            } else {
                payIndex = 23;
            }
        }
        PayPathManager.getInstance().setPayPath(appContext, payIndex);
        payPath = PayPathManager.getInstance().getPathDescription(appContext);
        StatisticsManager2.getInstance().newEvent()
                .setLabel(payPath)
                .setEventId(64000)
                .setPositionId(payIndex)
                .build().send(appContext);
    }

    /**
     * Base class with empty methods, so a caller overrides only the events it needs. In this
     * class, onCancel means the ad closed or completed, onSuccess the error paths, and onFailure
     * plus onResult the trial outcome.
     */
    public static class PayCallback {

        public void onDismiss2() {

        }

        public void onResult(boolean b) {

        }

        public void onSuccess() {

        }

        public void onFreeResult(boolean freePay) {

        }

        public void onFailure() {

        }

        public void onCancel() {

        }

        public void onContinue() {

        }
    }

    /**
     * Every method is empty, so a subclass overrides only the hooks it uses.
     */
    public static class KeyListener {

        public void onKey(KeyEvent event) {

        }

        public void onOpen() {

        }

        public void onShow() {

        }

        public void onClose() {

        }

        public void onDismiss3() {

        }

        public void onPause() {

        }

        public void onResume() {

        }

        public void onBack() {

        }

        public void onKeyAction(int keyCode, KeyEvent event) {

        }
    }

    public int getRewardSetting(int position, int defaultValue) {
        // Reads an int from the "reward_setting" preferences. For example, position 7 uses the key
        // "reward_2", and any other position uses "reward_1".
        return PrefsHelper.getInt(appContext, "reward_setting", "reward_" + getPositionId(position), defaultValue);
    }

    public int getPositionId(int position) {
        // Position 7 maps to 2 and every other position to 1. The same id builds the preference
        // key and fills Prams in loadRewardAd.
        return position == 7
                ? Integer.valueOf("2")
                : Integer.valueOf("1");
    }

    /** The type of a reward flow waiting for the trial server's status. */
    public static final int TYPE_FREE_TRIAL = 1001;

    private int rewardType;
    private int serverStatus;
    /**
     * Stored by showAd and taken, then cleared, by onServerStatus, both under the instance lock,
     * so each stored callback receives at most one status.
     */
    private FreeTrialCallbacks.StatusCallback pendingStatusCallback;

    /** The shared instance, built from the application context when there is none yet. */
    public static synchronized RewardAdManager2 getInstance() {
        // On the first call the context from GlobalConfigManager must be non-null, because the
        // constructor calls getApplicationContext on it.
        return getInstance(com.galtenor.kxqp.swipe.GlobalConfigManager.getAppContext());
    }

    /** TYPE_FREE_TRIAL while a reward flow waits for the trial server's status, else 0. */
    public synchronized int getType() {
        return rewardType;
    }

    /** Keeps the last free pay status the app learned (1 granted, 2 refused, 3 network error). */
    public synchronized void setServerStatus(int status) {
        // Synchronized on the same lock that onServerStatus uses to write serverStatus.
        this.serverStatus = status;
    }

    /** Ends the waiting reward flow with the status, and hands it to the flow's callback. */
    public void onServerStatus(boolean fromServer, int status, Context context) {
        FreeTrialCallbacks.StatusCallback callback;
        // The callback is taken and cleared under the lock, and the flow type is reset to 0. A
        // second status for the same flow then finds nothing to deliver.
        synchronized (this) {
            // A status from any other source is passed to the callback but is not stored.
            if (fromServer) {
                serverStatus = status;
            }
            callback = pendingStatusCallback;
            pendingStatusCallback = null;
            rewardType = 0;
        }
        // Called outside the lock, so the callback runs without holding the instance monitor.
        if (callback != null) {
            callback.onStatusChanged(status);
        }
    }

    /** Asks the trial server for the free pay; its status goes to the callback. */
    public void showAd(final Context context, FreeTrialCallbacks.StatusCallback callback) {
        // Registered before the request starts, so a status that arrives synchronously still finds
        // the callback. A second call before any status replaces the earlier callback.
        synchronized (this) {
            rewardType = TYPE_FREE_TRIAL;
            pendingStatusCallback = callback;
        }
        FreeTrialManager.getInstance().tryFreePay(context, new FreeTrialCallbacks.StatusCallback() {
            @Override
            public void onStatusChanged(int status) {
                onServerStatus(true, status, context);
            }
        });
    }
}
