/*
 * Fills a triangle whose base lies along one side of the bounds and whose tip sits at the middle
 * of the opposite side, drawn with one anti-aliased fill paint and rebuilt on each draw.
 */
package com.galtenor.kxqp.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * A solid triangle filling its bounds, its tip pointing to the given side (Gravity.TOP,
 * BOTTOM, LEFT or RIGHT): the arrow of a guide bubble or popup.
 */
public class TriangleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int gravity;

    public TriangleDrawable(int color, int gravity) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.gravity = gravity;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        Path path = new Path();
        // Only Gravity.BOTTOM, LEFT and RIGHT are matched; TOP and every other value, START and
        // END included, draw the tip pointing up.
        switch (gravity) {
            case Gravity.BOTTOM:
                // Example: bounds (0,0)-(20,10) with BOTTOM give the corners (0,0) and (20,0) and
                // the tip (10,10).
                path.moveTo(b.left, b.top);
                path.lineTo(b.right, b.top);
                path.lineTo(b.exactCenterX(), b.bottom);
                break;
            case Gravity.LEFT:
                path.moveTo(b.right, b.top);
                path.lineTo(b.right, b.bottom);
                path.lineTo(b.left, b.exactCenterY());
                break;
            case Gravity.RIGHT:
                path.moveTo(b.left, b.top);
                path.lineTo(b.left, b.bottom);
                path.lineTo(b.right, b.exactCenterY());
                break;
            default:
                path.moveTo(b.left, b.bottom);
                path.lineTo(b.right, b.bottom);
                path.lineTo(b.exactCenterX(), b.top);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the triangle and the anti-aliased
        // edges are transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
