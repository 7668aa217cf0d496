package com.galtenor.kxqp.util;

import android.content.Context;
import android.view.View;

/**
 * Finds the views of a screen's root view. The "WithTag" forms also tag the view found with a
 * number, by which a screen's one click listener tells its views apart.
 */
public class FindViewUtil {

    private static FindViewUtil instance;

    private final Context context;

    private FindViewUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FindViewUtil getInstance(Context context) {
        if (instance == null) {
            instance = new FindViewUtil(context);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id, View root) {
        return root == null ? null : (T) root.findViewById(id);
    }

    public <T extends View> T findView(int id, View root) {
        return findViewById(id, root);
    }

    /** The view with that id under root, tagged with tag; null when there is none. */
    public <T extends View> T findViewByIdWithTag(View root, int id, int tag) {
        T view = findViewById(id, root);
        if (view != null) {
            view.setTag(tag);
        }
        return view;
    }

    public <T extends View> T findView(View root, int id, int tag) {
        return findViewByIdWithTag(root, id, tag);
    }

    public <T extends View> T findViewWithTag(View root, int id, int tag) {
        return findViewByIdWithTag(root, id, tag);
    }

    public <T extends View> T findViewAndSetTag(View root, int id, int tag) {
        return findViewByIdWithTag(root, id, tag);
    }

    /** The view under root whose id is named name, or null. */
    public <T extends View> T findViewByName(String name, View root) {
        int id = ResourceUtil.getId(root != null ? root.getContext() : context, name);
        return id == 0 ? null : this.<T>findViewById(id, root);
    }

    public <T extends View> T findViewByNameWithTag(View root, String name, int tag) {
        T view = findViewByName(name, root);
        if (view != null) {
            view.setTag(tag);
        }
        return view;
    }
}
