package com.galtenor.kxqp.ui.minify.view;

/**
 * Posted to the main thread so that the dialogs and the launch in checkImportLogin run on the UI
 * thread.
 */
class GridCellLaunchOnMain implements Runnable {
    final GridCellArm64Check arm64Check;

    GridCellLaunchOnMain(GridCellArm64Check arm64Check) {
        this.arm64Check = arm64Check;
    }

    @Override
    public void run() {
        this.arm64Check.click.checkImportLogin(this.arm64Check.view);
    }
}
