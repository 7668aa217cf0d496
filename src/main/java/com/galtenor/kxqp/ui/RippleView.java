package com.galtenor.kxqp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-size overlay that draws a circle growing from a point until it covers the view, shown
 * while an app is being opened.
 */
public class RippleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float centerX;
    private float centerY;
    private float radius;

    public RippleView(Context context) {
        super(context);
        paint.setColor(0xCCFFFFFF);
    }

    /**
     * Starts the circle at (x, y), in screen coordinates.
     */
    public void startRipple(int x, int y) {
        stopAnimation();
        int[] location = new int[2];
        getLocationOnScreen(location);
        centerX = x - location[0];
        centerY = y - location[1];
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        float maxRadius = (float) Math.hypot(Math.max(centerX, w - centerX), Math.max(centerY, h - centerY));
        animator = ValueAnimator.ofFloat(0, maxRadius);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        radius = 0;
        invalidate();
    }

    /**
     * Stops the ripple and takes the view off its parent.
     */
    public void dismiss() {
        stopAnimation();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
