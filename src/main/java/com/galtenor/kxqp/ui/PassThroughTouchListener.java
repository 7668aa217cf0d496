/*
 * Returns false for every touch, so no event is consumed and the view's own handling still runs.
 */
package com.galtenor.kxqp.ui;

import android.view.MotionEvent;
import android.view.View;

public class PassThroughTouchListener implements View.OnTouchListener{
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int masked = event.getAction() & MotionEvent.ACTION_MASK;
        return false;
    }
}
