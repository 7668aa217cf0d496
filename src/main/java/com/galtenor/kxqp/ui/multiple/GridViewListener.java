package com.galtenor.kxqp.ui.multiple;

/**
 * Told by a CustomGridView when its list of the given uid changed, so that the container
 * removes the grid once it is empty.
 */
public interface GridViewListener {
    void removeGridViewByTag(int uid);
}
