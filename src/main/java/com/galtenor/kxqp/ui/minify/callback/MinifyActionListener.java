package com.galtenor.kxqp.ui.minify.callback;

/**
 * Listener of the long-press menu of a minify grid cell, in the shape of ActionCallback: a delete
 * (type 2) is the primary action, a delete dialog closed otherwise the secondary one, and a changed
 * icon or an added shortcut the tertiary one.
 */
public abstract class MinifyActionListener implements IconCallback, DeleteActionListener {

    public abstract void onPrimaryAction(int op);

    public abstract void onSecondaryAction(int op);

    public abstract void onTertiaryAction(int op);

    @Override
    public void onAction(int type) {
        if (type == 2) {
            onPrimaryAction(type);
        } else {
            onSecondaryAction(type);
        }
    }

    @Override
    public void onIconChanged(int type) {
        onTertiaryAction(type);
    }

    @Override
    public void onShortcutAdded(int type) {
        onTertiaryAction(type);
    }
}
