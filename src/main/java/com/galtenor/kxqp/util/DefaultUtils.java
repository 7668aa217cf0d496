package com.galtenor.kxqp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Resources looked up by name, screen sizes, and the window setup of the app's screens: content
 * drawn under a transparent status bar, with the title moved down by the bar's height.
 */
public class DefaultUtils {

    // ---- resources by name

    public static String getString(Context context, String name) {
        return ResourceUtil.getString(context, name);
    }

    public static String getStringByName(Context context, String name) {
        return ResourceUtil.getString(context, name);
    }

    public static int getColor(Context context, String name) {
        return ResourceUtil.getColor(context, name);
    }

    public static int getDrawableId(Context context, String name) {
        return ResourceUtil.getDrawableId(context, name);
    }

    public static int getMipmapId(Context context, String name) {
        return ResourceUtil.getMipmapId(context, name);
    }

    public static int getLayoutId(Context context, String name) {
        return ResourceUtil.getLayoutId(context, name);
    }

    public static int getViewId(Context context, String name) {
        return ResourceUtil.getId(context, name);
    }

    public static View getLayout(Context context, String name) {
        return ResourceUtil.inflateLayout(context, name);
    }

    // ---- sizes

    public static int dip2px(Context context, float dpValue) {
        return DensityUtil.dp2px(context, dpValue);
    }

    public static int getScreenHeight(Context context) {
        return DensityUtil.getScreenHeight(context);
    }

    /** The system's status bar height in pixels, 0 when the system doesn't say. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The top padding a screen's title needs to clear the status bar it is drawn under. */
    public static int getTopPadding(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getStatusBarHeight(activity) : 0;
    }

    // ---- windows

    /** Lets the window's content go under a transparent status bar. */
    public static void setStatusBarTransparent(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void initWindow(Window window) {
        setStatusBarTransparent(window);
    }

    public static void applyWindowStyle(Window window) {
        setStatusBarTransparent(window);
    }
}
