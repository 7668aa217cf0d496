package com.galtenor.kxqp.ui.minify.callback;

/**
 * Told when the popup menu of an app changed its icon or added its shortcut to the desktop.
 */
public interface IconCallback {
    void onIconChanged(int type);

    void onShortcutAdded(int type);
}
