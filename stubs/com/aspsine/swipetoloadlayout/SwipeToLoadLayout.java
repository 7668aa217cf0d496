// Stand-in for the SwipeToLoadLayout library (com.aspsine.swipetoloadlayout), which no registry here
// serves: a container whose content (the child with id "swipe_target") may be pulled down; a pull past
// a threshold, while the content is scrolled to its top, starts refreshing and calls the listener.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeToLoadLayout extends FrameLayout {
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY;
    private boolean dragging;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing && onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
        if (!refreshing) {
            moveTarget(0);
        }
    }

    /**
     * This stub takes the last child as the pulled content, while the library looks up the child
     * with id swipe_target.
     */
    private View target() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int threshold() {
        return (int) (64 * getResources().getDisplayMetrics().density);
    }

    private void moveTarget(float offset) {
        View target = target();
        if (target != null) {
            target.setTranslationY(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = target();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && target != null && !target.canScrollVertically(-1)
                        && ev.getY() - downY > threshold() / 4) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pulled = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTarget(Math.max(0, pulled / 2));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                if (wasDragging && pulled / 2 >= threshold()) {
                    moveTarget(threshold());
                    setRefreshing(true);
                } else {
                    moveTarget(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
