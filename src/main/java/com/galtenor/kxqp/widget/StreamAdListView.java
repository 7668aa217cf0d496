/*
 * Lets a ListView nested in a MainScrollView, possibly inside a ViewPager, share vertical drags
 * with that outer scroll view. On each non-move event, dispatchTouchEvent finds the MainScrollView
 * and the ViewPager's parent. While a named view inside the scroll view still sits below
 * titleBarY, it moves the outer view itself with scrollTo and may fling it on release. Otherwise
 * the list scrolls, except for pull-downs at the list top. A mainly horizontal drag is released to
 * the ViewPager's parent once per gesture. onInterceptTouchEvent reads the move offsets stored
 * here, and AppConfig.streamTouching stays true from down until up or cancel.
 */
package com.galtenor.kxqp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.multiple.AnimationSetUtil;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.VmCapFlagBase;

public class StreamAdListView extends ListView {

    /**
     * At least 20 px: a scaled slop of 16 gives 20, and one of 24 stays 24.
     */
    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() > 20
            ? ViewConfiguration.get(getContext()).getScaledTouchSlop() : 20;

    public boolean enabled = true;
    float lastDisallowX;
    float lastDisallowY;
    float lastMoveY = 0;
    float moveDiffY, moveDiffX;
    boolean scrolling;
    float downRawX = 0;
    float downRawY = 0;
    float scrollYOnDown = 0;
    long upTime, downTime;
    private boolean inTitleBarZone;
    private MainScrollView mainScrollView;
    private ViewParent viewPagerParent;

    /**
     * Screen y compared with the named view's top to set inTitleBarZone; it is 0 until
     * setTitleBarY is called.
     */
    private int titleBarY = 0;

    public void setTitleBarY(int titleBarY){
        this.titleBarY = titleBarY;
    }

    public StreamAdListView(Context context) {
        this(context, null);
    }

    public StreamAdListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StreamAdListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(!enabled){
            return super.dispatchTouchEvent(ev);
        }

        // While that shared animation flag is set, every event is consumed and the list gets none.
        if(AnimationSetUtil.getInstance().handAnimating){
            return true;
        }

        int action = ev.getAction();
        // Parents are looked up on every action except move, and moves reuse the result of the
        // last lookup.
        if(action!=MotionEvent.ACTION_MOVE){
            viewPagerParent = null;
            //move 操作可以重用
            ViewParent parent = this;
            //查找 mainScrollView
            //同时记录 ViewPager 的父容器，用于控制横向滑动的拦截
            while(parent!=null){
                // Only the first ViewPager above the list is used, and its parent, not the pager,
                // receives the disallow calls.
                if(parent!=null && viewPagerParent==null && parent instanceof ViewPager){
                    viewPagerParent = parent.getParent();
                }
                parent = parent.getParent();
                if (parent != null && parent instanceof MainScrollView) {
                    break;
                }
            }
            if (parent != null && parent instanceof MainScrollView) {
                mainScrollView = (MainScrollView) parent;
            } else {
                mainScrollView = null;
                viewPagerParent = null;
            }
        }

