package com.galtenor.kxqp.ui.minify.view;

import android.view.View;

import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;

/**
 * Continues the click after the start tip dialog is confirmed, skipping the checks that already
 * ran.
 */
class GridCellTipConfirm implements StartOrAddAppCheckUtil.ClickListener {
    final GridCellClickListener click;
    final View view;

    GridCellTipConfirm(GridCellClickListener click, View view) {
        this.click = click;
        this.view = view;
    }

    @Override
    public void onClick() {
        this.click.dispatchAction(this.view);
    }
}
