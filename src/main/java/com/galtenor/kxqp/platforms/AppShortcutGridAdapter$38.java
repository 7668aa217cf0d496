/*
 * Handles a tap on a control that carries a list from the adapter. When the shrink-folder feature
 * is enabled, the list goes to ShrinkFolderDialog. Otherwise a logged-in subscription VIP is
 * offered the no-ad upgrade dialog with type 1, and any other user sees the deny dialog. A
 * confirmed upgrade, or a true freeFlag from the deny dialog, sets the switch-account flag and
 * refreshes the fragment's data and VIP UI.
 */
package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.view.View;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.deterrent.DialogBuilder;
import com.galtenor.kxqp.ui.deterrent.ShrinkFolderDialog;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;

import java.util.List;

class AppShortcutGridAdapter$38 implements View.OnClickListener {

    final /* synthetic */ AppShortcutGridAdapter this$0;

    /**
     * List captured when the listener is built; it is used only to fill the shrink-folder dialog.
     */
    final /* synthetic */ List val$list;

    AppShortcutGridAdapter$38(AppShortcutGridAdapter adapter, List list) {
        this.this$0 = adapter;
        this.val$list = list;
    }

    @Override
    public void onClick(View view) {
        if (GlobalConfigManager.isShrinkFolderEnabled(this$0.mContext)) {
            ShrinkFolderDialog.getInstance().createDialog(this$0.mContext, val$list);
        } else {
            boolean loginState = SpAesUtil.getInstance().isUserStatus(this$0.mContext);
            DebugLog.log("AppShortcutGridAdapter", "onSingleClick: vip=" + VipManager.queryVipValue(this$0.mContext, true));
            // A logged-out user or a non-subscription user skips the upgrade offer and goes
            // straight to the deny dialog.
            if (loginState && VipManager.isSubscriptionVip(this$0.mContext, false)) {
                NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(this$0.mContext, 1, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                    @Override
                    public void onVipUpgraded() {
                        DebugLog.log("AppShortcutGridAdapter", "onUpgradeSuccess: ");
                        this$0.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // VIP state is read again with a refresh before anything changes;
                                // if it is still false, the fragment is left as it was.
                                if (VipManager.isVipWithRefresh(this$0.mContext)) {
                                    SpAesUtil.getInstance().setSwitchAccount(this$0.mContext, true);
                                    this$0.getmFragment().refreshData();
                                    this$0.getmFragment().updateVipUi();
                                }
                            }
                        }, 16);
                    }

                    @Override
                    public void onUpgradeFailed() {
                        // A failed upgrade reaches the deny dialog through a runnable posted to
                        // mHandler, not from inside the callback itself.
                        this$0.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDenyDialog();
                            }
                        });
                    }
                });
            } else {
                showDenyDialog();
            }
        }
    }

    /**
     * Casts mContext to Activity, so the adapter's context must be an Activity or the cast throws
     * ClassCastException.
     */
    final void showDenyDialog() {
        String tips = this$0.mContext.getString(R.string.toast_deny_add2);
        DialogBuilder.getInstance(this$0.mContext).show((Activity) this$0.mContext, tips, new RewardAdManager2.PayCallback() {
            @Override
            public void onResult(boolean freeFlag) {
                DebugLog.log("AppShortcutGridAdapter", "onSuccess: freeFlag=" + freeFlag + ",getmFragment=" + this$0.getmFragment());
                // Only a true freeFlag unlocks; false leaves state unchanged. The unlock steps
                // match the upgrade-success path.
                if (freeFlag) {
                    SpAesUtil.getInstance().setSwitchAccount(this$0.mContext, true);
                    this$0.getmFragment().refreshData();
                    this$0.getmFragment().updateVipUi();
                }
            }
        });
    }
}
