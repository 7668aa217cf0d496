package com.galtenor.kxqp.ui.callback;

/**
 * A callback with one action and no data, such as the home grid's guide listener.
 */
public interface SimpleCallback {
    void onAction();
}
