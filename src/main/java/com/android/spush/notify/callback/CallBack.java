/*
 * Common callback type; getType names the push type each implementation serves.
 */
package com.android.spush.notify.callback;

public interface CallBack {
    public String getType();
}
