/*
 * Makes a WebView embedded deep in a ScrollView share vertical drags with it. dispatchTouchEvent
 * takes the ScrollView nine ancestors up and a container four ancestors up. While the ancestor six
 * levels up sits below the status bar, or while AppConfig.streamStatus is 0 and the finger pulls
 * down, it moves the ScrollView with scrollTo instead of the page, and on release it may fling the
 * ScrollView. A mainly horizontal drag is handed to the four-level container once per gesture.
 * onTouchEvent cancels drags that end in that zone and marks short taps in clickCandidate, and
 * onScrollChanged reports top, bottom or middle positions to scrollListener.
 */
package com.galtenor.kxqp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.util.DensityUtil;

public class StreamWebView extends WebView{

    public StreamWebView(Context context) {
        super(context);
    }

    public StreamWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface ScrollListener{
        void onScrolling(int l, int t, int oldl, int oldt);
        void onScrollTop(int l, int t, int oldl, int oldt);
        void onScrollBottom(int l, int t, int oldl, int oldt);
    }

    /**
     * Must be set through setOnScrollChangeListener before the page scrolls, because
     * onScrollChanged calls it without a null check.
     */
    public ScrollListener scrollListener;

    public boolean enabled = true;
    float downRawY = 0, downRawX = 0, lastMoveY = 0, scrollYOnDown = 0;
    float lastDisallowX, lastDisallowY, moveDiffY, moveDiffX;
    boolean scrolling;
    long upTime, downTime;
    private boolean inTitleBarZone;
    private ScrollView scrollView;

