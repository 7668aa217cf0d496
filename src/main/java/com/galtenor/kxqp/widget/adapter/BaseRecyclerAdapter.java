/*
 * Generic single-layout RecyclerView adapter. onCreateViewHolder passes to newViewHolder, which
 * inflates layoutResId into a CommonViewHolder. onBindViewHolder casts the holder back and hands
 * the item at that position to the subclass's convert. Callers share the list reference through
 * getItems and setItems.
 */
package com.galtenor.kxqp.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int layoutResId;
    protected List<T> items;

    public BaseRecyclerAdapter(Context context, int layoutResId, List<T> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.items = data;
    }

    /**
     * Returns the live list, not a copy, so a caller who changes it must trigger a notify call
     * itself.
     */
    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * viewType is not used here, so every row inflates the same layoutResId.
     */
    public CommonViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return CommonViewHolder.create(context, parent, layoutResId);
    }

    public abstract void convert(CommonViewHolder holder, T t);

    public void bindItem(CommonViewHolder holder, int position) {
        convert(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        // Throws if items is null, because the constructor and setItems store whatever list they
        // are given.
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CommonViewHolder) holder, position);
    }
}
