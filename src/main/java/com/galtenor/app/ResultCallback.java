package com.galtenor.app;

/**
 * Both callbacks take an untyped payload. The caller decides what the object is.
 */
public interface ResultCallback {
    void onSuccess(Object obj);
    void onFailure(Object obj);
}
