package com.galtenor.kxqp.ui.minify.callback;

/**
 * Told how the delete dialog of an app ended: 2 when the app was deleted, 1 when the dialog was
 * closed without deleting.
 */
public interface DeleteActionListener {
    void onAction(int type);
}
