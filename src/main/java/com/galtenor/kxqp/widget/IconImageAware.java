/*
 * Adapts Universal Image Loader's ImageViewAware so that a loaded bitmap or drawable becomes the
 * background of the wrapped ImageView instead of its content. Both setters work the same way. On
 * the main thread they set the background at once. From any other thread they post the same work
 * through ThreadPoolManager.postToMain and report success before it runs. setBackground exists
 * only from Jelly Bean (API 16), so on older versions, or once the view has been collected,
 * nothing is shown and true is still returned.
 */
package com.galtenor.kxqp.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.galtenor.kxqp.util.ThreadPoolManager;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Sets loaded images as the background of the wrapped {@link ImageView}.
 */
public class IconImageAware extends ImageViewAware {

	public IconImageAware(ImageView imageView) {
		// Checks the actual view size by default, as the two-argument form does when given true.
		this(imageView, true);
	}

	public IconImageAware(ImageView imageView, boolean checkActualViewSize) {
		super(imageView, checkActualViewSize);
	}

    @Override
    public boolean setImageBitmap(final Bitmap bitmap) {
        Log.d("BgImageViewAware", "setImageBitmap " + bitmap);
        // View calls must run on the main thread, so only this branch touches the view directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("BgImageViewAware", "viewRef = " + viewRef);
            if (viewRef != null) {
                final ImageView imageView = (ImageView) viewRef.get();
                if(imageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    imageView.setBackground(new BitmapDrawable(bitmap));
                    return true;
                }
            }
        }
        else {
            // The runnable reads the inherited view reference again on the main thread, because
            // the view may be gone by the time it runs.
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (viewRef != null) {
                        ImageView imageView = (ImageView) viewRef.get();
                        if(imageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            imageView.setBackground(new BitmapDrawable(bitmap));
                        }
                    }
                }
            });
        }
        // Returned on every path, including when the view was missing or the background was only
        // queued.
        return true;
    }

    @Override
    public boolean setImageDrawable(final Drawable drawable) {
        Log.d("BgImageViewAware", "setImageDrawable " + drawable);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("BgImageViewAware", "viewRef = " + viewRef);
            if (viewRef != null) {
                ImageView imageView = (ImageView) viewRef.get();
                if(imageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    imageView.setBackground(drawable);
                    return true;
                }
            }
        }
        else {
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (viewRef != null) {
                        final ImageView imageView = (ImageView) viewRef.get();
                        if(imageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            imageView.setBackground(drawable);
                        }
                    }
                }
            });
        }
        return true;
    }
}
