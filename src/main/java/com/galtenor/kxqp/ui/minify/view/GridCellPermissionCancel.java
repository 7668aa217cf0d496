package com.galtenor.kxqp.ui.minify.view;

import android.view.View;

import com.galtenor.kxqp.util.NoticeDialogUtil;

/**
 * When the permission notice is cancelled, the click carries on to dispatchAction with the same
 * view.
 */
class GridCellPermissionCancel implements NoticeDialogUtil.CancelCallback {
    final GridCellClickListener click;
    final View view;

    GridCellPermissionCancel(GridCellClickListener click, View view) {
        this.click = click;
        this.view = view;
    }

    @Override
    public void onCancel() {
        this.click.dispatchAction(this.view);
    }
}
