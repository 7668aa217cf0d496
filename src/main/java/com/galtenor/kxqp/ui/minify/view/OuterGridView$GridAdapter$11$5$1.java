/*
 * Runs on the main thread after the background install step returns false, and continues the tap
 * with checkImportLogin for the clicked view.
 */
package com.galtenor.kxqp.ui.minify.view;

class OuterGridView$GridAdapter$11$5$1 implements Runnable {
    final OuterGridView$GridAdapter$11$5 this$3;

    OuterGridView$GridAdapter$11$5$1(OuterGridView$GridAdapter$11$5 this$3) {
        this.this$3 = this$3;
    }

    @Override
    public void run() {
        this.this$3.this$2.checkImportLogin(this.this$3.val$view);
    }
}
