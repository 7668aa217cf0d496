package com.galtenor.kxqp.ui;

/**
 * Listener the home fragment may set on the outer grid.
 */
public interface OuterGridListener {
}
