/*
 * Shows a grid of two style choices with Glide preview images and saves the one the user taps.
 * onCreate first loads blueImageUrl as a bitmap, because its height-to-width ratio sets the tile
 * height. StyleAdapter is built only after that bitmap arrives. A tap stores the style id through
 * GlobalConfigManager, resets the preview bitmap, broadcasts a refresh within this app and redraws
 * the grid so the check mark moves.
 */
package com.galtenor.kxqp.ui;

import android.content.Intent;
import com.galtenor.app.VersionManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.minify.view.PreviewImageView;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.DisplayUtil;

import java.util.ArrayList;

public class StyleSettingActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private GridView gridView;
    private ImageView backButton;
    /**
     * Holds the last two click times. A click within 300 ms of the previous one is ignored: clicks
     * at 1000 and 1200 leave only the first acted on. Ignored clicks still update the times.
     */
    private long[] clickTimes = new long[2];
    private String otherImageUrl;
    private String blueImageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.style_setting,
                null);
        setContentView(view);
        initViews(view);
        blueImageUrl = "https://images.example/app_img/29/1601255134170431.png";
        otherImageUrl = "https://images.example/app_img/31/1601255180896179.png";
        // submit() has no view target, so the bitmap is only used through the listener. If this
        // load fails, it is only logged and the grid gets no adapter.
        Glide.with(this)
                .asBitmap()
                .load(blueImageUrl)
                .addListener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d("StyleSettingActivity", "onLoadFailed: ");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d("StyleSettingActivity", "onResourceReady: ");
                        runOnUiThread(new Runnable() { // a submitted load answers on Glide's thread
                            @Override
                            public void run() {
                                setGridAdapter(resource);
                            }
                        });
                        // Returning false leaves Glide's normal result handling in place.
                        return false;
                    }
                })
        .submit();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews(View root) {
        context = this;
        // Tag 0 is what onClick matches to close the screen.
        backButton = (ImageView) findViewAndTag(R.id.more_setting_iv_back, 0);
        backButton.setOnClickListener(this);
        gridView = (GridView) findViewAndTag(R.id.gv, 0);
    }

    private void setGridAdapter(Bitmap res) {
        StyleAdapter adapter = new StyleAdapter(res);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        clickTimes[0] = clickTimes[1];
        clickTimes[1] = System.currentTimeMillis();
        if ((clickTimes[1] - clickTimes[0]) < 300) {
            return;
        }
        // Every view routed here must carry a tag whose text parses as an int.
        int tag = Integer.valueOf(v.getTag().toString());
        switch (tag) {
            case 0:
                finish();
                break;
        }
    }

    /**
     * Tells the home screen that the style changed, so that it draws its grid again.
     */
    private void updateStyle() {
        // The action is this package name plus VersionManager.ACTION_SUFFIX. setPackage limits
        // delivery to this app's own receivers.
        Intent intent = new Intent(getPackageName() + VersionManager.ACTION_SUFFIX);
        intent.putExtra("type", VersionManager.REFRESH_TYPE);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private View findViewAndTag(int id, int tag) {
        View v = findViewById(id);
        if (v != null) {
            v.setTag(tag);
        }
        return v;
    }

    public class StyleAdapter extends BaseAdapter {

        public ArrayList<StyleItem> items = new ArrayList<>();

        public int itemWidth;
        public int itemHeight;

        /**
         * Builds two items, styles 7 and 8, with names and keys taken from DisplayUtil; the first
         * is marked recommended.
         */
        public StyleAdapter(Bitmap res) {
            StyleItem studyStyle = new StyleItem();
            studyStyle.styleId = 7;
            studyStyle.styleNameRes = DisplayUtil.getStyleName(studyStyle.styleId);
            studyStyle.styleKey = DisplayUtil.getStyleKey(studyStyle.styleId);
            studyStyle.recommended = true;
            items.add(studyStyle);

            StyleItem studyStyle2 = new StyleItem();
            studyStyle2.styleId = 8;
            studyStyle2.styleNameRes = DisplayUtil.getStyleName(studyStyle2.styleId);
            studyStyle2.styleKey = DisplayUtil.getStyleKey(studyStyle2.styleId);
            items.add(studyStyle2);

            // The first comma-separated field is used as the width, and 37 dp is subtracted before
            // splitting into three columns. At 1080 px and density 3, (1080 - 111) / 3 = 323.
            String screen = DensityUtil.getScreenSize(context);
            String[] screens = screen.split(",");
            itemWidth = (new Integer(screens[0]) - DensityUtil.dip2px(context, 37f)) / 3;
            // Height follows the bitmap ratio. Multiplying before dividing keeps integer
            // precision: a 300×400 bitmap gives 323 * 400 / 300 = 430.
            itemHeight = itemWidth * res.getHeight() / res.getWidth();
            Log.d("StyleSettingActivity", "StyleAdapter: " + itemHeight + "\t" + itemWidth + "\t" + res.getHeight() + "\t" + res.getWidth());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and stores a holder only when no recycled view is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.style_item,
                        null);
                StyleHolder holder = new StyleHolder();
                holder.rootView = convertView.findViewById(R.id.root_drawable);
                holder.drawableView =
                        convertView.findViewById(R.id.drawable);
                holder.selectedView =
                        convertView.findViewById(R.id.iv_selected);
                holder.nameView = convertView.findViewById(R.id.textName);
                holder.recomView = convertView.findViewById(R.id.office_recom);
                convertView.setTag(holder);
            }

            StyleHolder holder = (StyleHolder) convertView.getTag();
            final StyleItem item = items.get(position);
            holder.drawableView.setMinimumHeight(itemHeight);
            holder.selectedView.setMinimumHeight(itemHeight);
            holder.recomView.setVisibility(View.GONE);
            holder.nameView.setText(DeviceViewHelper.getString(context, item.styleNameRes));

            // The "style_blue" key shows the blue preview, and every other key shows the other
            // image.
            Glide.with(context)
            .asBitmap()
                    .load(TextUtils.equals(item.styleKey, "style_blue") ? blueImageUrl : otherImageUrl)
                    .into(holder.drawableView);
            // The check mark appears only on the tile whose id matches the stored style.
            holder.selectedView.setVisibility(GlobalConfigManager.getStyle(context) == item.styleId ? View.VISIBLE : View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves first so the broadcast and the redraw both see the new style, which
                    // then moves the check mark.
                    GlobalConfigManager.setStyle(context, item.styleId);
                    PreviewImageView.resetFrontBitmap(context);
                    updateStyle();
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    public class StyleHolder {
        public View rootView;
        public ImageView drawableView;
        public View selectedView;
        public TextView nameView;
        public TextView recomView;
    }

    public class StyleItem {
        public int styleId;

        public String styleNameRes;

        public boolean recommended = false;

        public String styleKey;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
