/*
 * A native ad that adds an onResume hook, which every subclass must implement.
 */
package com.galtenor.kxqp.avds;

/**
 * 需要随页面恢复的原生广告
 */
public abstract class NativeAvdChild extends NativeAvd {

    public NativeAvdChild(AvdsFactory factory) {
        super(factory);
    }

    public abstract void onResume();
}
