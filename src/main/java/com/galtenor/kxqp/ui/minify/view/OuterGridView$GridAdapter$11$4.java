/*
 * Handles the result of the multi-app install status check. On success, the clicked entry is
 * removed from the grid's appList and the adapter refreshes its cells.
 */
package com.galtenor.kxqp.ui.minify.view;

import com.galtenor.kxqp.util.MultiAppStatusUtil;

class OuterGridView$GridAdapter$11$4 implements MultiAppStatusUtil.ResultCallback {
    final OuterGridView$GridAdapter$11 this$2;

    OuterGridView$GridAdapter$11$4(OuterGridView$GridAdapter$11 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            this.this$2.this$1.this$0.appList.remove(this.this$2.val$info);
            this.this$2.this$1.notifyData();
        }
    }
}
