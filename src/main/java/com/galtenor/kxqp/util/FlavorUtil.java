package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Resources of the build's flavor: a resource named name + flavor suffix (e.g. "add_title_bg_blue")
 * takes the place of the one named name when the flavor has it. This build is the default flavor,
 * whose suffixes are "" and which so uses the plain resources.
 */
public class FlavorUtil {

    private static final String FLAVOR = "";
    private static final String FLAVOR_SUFFIX = "";
    private static final String THEME_NAME = "";
    private static final String THEME_SUFFIX = "";
    private static final String CHANNEL_NAME = "";
    private static final String ICON_MASK = "";

    public static String getFlavor() {
        return FLAVOR;
    }

    public static String getFlavorName() {
        return FLAVOR;
    }

    public static String getFlavorSuffix() {
        return FLAVOR_SUFFIX;
    }

    public static String getThemeName() {
        return THEME_NAME;
    }

    public static String getThemeSuffix() {
        return THEME_SUFFIX;
    }

    public static String getChannelName() {
        return CHANNEL_NAME;
    }

    /** The mask drawn over app icons; "" draws the plain front image. */
    public static String getIconMask() {
        return ICON_MASK;
    }

    public static boolean isWhiteIconBackground() {
        return THEME_SUFFIX.length() > 0;
    }

    /** The package's place among the preset apps, or -1. */
    public static int getIndex(Context context, String pkg) {
        return PresetConfig.indexOf(pkg);
    }

    /** The id of the flavor's resource of that type and name, else of the plain one, else 0. */
    private static int resolve(Context context, String name, String type) {
        if (FLAVOR_SUFFIX.length() > 0) {
            int id = ResourceUtil.getIdentifier(context, name + FLAVOR_SUFFIX, type);
            if (id != 0) return id;
        }
        return ResourceUtil.getIdentifier(context, name, type);
    }

    // ---- ids

    public static int getDrawableId(Context context, String name) {
        return resolve(context, name, "drawable");
    }

    public static int getDrawableResId(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getDrawableRes(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getIconResId(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getFlavorResId(Context context, String name) {
        return getDrawableId(context, name);
    }

    /** A drawable of that name, else an anim. */
    public static int getAnimationId(Context context, String name) {
        int id = resolve(context, name, "drawable");
        return id != 0 ? id : resolve(context, name, "anim");
    }

    public static int getColorId(Context context, String name) {
        return resolve(context, name, "color");
    }

    public static int getColorResId(Context context, String name) {
        return getColorId(context, name);
    }

    public static int getDimenId(Context context, String name) {
        return resolve(context, name, "dimen");
    }

    public static int getLayoutId(Context context, String name) {
        return resolve(context, name, "layout");
    }

    /** The flavor's drawable of that name, else its colour: a resource id to set as a background. */
    public static int getFlavorValue(Context context, String name) {
        int id = resolve(context, name, "drawable");
        return id != 0 ? id : resolve(context, name, "color");
    }

    // ---- colours

    public static int getColor(Context context, String name) {
        int id = getColorId(context, name);
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static int getColorByName(Context context, String name) {
        return getColor(context, name);
    }

    public static int getColorValue(Context context, String name) {
        return getColor(context, name);
    }

    // ---- drawables

    /** The flavor's drawable of that name, else its colour as a drawable, else null. */
    public static Drawable getDrawable(Context context, String name) {
        int id = getFlavorValue(context, name);
        if (id == 0) return null;
        try {
            return context.getResources().getDrawable(id);
        } catch (Exception e) {
            DebugLog.e("FlavorUtil", "getDrawable " + name + ": " + e.getMessage());
            return null;
        }
    }

    public static Drawable getDrawableByName(Context context, String name) {
        return getDrawable(context, name);
    }

    public static Drawable getDrawableByKey(Context context, String name) {
        return getDrawable(context, name);
    }

    public static Drawable getFlavorDrawable(Context context, String name) {
        return getDrawable(context, name);
    }

    public static Drawable getBackground(Context context, String name) {
        return getDrawable(context, name);
    }

    public static Drawable getFlavorBackground(Context context, String name) {
        return getDrawable(context, name);
    }

    public static Drawable getBgDrawable(Context context, String name) {
        return getDrawable(context, name);
    }

    public static Drawable getIcon(Context context, String name) {
        return getDrawable(context, name);
    }

    // ---- layouts

    public static View inflate(Context context, String name) {
        int id = getLayoutId(context, name);
        return id == 0 ? null : android.view.LayoutInflater.from(context).inflate(id, null);
    }

    public static View inflateLayout(Context context, String name) {
        return inflate(context, name);
    }

    public static View inflateView(Context context, String name) {
        return inflate(context, name);
    }

    public static View getLayoutView(Context context, String name) {
        return inflate(context, name);
    }

    public static View getLayout(Context context, String name) {
        return inflate(context, name);
    }
}
