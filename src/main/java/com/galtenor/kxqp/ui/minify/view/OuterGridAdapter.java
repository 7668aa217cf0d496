/*
 * Draws one bitmap stretched to this drawable's bounds, optionally shrunk toward its bottom-right
 * corner and washed with white or turned gray by a color filter. The constructor sets the bounds
 * to the bitmap's pixel size. setOverlayAlpha rebuilds the paint's filter through
 * updateColorFilter and then redraws, and draw paints with that filter. Filters and matrices held
 * in static fields are shared by every instance.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

class OuterGridAdapter extends Drawable {

    /**
     * Built once and shared by every instance; it stays null until a grayscale filter is first
     * needed.
     */
    private static ColorMatrix grayMatrix;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int overlayAlpha = 0;
    private boolean grayscale = false;
    private boolean tinted = false;
    /**
     * Pixels taken off each side's span at draw time, for example a shrink of 8 on 96-pixel-wide
     * bounds scales x by 1 - 8/96 ≈ 0.917.
     */
    public int shrink = 0;
    private int alpha = 255;


    /**
     * Rises linearly from 0 to 1 over the first 5% of input, holds 1 until 30%, then falls
     * linearly to 0 at the end, so an input of 0.65 gives 0.35 / 0.7 = 0.5.
     */
    static final TimeInterpolator fadeInterpolator = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            if (input < 0.05f) {
                return input / 0.05f;
            } else if (input < 0.3f) {
                return 1f;
            } else {
                return (1f - input) / 0.7f;
            }
        }
    };


    /**
     * Scratch matrix shared by all instances and overwritten on each use, so nothing may keep a
     * reference to its contents.
     */
    private static final ColorMatrix tempMatrix = new ColorMatrix();
    /**
     * Keyed by overlay alpha, so each alpha value gets at most one white filter object, shared
     * across instances.
     */
    private static final SparseArray<ColorFilter> filterCache = new SparseArray<>();


    OuterGridAdapter(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The bitmap must be non-null because its size is read here and again by the intrinsic
        // size getters.
        setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        // The pivot is (width, height), the bottom-right corner when the bounds start at 0,0, and
        // a shrink of 0 leaves the scale at 1.
        canvas.scale(1 - ((float) shrink) / bounds.width(), 1 - ((float) shrink) / bounds.height(), bounds.width(), bounds.height());
        // A null source rect takes the whole bitmap and stretches it to the bounds.
        canvas.drawBitmap(bitmap, null, bounds, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
        paint.setAntiAlias(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return getBounds().width();
    }

    @Override
    public int getMinimumHeight() {
        return getBounds().height();
    }


    public int getOverlayAlpha() {
        return overlayAlpha;
    }


    /**
     * Rebuilds and redraws only when the value changes, so setting the same alpha again costs
     * nothing.
     */
    public void setOverlayAlpha(int alpha) {
        if (overlayAlpha != alpha) {
            overlayAlpha = alpha;
            updateColorFilter();
            invalidateSelf();
        }
    }

    /**
     * Picks one of four filters, from grayscale on or off and overlay zero or not.
     */
    private void updateColorFilter() {
        if (grayscale) {
            if (grayMatrix == null) {
                grayMatrix = new ColorMatrix();
                grayMatrix.setSaturation(0);
                tempMatrix.set(new float[]{
                        0.49019607843137253f, 0.0f, 0.0f, 0.0f, 130.0f,
                        0.0f, 0.49019607843137253f, 0.0f, 0.0f, 130.0f,
                        0.0f, 0.0f, 0.49019607843137253f, 0.0f, 130.0f,
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
                grayMatrix.preConcat(tempMatrix);
            }

            if (overlayAlpha == 0) {
                paint.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
            } else {
                buildOverlayMatrix(tempMatrix, overlayAlpha);
                // postConcat applies the gray matrix after the overlay matrix, so the pixel is
                // lightened first and then desaturated.
                tempMatrix.postConcat(grayMatrix);
                paint.setColorFilter(new ColorMatrixColorFilter(tempMatrix));
            }
        } else {
            if (overlayAlpha == 0) {
                paint.setColorFilter(null);
            } else {
                ColorFilter filter = filterCache.get(overlayAlpha);
                if (filter == null) {
                    // SRC_ATOP paints the white only over the bitmap's own pixels, so transparent
                    // areas stay transparent.
                    filter = new PorterDuffColorFilter(Color.argb(overlayAlpha, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                    filterCache.put(overlayAlpha, filter);
                }
                paint.setColorFilter(filter);
            }
        }
    }

    /**
     * For each RGB channel the result is c * (1 - a/255) + a, with alpha unchanged, so a = 51
     * turns 100 into 80 + 51 = 131 and keeps 255 at 255.
     */
    private static void buildOverlayMatrix(ColorMatrix outMatrix, int alpha) {
        final float amount = (float) alpha;
        float scale = 1f - amount / 255f;
        outMatrix.setScale(scale, scale, scale, 1);
        float[] mat = outMatrix.getArray();
        mat[4] = amount;
        mat[9] = amount;
        mat[14] = amount;
    }


}
