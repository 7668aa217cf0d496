/*
 * A Dialog that records whether its window is currently attached, setting a flag in the attach and
 * detach callbacks so callers can ask before acting.
 */
package com.galtenor.kxqp.ui.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 能够记录dialog是否存在状态的Dialog
 */

public class AttachTrackingDialog extends Dialog {

    /**
     * False until the first attach callback, and false again after each detach.
     */
    private boolean attached = false;

    public AttachTrackingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    public boolean isAttached(){
        return attached;
    }
}
