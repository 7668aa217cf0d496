/*
 * View holder that inflates a row layout and memoizes findViewById results by id, so repeated
 * lookups during binding skip the view-tree search.
 */
package com.galtenor.kxqp.widget.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CommonViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    public View itemView;
    private SparseArray<View> views;

    public CommonViewHolder(Context context, View itemView, ViewGroup parent) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        views = new SparseArray<>();
    }

    public static CommonViewHolder create(Context context, ViewGroup parent,
                                          int layoutResId) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; parent is
        // still passed so the layout params resolve.
        View itemView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new CommonViewHolder(context, itemView, parent);
    }

    /**
     * The result is cast unchecked to T, so a mismatched type fails with ClassCastException at the
     * caller. A missing id is cached as null, which get treats as absent, so it is searched again
     * on the next call.
     */
    public <T extends View> T findView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            views.put(id, v);
        }
        return (T) v;
    }
}
