package com.galtenor.kxqp.ui;

/**
 * Colour resources of the selected and unselected tabs of the current theme; 0 keeps the colours
 * the layouts give.
 */
public class ThemeColors {
    public static int selectedColor = 0;
    public static int unselectedColor = 0;
}
