/*
 * A TextView that serves as a badge: it can paint itself as a filled oval in a chosen color or
 * take a drawable resource as its background. It also holds a second badge view whose image can be
 * set and whose natural size can be measured into targetWidth and targetHeight. The listener and
 * position values are only stored here.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomBadgeView extends TextView {
    /**
     * Fully opaque, since the alpha byte is FF.
     */
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#FFFA5A00"); // 默认背景
    private int badgeColor;
    private boolean badgeVisible = false;
    private View badgeView;
    private OnBadgeViewClickListener clickListener;

    private int badgePosition;
    private int targetWidth; // measured width of the badge view
    private int targetHeight; // measured height of the badge view
    public interface OnBadgeViewClickListener{

    }


    public CustomBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBadgeViewClickListener(OnBadgeViewClickListener listener) {
        clickListener = listener;
    }

    /**
     * A new drawable is built on each call and reads badgeColor at that moment; the oval stretches
     * to the view's bounds, so a non-square view shows an ellipse.
     */
    private ShapeDrawable getDefaultBackground() {
        OvalShape oval = new OvalShape();
        ShapeDrawable bgDrawable = new ShapeDrawable(oval);
        bgDrawable.getPaint().setColor(badgeColor);
        bgDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        return bgDrawable;
    }

    /**
     * The field is set first because getDefaultBackground reads it; this replaces any background
     * set through setBadgeBackground.
     */
    public void setBadgeBackgroundColor(int color) {
        badgeColor = color;
        setBackgroundDrawable(getDefaultBackground());
    }

    /**
     * UNSPECIFIED with size 0 lets badgeView report the size it wants with no limit; badgeView
     * must be non-null here or measure throws.
     */
    private void getTargetWidthHeight() {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        badgeView.measure(w, h);
        targetWidth = badgeView.getMeasuredWidth();
        targetHeight = badgeView.getMeasuredHeight();
    }

    public void setBadgeBackground(int drawable) {
        setBackgroundResource(drawable);
    }

    public void setBadgeImageResource(int drawable) {
        // instanceof is false for null, so nothing happens when badgeView is absent or not an
        // ImageView.
        if (badgeView instanceof ImageView) {
            ImageView imageView = (ImageView) badgeView;
            imageView.setImageResource(drawable);
        }
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
    }
}
