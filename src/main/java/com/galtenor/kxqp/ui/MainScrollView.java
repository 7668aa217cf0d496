/*
 * A ScrollView for the main screen that reports edge hits and scroll offsets to listeners. It
 * swallows moves while a drag or a hand animation runs, and it stops intercepting touches in drag
 * mode or while a popup shows. In delete mode, a touch-down broadcasts a package-scoped action
 * instead of scrolling. It can animate to a scroll position and then tell a finish listener
 * whether the move was a return. Two boolean flags notify registered state listeners only when
 * their value changes. The centre grid is found by resource name on the first draw after it
 * exists.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.ui.minify.view.OuterGridView;
import com.galtenor.kxqp.ui.multiple.AnimationSetUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainScrollView extends ScrollView {
	public ScrollListener scrollListener;
	public EdgeListener edgeListener;
	private boolean atTop;
	private boolean atBottom;
	private Context context;
	private boolean deleMode;
	private MyGridView gridView;
	private int downX;
	private int downY;
	private int moveX;
	private int moveY;
	// 中间区域
	private OuterGridView centerGrid;
	private AnimationFinishListener animateListener = null;
	private int curTouchSlop = 0;
	private List<ScrollStateListener> stateListeners;
	private boolean streamState = false;
	private boolean intercept = false;
	public interface AnimationFinishListener {
		public void onAnimationFinish(boolean isBack);
	}


	public MainScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		int recommendTouch = 6;
		// The slop used to cancel drags is capped at 6 pixels; for example, a device slop of 16
		// becomes 6, and a slop of 4 stays 4.
		curTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() <= recommendTouch ?
				ViewConfiguration.get(context).getScaledTouchSlop() : recommendTouch;
	}

	public MainScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MainScrollView(Context context) {
		this(context, null);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The lookup repeats on every draw until the view is found, so a layout that inflates the
		// grid later still gets picked up.
		if(centerGrid == null) {
			int newCenterId = context.getResources().getIdentifier("new_center", "id", context.getPackageName());
			if(newCenterId > 0) {
				centerGrid = (OuterGridView) findViewById(newCenterId);
			}
		}
	}

	public void setView(View view) {
		gridView = (MyGridView) view;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
			downY = (int) ev.getY();
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			moveX = (int) ev.getX();
			moveY = (int) ev.getY();
			// Only a diagonal move beyond the slop on both axes cancels the centre grid's pending
			// drag; with slop 6, a move of 10 vertically and 3 horizontally does not.
			if (Math.abs(moveY - downY) > curTouchSlop) {
				if (Math.abs(moveX - downX) > curTouchSlop) {
					if(centerGrid != null && centerGrid.getVisibility() == View.VISIBLE) {
						centerGrid.cancelPendingDrag();
					}
				}
			}
		}
		// Returning true on down keeps this view as the target for the rest of the gesture without
		// starting ScrollView's own handling of the down.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && deleMode) {
			String action = this.context.getPackageName() + ".action.dele";
			Intent intent = new Intent(action);
			context.sendBroadcast(intent);
			// 处于删除模式拦截掉,不传递up
			return true;
		} else {
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		AnimationSetUtil util = AnimationSetUtil.getInstance();

		// Events whose acting pointer is not the first one are dropped, which ignores secondary
		// fingers.
		if (ev.getPointerId(ev.getActionIndex()) > 0) {
			return false;
		}
		// Moves are consumed before reaching the scroll logic or the children while a drag or a
		// hand animation runs.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && (AppConfig.isDragging || util.handAnimating)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	public void setDeleState(boolean deleState) {
		this.deleMode = deleState;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!AppConfig.isDragMode && !AppConfig.isPopupShowing) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View d = getChildAt(0);
		if (d == null) {
			return;
		}
		// For example, a child bottom of 2000 with height 800 and scrollY 1200 gives 0, which
		// means the bottom is reached. Both flags are reset first, so at most one holds, and the
		// bottom wins when the content exactly fits the view.
		int offset = d.getBottom() - (getHeight() + getScrollY());// 计算垂直方向滚动的偏移量
		atBottom = false;
		atTop = false;
		if (offset == 0) {// 已经滚动到最下面了
			atBottom = true;
			if (edgeListener != null) {
				edgeListener.onReachBottom();
			}
		} else if (getScrollY() == 0) {// 已经移动到顶部
			atTop = true;
			if (edgeListener != null) {
				edgeListener.onReachTop();
			}
		}

		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	public interface EdgeListener {
		public void onReachBottom();

		public void onReachTop();
	}

	public interface ScrollListener {
		public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl,
				int oldt);
	}
	
	public void animateScrollTo(int l , int y) {
		animateScrollTo(l, y, true);
	}

	public void animateScrollTo(int l , int y, boolean isBack) {
		// Each animator drives the scrollX and scrollY properties from their current values to the
		// targets, with both running over 600 ms.
		ObjectAnimator scrollXAnimator = ObjectAnimator.ofInt(this, "scrollX", new int[]{l});
		ObjectAnimator scrollYAnimator = ObjectAnimator.ofInt(this, "scrollY", new int[]{y});
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(600);
		animatorSet.playTogether(scrollXAnimator, scrollYAnimator);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(animateListener != null) {
					animateListener.onAnimationFinish(isBack);
				}
			}
		});
		animatorSet.start();
	}

	public void setAnimationFinish(AnimationFinishListener animateLt) {
		this.animateListener = animateLt;
	}
	
	/**
	 * 方法描述:设置当前层级状态
	 */
	public void setStreamState(boolean state) {
		// Listeners hear only real changes. Null entries are removed through the iterator during
		// notification, which avoids a ConcurrentModificationException.
		if(state != streamState) {
			streamState = state;
			if(stateListeners != null) {
				Iterator<ScrollStateListener> iterator = stateListeners.iterator();
				while(iterator.hasNext()) {
					ScrollStateListener listener = iterator.next();
					if(listener == null) {
						iterator.remove();
						continue;
					}
					listener.onStreamStateChanged(state);
				}
			}
		}
	}

	public void setIntercept(boolean intercept) {
		if(intercept != this.intercept) {
			this.intercept = intercept;
			if(stateListeners != null) {
				Iterator<ScrollStateListener> iterator = stateListeners.iterator();
				while(iterator.hasNext()) {
					ScrollStateListener listener = iterator.next();
					if(listener == null) {
						iterator.remove();
						continue;
					}
					listener.onInterceptChanged(intercept);
				}
			}
		}
	}

	/**
	 * 方法描述:添加状态变化的监听
	 */
	public void addStateListener(ScrollStateListener listener) {
		// The list is created on first use, and a listener already present is not added again.
		if(stateListeners == null) {
			stateListeners = new ArrayList<ScrollStateListener>();
		}
		if(!stateListeners.contains(listener)) {
			stateListeners.add(listener);
		}
	}
	
	/**
	 * 类描述:滑动状态相关
	 */
	public interface ScrollStateListener {
		public void onStreamStateChanged(boolean streamState);
		public void onInterceptChanged(boolean intercept);
	}

}
