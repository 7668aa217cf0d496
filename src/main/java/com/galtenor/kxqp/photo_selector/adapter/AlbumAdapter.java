/*
 * Grid adapter for a photo picker that puts a camera tile at position 0 and the supplied images
 * after it, with each cell as tall as a third of the screen width less the gaps. Tapping the
 * camera tile checks the runtime camera permission and then either opens the camera through
 * ImageSelectorManager with request code 1001 or requests the permission, taking the result
 * through a callback set on ImageShowActivity. Image cells reuse a holder, load their picture with
 * Universal Image Loader and report taps to the listener set by setOnItemClickListener.
 */
package com.galtenor.kxqp.photo_selector.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.photo_selector.activity.ImageShowActivity;
import com.galtenor.kxqp.photo_selector.model.ImageInfo;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.photo_selector.data.ImageSelectorManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * <p>Title:AlbumAdapter </p>
 */

public class AlbumAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ImageInfo> items;
    private int itemSize;
    private OnItemClickListener itemClickListener;
    private ImageSelectorManager cameraLauncher;

    /**
     * An empty list is replaced with a new one, so later changes to the caller's empty list are
     * not seen; setItems follows the same rule.
     */
    public AlbumAdapter(Activity act, ArrayList<ImageInfo> items) {
        this.activity = act;
        if(items == null || items.size() == 0) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
        itemSize = getItemWidth(activity);
        cameraLauncher = ImageSelectorManager.getInstance();
        // Image loading is set up before any cell is drawn.
        CustomImageUtil.initImageLoader(activity);
    }

    /**
     * Three columns with three 2dp gaps taken out of the screen width. Example: 1080 px at density
     * 3 gives space 6 and (1080 - 18) / 3 = 354 px, used as the cell height.
     */
    public static int getItemWidth(Context context) {
        int screenSize  = context.getResources().getDisplayMetrics().widthPixels;
        int densityWidth = context.getResources().getDisplayMetrics().densityDpi;
        int space = (int)(context.getResources().getDisplayMetrics().density * 2);
        return (screenSize - space * 3) / 3;
    }

    @Override
    public int getCount() {
        // One more than the image count, for the camera tile.
        return items.size() + 1;
    }

    public ImageInfo getItemAt(int position) {
        // Position 0 is the camera tile and has no ImageInfo; image n sits at position n + 1.
        if (position == 0) {
            return null;
        }
        return items.get(position - 1);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep recycling separate, so a recycled type 1 view comes from an image
        // cell and carries its holder.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View result;
        if (getItemViewType(i) == 0) {
            // The camera tile is inflated again on every call and does not use the recycled view.
            result = LayoutInflater.from(activity).inflate(R.layout.item_camera_ly, viewGroup, false);
            result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));
            result.setTag(null);
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The permission is requested only on API 23 and up when the app also targets
                    // 23 or higher; every other path opens the camera directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                            if (activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                // The callback is stored on the activity before the request so the
                                // permission result can open the camera or show a toast; other
                                // activities only get the request.
                                if(activity instanceof ImageShowActivity) {
                                    ((ImageShowActivity)activity).setPermissionCallback(new ImageShowActivity.PermissionCallback() {
                                        @Override
                                        public void onCameraPermissionResult(boolean allow) {
                                            if(allow) {
                                                cameraLauncher.openCamera(activity, 1001);
                                            } else {
                                                ToastUtil.showToast(activity, activity.getResources().getString(R.string.take_photo_permission));
                                            }
                                        }
                                    });
                                }
                                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0x01);
                            } else {
                                cameraLauncher.openCamera(activity, 1001);
                            }
                        }
                        else {
                            cameraLauncher.openCamera(activity, 1001);
                        }
                    } else {
                        cameraLauncher.openCamera(activity, 1001);
                    }
                }
            });
        } else {

            AlbumViewHolder holder;
            // New cells store their holder in the tag, and recycled cells read it back.
            if (view == null) {
                result = LayoutInflater.from(activity).inflate(R.layout.item_image_self_ly, viewGroup, false);
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));
                holder = new AlbumViewHolder();
                holder.imageView = (ImageView) result.findViewById(R.id.iv_icon);
                result.setTag(holder);
            } else {
                result = view;
                holder = (AlbumViewHolder) view.getTag();
            }

            // Kept as finals for the click listener, which passes the ImageView, the item and the
            // adapter position (image index + 1).
            final ImageInfo item = getItemAt(i);
            final AlbumViewHolder finalHolder = holder;
            final int position = i;
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onPhotoItemClick(finalHolder.imageView, item, position);
                    }
                }
            });
            Log.d("AlbumAdapter", "path = " + item.path);
            // A content URI is used when present; otherwise the file path is prefixed with
            // "file:/".
            ImageLoader.getInstance().displayImage(item.uri != null ? item.uri.toString() : "file:/" + item.path, holder.imageView, CustomImageUtil.defaultDisplayOptions);

        }
        return result;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(ArrayList<ImageInfo> items) {
        // Null or empty becomes a new empty list, so getCount still returns 1 for the camera tile
        // before the redraw.
        if(items == null || items.size() == 0) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    class AlbumViewHolder {
        ImageView imageView;
    }

    public interface OnItemClickListener {
        void onPhotoItemClick(View view, ImageInfo info, int position);

    }
}
