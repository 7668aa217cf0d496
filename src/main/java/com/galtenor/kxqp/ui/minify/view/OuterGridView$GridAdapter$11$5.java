/*
 * Runs on a computation thread for a multi-app entry that has no game type. It first asks
 * Arm64Utils to install the entry.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.view.View;

import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.ThreadPoolManager;

class OuterGridView$GridAdapter$11$5 implements Runnable {
    final OuterGridView$GridAdapter$11 this$2;
    final View val$view;

    OuterGridView$GridAdapter$11$5(OuterGridView$GridAdapter$11 this$2, View val$view) {
        this.this$2 = this$2;
        this.val$view = val$view;
    }

    @Override
    public void run() {
        // A true result ends the tap here, so no login, pay or launch checks follow.
        if (Arm64Utils.getInstance().tryInstallArm64App(this.this$2.this$1.this$0.context, this.this$2.val$info)) {
            return;
        }
        // Control goes back to the main thread, where the next step shows dialogs.
        ThreadPoolManager.postToMain(new OuterGridView$GridAdapter$11$5$1(this));
    }
}
