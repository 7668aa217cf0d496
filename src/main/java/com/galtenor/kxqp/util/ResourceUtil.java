/*
 * Turns resource names into ids with Resources.getIdentifier, scoped to the context's own package,
 * then reads the value behind an id. The typed getters only fix the type argument of
 * getIdentifier. The value readers (string, colour, drawable, dimension, layout) resolve the id
 * first and touch Resources only when it is non-zero. No state is kept between calls.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks the app's resources up by name (Resources.getIdentifier in the app's package). An unknown
 * name gives id 0, an empty string, colour 0 or a null drawable or view.
 */
public class ResourceUtil {

    public static int getIdentifier(Context context, String name, String type) {
        // A null context or name returns 0 before any Resources call, so every reader that goes
        // through here also handles null without a lookup.
        if (context == null || name == null) return 0;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getMipmapId(Context context, String name) {
        return getIdentifier(context, name, "mipmap");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    /** The first of the kinds id, string, drawable, layout, color, mipmap that has the name. */
    public static int getResId(Context context, String name) {
        // The order decides ties: a name defined both as an id and as a string, e.g. "title",
        // gives the id-type resource because "id" is tried first.
        for (String type : new String[]{"id", "string", "drawable", "layout", "color", "mipmap"}) {
            int id = getIdentifier(context, name, type);
            if (id != 0) return id;
        }
        return 0;
    }

    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        // Zero is checked first because Context.getString(0) throws Resources.NotFoundException
        // instead of returning a value.
        return id == 0 ? "" : context.getString(id);
    }

    public static String getString(Context context, int resId) {
        // A caller-supplied id of 0 gives "", the same result as an unknown name.
        return resId == 0 ? "" : context.getString(resId);
    }

    public static String getStringByName(Context context, String name) {
        return getString(context, name);
    }

    /** The string in the language of the context's current configuration. */
    public static String getLocalizedString(Context context, String name) {
        int id = getStringId(context, name);
        return id == 0 ? "" : context.getResources().getString(id);
    }

    public static int getColor(Context context, String name) {
        int id = getColorId(context, name);
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        if (id == 0) return null;
        try {
            return context.getResources().getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static int getDimensionPixelSize(Context context, String name) {
        int id = getDimenId(context, name);
        // A missing name and a real zero-size dimension both give 0, so callers cannot tell them
        // apart.
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static View inflateLayout(Context context, String name) {
        int id = getLayoutId(context, name);
        // With a null parent, the inflated root's layout_ attributes are not applied and the view
        // comes back detached.
        return id == 0 ? null : LayoutInflater.from(context).inflate(id, null);
    }
}
