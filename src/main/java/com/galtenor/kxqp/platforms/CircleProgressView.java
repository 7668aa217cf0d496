/*
 * Draws a circular progress ring. A blue full circle forms the track, and a white clockwise arc
 * from the top sweeps progress/maxProgress of 360 degrees. The percentage text can be drawn in the
 * centre. The drawing square uses the smaller side of the view, anchored at the top-left, and only
 * the two progress setters ask for a redraw.
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 描述：圆形进度条
 */
public class CircleProgressView extends View {

    // 进度值 0 - 100。
    private int maxProgress = 100;
    /**
     * Not clamped: a value above maxProgress sweeps past a full circle, and the text shows it as
     * it is.
     */
    private int progress = 0;
    // 空心边框宽度
    private int strokeWidth = 4;
    // 是否显示进度文字
    private boolean showText = true;

    RectF arcBounds = new RectF();
    Paint paint = new Paint();

    public CircleProgressView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // The smaller side keeps the ring round; a 200x120 view draws in a 120x120 square at the
        // top-left, not centred.
        if(width != height){
            width = Math.min(width, height);
            height = width;
        }
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(87, 135, 182));
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // The inset is half the stroke plus 8 px so the stroke is not clipped; with stroke 4 and a
        // 120 px side the bounds run from 10 to 110.
        arcBounds.left = strokeWidth/2 + 8;
        arcBounds.top = strokeWidth/2 + 8;
        arcBounds.right = width - strokeWidth/2 - 8;
        arcBounds.bottom = height- strokeWidth/2 - 8;
        // 画空圆
        // 从-90°圆最顶部顺时针360度
        canvas.drawArc(arcBounds, -90, 360, false, paint);

        paint.setColor(Color.WHITE);
        // 画进度圆弧
        canvas.drawArc(arcBounds, -90, (float)progress / maxProgress * 360, false, paint);

        if(showText){
            paint.setStrokeWidth(1);
            // 画文字
            String text = progress + "%";
            // Text size is a quarter of the side, and the baseline sits half the text size below
            // the centre; a 120 px side gives size 30 and baseline 75.
            int textHeight = height / 4;
            paint.setTextSize(textHeight);
            int textWidth = (int) paint.measureText(text, 0, text.length());
            // FILL makes the glyphs solid; the STROKE style and width are set again at the start
            // of every onDraw, because the paint is reused.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, width / 2 - textWidth / 2, height / 2 + textHeight / 2, paint);
        }
    }

    public int getMaxProgress(){
        return maxProgress;
    }

    /**
     * No redraw is requested here; a new maximum shows only on the next invalidate, and the same
     * holds for setShowText.
     */
    public void setMaxProgress(int maxProgress){
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress){
        this.progress = progress;
        // 主线程刷新view，子线程使用postInvalidate()
        invalidate();
    }

    public void setProgressInNonUiThread(int progress){
        this.progress = progress;
        postInvalidate();
    }

    public void setShowText(boolean showText){
        this.showText = showText;
    }
}
