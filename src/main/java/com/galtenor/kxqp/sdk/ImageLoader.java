package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import android.graphics.drawable.Drawable;

/** Shows a picture from a url in an image view, through Glide. */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @param useCache keep the picture in Glide's disk cache
     * @param circle   crop it to a circle
     */
    public void load(Context context, String url, ImageView view, boolean useCache, boolean circle) {
        if (context == null || view == null || url == null) {
            return;
        }
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(useCache ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE);
        if (circle) {
            options = options.circleCrop();
        }
        RequestBuilder<Drawable> request = Glide.with(context).load(url).apply(options);
        request.into(view);
    }

    public void loadImage(Context context, String url, ImageView view, boolean useCache, boolean circle) {
        load(context, url, view, useCache, circle);
    }
}
