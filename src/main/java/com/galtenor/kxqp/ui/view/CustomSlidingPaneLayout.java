/*
 * Restricts pane dragging to gestures that start at the left edge. The down x is recorded, and any
 * later move that began farther right than the system edge slop reaches the base layout as a
 * cancel, so only edge-started drags are intercepted.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public class CustomSlidingPaneLayout extends SlidingPaneLayout {

    /** 记录ActionDown的x坐标 */
    private float downX;
    /** 定义一个从系统中获取的从边缘到可以开始滑动的最小距离的系统常量 */
    private int edgeSlop;

    public CustomSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 获取系统常量
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()){

            case MotionEvent.ACTION_DOWN:
                //记录按下时的x坐标
                downX=ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                //如果从最左边开始滑动，返回true
                if(downX <= edgeSlop){
                    return true;
                }else {
                    // A copy is passed with its action changed to cancel, so the base class treats
                    // the gesture as ended rather than starting a pane drag from mid-screen.
                    MotionEvent newEvent = MotionEvent.obtain(ev);
                    newEvent.setAction(MotionEvent.ACTION_CANCEL);
                    return super.onInterceptTouchEvent(newEvent);
                }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
