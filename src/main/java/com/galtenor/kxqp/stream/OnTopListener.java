/*
 * Callback reporting whether a list has scrolled to its top.
 */
package com.galtenor.kxqp.stream;

/**
 * 列表是否滚到顶部
 */
public interface OnTopListener {
    void onTopReached(boolean atTop);
}
