/*
 * Adapts a list of StreamInfoBean items for an Android list view, giving each row one of seven
 * layouts and filling it through a holder object kept in the row view's tag. getView asks
 * getItemViewType for the row's type, hands the row to the matching bind method, and then, for
 * every type but the blank one, passes the finished view to the StreamAd for exposure and click
 * handling. Two preference-backed flags are shared by all bind methods: privacyEnabled picks the
 * ad label text, and adStatusEnabled, with GameJNI.b() and a device check, decides whether images
 * load. setList, refreshPrivacy and notifyDataSetChanged re-read these flags before the list
 * redraws. Every image goes through ImageLoaderUtil with one shared listener, which fades in a URL
 * only the first time it finishes loading.
 */
package com.galtenor.kxqp.stream.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.app.GameJNI;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.stream.bean.StreamInfoBean;
import com.galtenor.kxqp.stream.impl.StreamAd;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Keeps its own copy of the items: both the constructor and setList copy from the caller's list
 * into an internal ArrayList and never keep the caller's list.
 */
public class StreamAdapter extends BaseAdapter {

    private Context context;
    /**
     * Adapter-owned list created in the constructor and refilled in place by setList; getCount,
     * getItemViewType, getView and getBean all index into it.
     */
    private List<StreamInfoBean> beans;
    /**
     * Target of the exposure and click calls made from getView; the constructor reads ad.plat, so
     * a null StreamAd fails at construction.
     */
    private StreamAd ad;

    /**
     * Copied once from ad.plat in the constructor; the ad bind methods compare it with 1 and 2 to
     * choose which logo views show, while getView reads ad.plat directly.
     */
    private final int platform;
    /** 是否显示新闻图片 */
    private Boolean adStatusEnabled;

    @Override
    public Object getItem(int i) {
        // Delegates to getBean, so an index outside 0..getCount()-1 throws just as List.get does.
        return getBean(i);
    }

    /**
     * Clears and refills the internal list instead of swapping references, so the caller can go on
     * changing its own list without affecting the adapter.
     */
    public void setList(List<StreamInfoBean> beans) {
        this.beans.clear();
        this.beans.addAll(beans);
        // The privacy flag is re-read before notifyDataSetChanged, so rows rebound by that call
        // already pick the current ad label; the override also re-reads the image flag.
        privacyEnabled = PrefsHelper.getBoolean(context, "app_info", "privacy_setting_status", true);
        notifyDataSetChanged();
        Log.d("GdtNewsAdapter", "setList = " + this.beans.size());
    }

    /**
     * True selects R.string.tx_personal_ad as the ad label and false selects R.string.tx_ad; read
     * from app_info/privacy_setting_status with true as the default.
     */
    private boolean privacyEnabled;
    /**
     * Call after the privacy setting changes, so every visible ad row is rebound with the matching
     * label text.
     */
    public void refreshPrivacy() {
        privacyEnabled = PrefsHelper.getBoolean(context, "app_info", "privacy_setting_status", true);
        notifyDataSetChanged();
    }
    @Override
    public void notifyDataSetChanged() {
        // The preference key ends with the current user id, so each user has a separate image
        // switch; reading it here, before every redraw, means a user change or toggle takes effect
        // on the next bind.
        adStatusEnabled = PrefsHelper.getBoolean(context, "jrttStream", "stream_ad_status_img" + SpAesUtil.getInstance().getUserId(context), true);
        super.notifyDataSetChanged();
    }

    public StreamAdapter(Context context, List<StreamInfoBean> beans, StreamAd ad) {
        // A new list is created and filled by copying, so later clear/addAll in setList never
        // touch the caller's collection.
        this.beans = new ArrayList<>();
        this.context = context;
        this.beans.addAll(beans);
        this.ad = ad;
        this.platform = ad.plat;
        Log.d("GdtNewsAdapter", "plat = " + platform);

        // Initial reads of both preference flags, so the first getView calls see the same values
        // later refreshes would give.
        adStatusEnabled = PrefsHelper.getBoolean(context, "jrttStream", "stream_ad_status_img" + SpAesUtil.getInstance().getUserId(context), true);
        Log.d("GdtNewsAdapter", "GdtNewsAdapter = " + this.beans.size());
        cachedPositions = new ArrayList<>();
        privacyEnabled = PrefsHelper.getBoolean(context,"app_info","privacy_setting_status",true);
    }

