package com.galtenor.kxqp.util;

import android.content.Context;

/**
 * The home screen's display settings for this process (display style, status bar mode, swipe
 * mode), the names of the styles, and whether the user has opened the style settings yet.
 */
public class DisplayUtil {

    /** The white style; every other style id is the blue one. */
    public static final int STYLE_WHITE = 7;

    private static final String PREFS = "display_setting";
    private static final String KEY_STYLE_CLICKED = "style_clicked";

    private static int displayStyle = STYLE_WHITE;
    private static int statusMode;
    private static int swipeMode;

    public static void init(int style) {
        displayStyle = style;
    }

    public static void setDisplayStyle(int style) {
        displayStyle = style;
    }

    public static void updateDisplayStyle(int style) {
        displayStyle = style;
    }

    public static int getDisplayStyle() {
        return displayStyle;
    }

    public static void setStatusMode(int mode) {
        statusMode = mode;
    }

    public static int getStatusMode() {
        return statusMode;
    }

    public static void setSwipeMode(int mode) {
        swipeMode = mode;
    }

    public static int getSwipeMode() {
        return swipeMode;
    }

    /** The key of the style, which is also the name of its string: "style_white" or "style_blue". */
    public static String getStyleKey(int styleId) {
        return styleId == STYLE_WHITE ? "style_white" : "style_blue";
    }

    public static String getStyleName(int styleId) {
        return getStyleKey(styleId);
    }

    public static int dip2px(Context context, float dpValue) {
        return DensityUtil.dp2px(context, dpValue);
    }

    public static int dpToPx(Context context, float dpValue) {
        return DensityUtil.dp2px(context, dpValue);
    }

    public static boolean hasClickedStyle(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_STYLE_CLICKED, false);
    }

    public static void setClickedStyle(Context context, boolean clicked) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_STYLE_CLICKED, clicked).apply();
    }

    public static void setStyleEntered(Context context, boolean entered) {
        setClickedStyle(context, entered);
    }

    public static void setStyleSettingVisited(Context context, boolean visited) {
        setClickedStyle(context, visited);
    }
}
