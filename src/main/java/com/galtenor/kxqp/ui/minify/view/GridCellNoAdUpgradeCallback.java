/*
 * Receives the result of the no-ad VIP upgrade dialog opened from dispatchAction. Success
 * continues to the same lock screen check that VIP users get, and failure opens the pay page when
 * the context is an Activity.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;

class GridCellNoAdUpgradeCallback extends NoAdVipUpgradeUtil.NoAdVipCallback {
    final GridCellClickListener click;

    GridCellNoAdUpgradeCallback(GridCellClickListener click) {
        this.click = click;
    }

    @Override
    public void onVipUpgraded() {
        this.click.isDoubleClick();
    }

    @Override
    public void onUpgradeFailed() {
        if (this.click.adapter.outerGrid.context instanceof Activity) {
            AppUtils.openPayMore((Activity) this.click.adapter.outerGrid.context);
        }
    }
}
