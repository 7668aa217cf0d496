/*
 * Listens to the SVIP upgrade dialog built in checkImportLogin; opening it sends the user to the
 * SVIP upgrade page using the grid's context.
 */
package com.galtenor.kxqp.ui.minify.view;

import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.util.RewardAdManager2;

class GridCellSvipUpgradeListener extends RewardAdManager2.KeyListener {
    final GridCellClickListener click;

    GridCellSvipUpgradeListener(GridCellClickListener click) {
        this.click = click;
    }

    @Override
    public void onOpen() {
        MultiPayUtil.openSvipUpgradePage(this.click.adapter.outerGrid.context);
    }
}
