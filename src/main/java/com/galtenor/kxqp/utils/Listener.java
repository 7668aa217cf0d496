package com.galtenor.kxqp.utils;

/**
 * Told by a download helper when one of its tasks starts (onSuccess) and when it has ended,
 * whatever its result (onError); the task itself is passed.
 */
public interface Listener {
    void onSuccess(Object task);

    void onError(Object task);
}
