package com.galtenor.kxqp.ui.minify.listener;

/**
 * Told when a drag chose a group (a folder uid) of the minify grid, so that its data is read
 * again and the open folder shows the group's apps.
 */
public interface DragListener {
    void onGroupSelected(int groupId);
}
