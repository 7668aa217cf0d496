/*
 * Finds views by the name of their id resource or by their tag, and applies skin values to them.
 * The many public setters forward to a few core ones (setBackground for a drawable or an int,
 * setImage, setText, setTextColor and setVisibility), so a change to a core setter reaches every
 * alias that calls it. The int setBackground decides between resource and colour by asking the
 * Resources for the value's type name. Lookups give null instead of throwing when the root, the
 * name or the id is missing.
 */
package com.galtenor.kxqp.util.style;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;

/**
 * Skin helpers: find a view by its id's name, and set a view's text, colour, background or image.
 * Each setter takes the view's skin name as its last argument; a null view is left alone. An int
 * value is a resource id when it names a resource, else a colour.
 */
public class StatusBarStyleUtil {

    // ---- finding views

    private static int idOf(Context context, String name) {
        // getIdentifier returns 0 when no id has that name in the context's package; the name is
        // trimmed first, so " title " finds "title".
        if (context == null || name == null) return 0;
        return context.getResources().getIdentifier(name.trim(), "id", context.getPackageName());
    }

    /** The view under root whose id is named name, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByName(String name, View root) {
        // findViewById searches root and everything under it.
        if (root == null) return null;
        int id = idOf(root.getContext(), name);
        // The cast is unchecked, so a wrong T throws ClassCastException only when the caller
        // assigns the result.
        return id == 0 ? null : (T) root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByName(String name, Activity activity) {
        // Searches the activity's whole window; a missing activity, name or id gives null.
        if (activity == null) return null;
        int id = idOf(activity, name);
        return id == 0 ? null : (T) activity.findViewById(id);
    }

    /**
     * findView and findChildView are other names for findViewByName.
     */
    public static <T extends View> T findView(String name, View root) {
        return findViewByName(name, root);
    }

    public static <T extends View> T findView(String name, Activity activity) {
        return findViewByName(name, activity);
    }

    public static <T extends View> T findChildView(String name, View root) {
        return findViewByName(name, root);
    }

    /** The view under root tagged with name, else the one whose id is named name. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByTag(String name, View root) {
        if (root == null) return null;
        // findViewWithTag matches the plain tag by equals, not a keyed tag, so a tag set by
        // setClickTag is not found here.
        View view = root.findViewWithTag(name);
        return view != null ? (T) view : (T) findViewByName(name, root);
    }

    // ---- click tags

    /** The key under which {@link #setClickTag} keeps a view's click tag. */
    public static int getTagKey() {
        // setTag with a key needs an id resource as the key, else it throws
        // IllegalArgumentException; this id satisfies that.
        return R.id.skin_click_tag;
    }

    /** Tags the view and sends its clicks to the listener, which reads the tag to tell views apart. */
    public static void setClickTag(View view, View.OnClickListener listener, String tag) {
        if (view == null) return;
        // The tag is stored under its own key, so the view's plain tag stays free for other uses;
        // one listener can serve many views.
        view.setTag(getTagKey(), tag);
        view.setOnClickListener(listener);
    }

    // ---- backgrounds

    private static boolean isResource(View view, int value) {
        // 0 is never treated as a resource, so 0 reaches setBackgroundColor and makes the
        // background transparent.
        if (value == 0) return false;
        try {
            // A colour such as 0xFFFF0000 has no type name and throws NotFoundException, so it is
            // taken as a colour. A colour equal to an existing resource id is taken as that
            // resource.
            view.getResources().getResourceTypeName(value);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public static void setBackground(View view, Drawable drawable, String name) {
        // A null drawable removes the background.
        if (view != null) view.setBackground(drawable);
    }

    /** A resource id sets that drawable or colour resource; any other value is a colour. */
    public static void setBackground(View view, int value, String name) {
        if (view == null) return;
        if (isResource(view, value)) {
            view.setBackgroundResource(value);
        } else {
            view.setBackgroundColor(value);
        }
    }

    /**
     * The methods up to applyResource are other names for the two setBackground forms; the
     * drawable or int argument picks which one.
     */
    public static void applyBackground(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applyBackground(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void setBackgroundWithTag(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void setButtonBackground(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void setViewBackground(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void setViewBackground(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void setDrawableByTag(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applyTagBackground(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applyTagBackground(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void applyStyle(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applyStyle(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void applySkin(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applySkin(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void applyStatusBarStyle(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applyStatusBarStyle(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void applyStyledIcon(View view, Drawable drawable, String name) {
        setBackground(view, drawable, name);
    }

    public static void applyResource(View view, int value, String name) {
        setBackground(view, value, name);
    }

    public static void setBackgroundResource(View view, int resId, String name) {
        // Unlike setBackground with an int, a resId of 0 leaves the background as it was.
        if (view != null && resId != 0) view.setBackgroundResource(resId);
    }

    public static void setBackgroundColor(View view, int color, String name) {
        if (view != null) view.setBackgroundColor(color);
    }

    /** A text view takes the colour as its text colour, any other view as its background. */
    public static void applyColor(View view, int color, String name) {
        // A Button or EditText is a TextView, so it gets a text colour, not a background. A null
        // view fails the instanceof check and reaches the null check.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /** An image view shows the drawable, any other view takes it as its background. */
    public static void applyDrawable(View view, Drawable drawable, String name) {
        // An ImageButton is an ImageView, so it shows the drawable as its image. A null view goes
        // to setBackground, which ignores it.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            setBackground(view, drawable, name);
        }
    }

    // ---- images

    public static void setImage(ImageView view, Drawable drawable, String name) {
        // A null drawable clears the image.
        if (view != null) view.setImageDrawable(drawable);
    }

    /**
     * The four methods after this one and this one itself all forward to setImage.
     */
    public static void applyIcon(ImageView view, Drawable drawable, String name) {
        setImage(view, drawable, name);
    }

    public static void applyImage(ImageView view, Drawable drawable, String name) {
        setImage(view, drawable, name);
    }

    public static void applyMask(ImageView view, Drawable drawable, String name) {
        setImage(view, drawable, name);
    }

    public static void loadImage(ImageView view, Drawable drawable, String name) {
        setImage(view, drawable, name);
    }

    public static void setThemeDrawable(ImageView view, Drawable drawable, String name) {
        setImage(view, drawable, name);
    }

    public static void setImageResource(ImageView view, int resId, String name) {
        // A resId of 0 leaves the image as it was.
        if (view != null && resId != 0) view.setImageResource(resId);
    }

    // ---- text

    public static void setText(TextView view, CharSequence text, String name) {
        // A null text shows as empty.
        if (view != null) view.setText(text);
    }

    public static void setTextByTag(TextView view, CharSequence text, String name) {
        // Both text aliases forward unchanged: this to setText, applyTextColor to setTextColor.
        setText(view, text, name);
    }

    public static void setTextColor(TextView view, int color, String name) {
        if (view != null) view.setTextColor(color);
    }

    public static void applyTextColor(TextView view, int color, String name) {
        setTextColor(view, color, name);
    }

    // ---- layout

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        // The values are pixels and replace all four sides, including any padding set in the
        // layout.
        if (view != null) view.setPadding(left, top, right, bottom);
    }

    public static void setVisibility(View view, int visibility) {
        // The value is one of View.VISIBLE, View.INVISIBLE or View.GONE; setViewVisibility
        // forwards here.
        if (view != null) view.setVisibility(visibility);
    }

    public static void setViewVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }
}
