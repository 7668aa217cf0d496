/*
 * Draws a blurred shadow for a transparent rectangle that covers the whole view. onSizeChanged
 * records the rectangle in local coordinates, and onDraw paints it with a shadow layer, so drawing
 * relies on a size having been set first.
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 在自身区域绘制一层向下偏移阴影的 View
 */
public class ShadowView extends View {

    private Paint shadowPaint;
    private Rect shadowBounds;

    public ShadowView(Context context) {
        super(context);
        initPaint();
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        // Paint shadow layers on shapes only render in a software layer on older
        // hardware-accelerated Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        shadowPaint = new Paint();
        // The fill is transparent, so the rectangle itself adds no visible colour.
        shadowPaint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = getWidth();
        int height =  getHeight();

        // Bounds are in local coordinates, like the canvas, so the position in the parent (getTop)
        // does not move the rectangle inside the view.
        shadowBounds = new Rect(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The shadow has blur radius 10, is offset 10 px downward with no horizontal shift, and
        // uses low-alpha black. It is set again on every draw.
        shadowPaint.setShadowLayer(10F, 0.0f, 10.0f, Color.parseColor("#1a000000"));

        canvas.drawRect(shadowBounds, shadowPaint);
    }

}