        if(mainScrollView == null){
            return super.dispatchTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                AppConfig.streamTouching = true;
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                lastMoveY = ev.getRawY();
                // Set to -1000 so they differ from the down point and the horizontal hand-off can
                // fire at a later move. Once it fires, they equal the down point and it cannot
                // fire again in this gesture.
                lastDisallowX = -1 * 1000;
                lastDisallowY = -1 * 1000;
                if (viewPagerParent != null) {
                    viewPagerParent.requestDisallowInterceptTouchEvent(true);
                }
                // Both ancestors are told not to intercept, so the list sees the moves first and
                // decides the direction itself.
                mainScrollView.requestDisallowInterceptTouchEvent(true);
                scrollYOnDown = mainScrollView.getScrollY();
                moveDiffY = 0;
                moveDiffX = 0;
                scrolling = false;
                downTime = System.currentTimeMillis();
                inTitleBarZone = false;
                break;
            case MotionEvent.ACTION_UP:
                float upDiffY = ev.getRawY() - downRawY;
                float upDiffX = ev.getRawX() - downRawX;
                upTime = System.currentTimeMillis();
                long diffTime = upTime - downTime;
                double speedLimit = 0.8;
                // Pixels per millisecond over the whole gesture, from down to up.
                float initSpeed = Math.abs(upDiffY)/diffTime;
                Log.d("StreamAdListView", "diffTime = " + diffTime  + ", upDiffY = " + upDiffY + " ,speed = " + initSpeed + ", touchSlop = " + touchSlop);
                //非横向滑动、处于标题区域之下且滑动距离适中时，速度足够则交给scrollView惯性滚动
                if(!(Math.abs(upDiffX) - Math.abs(upDiffY) > 0) &&
                        inTitleBarZone && (Math.abs(upDiffY)>touchSlop/2) &&
                        Math.abs(upDiffY)<touchSlop * 25){

                    // Example with touchSlop 20: a 300 px upward drag in 200 ms is inside the 10
                    // to 500 px window, and its speed of 1.5 beats 0.8. fling then gets +3000,
                    // which increases the outer scrollY.
                    if(initSpeed > speedLimit){
                        int scrollDistance = (int) (initSpeed * 2000);
                        if(mainScrollView!=null){
                            mainScrollView.fling(upDiffY > 0 ? -scrollDistance : scrollDistance);
                        }
                    }
                }
                AppConfig.streamTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                //view pager 处理横向移动，这里是上下移动
                float currentY = ev.getRawY();
                moveDiffY = currentY - downRawY;
                moveDiffX = ev.getRawX() - downRawX;

                //列表是否已到顶部
                int firstVisibleIndex = getFirstVisiblePosition();
                boolean isTop = false;
                if(getChildAt(0) != null && firstVisibleIndex == 0 && getChildAt(0).getTop() == 0){
                    isTop = true;
                }

                //是否为横向滑动
                boolean absMoveYMoreThanX = Math.abs(moveDiffX) - Math.abs(moveDiffY) > touchSlop / 2
                        && lastDisallowX != downRawX
                        && lastDisallowY != downRawY;

                if (!scrolling && absMoveYMoreThanX){
                    //横向滑动不拦截
                    if (viewPagerParent != null) {
                        viewPagerParent.requestDisallowInterceptTouchEvent(false);
                    }
                    lastDisallowX = downRawX;
                    lastDisallowY = downRawY;
                    // Returning without calling super keeps this move from the list entirely.
                    return false;
                }

                //获取流布局在屏幕上的位置
                int[] location = new int[2];
                // Screen position of the view named fl_stream_new inside the scroll view. findView
                // must return a view here, because the result is used without a check.
                View streamHeaderView = (View) VmCapFlagBase.findView(
                        "fl_stream_new", mainScrollView);
                streamHeaderView.getLocationOnScreen(location);

                //流布局顶部是否仍在标题栏之下
                inTitleBarZone = location[1] > titleBarY;
                DebugLog.logDebug("StreamAdListView", "strack stream titleBarY " + titleBarY);

                // Inside the zone, a vertical move over half a slop starts scrolling; outside it,
                // vertical travel must exceed horizontal by a full slop.
                if(inTitleBarZone){
                    //更改滚动状态
                    if (Math.abs(moveDiffY)> touchSlop/2){
                        scrolling = true;
                    }
                }
                else{
                    scrolling = false;
                    //纵向移动明显大于横向时视为滑动
                    if (Math.abs(moveDiffY) - Math.abs(moveDiffX) > touchSlop){
                        scrolling = true;
                    }
                }

                //明确识别出滑动
                if(scrolling){

                    // From here on, moveDiffY is the offset since lastMoveY, not since the down
                    // point.
                    moveDiffY = currentY - lastMoveY;
                    if(inTitleBarZone){
                        //负-正
                        int scrollToY = (int) (-moveDiffY + scrollYOnDown);
                        // lastMoveY is not advanced in this branch, so the offset keeps growing
                        // from the last recorded point and the target is an absolute position. For
                        // example, scrollYOnDown 100 and a 30 px upward offset give scrollTo(0,
                        // 130).
                        mainScrollView.scrollTo(0, scrollToY);
                        return false; //如果拦截, 就执行不到onTouchEvent方法了
                    }

                    //下滑恢复
                    if (moveDiffY > 0 && isTop) { //往下拉
                        //负-正
                        int scrollToY = (int) (-moveDiffY + scrollYOnDown);
                        mainScrollView.scrollTo(0, scrollToY);
                        lastMoveY = currentY;
                        return false; //如果拦截, 就执行不到onTouchEvent方法了
                    }
                    else{
                        //否则更新起始滚动位置
                        scrollYOnDown = mainScrollView.getScrollY();
                    }
                }
                // Advanced on every move that reaches here, so the next scrolling delta is
                // measured from this point.
                lastMoveY = currentY;
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("StreamAdListView", "action_cancel");
                AppConfig.streamTouching = false;
                break;
            default:
                AppConfig.streamTouching = false;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    public interface ScrollStateListener {
        void onStateChanged(boolean scrolling);
    }

    /**
     * Reads offsets written by dispatchTouchEvent, which runs first and resets them to 0 on down.
     * A tap therefore never intercepts, but a drag past the slop takes the stream away from the
     * rows.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //滑动距离超过阈值时拦截
        return (Math.abs(moveDiffY) > touchSlop || Math.abs(moveDiffX) > touchSlop) ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
    }
}