    /**
     * The system slop is used as it is, with no floor.
     */
    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Content height in CSS pixels times the zoom scale gives screen pixels, and being within
        // 1 px of height plus scrollY counts as the bottom. Example: 1000 x 2.0 = 2000, with
        // height 800 and scrollY 1200, is the bottom.
        float contentHeight = getContentHeight() * getScale();
        if(Math.abs(contentHeight - (getHeight() + getScrollY())) < 1){
            //等于底部的情况
            Log.d("StreamAdWebView", "已经处于底端");
            scrollListener.onScrollBottom(l, t, oldl, oldt);
        }
        else if(getScrollY() == 0){
            Log.d("StreamAdWebView", "已经处于顶端");
            scrollListener.onScrollTop(l, t, oldl, oldt);
        }
        else{
            scrollListener.onScrolling(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(ScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }

    long lastHideKeyboardTime = 0;

    private void hideKeyboard(View decorView){
        if(decorView == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) decorView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm == null){
            return;
        }
        // Allows at most one hide request per second, since this runs on every dispatched event.
        if(System.currentTimeMillis() - lastHideKeyboardTime > 1000){
            Log.d("StreamAdWebView", "imm = " + imm);
            lastHideKeyboardTime = System.currentTimeMillis();
            imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("StreamAdWebView", "dispatchTouchEvent = " + ev.getAction());
        hideKeyboard(this);

        if(!enabled){
            return super.dispatchTouchEvent(ev);
        }

        //逐级判空后获取外层ScrollView和内容容器
        ViewParent activityRoot = getParent();
        ViewParent parentParent = null;
        ViewParent contentRoot = null;
        // The chain checks the first eight ancestors. The ninth may still be null, and the
        // instanceof test below then falls back to normal dispatch.
        if (((activityRoot != null)
                && (getParent().getParent() != null)
                && (getParent().getParent().getParent() != null)
                && (getParent().getParent().getParent().getParent() != null)
                && (getParent().getParent().getParent().getParent().getParent() != null)
                && (getParent().getParent().getParent().getParent().getParent().getParent() != null)
                && (getParent().getParent().getParent().getParent().getParent().getParent().getParent() != null)
                && (getParent().getParent().getParent().getParent().getParent().getParent().getParent().getParent() != null))) {
            parentParent = getParent().getParent().getParent().getParent().getParent().getParent().getParent().getParent().getParent();
            // contentRoot is the fourth ancestor, which receives the horizontal hand-off.
            contentRoot = getParent().getParent().getParent().getParent();
        } else {
            return super.dispatchTouchEvent(ev);
        }

        Log.d("StreamAdWebView", "realParent = " + parentParent + ", value = " + (parentParent instanceof MainScrollView));
        // Any ScrollView qualifies here, even though the log reports whether it is a
        // MainScrollView.
        if(parentParent != null && parentParent instanceof ScrollView){
            scrollView = (ScrollView) parentParent;
        }
        else{
            return super.dispatchTouchEvent(ev);
        }

        int action = ev.getAction();
        Log.d("StreamAdWebView", "action = " + action);
        switch (action){
            case MotionEvent.ACTION_SCROLL:
                break;
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                lastMoveY = ev.getRawY();
                downRawY = ev.getRawY();
                // Set to -1000 so the horizontal hand-off can fire once. Afterwards lastDisallowX
                // equals downRawX, so it cannot fire again this gesture.
                lastDisallowX = -1 * 1000;
                lastDisallowY = -1 * 1000;
                contentRoot.requestDisallowInterceptTouchEvent(true);
                parentParent.requestDisallowInterceptTouchEvent(true);
                scrollYOnDown = scrollView.getScrollY();
                moveDiffY = 0;
                moveDiffX = 0;
                scrolling = false;
                downTime = System.currentTimeMillis();
                inTitleBarZone = false;
                break;
            case MotionEvent.ACTION_UP:
                // lastMoveY is set only on down, so this is the total vertical travel of the
                // gesture.
                float upDiffY = ev.getRawY() - lastMoveY;
                upTime = System.currentTimeMillis();
                long diffTime = upTime - downTime;
                float initSpeed = Math.abs(upDiffY)/diffTime;
                Log.d("StreamAdWebView", "diffTime = " + diffTime  + ", upDiffY = " + upDiffY + " ,speed = " + initSpeed);

                // A fling needs streamStatus 0, more than a slop of travel and a speed over 0.5 px
                // per ms. Example: 200 px up in 100 ms gives speed 2.0 and fling(+4000).
                float speedLimit = 0.5f;

                //状态为0且滑动距离、速度足够时，交给scrollView惯性滚动
                if(AppConfig.streamStatus == 0 &&
                        Math.abs(upDiffY) > touchSlop &&
                        initSpeed > speedLimit){

                    int scrollDistance = (int) (initSpeed * 2000);
                    Log.d("StreamAdWebView", "distance = " + scrollDistance);
                    if(scrollView!=null){
                        scrollView.fling(upDiffY > 0 ? -scrollDistance : scrollDistance);
                    }
                }
                if(parentParent != null){
                    // Only the ScrollView gets its interception back here; contentRoot is released
                    // only on the horizontal path.
                    parentParent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = ev.getRawY();
                // This is also the total travel since down, because lastMoveY never changes after
                // down.
                moveDiffY = currentY - lastMoveY;
                moveDiffX = ev.getRawX() - downRawX;

                boolean absMoveYMoreThanX = Math.abs(moveDiffX) - Math.abs(moveDiffY) > touchSlop
                        && lastDisallowX != downRawX
                        && lastDisallowY != lastMoveY;

                //横向滑动时交给父容器处理
                if(!scrolling && absMoveYMoreThanX){

                    // The four-level container may intercept again, while the event still reaches
                    // the WebView through super.
                    contentRoot.requestDisallowInterceptTouchEvent(false);
                    lastDisallowX = downRawX;
                    lastDisallowY = lastMoveY;
                    // Rebased so that later vertical offsets start from the point of the hand-off.
                    downRawY = currentY;
                    return super.dispatchTouchEvent(ev);
                }

                // scrolling is read only to block the horizontal hand-off for the rest of the
                // gesture.
                if(Math.abs(moveDiffY)>touchSlop){
                    scrolling = true;
                }

                int[] location = new int[2];
                // The sixth ancestor is measured on screen. Its top lying below the status bar
                // height sets inTitleBarZone, which onTouchEvent also reads.
                View streamHeaderView = (View) getParent().getParent().getParent().getParent().getParent().getParent();
                streamHeaderView.getLocationOnScreen(location);

                inTitleBarZone = location[1] > DensityUtil.getStatusBarHeight(getContext());

                boolean isTop = AppConfig.streamStatus == 0;

                // Offset from downRawY, which the other branches rebase on every move, so outside
                // the zone this is a per-move delta.
                moveDiffY = currentY - downRawY;

                Log.d("StreamAdWebView", "diffY = " + moveDiffY + ", status = " + AppConfig.streamStatus  + ", locationResult = " +
                        inTitleBarZone + ", scrollView Y = " + scrollView.getScrollY());
                if(inTitleBarZone){
                    //负-正
                    int scrollToY = (int) (-moveDiffY + scrollYOnDown);
                    // downRawY is not rebased here, so the offset grows and the target is
                    // absolute. For example, scrollYOnDown 300, downRawY 500 and current 460 give
                    // scrollTo(0, 340).
                    scrollView.scrollTo(0, scrollToY);
                    return false; //如果拦截, 就执行不到onTouchEvent方法了
                }

                if (moveDiffY > 0 && isTop) { //往下拉
                    //负-正
                    int scrollToY = (int) (-moveDiffY + scrollYOnDown);
                    Log.d("StreamAdWebView", "2y = " + scrollToY);

                    scrollView.scrollTo(0, scrollToY);
                    downRawY = currentY;
                    return false; //如果拦截, 就执行不到onTouchEvent方法了
                }
                else{
                    // The ScrollView did not move here, so its current position becomes the new
                    // base.
                    scrollYOnDown = scrollView.getScrollY();
                    downRawY = currentY;
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * True after an up that stayed within the slop on both axes, and reset on each down.
     */
    public boolean clickCandidate = false;

    int downX = 0;
    int downY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        Log.d("StreamAdWebView", "onTouchEvent = " + action + ", locationResult = " + inTitleBarZone);
        switch (action){
            case MotionEvent.ACTION_DOWN:
                clickCandidate = false;
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();

                break;
            case MotionEvent.ACTION_UP:
                //判定点击操作
                int diffY = (int)event.getRawY() - downY;
                int diffX = (int)event.getRawX() - downX;
                Log.d("StreamAdWebView", "diffX = " + diffX + ", diffY = " + diffY + ", locationResult = " + inTitleBarZone);
                // A move strictly under touchSlop on both axes counts as a tap. Exactly touchSlop
                // on one axis, with the other under it, is neither a tap nor a drag.
                if(Math.abs(diffX) < touchSlop && Math.abs(diffY) < touchSlop){
                    clickCandidate = true;
                }
                if(Math.abs(diffX) > touchSlop || Math.abs(diffY) > touchSlop){
                    //拖动判定为 cancel
                    if(inTitleBarZone){
                        // The event is changed in place to a cancel, so the WebView drops the
                        // press instead of treating it as a click, and false is returned.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(event);
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
