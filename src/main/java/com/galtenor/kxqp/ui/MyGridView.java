/*
 * Turns a grid of app shortcut icons, placed inside an outer scroll view, into a drag-to-reorder
 * grid that also draws divider lines between cells. A press on an app cell snapshots it to a
 * bitmap and arms a one-second long-press timer; when the timer fires, a floating mirror of the
 * cell is added to the window and follows the finger. While the mirror moves, neighbouring cells
 * slide with translate animations, the adapter order is swapped, and the outer scroll view
 * auto-scrolls near the screen edges. Releasing removes the mirror and stores the new order, with
 * indices shifted past the adapter's leading extra cells. initWithColumns or init must run before
 * drawing or touch handling, because they create the line paint and fetch the system services.
 */
package com.galtenor.kxqp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.callback.SimpleCallback;
import com.galtenor.kxqp.ui.minify.view.MoveGradleView;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.List;

public class MyGridView extends MoveGradleView{

    private Context context;
    int splitLineColor = 0;// 分割线的颜色
    /**
     * Gates every logDebug call; while true, each message is written to the debug log under the
     * class tag.
     */
    private boolean LOG_ENABLE = true;

    private static final String tag = "MyGridView";

    /**
     * 拖动icon的镜像
     */
    private Bitmap dragBitmap;

    private int downX;// 按下的x坐标

    private int downY;// 按下的y坐标

    private int touchRawX;// 按下时的原始x坐标

    private int touchRawY;// 按下时的原始y坐标

    private int statusBarHeight;// 状态栏的高度

    /**
     * 点击选中的位置
     */
    private int downPosition;

    private int firstPosition;// 第一次选中的位置

    private int screenHeight = 0;// 可见屏幕的高度

    private int screenWidth = 0;// 可见屏幕的宽度

    private ImageView dragImageView; // 随着你移动item的镜像

    private int dragPosition;// 拖拽位置

    private int tempPosition;// 滑动过程中的临时位置

    private View dragItemView;// 被拖动的view

    private Handler scrollHandler = new Handler(Looper.getMainLooper());// 这个用来处理屏幕滚动的handle

    private Vibrator vibrator;// 手机震动

    private WindowManager windowManager;// windows窗口控制类

    private WindowManager.LayoutParams dragLayoutParams;// 用于控制拖动item的镜像的位置

    private int downScrollBorder;// 屏幕高度的3/4处

    private int upScrollBorder;// 屏幕高度的1/4处

    private List<GaltenorAppInfo> appInfoList;

    private AppShortcutGridAdapter shortcutAdapter;

    private MainScrollView scrollView;

    private Animation settleAnimation;

    private String animationTag;

    private int columnCount;

    private boolean scrolledToTop = false;

    /**
     * Stroke change per animation tick, in pixels, converted from defaultStroke dp in
     * initWithColumns.
     */
    private float strokeStep = 0;

    /**
     * Current divider width, stepped by strokeHandler between minStrokeWidth and maxStrokeWidth.
     */
    private float strokeWidth = 2;

    private final float defaultMinStroke = 2;

    private final float defaultMaxStroke = 8;

    private final float defaultStroke = 2;

    private float minStrokeWidth;

    private float maxStrokeWidth;

    private Paint linePaint = null;//line paint

    /**
     * Called on every onDraw pass, not just once.
     */
    private SimpleCallback guideListener;

