/*
 * Marks native ads that come as a list; AvdsFactory builds one for types 3 and 6 and loads it just
 * like a single native ad.
 */
package com.galtenor.kxqp.avds;

/**
 * 一次返回多条的原生广告（图标位）
 */
public abstract class NativeListAvd extends NativeAvd {

    public NativeListAvd(AvdsFactory factory) {
        super(factory);
    }
}
