package com.galtenor.kxqp.ui.minify.view;

import com.galtenor.kxqp.util.MultiAppStatusUtil;

/**
 * On success the entry is removed from appList by object identity and the grid is refreshed. On
 * failure nothing changes.
 */
class GridCellInstallStatusCallback implements MultiAppStatusUtil.ResultCallback {
    final GridCellClickListener click;

    GridCellInstallStatusCallback(GridCellClickListener click) {
        this.click = click;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            this.click.adapter.outerGrid.appList.remove(this.click.cellInfo);
            this.click.adapter.notifyData();
        }
    }
}
