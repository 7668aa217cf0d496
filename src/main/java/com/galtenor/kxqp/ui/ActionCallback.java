package com.galtenor.kxqp.ui;

/**
 * Callback of the home fragment, set on MainActivity: a completion with no result value, and the
 * window's focus change.
 */
public interface ActionCallback {
    void onDone();

    void onFocusChanged();
}