    @Override
    public int getCount() {
        // Returns 0 while beans is null; otherwise the row count is the list size.
        return beans == null ? 0 : beans.size();
    }

    public StreamInfoBean getBean(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so an id names a slot in the list, not a particular item,
        // and points at a different bean after setList.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list view requires every getItemViewType result to fall in 0..count-1;
        // getItemViewType returns 0 to 6, which fits the count of 7.
        return getTypeSize();
    }

    @Override
    public int getItemViewType(int position) {
        // Rules are checked in order and the first match wins: temp, then ad with a non-empty
        // imgUrl, then ad with several images, then big picture, then a single image, then the
        // three-image fallback. Example: an ad with isBigPic() and a non-empty imgUrl gets 1 at
        // position 0 and 5 at position 4.
        StreamInfoBean bean = beans.get(position);
        if (bean.isTemp()) {
            //默认空白布局
            return 0;
        } else if (bean.isAd() && !bean.isBigPic() && !TextUtils.isEmpty(bean.getImgUrl())) {
            return 1;
        } else if (bean.isAd() && bean.isBigPic() && !TextUtils.isEmpty(bean.getImgUrl())) {
            // Position 0 turns a big-picture ad into the right-image ad layout (type 1) rather
            // than the large ad layout (type 5).
            if (position == 0) {
                return 1;
            } else {
                return 5;
            }
        } else if (bean.isAd() && (bean.getImages() != null && bean.getImages().size() > 1)) {
            // Reached only by ads with no imgUrl; more than one image gives the three-image ad
            // layout (type 6), so bindThreeImageAd always gets a non-null list with at least two
            // entries.
            return 6;
        } else if (bean.isBigPic() && bean.getImages() != null && bean.getImages().size() > 0) {
            // A non-ad or imgUrl-less item flagged big picture with at least one image uses the
            // large layout (type 2), so bindLargeImage can read images.get(0).
            return 2;
        } else if (bean.getImages() != null && bean.getImages().size() == 1) {
            // Exactly one image: a video at position 0 gets the right-image layout (3), a video
            // elsewhere gets the large layout (2), and a non-video always gets 3. Example: a
            // one-image video at position 3 returns 2.
            if (bean.isVideo()) {
                if (position == 0) {
                    //第一个显示图片 右图
                    return 3;
                } else {
                    return 2;
                }
            } else {
                return 3;
            }
        } else {//默认三图布局
            // Fallback for everything left, including items whose image list is null, empty or has
            // two or more entries, so bindThreeImage has to handle all of those.
            return 4;
        }
    }

    private int getTypeSize() {
        // Must stay above the largest value getItemViewType returns (6) and match the cases
        // handled in getView.
        return 7;
    }

