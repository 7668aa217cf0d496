/*
 * When the user confirms the start-tip dialog, this listener continues the original tap by calling
 * the enclosing listener's dispatchAction for the same captured view.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.view.View;

import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;

class OuterGridView$GridAdapter$11$2 implements StartOrAddAppCheckUtil.ClickListener {
    final OuterGridView$GridAdapter$11 this$2;
    final View val$view;

    OuterGridView$GridAdapter$11$2(OuterGridView$GridAdapter$11 this$2, View val$view) {
        this.this$2 = this$2;
        this.val$view = val$view;
    }

    @Override
    public void onClick() {
        this.this$2.dispatchAction(this.val$view);
    }
}
