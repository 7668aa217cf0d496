package com.galtenor.kxqp.ui.minify.callback;

/**
 * One callback for the three actions of the minify roof: a deletion reports onStart, a delete
 * dialog closed without deleting reports onProgress, and a changed icon or an added shortcut
 * reports onEnd.
 */
public abstract class ActionCallback implements DeleteActionListener, IconCallback {

    public void onStart(int type) {
    }

    public void onProgress(int type) {
    }

    public void onEnd(int type) {
    }

    @Override
    public void onAction(int type) {
        if (type == 2) {
            onStart(type);
        } else {
            onProgress(type);
        }
    }

    @Override
    public void onIconChanged(int type) {
        onEnd(type);
    }

    @Override
    public void onShortcutAdded(int type) {
        onEnd(type);
    }
}
