/*
 * Draws a grey pill-shaped track, a blue fill from the left edge sized by progress, and the black
 * percentage centred over both; setProgress clamps and repaints, while setHeight changes only the
 * layout height.
 */
package com.galtenor.kxqp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Horizontal progress bar for a transfer, 0 to 100, with the percentage written in it.
 */
public class CustomProgressGzp extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private long progress;

    public CustomProgressGzp(Context context) {
        this(context, null);
    }

    public CustomProgressGzp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(long progress) {
        // Clamped so the fill never passes the track: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public long getProgress() {
        return progress;
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            // Before the view has layout params, full width is assumed along with the requested
            // height.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(0xffdddddd);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The same rect is shortened for the fill after the track is drawn: width 200 at 30
        // percent gives right 60.
        rect.right = getWidth() * progress / 100f;
        paint.setColor(0xff2c9cf2);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent centres the glyphs vertically: ascent -14 and
        // descent 4 put the baseline 5 px below the middle.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
