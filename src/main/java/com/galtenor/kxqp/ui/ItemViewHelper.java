package com.galtenor.kxqp.ui;

/**
 * Per-grid holder of item view state for the outer home grid.
 */
public class ItemViewHelper {
}
