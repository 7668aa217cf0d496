package com.galtenor.kxqp.ui.minify.view;

import android.view.View;

import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.ThreadPoolManager;

/**
 * Runs on a computation thread. If the arm64 install starts, it takes over and the launch is
 * abandoned. Otherwise the launch continues on the main thread.
 */
class GridCellArm64Check implements Runnable {
    final GridCellClickListener click;
    final View view;

    GridCellArm64Check(GridCellClickListener click, View view) {
        this.click = click;
        this.view = view;
    }

    @Override
    public void run() {
        if (Arm64Utils.getInstance().tryInstallArm64App(this.click.adapter.outerGrid.context, this.click.cellInfo)) {
            return;
        }
        ThreadPoolManager.postToMain(new GridCellLaunchOnMain(this));
    }
}
