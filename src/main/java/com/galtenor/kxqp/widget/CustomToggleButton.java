/*
 * Draws a rounded track, green when on and grey when off, with a white knob at the right or left
 * end; toggleOn is the only state, and it changes only through setToggle, which repaints.
 */
package com.galtenor.kxqp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch. A tap (or toggle/performToggle) flips it and tells the listener; setToggle and
 * setToggleIndrect only set the state shown.
 */
public class CustomToggleButton extends View implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean toggleOn;
    private OnSwitchClickListener listener;

    public interface OnSwitchClickListener {
        void onSwitchClick(CustomToggleButton button, boolean toggleOn);
    }

    public CustomToggleButton(Context context) {
        this(context, null);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own click listener, so a tap runs performToggle.
        setOnClickListener(this);
    }

    public void setOnSwitchButtonClickListener(OnSwitchClickListener listener) {
        this.listener = listener;
    }

    public boolean isToggleOn() {
        return toggleOn;
    }

    /**
     * Does not call the listener, so code can set the state without causing a click reaction.
     */
    public void setToggle(boolean on) {
        toggleOn = on;
        invalidate();
    }

    public void setToggleIndrect(boolean on) {
        setToggle(on);
    }

    public void toggle() {
        performToggle();
    }

    public void performToggle() {
        setToggle(!toggleOn);
        if (listener != null) {
            // The listener gets the new state, after the flip.
            listener.onSwitchClick(this, toggleOn);
        }
    }

    @Override
    public void onClick(View v) {
        performToggle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp, which is 96 by 56 px at density 2; resolveSize lets an exact or
        // smaller limit from the parent win.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float radius = h / 2f;
        rect.set(0, 0, getWidth(), h);
        paint.setColor(toggleOn ? 0xff2ecc71 : 0xffbdbdbd);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(0xffffffff);
        float cx = toggleOn ? getWidth() - radius : radius;
        // The knob sits one radius in from its end and is 3 px smaller than half the track height,
        // which leaves a margin around it.
        canvas.drawCircle(cx, radius, radius - 3, paint);
    }
}
