/*
 * A ViewPager whose swipe paging can be switched off with setSlide. While off, both touch handlers
 * return false without calling the ViewPager versions, so drags neither move pages nor are taken
 * from child views.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomNullViewPager extends ViewPager {
    private boolean slideEnabled = true;// 是否允许滑动

    public CustomNullViewPager(Context context){
        this(context, null);
    }

    public CustomNullViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // True if page swipe gesture is allowed
    public void setSlide(boolean slide) {
        slideEnabled = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch stream with the children instead of claiming it for
        // paging.
        return slideEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slideEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return super.canScrollHorizontally(direction);
    }
}
