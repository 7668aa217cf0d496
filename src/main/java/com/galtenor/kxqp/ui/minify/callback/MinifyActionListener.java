package com.galtenor.kxqp.ui.minify.callback;

/**
 * Listener of the long-press menu of a minify grid cell: a changed icon is the primary action, a
 * finished delete dialog the secondary one and an added shortcut the tertiary one.
 */
public abstract class MinifyActionListener implements IconCallback, DeleteActionListener {

    public abstract void onPrimaryAction(int op);

    public abstract void onSecondaryAction(int op);

    public abstract void onTertiaryAction(int op);

    @Override
    public void onIconChanged(int type) {
        onPrimaryAction(type);
    }

    @Override
    public void onAction(int type) {
        onSecondaryAction(type);
    }

    @Override
    public void onShortcutAdded(int type) {
        onTertiaryAction(type);
    }
}
