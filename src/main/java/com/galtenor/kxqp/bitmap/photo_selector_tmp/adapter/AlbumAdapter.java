/*
 * Feeds the image grid. Position 0 is always a camera cell and positions 1..n map to
 * images[0..n-1], so the count is the image count plus one. A camera tap opens the camera with
 * request 1001 on the hosting activity; an image tap goes to the registered OnImageClickListener.
 * Universal Image Loader loads thumbnails from local paths. Cell height comes from getColumnWidth,
 * a third of the screen width less spacing.
 */
package com.galtenor.kxqp.bitmap.photo_selector_tmp.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.model.ImageItem;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.picker.PhotoPicker;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.util.PhotoUtils;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    /**
     * Never null: both the constructor and setImages replace null or empty input with a new empty
     * list.
     */
    private ArrayList<ImageItem> images;
    private OnImageClickListener listener;
    private int columnHeight;
    private PhotoPicker cameraPicker;
    private Activity activity;

    public AlbumAdapter(Activity activity, ArrayList<ImageItem> images) {
        this.activity  = activity;
        if(images != null && images.size() != 0){
            this.images = images;
        }else{
            this.images = new ArrayList<>();
        }
        this.columnHeight = getColumnWidth(this.activity);
        this.cameraPicker = PhotoPicker.getInstance();

        PhotoUtils.init(this.activity);
    }

    /**
     * Subtracts three 2-dp gaps from the width, with 2 dp truncated to whole pixels before
     * tripling, and divides by three. For example, a 1080-pixel screen at density 3.0 gives (1080
     * - 6*3)/3 = 354.
     */
    public static int getColumnWidth(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        return (screenWidth - (int) (2 * context.getResources().getDisplayMetrics().density) * 3)/3;
    }

    @Override
    public int getCount() {
        return images.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    /**
     * Shifts by one for the camera cell: position 1 returns images[0] and position 0 returns null.
     */
    public ImageItem getImage(int position) {
        if(position == 0) return null;
        return images.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // position 0 is the camera entry
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The camera cell is inflated fresh on every call and its tag cleared, so it never holds a
     * ViewHolder. Image cells reuse a recycled view and its holder through the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(getItemViewType(position) == 0){
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_camera_ly, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnHeight));
            convertView.setTag(null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    cameraPicker.openCamera(activity, 1001);
                }
            });
        }else{
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_image_self_ly, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnHeight));
                holder = new ViewHolder();
                int iconId = DeviceViewHelper.getIdByName(activity, "iv_icon");
                // An id of 0 means no view of that name was found, and the holder's imageView is
                // left null.
                if (iconId != 0){
                    holder.imageView = (ImageView) convertView.findViewById(iconId);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ImageItem item = getImage(position);

            // The listener is rebound on each call so a recycled cell reports the item and
            // position it now shows.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (listener != null) listener.onImageClick(holder.imageView, item, position);
                }
            });

            Log.d("AlbumAdapter", "path = " + item.path);
            // The item path is prefixed with "file:/" to form the URI string given to the loader.
            ImageLoader.getInstance().displayImage("file:/" + item.path, holder.imageView, PhotoUtils.displayOptions);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
    }


    public interface OnImageClickListener{
        public void onImageClick(View view, ImageItem item, int position);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * A non-empty list is kept by reference, not copied. Null or empty becomes a fresh empty list,
     * and the grid is told to redraw.
     */
    public void setImages(ArrayList<ImageItem> images) {
        if(images != null && images.size() != 0){
            this.images = images;
        }else{
            this.images = new ArrayList<>();
        }
        notifyDataSetChanged();
    }
}
