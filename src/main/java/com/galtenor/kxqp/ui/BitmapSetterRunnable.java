/*
 * Holds a bitmap and, when run, sets it as the image of appIcon reached through outer.this$0, so
 * the update can be handed off as a Runnable.
 */
package com.galtenor.kxqp.ui;

import android.graphics.Bitmap;

class BitmapSetterRunnable implements Runnable {

    final MainFragment$137 outer;
    final Bitmap bitmap;

    BitmapSetterRunnable(MainFragment$137 tmp, Bitmap bitmap) {
        this.outer = tmp;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        outer.this$0.appIcon.setImageBitmap(bitmap);
    }
}
