/*
 * Singleton that decides whether to offer an icon-slot reward dialog, builds and shows it, and
 * grants the trial after the rewarded ad. showRewardIfNeeded reads VIP state and the two
 * GlobalConfig switches, caches the switches in fields and calls showRewardDialog. The dialog's
 * play button runs rewardToNoAd or rewardToVip from the base class, and their callbacks land in
 * rewardToNoAdFreeTrial or rewardToVipFreeTrial. A granted ad-free trial can chain into a second,
 * VIP dialog. The learn-more button opens the payment page and sets awaitingPayReturn, which
 * checkVipToDismissDialog consumes to close the dialog if the user now qualifies.
 */
package com.galtenor.kxqp.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.freetrial.FreeTrialManager;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.GlobalConfig;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.RewardAdManager2;

/**
 * Desc: 广告收益(IconReward)相关操作
 */

public class IconRewardImpl extends IconRewardBase {
    /**
     * Created lazily in getInstance; the protected constructor sends other code through it.
     */
    private static IconRewardImpl instance;

    protected IconRewardImpl() {

    }
    public static synchronized IconRewardImpl getInstance() {
        if (instance == null) {
            instance = new IconRewardImpl();
        }
        return instance;
    }

    /**
     * Cached from GlobalConfig on each showRewardIfNeeded call; rewardToNoAdFreeTrial and
     * checkVipToDismissDialog read these later without reading the config again.
     */
    private boolean noAdRewardEnabled;
    private boolean vipRewardEnabled;
    /**
     * Replaced on each showRewardDialog call and cleared by that dialog's dismiss listener.
     */
    private Dialog dialog;

    /*** 判断弹窗广告，展示奖励弹窗 */
    @Override
    protected void showRewardIfNeeded(Activity activity) {
        boolean vip = VipManager.isVipWithRefresh(activity);
        boolean freeNoAdVIP = FreeTrialStatus.getInstance(activity).isNoAdFreeTrialUsable();
        boolean ralNoAdVIP = VipManager.isSubscriptionVip(activity, false);
        // Ad-free counts as held if either a subscription or a usable free trial gives it.
        boolean noAdVIP = ralNoAdVIP || freeNoAdVIP;
        noAdRewardEnabled = GlobalConfig.isIconNoAdRewardEnabled(activity);
        vipRewardEnabled = GlobalConfig.isIconVipRewardEnabled(activity);

        DebugLog.log("IconRewardAdIml", "showRewardDialog: "
                + " vip = " + vip
                + " freeNoAdVIP = " + freeNoAdVIP
                + " ralNoAdVIP = " + ralNoAdVIP
                + " noAdVIP = " + noAdVIP
                + " mIconNoAdReward = " + noAdRewardEnabled
                + " mIconVipReward = " + vipRewardEnabled
        );

        // No dialog is shown for full VIPs, when the ad-free reward is on and ad-free is already
        // held, when the VIP reward is on and a subscription is held, or when both rewards are
        // off.
        if (vip || (noAdRewardEnabled && noAdVIP) || (vipRewardEnabled && ralNoAdVIP)
                || (!noAdRewardEnabled && !vipRewardEnabled)) {
            DebugLog.log("IconRewardAdIml", "showRewardDialog: return");
            return;
        }

        // Users who already have ad-free get the VIP dialog (type 3), and others get the ad-free
        // dialog (type 1). For example, a usable free trial with no subscription and the VIP
        // reward on gives type 3.
        int type = noAdVIP ? 3 : 1;
        showRewardDialog(activity, type);
    }