    public MyGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyGridView(Context context) {
        this(context, null);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(Context context) {
        // Uses three columns by default; use initWithColumns for any other count.
        initWithColumns(context, 3);
    }

    public void initWithColumns(Context context, int columnCount) {
        this.context = context;
        // Stroke limits are given in dp and converted to pixels here, so the divider pulses from
        // 2dp up to 8dp in 2dp steps.
        strokeStep = DensityUtil.dip2px(context, defaultStroke);
        minStrokeWidth = DensityUtil.dip2px(context, defaultMinStroke);
        maxStrokeWidth = DensityUtil.dip2px(context, defaultMaxStroke);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);

        setNumColumns(columnCount);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Screen size comes as a "width,height" string: index 1 is parsed as the height and index
        // 0 as the width. If anything throws, the failure is only logged and the sizes keep their
        // previous values, 0 on first init.
        try {
            statusBarHeight = DensityUtil.getStatusBarHeight(context);//状态栏高度
            screenHeight = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[1]);
            screenWidth = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[0]);
        } catch (Exception e) {

            logDebug("e" + e);
        }

        int scrollColor = R.color.priv_main_color_bg;
        // The divider colour defaults to the main background colour resource; setSpliteLineColor
        // can replace it later.
        splitLineColor = getContext().getResources().getColor(scrollColor);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with an AT_MOST height too large to bind, so the grid reports the full height
        // of all rows instead of scrolling itself, and the outer scroll view does the scrolling.
        // Shifting right by 2 keeps the size inside the bits a MeasureSpec reserves for size.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // Measuring happens often, so bindAdapter is retried until the adapter, the list and the
        // scroll view are all cached.
        bindAdapter();
    }

    public void updateContext(Context context) {
        this.context = context;
        // Clearing the flag makes the next onDraw scroll the parent back to the top once again.
        scrolledToTop = false;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setSpliteLineColor(int color) {
        this.splitLineColor = color;
    }

    /** 注册数据源 */
    private void bindAdapter() {
        // The two branches are exclusive: the first pass only caches the adapter, and the app list
        // is taken on a later pass. It is fetched once and not refreshed afterwards.
        if (shortcutAdapter != null) {
            if (appInfoList == null) {
                appInfoList = shortcutAdapter.getAppInfoList();
            }
        } else {
            shortcutAdapter = (AppShortcutGridAdapter) getAdapter();
        }

        if (scrollView == null) {
            //父控件
            scrollView = MainFragment.mainScrollView;
        }
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
            // Until the first draw sets scrolledToTop, every layout pass resets the outer scroll
            // view to the top. Any exception thrown by layout is logged and swallowed.
            if (scrollView != null) {
                if (!(scrolledToTop)) {
                    scrollView.scrollTo(0, 0);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "onLayout: " + e.getMessage());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the first draw after init or updateContext performs this scroll-to-top, because the
        // flag is set before scrolling.
        if (scrollView != null) {
            if (!(scrolledToTop)) {
                scrolledToTop = true;
                scrollView.scrollTo(0, 0);
            }
        }

        if (guideListener != null) {
            guideListener.onAction();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the dividers paint over them.
        super.dispatchDraw(canvas);
        int childCount = getChildCount();
        if (childCount <= 0) {
            return;
        }
        View childView = getChildAt(0);
        if (childView != null) {
            if (childView.getWidth() != 0) {
                // The column count is derived from the drawn widths, e.g. a 1080px grid with 360px
                // cells gives 3. If the first child's width is 0, the value from an earlier draw
                // is kept.
                columnCount = getWidth() / childView.getWidth();
            }
        } else {//优先判断这里，避免报错
            return;
        }
        if (columnCount == 0) {
            return;
        }
        linePaint.setColor(splitLineColor);
        // Equivalent to backKeyDeleteEnabled || deleteState: either delete mode makes the dividers
        // grow toward the maximum width, otherwise they shrink back.
        boolean needRefresh = (MainActivity.backKeyDeleteEnabled
                || (deleteState && !MainActivity.backKeyDeleteEnabled));
        // Each draw posts a 10 ms message that changes the width by one step and invalidates,
        // which draws again. The loop repeats until the limit is passed, e.g. min 2dp grows to 4,
        // 6, then 8dp across three ticks. When shrinking ends, the width is clamped exactly to the
        // minimum.
        if (needRefresh) {
            if (strokeWidth < maxStrokeWidth) {
                strokeHandler.sendEmptyMessageDelayed(0, 10);
            }
        } else {
            if (strokeWidth > minStrokeWidth) {
                strokeHandler.sendEmptyMessageDelayed(1, 10);
            } else {
                linePaint.setStrokeWidth(minStrokeWidth);
                strokeWidth = minStrokeWidth;
            }
        }

        // For 7 children in 3 columns: indices 2 and 5 end a row and get only a bottom line. Index
        // 6 lies in the short last row (6+1 > 7-1) and gets only a right edge. All others get a
        // right edge and a bottom line.
        for (int index = 0; index < childCount; index++) {
            childView = getChildAt(index);
            if (childView != null) {
                if ((index + 1)
                        % columnCount == 0) {// 末尾
                    canvas.drawLine(childView.getLeft(), childView.getBottom(), childView.getRight(),
                            childView.getBottom(), linePaint);
                } else if ((index + 1) > (childCount - (childCount % columnCount))) {
                    canvas.drawLine(childView.getRight(), childView.getTop(), childView.getRight(),
                            childView.getBottom(), linePaint);
                } else {
                    canvas.drawLine(childView.getRight(), childView.getTop(), childView.getRight(),
                            childView.getBottom(), linePaint);
                    canvas.drawLine(childView.getLeft(), childView.getBottom(), childView.getRight(),
                            childView.getBottom(), linePaint);
                }
            }
        }
        // Empty cells in a short last row still get vertical lines. With 7 children in 3 columns,
        // two lines are drawn at the last child's right edge and one cell width further right.
        if (childCount % columnCount != 0) {
            for (int index = 0; index < columnCount - (childCount % columnCount); index++) {
                View lastChild = getChildAt(childCount - 1);
                if (lastChild != null) {
                    canvas.drawLine(lastChild.getRight() + lastChild.getWidth() * index, lastChild.getTop(),
                            lastChild.getRight() + lastChild.getWidth() * index, lastChild.getBottom(),
                            linePaint);
                }
            }
        }
    }

    /**
     * Set from outside and read in dispatchDraw to keep the dividers at their wide delete-mode
     * width.
     */
    private boolean deleteState;

    public void setDeleState(boolean deleState) {
        this.deleteState = deleState;
    }

    /**
     * Runs on the main thread. Message 0 widens the stroke by strokeStep and message 1 narrows it,
     * and each invalidates so dispatchDraw decides whether to post the next step.
     */
    Handler strokeHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    strokeWidth += strokeStep;
                    linePaint.setStrokeWidth(strokeWidth);
                    invalidate();
                    break;
                }
                case 1: {
                    strokeWidth -= strokeStep;
                    linePaint.setStrokeWidth(strokeWidth);
                    invalidate();
                    break;
                }
            }
        }
    };

    /**
     * Milliseconds a press must last on an app cell before dragging starts.
     */
    private long longPressDelay = 1000;

    // 是否正在拖动
    private boolean dragging = false;

    private int startRawY;

    private int moveX;

    private int moveY;

    private int moveRawX;

    private int moveRawY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Custom drag handling applies only when AppConfig.touchMode is 0; any other mode gets
        // plain GridView touch behaviour.
        if(AppConfig.touchMode!=0){
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {

            // gridTouching is raised only when a parent scroll view is known, and lowered again on
            // ACTION_UP under the same condition.
            case MotionEvent.ACTION_DOWN:{
                if(scrollView!=null){
                    AppConfig.gridTouching=true;
                }
                onTouchDown();
                touchActive=true;
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                touchRawX=getRawTouchX(ev);
                touchRawY=getRawTouchY(ev);
                startRawY=touchRawY;

                // Local coordinates locate the cell, while raw screen coordinates are kept for
                // placing the floating mirror and for auto-scroll.
                downPosition = pointToPosition(downX, downY);
                logDebug("create bitmap " + isValidPosition(downPosition));

                // Only app cells can start a drag; the adapter's leading extra cells and positions
                // past the app list are rejected by isValidPosition.
                if(downPosition != GridView.INVALID_POSITION && isValidPosition(downPosition)){
                    // 拿到item
                    dragItemView = getChildAt(downPosition - getFirstVisiblePosition());
                    if (dragItemView == null) {
                        return true;
                    }
                    // Removing first ensures only one long-press timer is pending per press.
                    scrollHandler.removeCallbacks(longPressRunnable);
                    scrollHandler.postDelayed(longPressRunnable, longPressDelay);

                    itemWidth = dragItemView.getRight() - dragItemView.getLeft();
                    itemHeight = dragItemView.getBottom() - dragItemView.getTop();
                    // 记录下y的坐标距离item上边的距离
                    itemOffsetY = downY - dragItemView.getTop();
                    itemOffsetX = downX - dragItemView.getLeft();

                    // Auto-scroll zones are the top and bottom quarters of the screen, e.g. a
                    // 1920px height gives borders at 480 and 1440.
                    if (scrollView != null) {
                        downScrollBorder = screenHeight * 3 / 4;
                        upScrollBorder = screenHeight / 4;
                    }
                    ViewGroup viewGroup = ((ViewGroup) dragItemView);
                    // The cell's root_relative child is snapshotted into a fresh bitmap copy, so
                    // the drawing cache can be released right away.
                    if (R.id.root_relative > 0) {
                        View itemView = viewGroup.findViewById(R.id.root_relative);
                        itemView.destroyDrawingCache();
                        itemView.setDrawingCacheEnabled(true);
                        itemView.buildDrawingCache();
                        dragBitmap = Bitmap.createBitmap(itemView.getDrawingCache());
                        itemView.setDrawingCacheEnabled(false);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:{
                if(scrollView!=null){
                    AppConfig.gridTouching=false;
                }
                touchActive=false;
                // 由于按下事件后1s会触发长按拖动，无论何时，只要手指抬起，则该延时回调适用移除掉
                scrollHandler.removeCallbacks(longPressRunnable);
                scrollHandler.removeCallbacks(autoScrollRunnable);
                // Release goes straight to onTouchEvent, which ends an active drag or falls back
                // to normal GridView handling.
                return onTouchEvent(ev);
            }

            case MotionEvent.ACTION_MOVE:{
                if (dragItemView == null) {
                    return true;
                }
                int s_moveX = (int) ev.getX();
                int s_moveY = (int) ev.getY();
                // If the finger leaves the pressed cell before the long press fires, the pending
                // drag is cancelled once, guarded by touchActive.
                boolean inRegion = isPointInView(dragItemView, s_moveX, s_moveY);
                if (!inRegion) {
                    if (touchActive) {
                        //在注销之前，要将长按的handler溜走，避免意外
                        scrollHandler.removeCallbacks(longPressRunnable);
                        touchActive = false;
                    }
                }
                return onTouchEvent(ev);
            }
            default:{
                return super.dispatchTouchEvent(ev);
            }
        }
        // Reached only by ACTION_DOWN, which is consumed here without going through the superclass
        // dispatch.
        return true;
    }

    /**
     * True from press until release or until the finger leaves the pressed cell, which disarms the
     * long press.
     */
    private boolean touchActive = false;

    /**
     * item跟随手指移动的偏移量
     */
    private int itemOffsetY;

    private int itemOffsetX;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events reach the drag logic only after the long press has fired and the mirror window
        // exists; otherwise GridView handles them as usual.
        if (!dragging || dragImageView == null)
            return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:{
                logDebug("ACTION_UP........" + dragItemView);
                if (dragItemView == null) {
                    return true;
                }
                finishDrag();
                // finishDrag clears dragItemView, and the flag is cleared afterwards so later
                // events return to GridView handling.
                dragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE:{
                int s_moveX = (int) ev.getX();
                int s_moveY = (int) ev.getY();
                // touchMode -1 aborts a drag in progress: both timers are cancelled and the drop
                // is finished at the current position.
                if (AppConfig.touchMode == -1) {
                    scrollHandler.removeCallbacks(longPressRunnable);
                    scrollHandler.removeCallbacks(autoScrollRunnable);
                    finishDrag();
                    return true;
                }
                if (dragItemView == null) {
                    return true;
                }
                moveX = s_moveX;
                moveY = s_moveY;

                moveRawX=getRawTouchX(ev);
                moveRawY=getRawTouchY(ev);
                // Moves of 2px or less from the press point are ignored, so a steady finger does
                // not trigger swaps or scrolling.
                boolean xChangePer = Math.abs(moveX - downX) > 2;
                boolean yChangePer = Math.abs(moveY - downY) > 2;
                if (xChangePer || yChangePer) {
                    // Direction is set against the raw Y of the press, so auto-scroll runs only
                    // toward the edge the finger is heading for.
                    if (moveRawY - startRawY > 0) {
                        orientation = 1;
                    } else {
                        orientation = -1;
                    }
                    updateDragImage();
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Starts the drag: resets the drag positions to the pressed cell, vibrates, dims the original
     * cell to 30% and shows the floating mirror.
     */
    private Runnable longPressRunnable = new Runnable() {// 长按会触发的事件

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            dragging = true;// 标志拖动正式开始
            dragItemShown = false;
            dragPosition = downPosition;// 更新起始的位置
            firstPosition = dragPosition;
            tempPosition = dragPosition;
            // Vibration needs the VIBRATE permission, which is why the lint check is suppressed
            // here.
            vibrator.vibrate(50);// 震动一下
            // Without a snapshot, no mirror is added, and onTouchEvent keeps deferring to GridView
            // because dragImageView stays null.
            if (dragItemView != null && dragBitmap != null) {
                dragItemView.setVisibility(View.VISIBLE);
                dragItemView.setAlpha(0.3f);
                showDragImage(dragBitmap, touchRawX, touchRawY);// 显示镜像
            }
        }
    };

    private boolean dragItemShown;

    /**
     * 创建拖动的镜像
     */
    private void showDragImage(Bitmap bm, int x, int y) {
        // 这个是按下时的x，y

        logDebug("bitmap " + bm);
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Window coordinates are computed from raw screen coordinates minus the in-cell offset.
        // The status bar height is also removed from y, so the mirror's top-left corner matches
        // the cell corner under the finger.
        dragLayoutParams.x = x - itemOffsetX;// 控制图标的x坐标
        dragLayoutParams.y = y - itemOffsetY - statusBarHeight;// 控制图标的y坐标
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The overlay neither takes focus nor receives touches, so the move and up events keep
        // arriving at this grid.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bm);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.gravity = Gravity.CENTER;

        dragImageView.setLayoutParams(params);

        // The mirror is added to the window manager as its own window above the app, so it can be
        // moved outside the grid's bounds.
        windowManager.addView(dragImageView, dragLayoutParams);
    }

    /**
     * 移除拖动的镜像
     */
    private void removeDragImage() {
        logDebug("removeDragImage  mDragImageView : " + dragImageView);
        // The null check allows this to run when no mirror was shown.
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * 1 when the finger is below its starting raw Y, -1 otherwise; 0 until the first move past the
     * threshold.
     */
    private int orientation = 0;

    /**
     * 更新拖动图标时使用的镜像的位置
     */
    private void updateDragImage() {
        // 这个是移动时的x，y
        dragLayoutParams.x = moveRawX - itemOffsetX;
        // The same offsets used when showing the mirror are applied, so it tracks the finger
        // without jumping.
        dragLayoutParams.y = moveRawY - itemOffsetY - statusBarHeight;
        // 更新镜像的位置
        windowManager.updateViewLayout(dragImageView, dragLayoutParams);
        // 更新View的移动
        if (!animating) {
            // A new swap starts only after the previous one finishes, because the listener clears
            // animating only at the end of the last cell's animation.
            animateSwap(moveX, moveY);
        }
        // 当镜像移动到屏幕底或顶部的时候，自动滚动屏幕
        scrollHandler.post(autoScrollRunnable);
    }

    /**
     * Scrolls the outer scroll view 50px every 50 ms while the finger stays in an edge zone and
     * keeps moving toward that edge. Outside those zones it unschedules itself, and it scrolls by
     * 0 that time.
     */
    private Runnable autoScrollRunnable = new Runnable() {// 自动滚动的runnable,去拉屏幕

        @Override
        public void run() {
            int scrolledY = 0;
            logDebug("moveRawY " + moveRawY + "  mUpScrollBorder " + upScrollBorder
                    + "  mDownScrollBorder " + downScrollBorder + "  orientation  " + orientation);
            // 移近时，屏幕滚动速度
            if (moveRawY < upScrollBorder && orientation == -1) {
                // Negative values scroll up.
                scrolledY = -50;
                scrollHandler.removeCallbacks(autoScrollRunnable);
                scrollHandler.postDelayed(autoScrollRunnable, 50);
            } else if (moveRawY > downScrollBorder && orientation == 1) {
                scrolledY = 50;
                scrollHandler.removeCallbacks(autoScrollRunnable);
                scrollHandler.postDelayed(autoScrollRunnable, 50);
            } else {
                scrolledY = 0;
                scrollHandler.removeCallbacks(autoScrollRunnable);
            }
            if (scrollView != null) {
                // 滚动SCROLLVIEW
                scrollView.scrollBy(0, scrolledY);
                // 如果镜像位置与容器位置有偏移，则动画移动
                if (!animating) {
                    // Scrolling moves the content under the finger, so the cell under the finger
                    // may change and a swap is checked again.
                    animateSwap(moveX, moveY);
                }
            }
        }
    };
    private boolean animating = false;// 是否正在进行动画
    private int itemWidth;// 每一项得宽度
    private int itemHeight;// 每一项的高度

    /**
     * 更新被拖动item的位置
     *
     * @param newX
     * @param newY
     */
    private void animateSwap(final int newX, final int newY) {
        // Finds the cell under the finger and, if it is another app cell, slides every cell
        // between the old and new positions one slot toward the dragged cell. The dragged cell
        // then moves to the target, and the adapter order is updated once the last slide ends.
        final int startNum = dragPosition;
        int moveDPosition = pointToPosition(newX, newY);// 移动的位置
        // 没有切换位置，直接退出即可
        if (moveDPosition != dragPosition && moveDPosition != GridView.INVALID_POSITION) {
            if (isValidPosition(moveDPosition)) {
                tempPosition = moveDPosition;
                // 有效的切换
                final View mMoveView = getChildAt(tempPosition - getFirstVisiblePosition());// 移动到的位置的View
                final View firstView = getChildAt(startNum - getFirstVisiblePosition());// 滑动开始时得View

                // Positive means moving toward later positions; each of the |effectCount| cells in
                // between is animated one step.
                int effectCount = tempPosition - startNum;// 计算偏移量
                logDebug("effectCount:" + effectCount);
                if (effectCount == 0) {
                    return;
                }

                //需要处理的宽度
                float widthRate = itemWidth * 1f / itemWidth;
                //需要处理的高度
                float heightRate = itemHeight * 1f / itemHeight;
                // Deltas are fractions of each view's own size, since createSwapAnimation uses
                // RELATIVE_TO_SELF; widthRate and heightRate are one cell.
                float startX = 0f;
                float endX = 1;
                float startY = 0;
                float endY = 0;
                // With 3 columns, moving 1 to 3: cell 2 gets startX -1, sliding left into slot 1.
                // Cell 3 starts a new row, so it gets startX 2, startY -1, moving into slot 2. The
                // special case then sets endX -1 and endY 1, so the dragged cell settles into slot
                // 3.
                for (int i = 1; i <= Math.abs(effectCount); i++) {
                    // 本次需要移动的View相对开始索引的偏移
                    int offset;

                    //当进行前进偏移时
                    if (effectCount > 0) {
                        offset = i;
                        //当开始索引和目标索引在同一行时
                        if ((startNum + offset) / columnCount == startNum / columnCount) {
                            startX = -widthRate;
                            startY = 0;
                            if (endY == 0) {
                                endX = widthRate;
                            }
                        }
                        // 移动到下一行的行首时，需要退回到上一行的末尾
                        else if ((startNum + offset) % columnCount == 0) {
                            startX = widthRate * 2;
                            startY = -heightRate;
                            endX = 0;
                            endY = heightRate;
                        } else {
                            startX = -widthRate;
                            startY = 0;
                            if (endY == 0) {
                                endX = widthRate;
                            }
                        }

                        // A two-cell forward move ending on the next row's first cell needs the
                        // dragged cell to go down one row and left one cell.
                        if (i == 2 && effectCount == i) {
                            endY = heightRate;
                            endX = -1;
                        }
                    }
                    //当进行后退偏移时
                    else {
                        offset = -i;
                        //当开始索引和目标索引在同一行时
                        if ((startNum) / columnCount == (startNum + offset) / columnCount) {
                            //单独处理一行
                            startX = widthRate;
                            startY = 0;
                            if (endY == 0) {
                                endX = -widthRate;
                            }
                        }
                        // 移动到上一行的行尾时，需要前进到下一行的行首
                        else if ((startNum + offset + 1) % columnCount == 0) {
                            startX = widthRate * -2;
                            startY = heightRate;
                            endX = 0;
                            endY = -heightRate;
                        } else {
                            startX = widthRate;
                            startY = 0;
                            if (endY == 0) {
                                endX = -widthRate;
                            }
                        }

                        // The mirror case of a two-cell backward move: up one row and right one
                        // cell.
                        if (offset == -2 && effectCount == offset) {
                            endY = -heightRate;
                            endX = 1;
                        }

                    }

                    // The cell being shifted, as a visible child index; the dragged cell itself is
                    // re-read as moveView for the settle animation.
                    ViewGroup frontView = (ViewGroup) getChildAt(startNum + offset - getFirstVisiblePosition());//每次需要移动的View
                    final ViewGroup moveView = (ViewGroup) getChildAt(startNum - getFirstVisiblePosition());// 滑动开始时的View
                    final Animation subAnimation = createSwapAnimation(startX, startY);
                    frontView.startAnimation(subAnimation);
                    // Only the last shifted cell carries the settle animation. Its animation's
                    // string form is stored to recognise it in the shared listener.
                    if (startNum + offset == tempPosition) {//最后一个view需要执行复位动画
                        animationTag = frontView.getAnimation().toString();
                        settleAnimation = createSwapAnimation(endX, endY);
                    }
                    // Each shifted cell gets its own listener. Only the one whose animation
                    // matches animationTag launches the dragged cell's settle animation and, when
                    // it ends, commits the swap.
                    subAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                            if (animation.toString().equalsIgnoreCase(animationTag)) {
                                if (settleAnimation != null) {
                                    settleAnimation.setAnimationListener(this);
                                    moveView.startAnimation(settleAnimation);
                                }
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            frontView.clearAnimation();
                            // Committing updates the adapter order from startNum to tempPosition,
                            // records the new drag position, and releases the animating lock. It
                            // restores the old slot to full opacity and dims the new slot unless
                            // the drag has already finished.
                            if (animation.toString().equalsIgnoreCase(animationTag)) {
                                moveView.clearAnimation();
                                logDebug("tempPosition  " + tempPosition + "  mDragPosition  " + startNum);
                                shortcutAdapter.refreshList(tempPosition, startNum);
                                // 修改拖动项的位置
                                dragPosition = tempPosition;
                                animating = false;
                                //显示当前显示view
                                firstView.setVisibility(View.VISIBLE);
                                firstView.setAlpha(1.0f);
                                if (!dragItemShown) {
                                    mMoveView.setAlpha(0.3f);
                                }
                                //清除子view动画
                                for (int i = 0; i < getChildCount(); i++) {
                                    View child = getChildAt(i);
                                    if (child != null) {
                                        child.clearAnimation();
                                    }
                                }
                                shortcutAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }

            }
        }
    }

    /**
     * 创建移动动画
     *
     * @param toXDelta X轴移动量
     * @param toYDelta Y轴移动量
     * @return 返回创建好的动画
     */
    public Animation createSwapAnimation(float toXDelta, float toYDelta) {
        // Moves from the view's own position by the given fractions of its size. setFillAfter
        // keeps the view at the end offset until its animation is cleared. Each animation lasts
        // 300 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toYDelta);

        translateAnimation.setFillAfter(true);

        translateAnimation.setDuration(300);

        return translateAnimation;
    }


    /**
     * 结束拖动：恢复被拖动的item，移除镜像，并保存新的位置
     */
    private void finishDrag() {
        // The cell at the final position is restored to full opacity. dragItemShown then stops a
        // late swap-end callback from dimming it again.
        View dragView = getChildAt(tempPosition - getFirstVisiblePosition());
        if (dragView != null) {
            dragView.setVisibility(View.VISIBLE);
            dragView.setAlpha(1.0f);
            dragItemShown = true;
        }

        removeDragImage();// 删除拖动的镜像

        logDebug("tempPosition " + tempPosition + " mDragPosition " + dragPosition
                + "  mFirstPosition " + firstPosition);
        //如果初始按住的元素索引值与释放时的索引值一致，就视为原位置不变
        if (tempPosition != firstPosition && tempPosition != GridView.INVALID_POSITION) {
            if (isValidPosition(tempPosition)) {
                // Adapter positions include the leading extra cells, so they are shifted into app
                // list indices, e.g. with 2 extras, moving 3 to 6 stores 1 to 4.
                int needCount = getAdapterNeedCount();
                int fromIndex = firstPosition - needCount;
                int toIndex = tempPosition - needCount;//由于隐藏了前面几个元素，所以需要索引需要改变
                InitialData.getInstance(context).moveAppInList(fromIndex, toIndex, 0);
            }
        }
        // Clearing the dragged view makes later move events return early until the next press
        // picks a cell.
        dragItemView = null;// 拖动完毕，将拖动的item置为NULL
    }

    /**
     * 判断指定位置是否为应用所在的位置，即位于adapter前面的附加项之后、应用列表末尾之前
     *
     * @param sourceIndex
     */
    private boolean isValidPosition(int sourceIndex) {
        // Valid positions run from needCount to needCount plus list size minus 1, e.g. 2 extras
        // and 5 apps allow 2 to 6. If either the list or the adapter is not yet bound, every
        // position is rejected.
        if (appInfoList != null && shortcutAdapter != null) {
            int needCount = getAdapterNeedCount();
            /**
             *  containNum = 2 即同时满足大于等于needCount和不超过needCount+appInfoList.size-1两个条件
             */
            int containNum = 0;
            if (sourceIndex >= needCount) {
                containNum++;
            }

            if (sourceIndex <= needCount + (appInfoList.size() - 1)) {
                containNum++;
            }

            if (containNum == 2) {
                logDebug("check  " + containNum);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the adapter's extra non-app cells that come before the apps, one per enabled flag, so
     * 0 to 4.
     */
    private int getAdapterNeedCount() {
        int needCount = 0;
        if (shortcutAdapter.needAddPriv) {
            needCount++;
        }
        if (shortcutAdapter.needMultiIcon) {
            needCount++;
        }
        if (shortcutAdapter.needDataMove) {
            needCount++;
        }

        if (shortcutAdapter.needWechatClean) {
            needCount++;
        }
        return needCount;
    }

    /**
     * 根据坐标点和当前view判断点击是否在view区域内
     *
     * @param x
     * @param y
     * @return true：在该view区域内；false：不再该view区域内
     */
    private boolean isPointInView(View view, int x, int y) {
        // Bounds are taken in the parent's coordinates, matching MotionEvent getX/getY on this
        // grid, and all four edges count as inside.
        int left = view.getLeft();
        int top = view.getTop();
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }
        return false;
    }

    private void logDebug(String msg) {
        if (LOG_ENABLE) {
            Log.d(tag, " MSG:  " + msg);
        }
    }

    public void setGuideListener(SimpleCallback callback) {
        guideListener = callback;
    }

    /**
     * Touch position on the screen, in whole pixels.
     */
    private int getRawTouchX(MotionEvent ev) {
        // Raw coordinates are relative to the screen, not the grid, and are truncated to whole
        // pixels.
        return (int) ev.getRawX();
    }

    private int getRawTouchY(MotionEvent ev) {
        return (int) ev.getRawY();
    }
}
