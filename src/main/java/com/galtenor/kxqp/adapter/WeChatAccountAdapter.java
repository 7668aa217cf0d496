/*
 * Shows one list row per account bean, with the row built in code instead of inflated: avatar on
 * the left, name and id stacked in the middle, sign-in state on the right. getView builds a row
 * and its Holder only when there is no recycled view, and stores the Holder as the row's tag. It
 * then rebinds every field on each call, so a reused row never keeps an earlier bean's avatar,
 * text or highlight. setData swaps the list and asks the list view to redraw. getCount treats a
 * null list as empty, but getItem and getView index the list directly.
 */
package com.galtenor.kxqp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.bean.PackageInfoBean;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.util.List;

/**
 * The WeChat copies whose data can be moved, one row each. The beans hold the account as
 * WeChatDataMoveActivity fills them: label is the nickname, iconPath the WeChat id, packageName
 * the avatar file, versionCode the copy's uid, enabled whether it is signed in, and systemApp
 * whether the row has been picked.
 */
public class WeChatAccountAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final so setData can replace it; the caller's list is shared, not copied.
     */
    private List<PackageInfoBean> data;

    public WeChatAccountAdapter(Context context, List<PackageInfoBean> data) {
        this.context = context;
        this.data = data;
    }

    public List<PackageInfoBean> getData() {
        return data;
    }

    public void setData(List<PackageInfoBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public PackageInfoBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a bean across setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = DeviceViewHelper.dip2px(context, 12);
            row.setPadding(padding, padding, padding, padding);
            holder = new Holder();
            holder.avatar = new ImageView(context);
            int size = DeviceViewHelper.dip2px(context, 40);
            row.addView(holder.avatar, new LinearLayout.LayoutParams(size, size));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            holder.name = new TextView(context);
            holder.account = new TextView(context);
            texts.addView(holder.name);
            texts.addView(holder.account);
            // Width 0 with weight 1 gives the text column all the space the avatar and state label
            // leave, which pushes the state label to the right edge.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            holder.state = new TextView(context);
            row.addView(holder.state);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }
        PackageInfoBean bean = data.get(position);
        // A null bitmap falls back to the default_icon drawable; an image is set either way
        // because the row may be a recycled one still showing another avatar.
        Bitmap avatar = DeviceViewHelper.loadIconBitmap(context, bean.getPackageName());
        if (avatar != null) {
            holder.avatar.setImageBitmap(avatar);
        } else {
            holder.avatar.setImageResource(DeviceViewHelper.getDrawableId(context, "default_icon"));
        }
        holder.name.setText(bean.getLabel());
        holder.account.setText(bean.getIconPath());
        // Signed-in accounts get an empty string rather than a hidden view, so a recycled row
        // drops any earlier not-logged-in text.
        holder.state.setText(bean.isEnabled() ? "" : DeviceViewHelper.getStringByName(context, "wechat_not_login"));
        // Picked rows get a light green tint; all others are reset to transparent for the same
        // recycling reason.
        convertView.setBackgroundColor(bean.isSystemApp() ? Color.parseColor("#FFE8F5E9") : Color.TRANSPARENT);
        return convertView;
    }

    private static class Holder {
        ImageView avatar;
        TextView name;
        TextView account;
        TextView state;
    }
}
