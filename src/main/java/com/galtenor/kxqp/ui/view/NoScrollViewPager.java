package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.galtenor.app.AppConfig;

/**
 * A ViewPager whose swipe paging can be disabled.
 */
public class NoScrollViewPager extends ViewPager {
	// true if the page can not scroll
	private boolean noScroll = false;
	
	public NoScrollViewPager(Context context) {
		super(context);
	}
	
	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Swiping is intercepted only when it is not disabled locally and the global
		// scrollLockState is -1. Any other value blocks paging for every instance.
		if (!noScroll && AppConfig.scrollLockState == -1)
			return super.onInterceptTouchEvent(ev);
		else 
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!noScroll && AppConfig.scrollLockState == -1)
			return super.onTouchEvent(ev);
		else
			return false;
	}
}