    /**
     * type: 1 去广告试用弹窗
     * type: 2, 3 VIP试用弹窗
     *
     * @param activity 上下文
     * @param type     奖励类型
     */
    protected void showRewardDialog(final Activity activity, final int type) {
        DebugLog.log("IconRewardAdIml", "showRewardDialog: type = " + type);
        // Replaces the dialog field; the listeners below refer to the field rather than to a local
        // variable.
        dialog = new Dialog(activity, R.style.pop_custom_dialog_theme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.dialog_icon_reward, null);
        dialog.setContentView(contentView);

        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        TextView tvContent = contentView.findViewById(R.id.tv_content);
        TextView tvPlay = contentView.findViewById(R.id.tv_play);
        ImageView ivTitleBg = contentView.findViewById(R.id.iv_title_bg);
        Glide.with(activity).asDrawable().load("https://cdn.example/app_img/38/1601274547882752.png").into(ivTitleBg);

        // Type 1 keeps the texts from the layout; only the VIP types override the title, content
        // and button.
        if (type == 2 || type == 3) {
            tvPlay.setText(R.string.btn_reward_to_upgrade_vip);
            if (type == 2) {
                tvTitle.setText(R.string.title_reward_to_upgrade_vip1);
                tvContent.setText(R.string.play_again1);
            } else {
                tvTitle.setText(R.string.title_reward_to_upgrade_vip2);
                tvContent.setText(R.string.play_again2);
            }
        }

        View rlBtn = contentView.findViewById(R.id.rl_btn);
        // An array lets the anonymous listeners share a mutable flag. The play button sets it
        // before dismissing, so the dismiss listener does not also report a cancel.
        final boolean[] clicked = {false};
        rlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the singleton's debounce time with the learn-more button, so a tap on
                // either within 300 ms of the last accepted one is ignored.
                if (isRepeatedClick()) {
                    return;
                }
                clicked[0] = true;
                dismissDialogSafely(dialog);
                // 20 is the watch-video code; reportRewardByType reports it as 20 or 24.
                reportRewardByType(activity, type, 20);

                if (type == 1) {
                    rewardToNoAd(activity);
                } else if (type == 2 || type == 3) {
                    rewardToVip(activity);
                }
            }
        });

        TextView tvLearnMore = contentView.findViewById(R.id.tv_learn_more);
        tvLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRepeatedClick()) {
                    return;
                }

                // The dialog stays open while the payment page is shown; awaitingPayReturn lets
                // checkVipToDismissDialog close it after a purchase.
                reportRewardByType(activity, type, 21);

                Intent intent;
                if (GlobalConfig.useNewPayVipPage(activity)) {
                    intent = new Intent(activity, NewPayVipActivity.class);
                } else {
                    intent = new Intent(activity, NewPayVipActivity.class);
                }
                activity.startActivity(intent);
                awaitingPayReturn = true;
            }
        });

        // Closing runs the dismiss listener, which reports a cancel (19) because clicked stays
        // false.
        View tvClose = contentView.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialogSafely(dialog);
            }
        });

        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent background and full width leave only the inflated layout visible,
                // centered on screen.
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);
            }
            // Any dismissal not caused by the play button, including close and
            // checkVipToDismissDialog, reports a cancel; the field is then cleared.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!clicked[0]){
                        reportRewardByType(activity, type, 19);
                    }
                    dialog = null;
                }
            });
            showDialogSafely(dialog);
            // Reports the shown event (18, or 22 for the VIP types) once show has been requested.
            reportRewardByType(activity, type, 18);
        }
    }

    /**
     * 弹窗交付广告-无广告特权
     */
    protected void rewardToNoAdFreeTrial(final Activity activity) {
        DebugLog.log("IconRewardAdIml", "rewardToNoAdFreeTrial: ");
        // Nothing happens unless the trial was granted. On success the main screen's stream ads
        // are refreshed and, if the VIP reward is enabled, a type-2 VIP dialog is offered straight
        // after.
        FreeTrialManager.getInstance().rewardToNoAdFreeTrial(activity, new RewardAdManager2.PayCallback() {
            @Override
            public void onFreeResult(boolean result) {
                if (result == false) {
                    return;
                }
                if (activity == null) {
                    return;
                }
                if (activity instanceof MainActivity) {
                    Fragment mainFragment = ((MainActivity) activity).getMainFragment();
                    DebugLog.log("IconRewardAdIml", "mainFragment = " + mainFragment);
                    if (mainFragment != null) {
                        if (mainFragment instanceof MainFragment) {
                            ((MainFragment) mainFragment).refreshStreamAd();
                        }
                    }
                }
                if (vipRewardEnabled) {
                    // Chains into the VIP offer, using the first set of VIP title and text.
                    showRewardDialog(activity, 2);
                }
            }
        });
    }

    /**
     * 弹窗交付广告-VIP特权
     */
    protected void rewardToVipFreeTrial(final Activity activity) {

        DebugLog.log("IconRewardAdIml", "rewardToVipFreeTrial: ");
        // On a granted VIP trial, only the main fragment is told that the pay status changed; no
        // further dialog follows.
        FreeTrialManager.getInstance().rewardToNoAdVipFreeTrial(activity, new RewardAdManager2.PayCallback() {
            @Override
            public void onFreeResult(boolean result) {
                if (result == false) {
                    return;
                }
                if (activity == null) {
                    return;
                }
                if (activity instanceof MainActivity) {
                    Fragment mainFragment = ((MainActivity) activity).getMainFragment();
                    DebugLog.log("IconRewardAdIml", "mainFragment = " + mainFragment);
                    if (mainFragment != null) {
                        if (mainFragment instanceof MainFragment) {
                            ((MainFragment) mainFragment).onPayStatusChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Set when learn-more opens the payment page and cleared by the next checkVipToDismissDialog
     * call.
     */
    private boolean awaitingPayReturn;

    public void checkVipToDismissDialog(Context context) {
        // The flag is consumed on the first call even if no dialog is open, so a later call does
        // nothing until learn-more is tapped again.
        if (awaitingPayReturn) {
            awaitingPayReturn = false;
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            boolean vip = VipManager.isVipWithRefresh(context);
            boolean freeNoAdVIP = FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable();
            boolean ralNoAdVIP = VipManager.isSubscriptionVip(context, false);
            boolean noAdVIP = ralNoAdVIP || freeNoAdVIP;
            DebugLog.log("IconRewardAdIml", "checkVipToDismissDialog: "
                    + " vip = " + vip
                    + " freeNoAdVIP = " + freeNoAdVIP
                    + " ralNoAdVIP = " + ralNoAdVIP
                    + " noAdVIP = " + noAdVIP
                    + " mIconNoAdReward = " + noAdRewardEnabled
                    + " mIconVipReward = " + vipRewardEnabled
            );
            // Uses the same qualifying tests as showRewardIfNeeded, minus the both-switches-off
            // case. The switch values are the ones cached when the dialog was offered. A dismissal
            // here reports a cancel.
            if (vip || (noAdRewardEnabled && noAdVIP) || (vipRewardEnabled && ralNoAdVIP)) {
                dismissDialogSafely(dialog);
            }
        }
    }
}
