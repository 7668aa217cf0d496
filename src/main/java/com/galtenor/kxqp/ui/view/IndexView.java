package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter bar beside an app list: "#" and A to Z from top to bottom. Touching or sliding over
 * it tells the listener the letter under the finger and its index (0 is "#"), and lifting the
 * finger tells it the bar was let go.
 */
public class IndexView extends View {

    public interface OnLetterChangeListener {
        void onLetterChanged(char s, int position);

        void onLetterReleased();
    }

    static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangeListener mListener;
    private int lastIndex = -1;

    public IndexView(Context context) {
        this(context, null);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setmListener(OnLetterChangeListener listener) {
        this.mListener = listener;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, cell * (i + 1) - cell / 4, paint);
        }
    }

    /**
     * The index of the letter at the given height, clamped to the bar.
     */
    int indexAt(float y) {
        if (getHeight() <= 0) {
            return 0;
        }
        int index = (int) (y / getHeight() * LETTERS.length);
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = indexAt(event.getY());
                if (index != lastIndex) {
                    lastIndex = index;
                    if (mListener != null) {
                        mListener.onLetterChanged(LETTERS[index], index);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastIndex = -1;
                if (mListener != null) {
                    mListener.onLetterReleased();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
