/*
 * Listens to the renewal dialog that is shown to SVIP users whose multi version is overdue.
 * Choosing the open action sends the user to the SVIP upgrade page.
 */
package com.galtenor.kxqp.ui.minify.view;

import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.util.RewardAdManager2;

class OuterGridView$GridAdapter$11$6 extends RewardAdManager2.KeyListener {
    final OuterGridView$GridAdapter$11 this$2;

    OuterGridView$GridAdapter$11$6(OuterGridView$GridAdapter$11 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void onOpen() {
        MultiPayUtil.openSvipUpgradePage(this.this$2.this$1.this$0.context);
    }
}
