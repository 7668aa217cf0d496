/*
 * Inflates the "bd_nativead" layout, found by resource name, and exposes its container, media
 * image and action button. When the layout is absent its id is 0 and all three fields stay null,
 * so callers need to check adContainer.
 */
package com.galtenor.kxqp.ui.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

public class NativeAdView {
    public ViewGroup adContainer;
    public ImageView mediaView;
    public TextView actionButton;

    public NativeAdView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layout = context.getResources().getIdentifier("bd_nativead", "layout",context.getPackageName());
        if (layout != 0) {
            adContainer = (ViewGroup) inflater.inflate(layout,null);
            // Child ids are also resolved by name through DeviceViewHelper.
            mediaView = (ImageView) adContainer.findViewById(DeviceViewHelper.getViewId(context, "native_ad_media"));
            actionButton = (TextView) adContainer.findViewById(DeviceViewHelper.getViewId(context, "ad_but"));
        }
    }
}
