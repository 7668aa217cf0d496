package com.galtenor.kxqp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Memory bar of the task manager, 0 to 100: the first part, up to the cleanable share, is drawn in
 * the app's colour, the rest of the progress in the free-memory colour.
 */
public class TaskManagerProgress extends View {

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint freePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private float myMemory;

    public TaskManagerProgress(Context context) {
        this(context, null);
    }

    public TaskManagerProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(0xFFBDBDBD);
        myPaint.setColor(0xFF4CAF50);
        freePaint.setColor(0xFF2196F3);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setMyMemory(float percent) {
        this.myMemory = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, backPaint);
        float myEnd = Math.min(progress, myMemory) * w / 100f;
        canvas.drawRect(0, 0, myEnd, h, myPaint);
        if (progress > myMemory) {
            canvas.drawRect(myEnd, 0, progress * w / 100f, h, freePaint);
        }
    }
}
