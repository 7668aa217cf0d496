/*
 * Backs the folder list in the pop-up. Each row shows a folder's cover, loaded from its local path
 * by Universal Image Loader, and its name with its image count, for example "Photos (7)". A null
 * or empty list yields zero rows.
 */
package com.galtenor.kxqp.bitmap.photo_selector_tmp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.model.ImageFolder;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.util.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private List<ImageFolder> folders;

    private Activity activity;
    /**
     * One holder field serves all rows; each getView call reassigns it from the row's tag or a new
     * holder before use.
     */
    private ViewHolder holder;

    /**
     * A non-empty list is kept by reference. Otherwise the passed list, possibly null, ends up
     * stored, and getCount and getFolder treat that as empty.
     */
    public FolderAdapter(Activity activity, List<ImageFolder> folders) {
        this.activity = activity;
        if(folders != null && folders.size()>0){

            this.folders = folders;
        }else{
            this.folders = new ArrayList<ImageFolder>();
            this.folders = folders;
        }
        PhotoUtils.init(this.activity);
    }

    @Override
    public int getCount() {
        return folders != null?folders.size():0;
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    /**
     * Returns null for a null or empty list; otherwise it indexes directly, so an out-of-range
     * position throws.
     */
    public ImageFolder getFolder(int position) {
        return (folders != null && folders.size()>0)? folders.get(position): null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; a recycled row already carries
        // its holder in its tag.
        if(convertView == null){
            int layoutId = R.layout.item_image_folder;

            convertView = LayoutInflater.from(activity).inflate(layoutId, parent, false);
            holder = new ViewHolder();

            int ivIconId = R.id.iv_icon;
            holder.cover = (ImageView) convertView.findViewById(ivIconId);
            int tvId = R.id.tv_item;
            holder.title = (TextView) convertView.findViewById(tvId);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // The folder and its cover must be non-null here, since name, images.size() and cover.path
        // are read without checks.
        ImageFolder folder = folders.get(position);
        holder.title.setText(folder.name + " ("+folder.images.size()+")");
        ImageLoader.getInstance().displayImage("file:/"+folder.cover.path, holder.cover, PhotoUtils.displayOptions);
        return convertView;
    }

    class ViewHolder {
        ImageView cover;
        TextView title;
    }
}
