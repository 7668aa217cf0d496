/*
 * Turns a horizontal scroller into a pager: each child of its single LinearLayout child is sized
 * to the screen width, so each child is one page. onInterceptTouchEvent records where a gesture
 * starts, and on release onTouchEvent picks the next, previous or nearest page. selectPage
 * restyles the optional tab views in items and posts the target offset to a Handler, which
 * smooth-scrolls there. currentPage is the shared state: onLayout restores it after a layout
 * change and getDisplayedChild reports it. When parentScrollView is set, it is told whether it may
 * intercept touches, so an outer scroller does not take page swipes.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout container;
    private int screenWidth;
    private int currentPage = 0;
    /**
     * Stays false until the first changed layout; while it is false, onMeasure resizes the pages,
     * so children added to the container after that keep their own widths.
     */
    private boolean laided = false;
    private int pageCount;
    /**
     * Optional outer scroller; while it is null, setParentScrollAble does nothing.
     */
    public HorizontalScrollView parentScrollView;
    private float touchDownX;
    private long touchDownTime;
    private float touchDownY;
    private String logTag = "MyHorizontalScrollView";
    private int halfScreenWidth;
    /**
     * Tab views matched to pages by index; they are used only when there is exactly one per page,
     * and each must be a TextView once a theme color above 0 is set.
     */
    public ArrayList<View> items = new ArrayList<>();
    /**
     * Set by selectPage: true when the requested page equals the current one.
     */
    private boolean pageChage;

    public MyHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Reads the full display width in pixels, not this view's width, so each page is one screen
     * wide even if this view is narrower.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    private void init(Context context) {
        screenWidth = getScreenWidth(context);
        halfScreenWidth = screenWidth / 2;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs only before the first changed layout and casts the first child to LinearLayout, so
        // that child must exist at the first measure; widths are set before super.onMeasure so
        // that the measure pass uses them.
        if (!this.laided) {
            //将所有的子控件大小都修改为屏幕大小
            this.container = ((LinearLayout) getChildAt(0));
            pageCount = container.getChildCount();
            for (int i = 0; i < this.container.getChildCount(); ++i) {
                ViewGroup.LayoutParams params = this.container.getChildAt(i).getLayoutParams();
                params.width = this.screenWidth;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Every changed layout puts the scroll back on the current page.
            this.scrollTo(currentPage * screenWidth, 0);
            // This flag is set only here, after the pages have been laid out at screen width,
            // which stops later resizing in onMeasure.
            this.laided = true;
        }
    }

    //Handle move event do not show other pages in one move
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_UP picks a page. A mainly horizontal release (|dx| > |dy|) within 800 ms
        // counts as a fling: scrolling past the current page's offset, or moving the finger
        // leftward, goes one page forward and stops at the last page; otherwise it goes one page
        // back and stops at 0.
        if ((ev.getAction() & ev.ACTION_MASK) == MotionEvent.ACTION_UP) {
            if (Math.abs(ev.getX() - touchDownX) > Math.abs(ev.getY() - touchDownY)) {
                if ((System.currentTimeMillis() - touchDownTime) < 800) {
                    if (getDisplayedChild() * screenWidth < getScrollX() || touchDownX > ev.getX()) {
                        //right
                        selectPage(currentPage + 1 == pageCount ? currentPage : currentPage + 1);
                    } else if (getDisplayedChild() * screenWidth > getScrollX() || touchDownX < ev.getX()) {
                        //left
                        selectPage(currentPage == 0 ? currentPage : currentPage - 1);
                    }
                } else {
                    // A slow drag snaps to the nearest page: with a 1080 px screen, scrollX 1700
                    // gives (1700+540)/1080 = 2 and scrollX 1500 gives 1.
                    selectPage((getScrollX() + halfScreenWidth) / screenWidth);
                }
                // Returning here keeps the superclass from ever seeing this horizontal release.
                return true;
            }
            // A mainly vertical release re-selects the current page, which scrolls back to its
            // offset, and the event is still passed to the superclass.
            selectPage(currentPage);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * msg.what carries the target scroll X in pixels, not a page index.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Build.VERSION.SDK_INT >= 3) {
                smoothScrollTo(msg.what, 0);
                if (pageChage) return;
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Re-selecting the same page still scrolls to it, which snaps a partial drag back into place.
     */
    private void selectPage(int select) {
        if (select != currentPage) {
            pageChage = false;
        } else {
            pageChage = true;
        }

        // 改变上面选中和未选中的tab
        if (items.size() == container.getChildCount()) {
            // A color value of 0 or below leaves the tab's text color unchanged and only its
            // selected state is set.
            for (int i = 0; i < items.size(); i++) {
                if (select == i) {
                    items.get(i).setSelected(true);
                    if (ThemeColors.selectedColor > 0){
                        ((TextView) items.get(i)).setTextColor(getContext().getResources().getColor(ThemeColors.selectedColor));
                    }
                } else {
                    items.get(i).setSelected(false);
                    if (ThemeColors.unselectedColor > 0){
                        ((TextView) items.get(i)).setTextColor(getContext().getResources().getColor(ThemeColors.unselectedColor));
                    }
                }
            }
        }

        currentPage = select;
        // Sends the pixel offset (page × screen width) through the handler, so the scroll runs on
        // a later message-loop pass instead of inside this call.
        handler.sendEmptyMessage(currentPage * screenWidth);
    }

    /**
     * On down, this method stores the start point and time and blocks the parent from
     * intercepting, so this view keeps the gesture.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch ((ev.getAction() & ev.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                setX_Y(ev);
                if (currentPage >= 0) setParentScrollAble(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // On the first page, a move to the right of the last stored point hands the
                // gesture to the parent, because there is no earlier page; any other move keeps
                // the parent out.
                if (getDisplayedChild() == 0 && ev.getX() > touchDownX) {
                    setParentScrollAble(true);
                    return false;
                }
                setParentScrollAble(false);
                // Each move overwrites touchDownX/Y with the latest point, so at release
                // onTouchEvent compares against the last intercepted move, not the real down
                // point.
                setX_Y(ev);
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void setX_Y(MotionEvent ev) {
        this.touchDownX = ev.getX();
        this.touchDownY = ev.getY();
    }

    /**
     * Returns the page selected last, which can differ from the scroll position during a drag.
     */
    public int getDisplayedChild() {
        return currentPage;
    }

    //Allow or forbid the parent to intercept touch events
    private void setParentScrollAble(boolean flag) {
        if (parentScrollView != null) {
            this.parentScrollView.
                    requestDisallowInterceptTouchEvent(!flag);
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
