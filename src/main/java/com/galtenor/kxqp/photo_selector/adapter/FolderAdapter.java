/*
 * List adapter for a folder picker that shows each PhotoFolder as its cover image and a "name
 * (count)" title. Each row keeps a view holder in its tag, and covers load through Universal Image
 * Loader from the cover's file path.
 */
package com.galtenor.kxqp.photo_selector.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.photo_selector.model.PhotoFolder;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title:FolderAdapter </p>
 */

public class FolderAdapter extends BaseAdapter {

    /**
     * Holder of the row bound most recently; getView reassigns it on every call, so it belongs to
     * no fixed row.
     */
    private FolderViewHolder holder;
    private Activity activity;
    /**
     * 文件夹数据
     */
    private List<PhotoFolder> folders;

    public FolderAdapter(Activity activity, List<PhotoFolder> folders) {
        this.activity = activity;
        if(folders != null && folders.size() > 0) {
            this.folders = folders;
        } else {
            this.folders = new ArrayList<>();
            this.folders = folders;
        }
        // Image loading is set up before rows are drawn.
        CustomImageUtil.initImageLoader(activity);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return folders != null ? folders.size() : 0;
    }

    public PhotoFolder getFolderAt(int position) {
        // There is no range check, so an index outside a non-empty list throws
        // IndexOutOfBoundsException.
        if (folders != null && folders.size() > 0) {
            return folders.get(position);
        }
        return null;
    }

    @Override
    public Object getItem(int i) {
        return getFolderAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_image_folder, viewGroup, false);
            holder = new FolderViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.iv_icon);
            holder.title = (TextView) view.findViewById(R.id.tv_item);

            view.setTag(holder);
        } else {
            holder = (FolderViewHolder) view.getTag();
        }

        PhotoFolder folder = folders.get(i);
        // Folder name followed by its image count in parentheses, e.g. "Camera (12)".
        holder.title.setText(folder.name + " (" + folder.images.size() + ")");
        // 显示图片
        ImageLoader.getInstance().displayImage("file:/" + folders.get(i).cover.path, holder.cover, CustomImageUtil.defaultDisplayOptions);
        return view;
    }

    class FolderViewHolder {
        ImageView cover;
        TextView title;
    }
}