    private final ArrayList<Integer> cachedPositions ;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type is computed again here from the same bean and position, so it always agrees with
        // what the list view used to pick convertView.
        StreamInfoBean bean = beans.get(position);
        int type = getItemViewType(position);
        Log.d("GdtNewsAdapter", "getView start " + position + ", type = " + type);
        View root = convertView;
        if (convertView != null) {
            // A recycled view is set visible before rebinding, so any hidden state it had while
            // showing another row is not carried over.
            convertView.setVisibility(View.VISIBLE);
        }
        switch (type) {
            case 0:
                // Blank rows return at once: they skip the ad exposure call and get no click
                // listener.
                return bindTemp(convertView);
            case 1:
                root = this.bindRightAd(convertView, bean);
                break;
            case 2:
                root = bindLargeImage(convertView, bean);
                break;
            case 3:
                root = bindRightImage(convertView, bean);
                break;
            case 4:
                root = bindThreeImage(convertView, bean);
                break;
            case 5:
                root = bindLargeAd(convertView, bean);
                break;
            case 6:
                root = bindThreeImageAd(convertView, bean);
                break;
            default:
                break;
        }
        // Only rows built by a bind method get ad hooks; the default branch leaves root as the
        // untouched convertView.
        if (ad != null && root != null) {

            // Exposure is reported for every bound row when ad.plat is 2 or 3, including non-ad
            // news rows, and receives the row's position.
            if (ad.plat == 2 || ad.plat == 3) {
                ad.expouseView(root, position);
            }
            // A new listener is set on each bind, replacing the one a recycled view carried, so a
            // click always reports the position this view currently shows.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from clickView is logged and dropped, so a failing click
                    // handler never reaches the UI thread's caller.
                    try {
                        Log.d("GdtNewsAdapter", "onClick position = " + position);
                        ad.clickView(v, position);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("GdtNewsAdapter", "exception = " + e.getMessage());
                    }
                }
            });
        }
        return root;
    }

    /**
     * Relies on getItemViewType's type 6 rule, which guarantees images is non-null with at least
     * two entries; images.size() is read without a null check.
     */
    private View bindThreeImageAd(View convertView, StreamInfoBean bean) {
        //标题
        String title = bean.getTitle();
        List<String> images = bean.getImages();
        ThreeAdHolder holder;
        // A new layout is inflated when there is no view to reuse or its tag holds another holder
        // type; otherwise the holder cached in the tag saves the view lookups.
        if (convertView == null || !(convertView.getTag() instanceof ThreeAdHolder)) {
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_three_image_ad");
            holder = getThreeAdHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ThreeAdHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(title)) {
            holder.b.setText(title);
        }
        // All three image slots and their per-slot logos are hidden first, so slots from an
        // earlier, longer row do not stay visible.
        holder.c.setVisibility(View.GONE);
        holder.d.setVisibility(View.GONE);
        holder.e.setVisibility(View.GONE);
        holder.f.setVisibility(View.GONE);
        holder.g.setVisibility(View.GONE);
        holder.h.setVisibility(View.GONE);

        if (holder.j != null) {
            // The label view may be absent from the layout, so it is null-checked; its text
            // follows privacyEnabled.
            holder.j.setText(privacyEnabled ? R.string.tx_personal_ad : R.string.tx_ad);
        }
        if (holder.i != null) {
            // The logo in holder.i shows only for platform 1, the per-image logos only for
            // platform 2.
            if (platform == 1) {
                holder.i.setVisibility(View.VISIBLE);
            } else {
                holder.i.setVisibility(View.GONE);
            }
        }
        // Each slot is shown only when the list reaches it and shouldShowImage passes. Example:
        // two URLs with images allowed show c and d with their loaded images, while e stays GONE
        // holding the placeholder.
        if (images.size() >= 1 && shouldShowImage(images.get(0))) {
            holder.c.setVisibility(View.VISIBLE);
            if (platform == 2) {
                holder.f.setVisibility(View.VISIBLE);
            }
            ImageLoaderUtil.displayImage(context, images.get(0), holder.c, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.c.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        if (images.size() >= 2 && shouldShowImage(images.get(1))) {
            holder.d.setVisibility(View.VISIBLE);
            if (platform == 2) {
                holder.g.setVisibility(View.VISIBLE);
            }
            ImageLoaderUtil.displayImage(context, images.get(1), holder.d, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.d.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        if (images.size() >= 3 && shouldShowImage(images.get(2))) {
            holder.e.setVisibility(View.VISIBLE);
            if (platform == 2) {
                holder.h.setVisibility(View.VISIBLE);
            }
            ImageLoaderUtil.displayImage(context, images.get(2), holder.e, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.e.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        return convertView;
    }

    /**
     * Handles the fallback type, so the image list may be null, empty or longer than three; only
     * the first three entries are used.
     */
    private View bindThreeImage(View convertView, StreamInfoBean bean) {
        //标题
        String title = bean.getTitle();
        //来源
        String source = bean.getSource();
        List<String> images = bean.getImages();
        //评论数
        bean.getCommentNum();
        //时间
        String time = bean.getPublishTime();

        ThreeHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ThreeHolder)) {
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_three_image");
            holder = getThreeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ThreeHolder) convertView.getTag();
        }

        // Only a non-empty title or source is written; an empty one leaves the text the view
        // already shows.
        if (!TextUtils.isEmpty(title)) {
            holder.b.setText(title);
        }
        if (!TextUtils.isEmpty(source)) {
            holder.c.setText(source);
        }
        holder.e.setText(time);
        // INVISIBLE keeps each slot's space, so a row with fewer images keeps the three-column
        // spacing.
        holder.f.setVisibility(View.INVISIBLE);
        holder.g.setVisibility(View.INVISIBLE);
        holder.h.setVisibility(View.INVISIBLE);
        // With no images the three slots become GONE and take no space at all; the checks below
        // then only set placeholders.
        if (images == null || images.size() == 0) {
            holder.f.setVisibility(View.GONE);
            holder.g.setVisibility(View.GONE);
            holder.h.setVisibility(View.GONE);
        }
        // Example: with two allowed URLs, f and g turn visible and load, and h stays INVISIBLE
        // showing the placeholder.
        if (images != null && images.size() >= 1 && shouldShowImage(images.get(0))) {
            holder.f.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(context, images.get(0), holder.f, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.f.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        if (images != null && images.size() >= 2 && shouldShowImage(images.get(1))) {
            holder.g.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(context, images.get(1), holder.g, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.g.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        if (images != null && images.size() >= 3 && shouldShowImage(images.get(2))) {
            holder.h.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(context, images.get(2), holder.h, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.h.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        return convertView;
    }

    /**
     * Reached only for type 3, which requires exactly one image, so images.get(0) is always in
     * range.
     */
    private View bindRightImage(View convertView, StreamInfoBean bean) {
        //标题
        String title = bean.getTitle();
        //来源
        String source = bean.getSource();
        List<String> images = bean.getImages();
        //评论数
        bean.getCommentNum();
        //时间
        String time = bean.getPublishTime();
        RightHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof RightHolder)) {
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_right_image");
            holder = getRightHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RightHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(title)) {
            holder.b.setText(title);
        }
        if (!TextUtils.isEmpty(source)) {
            holder.c.setText(source);
        }
        holder.e.setText(time);

        // When images are not allowed, the placeholder drawable is set so a recycled view never
        // keeps an earlier row's picture.
        if (shouldShowImage(images.get(0))) {
            ImageLoaderUtil.displayImage(context, images.get(0), holder.f, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.f.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }

        // The overlay in holder.g follows isVideo on every bind, so a recycled row never keeps it
        // from a previous video.
        holder.g.setVisibility(bean.isVideo() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Reached for type 2, which needs at least one image, so images.get(0) is in range; only the
     * first image is shown.
     */
    private View bindLargeImage(View convertView, StreamInfoBean bean) {
        //标题
        String title = bean.getTitle();
        //来源
        String source = bean.getSource();
        List<String> images = bean.getImages();
        //评论数
        bean.getCommentNum();
        //时间
        String time = bean.getPublishTime();
        LargeHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof LargeHolder)) {
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_large_image");
            holder = getLargeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LargeHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(title)) {
            holder.b.setText(title);
        }
        if (!TextUtils.isEmpty(source)) {
            holder.c.setText(source);
        }
        holder.e.setText(time);

        if (shouldShowImage(images.get(0))) {
            ImageLoaderUtil.displayImage(context, images.get(0), holder.f, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.f.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        holder.g.setVisibility(bean.isVideo() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Builds the large ad row (type 5, a big-picture ad away from position 0) from the ad's single
     * imgUrl instead of its image list.
     */
    private View bindLargeAd(View convertView, StreamInfoBean bean) {
        LargeAdHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof LargeAdHolder)) {
            Log.d("GdtNewsAdapter", "num = " + (new Random().nextInt(10)));
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_large_image_for_ad");
            holder = getLargeAdHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LargeAdHolder) convertView.getTag();
        }
        String desc = bean.getDesc();
        String imageUrl = bean.getImgUrl();
        String title = bean.getTitle();
        // The description is preferred and the title is used only when the description is empty;
        // with both empty the view keeps its old text.
        if (!TextUtils.isEmpty(desc)) {
            holder.b.setText(desc);
        } else if (!TextUtils.isEmpty(title)) {
            holder.b.setText(title);
        }
        // An empty source is written as "" so a reused view does not show the previous ad's
        // source.
        if (!TextUtils.isEmpty(bean.getSource())) {
            holder.c.setText(bean.getSource());
        } else {
            holder.c.setText("");
        }
        holder.f.setVisibility(View.VISIBLE);

        holder.f.setText(privacyEnabled ? R.string.tx_personal_ad : R.string.tx_ad);
        // The bottom text area and the platform-1 logo may be missing from the layout, so both are
        // null-checked; holder.g is not.
        if (holder.e != null) {
            holder.e.setVisibility(View.VISIBLE);
        }
        if (holder.h != null) {
            if (platform == 1) {
                holder.h.setVisibility(View.VISIBLE);
            } else {
                holder.h.setVisibility(View.GONE);
            }
        }
        // The logo view in holder.g is visible only for platform 2 and hidden for every other
        // value.
        if (platform == 2) {
            holder.g.setVisibility(View.VISIBLE);
        } else {
            holder.g.setVisibility(View.GONE);

        }
        if (shouldShowImage(imageUrl)) {
            ImageLoaderUtil.displayImage(context, imageUrl, holder.d, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.d.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        return convertView;
    }

    /**
     * Inflates the same layout as bindRightImage but tags it with a RightAdHolder, so a view
     * carrying a RightHolder fails the reuse check and a new layout is inflated.
     */
    private View bindRightAd(View convertView, StreamInfoBean bean) {
        RightAdHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof RightAdHolder)) {
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_right_image");
            holder = getAdHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RightAdHolder) convertView.getTag();
        }
        String desc = bean.getDesc();
        String imageUrl = bean.getImgUrl();
        String title = bean.getTitle();
        if (!TextUtils.isEmpty(desc)) {
            holder.b.setText(desc);
        } else if (!TextUtils.isEmpty(title)) {
            holder.b.setText(title);
        }
        if (!TextUtils.isEmpty(bean.getSource())) {
            holder.c.setText(bean.getSource());
        } else {
            holder.c.setText("");
        }
        holder.f.setVisibility(View.VISIBLE);
        // The ad label is set visible and its text re-chosen on every bind, so a change to
        // privacyEnabled shows after the next notifyDataSetChanged.
        holder.f.setText(privacyEnabled ? R.string.tx_personal_ad : R.string.tx_ad);
        if (holder.e != null) {
            holder.e.setVisibility(View.VISIBLE);
        }
        if (holder.h != null) {
            if (platform == 1) {
                holder.h.setVisibility(View.VISIBLE);
            } else {
                holder.h.setVisibility(View.GONE);
            }
        }
        if (platform == 2) {
            holder.g.setVisibility(View.VISIBLE);
        } else {
            holder.g.setVisibility(View.GONE);

        }
        if (shouldShowImage(imageUrl)) {
            ImageLoaderUtil.displayImage(context, imageUrl, holder.d, imageLoadListener, DeviceViewHelper.getDrawableResource(context, "stream_image_replace"), 0, 0);
        } else {
            holder.d.setImageResource(DeviceViewHelper.getDrawableResource(context, "stream_image_replace"));
        }
        return convertView;
    }

    /**
     * Blank placeholder row: a layout is inflated only when there is nothing to reuse; a reused
     * view is returned without being rebound.
     */
    private View bindTemp(View convertView) {
        TempHolder holder;
        if (convertView == null) {
            convertView = DeviceViewHelper.inflateLayout(context, "jrtt_stream_temp");
            holder = getTempHolder(convertView);
            convertView.setTag(holder);
            // Besides the holder tag, a keyed tag under R.id.tempFlag marks the view as a temp
            // view without replacing the holder in the plain tag.
            convertView.setTag(R.id.tempFlag, "tempView");
        }
        if (convertView != null && (convertView.getTag() instanceof TempHolder)) {
            holder = (TempHolder) convertView.getTag();
        }
        return convertView;
    }


    /**
     * True only for a non-empty URL, and then either when GameJNI.b() returns true or when the
     * device passes PhoneInfoUser.isDomesticDevice and adStatusEnabled is true. Example: with
     * GameJNI.b() false, a domestic device and the image switch off, images are not loaded and
     * every slot gets the placeholder.
     */
    private boolean shouldShowImage(String imageUrl) {
        return !TextUtils.isEmpty(imageUrl)
                && ((GameJNI.b()
                || (!GameJNI.b() && PhoneInfoUser.isDomesticDevice(context) && adStatusEnabled)));
    }

    /**
     * Views of the three-image news layout: a root, b title, c source, d comment, e time, and f,
     * g, h the three images.
     */
    class ThreeHolder {
        View a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;
        ImageView f;
        ImageView g;
        ImageView h;
    }

    /**
     * Views of the right-image news layout: b title, c source, d comment, e time, f the image and
     * g the overlay shown for videos.
     */
    class RightHolder {
        View a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;
        ImageView f;
        ImageView g;
    }

    /**
     * Same fields as RightHolder, but f is the large image found under iv_large.
     */
    class LargeHolder {
        View a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;
        ImageView f;
        ImageView g;
    }

    /**
     * Views of the right-image ad layout: b title, c source, d the image, e the bottom text area,
     * f the ad label, g and h the two platform logos.
     */
    class RightAdHolder {
        View a;
        TextView b;
        TextView c;
        ImageView d;
        View e;
        TextView f;
        //广点通
        View g;
        ImageView h;
    }

    /**
     * Same fields and ids as RightAdHolder, looked up in the large ad layout.
     */
    class LargeAdHolder {
        View a;
        TextView b;
        TextView c;
        ImageView d;
        View e;
        TextView f;
        //广点通
        View g;
        ImageView h;
    }

    /**
     * Root and inner view of the blank layout; the adapter only stores them.
     */
    class TempHolder {
        View a;
        View b;
    }

    /**
     * Views of the three-image ad layout: b title, c, d, e the images, f, g, h a logo per image, i
     * the platform-1 logo and j the ad label.
     */
    class ThreeAdHolder {
        View a;
        TextView b;
        ImageView c;
        ImageView d;
        ImageView e;
        ImageView f;
        ImageView g;
        ImageView h;
        ImageView i;
        TextView j;
    }

    /**
     * Each holder factory finds views by resource name through DeviceViewHelper.getIdResource; a
     * name the layout lacks leaves that field null.
     */
    private ThreeHolder getThreeHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getThreeHolder");
        ThreeHolder holder = new ThreeHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_title"));
        holder.c = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_source"));
        holder.d = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_comment"));
        holder.e = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_time"));
        holder.f = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_1"));
        holder.g = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_2"));
        holder.h = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_3"));
        return holder;
    }

    private RightHolder getRightHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getRightHolder");
        RightHolder holder = new RightHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_title"));
        holder.c = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_source"));
        holder.d = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_comment"));
        holder.e = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_time"));
        holder.f = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_right"));
        holder.g = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_play"));
        return holder;
    }

    private LargeHolder getLargeHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getLargeHolder");
        LargeHolder holder = new LargeHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_title"));
        holder.c = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_source"));
        holder.d = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_comment"));
        holder.e = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_time"));
        holder.f = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_large"));
        holder.g = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_play"));
        return holder;
    }

    /**
     * The RightAdHolder factory; getLargeAdHolder below looks up the same ids for the large ad
     * layout.
     */
    private RightAdHolder getAdHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getAdHolder");
        RightAdHolder holder = new RightAdHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_title"));
        holder.c = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_source"));
        holder.d = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_right"));
        holder.e = convertView.findViewById(DeviceViewHelper.getIdResource(context, "rl_bottom_text"));
        holder.f = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "ad_but"));
        holder.g = convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_gdt_logo"));
        holder.h = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_jrtt_logo"));
        return holder;
    }

    private LargeAdHolder getLargeAdHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getAdHolder");
        LargeAdHolder holder = new LargeAdHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_title"));
        holder.c = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_source"));
        holder.d = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_right"));
        holder.e = convertView.findViewById(DeviceViewHelper.getIdResource(context, "rl_bottom_text"));
        holder.f = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "ad_but"));
        holder.g = convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_gdt_logo"));
        holder.h = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_jrtt_logo"));
        return holder;
    }

    private TempHolder getTempHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getTempHolder");
        TempHolder holder = new TempHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = convertView.findViewById(DeviceViewHelper.getIdResource(context, "view"));
        return holder;
    }

    private ThreeAdHolder getThreeAdHolder(View convertView) {
        Log.d("GdtNewsAdapter", "getThreeAdHolder");
        ThreeAdHolder holder = new ThreeAdHolder();
        holder.a = convertView.findViewById(DeviceViewHelper.getIdResource(context, "root"));
        holder.b = (TextView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "tv_title"));
        holder.c = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_1"));
        holder.d = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_2"));
        holder.e = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_3"));
        holder.f = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_gdt_logo1"));
        holder.g = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_gdt_logo2"));
        holder.h = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_gdt_logo3"));
        holder.i = (ImageView) convertView.findViewById(DeviceViewHelper.getIdResource(context, "iv_jrtt_logo"));
        // The ad label is the one view found through the R.id constant rather than by name, which
        // is why bindThreeImageAd null-checks it.
        holder.j = (TextView) convertView.findViewById(R.id.ad_but);
        return holder;
    }

    /** 每个地址只在第一次加载完成时做淡入动画 */
    private SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
        // URLs whose load has already completed once; it is shared by all rows and never cleared,
        // so each URL fades in at most once while this adapter lives.
        final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imgUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imgUri, view, loadedImage);
            if (loadedImage != null){
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUrls.contains(imgUri);
                if (firstDisplay) {
                    // Only a completion with a non-null bitmap counts: the first one for a URL
                    // runs a 1000 ms fade-in and records the URL, and later completions for it,
                    // such as after scrolling back, show the image without animation.
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    loadedUrls.add(imgUri);
                }
            }
        }
    };

}
