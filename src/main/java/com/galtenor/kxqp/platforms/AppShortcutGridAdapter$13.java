/*
 * Handles a tap on a grid item in the adapter. If delete mode is on, the tap only leaves it.
 * Otherwise the tap is dropped when StoreUtil reports busy, or when it comes within 300 ms of the
 * previous tap. A user who passes any of four paid checks is sent the "show_lock_app" intent that
 * targets PrivActivity. A logged-in subscription VIP is offered the no-ad upgrade dialog, where
 * success replays the tap and failure opens the pay page; everyone else goes straight to
 * openPayPage.
 */
package com.galtenor.kxqp.platforms;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.BooleanCallback;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StoreUtil;

class AppShortcutGridAdapter$13 implements View.OnClickListener {

    /**
     * Enclosing adapter; this listener reads and writes its isDeleState, mContext, antiDoubleClick
     * and mHandler fields.
     */
    final /* synthetic */ AppShortcutGridAdapter this$0;

    AppShortcutGridAdapter$13(AppShortcutGridAdapter adapter) {
        this.this$0 = adapter;
    }

    @Override
    public void onClick(final View view) {
        // Leaving delete mode uses up the tap: a BooleanCallback host is told with
        // onResult(false), and the grid is redrawn without the delete state.
        if(this$0.isDeleState) {
            this$0.isDeleState = false;
            if(this$0.mContext instanceof BooleanCallback) {
                ((BooleanCallback)this$0.mContext).onResult(false);
            }
            this$0.notifyDataSetChanged();
            return;
        }

        if (StoreUtil.isBusy(this$0.mContext)) {
            return;
        }

        // antiDoubleClick holds the previous and current tap times. A tap at 1000 ms followed by
        // one at 1200 ms gives 200 < 300, so the second tap is ignored. The stamp is written
        // before the check, so a rejected tap still moves the window forward.
        this$0.antiDoubleClick[0] = this$0.antiDoubleClick[1];
        this$0.antiDoubleClick[1] = System.currentTimeMillis();
        if (this$0.antiDoubleClick[1] - this$0.antiDoubleClick[0] < 300L) {
            return;
        }

        // Any one check is enough; because of short-circuit evaluation, later checks are not
        // called once one returns true.
        boolean isVip = PayUtil.isPaid(this$0.mContext) || VipManager.isVipWithRefresh(this$0.mContext)
                ||VipManager.isVipBySubscription(this$0.mContext) || PayUtil.isFreePayAllowed(this$0.mContext);
        if(isVip) {
            // setPackage limits the implicit action to this app's own components, and
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
            Intent intent = new Intent("show_lock_app");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                intent.setPackage(this$0.mContext.getPackageName());
            }
            Bundle data = new Bundle();
            data.putString("targetActivity", "com.galtenor.kxqp.ui.PrivActivity");
            intent.putExtras(data);
            intent.putExtra("from", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this$0.mContext.startActivity(intent);
            return;
        }
        boolean loginState = SpAesUtil.getInstance().isUserStatus(this$0.mContext);
        DebugLog.log("AppShortcutGridAdapter", "onSingleClick: vip=" + VipManager.queryVipValue(this$0.mContext, true));
        // Both conditions are required; a logged-out user or a non-subscription user goes straight
        // to the pay page.
        if (loginState && VipManager.isSubscriptionVip(this$0.mContext, false)) {
            NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(this$0.mContext, 2, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                @Override
                public void onVipUpgraded() {
                    DebugLog.log("AppShortcutGridAdapter", "onUpgradeSuccess: ");
                    // 升级成功后重新触发一次点击
                    this$0.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clicking the same view again re-enters onClick, so the paid checks
                            // run again after the upgrade.
                            view.performClick();
                        }
                    }, 16);
                }

                @Override
                public void onUpgradeFailed() {
                    this$0.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            openPayPage();
                        }
                    });
                }
            });
        } else {
            openPayPage();
        }
    }

    /**
     * Sets pay path 4 and uploads event 64000 with sub-type 4 before it launches NewPayVipActivity
     * with showShare set to true.
     */
    final void openPayPage() {
        Intent intent = new Intent();
        PayPathManager.getInstance().setPayPath(this$0.mContext, 4);
        StatisticsManager2.getInstance().builder().setEventId(64000).setSubType(4).build().upload(this$0.mContext);
        if (GlobalConfigManager.isSpecialAbTestGroup(this$0.mContext)) {
            intent.setClass(this$0.mContext, NewPayVipActivity.class);
        } else {
            intent.setClass(this$0.mContext, NewPayVipActivity.class);
        }
        intent.putExtra("showShare", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this$0.mContext.startActivity(intent);
    }
}
