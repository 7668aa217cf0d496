/*
 * Callback interface that passes one boolean result back to its caller.
 */
package com.galtenor.kxqp.ui;

/**
 * 回调（返回一个布尔结果）
 */
public interface BooleanCallback {
    void onResult(boolean isGrant);
}
