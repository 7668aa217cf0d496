package com.galtenor.kxqp.ui.minify.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.GridView;

/**
 * Base of the home grids whose cells are dragged with a long press: a GridView that gives its
 * subclasses the screen position of a touch and resets the touch state when a finger goes down.
 */
public class MoveGradleView extends GridView {

    private long touchDownTime;

    public MoveGradleView(Context context) {
        super(context);
    }

    public MoveGradleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveGradleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called when a finger goes down: remembers the time and lets the parents intercept again,
     * since a drag that ended before may have forbidden it.
     */
    protected void onTouchDown() {
        touchDownTime = System.currentTimeMillis();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    public long getTouchDownTime() {
        return touchDownTime;
    }

    /**
     * The x of the touch on the screen, the position that a window of the drag image uses.
     */
    protected int getEventRawX(MotionEvent ev) {
        return (int) ev.getRawX();
    }

    /**
     * The y of the touch on the screen.
     */
    protected int getEventRawY(MotionEvent ev) {
        return (int) ev.getRawY();
    }
}
