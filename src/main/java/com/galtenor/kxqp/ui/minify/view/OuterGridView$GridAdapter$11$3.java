/*
 * Handles the result of the no-ad upgrade dialog offered to subscribers who hold no VIP. A
 * successful upgrade goes straight on to isDoubleClick without a second tap.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;

class OuterGridView$GridAdapter$11$3 extends NoAdVipUpgradeUtil.NoAdVipCallback {
    final OuterGridView$GridAdapter$11 this$2;

    OuterGridView$GridAdapter$11$3(OuterGridView$GridAdapter$11 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void onVipUpgraded() {
        this.this$2.isDoubleClick();
    }

    @Override
    public void onUpgradeFailed() {
        // openPayMore needs an Activity, so with any other stored context a failed upgrade does
        // nothing.
        if (this.this$2.this$1.this$0.context instanceof Activity) {
            AppUtils.openPayMore((Activity) this.this$2.this$1.this$0.context);
        }
    }
}
