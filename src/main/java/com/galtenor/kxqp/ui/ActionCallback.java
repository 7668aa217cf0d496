package com.galtenor.kxqp.ui;

/**
 * Single completion callback with no result value.
 */
public interface ActionCallback {
    void onDone();
}
