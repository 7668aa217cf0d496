/*
 * When the notice shown by the install-permission check is cancelled, this callback resumes the
 * tap by calling the enclosing listener's dispatchAction for the captured view.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.view.View;

import com.galtenor.kxqp.util.NoticeDialogUtil;

class OuterGridView$GridAdapter$11$1 implements NoticeDialogUtil.CancelCallback {
    final OuterGridView$GridAdapter$11 this$2;
    final View val$view;

    OuterGridView$GridAdapter$11$1(OuterGridView$GridAdapter$11 this$2, View val$view) {
        this.this$2 = this$2;
        this.val$view = val$view;
    }

    @Override
    public void onCancel2() {
        this.this$2.dispatchAction(this.val$view);
    }
}
