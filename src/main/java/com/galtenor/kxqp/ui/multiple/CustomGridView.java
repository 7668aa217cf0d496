/*
 * Shows a list of GaltenorAppInfo items as a grid of icon cells with divider lines, lets a long
 * press drag a cell to a new slot, and runs a multi-stage launch flow when an item is started. A
 * drag begins in dispatchTouchEvent, becomes active when longPressRunnable fires, follows the
 * finger through onTouchEvent, a floating window image and animateReorder, and ends in finishDrag,
 * which stores the new order through InitialData. Launches enter through launchApp, checkMultiOpen
 * or launchAppDirect, pass update, arm64, install-path, repair, lock and speed-mode checks, and on
 * success end in startAppActivity and startApp, while launchAppAnimation shows a launch dialog
 * that animHandler closes after a timeout. The inner AppAdapter binds appList into cells and its
 * moveItem reorders that same list, so grid, drag code and adapter share appList, uid and the
 * position fields. Many steps hop between background pools and the main thread through
 * ThreadPoolManager and the two main-looper handlers.
 */
package com.galtenor.kxqp.ui.multiple;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.BaseAppAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.SpeedModeUtil;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.minify.view.MoveGradleView;
import com.galtenor.kxqp.ui.minify.view.TransparentCompatActivity;
import com.galtenor.kxqp.ui.provider.MultiContentProvider;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.AppLaunchUtilForSt;
import com.galtenor.kxqp.util.AppUninstaller;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HwPowerDialogUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.InnerApkUpdateUtil;
import com.galtenor.kxqp.util.InstallHandler;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.MultiDialogHandler;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartCheckUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.WxDataMoveUtil;
import com.galtenor.kxqp.widget.IconImageAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CustomGridView extends MoveGradleView {

    /**
     * Set to true in showMultiDialog once a VIP user confirms enabling the separate engine;
     * nothing in this class reads it back.
     */
    public static boolean multiOpenPending;
    /**
     * Holds the item waiting for the engine download; showMultiDialog assigns it just before
     * ApkDownloader.startDownload is called.
     */
    public static GaltenorAppInfo multiOpenApp;
    /**
     * One-shot request checked in dispatchDraw: when true, the next draw runs the fly-in animation
     * on the last cell, and animateLastItem resets it to false before doing any other work, so
     * each request runs at most once.
     */
    public boolean pendingLastItemAnimation = false;
    /**
     * One-shot request checked in dispatchDraw: the next draw calls ensureParentVisible and then
     * clears the flag, whether or not a scroll was actually needed.
     */
    public boolean needsScrollFix = false;

    /**
     * Divider line color; the constructor loads it from the flavor color "priv_main_color_bg" and
     * dispatchDraw applies the current value on every draw.
     */
    int splitLineColor = 0;
    /**
     * Used for the install-path query of safe items and for installing into a new uid; while it is
     * null, safe items skip the path query and start directly.
     */
    public MainFragment fragment;
    /**
     * Column count derived in dispatchDraw from the grid width and the first child's width;
     * animateReorder uses it to tell when a shifted cell changes row.
     */
    private int columnCount;
    private Paint linePaint;
    /**
     * Backing data for the grid: AppAdapter reads it for every cell, moveItem reorders it in
     * place, and isValidPosition uses its size as the upper bound of a drag position.
     */
    List<GaltenorAppInfo> appList;
    private AppAdapter customAdapter;
    private String packageName = null;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private boolean logEnabled = true;
    /**
     * Uid of the most recently bound item, written in getView; dispatchTouchEvent only handles
     * dragging while AppConfig.currentUid equals it, and notifyData passes it to the listener.
     */
    private int uid = 0;
    /**
     * Divider stroke sizes in dp, converted to pixels in the constructor; while strokeWidth is
     * above strokeMinWidth, each draw schedules message 1 on animHandler, which lowers it by
     * strokeStep and redraws.
     */
    private float strokeStep = 2;
    private float strokeMaxWidth = 8;
    private float strokeMinWidth = 2;
    private float strokeWidth = strokeMinWidth;
    private CustomPopupWindow popupMenu;
    private GridViewListener listener;
    private CustomGridView self;

    private Vibrator vibrator;
    private int statusBarHeight;
    private WindowManager windowManager;
    /**
     * Layout params keyed by screenHeight; getParams returns the entry for the current height and
     * otherwise builds square params a third of screenWidth wide.
     */
    HashMap<Integer, LinearLayout.LayoutParams> paramsCache = new HashMap<>();
    /**
     * Main-thread handler for two messages: 1 narrows the divider stroke by one step and redraws,
     * and 2 closes the launch animation dialog and ends AnimationSetUtil's animation, which
     * launchAppAnimation schedules as a timeout.
     */
    Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    strokeWidth = strokeWidth - strokeStep;
                    linePaint.setStrokeWidth(strokeWidth);
                    invalidate();
                    break;
                }
                case 2: {
                    LaunchWindowAnimation.getInstance().setLaunchStatus(false).dismissDialog();
                    AnimationSetUtil.getInstance().finishAnimation();
                    break;
                }
            }
        }
    };
    /**
     * Set in the constructor and by setContext; every dialog and activity start uses it, and
     * initMainScrollView casts it to Activity.
     */
    Context context;
    /**
     * Touch bookkeeping: down and move values are grid-local coordinates used with
     * pointToPosition, the raw values are screen coordinates for the floating image and
     * auto-scroll, and dragOffsetX/Y keep the raw down point.
     */
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    private int moveRawX;
    private int moveRawY;
    /**
     * Adapter position under the finger at ACTION_DOWN; longPressRunnable copies it into
     * mDragPosition, firstPosition and mTempPosition when the drag starts.
     */
    private int downPosition;
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Where inside the pressed cell the finger landed, so the floating image keeps the same grip
     * point under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * The floating image and its window params exist only between the long press firing and
     * removeDragImage.
     */
    private ImageView dragImageView;
    private WindowManager.LayoutParams dragLayoutParams;
    /**
     * +1 when the finger is below its raw starting y and -1 otherwise; autoScrollRunnable only
     * scrolls toward the edge the finger is moving to.
     */
    private int scrollDirection;
    private int startRawY;
    /**
     * Set by finishDrag after it restores the cell at mTempPosition, so a reorder animation that
     * ends later does not dim that cell again; longPressRunnable clears it when the next drag
     * starts.
     */
    private boolean restorePending;
    /**
     * Snapshot of the pressed cell's root_relative view, taken at ACTION_DOWN and shown in the
     * floating window only if the long press completes.
     */
    private Bitmap dragBitmap;
    /**
     * Milliseconds the finger must stay down, and inside the pressed cell, before
     * longPressRunnable turns the press into a drag.
     */
    private long longPressDelay = 1000;
    /**
     * True from longPressRunnable until ACTION_UP or ACTION_CANCEL in onTouchEvent; onTouchEvent
     * only runs its drag logic while this is set and the floating image exists.
     */
    private boolean dragging = false;
    private View pressedView = null;
    /**
     * lastPosition and lastView remember the previous getView call for its position-0 shortcut;
     * lastViewTime is stamped with the time of that call.
     */
    int lastPosition = -1;
    View lastView = null;
    long lastViewTime = -1;
    /**
     * Main-thread handler that runs the long-press and auto-scroll runnables and also handles
     * message 0: if the app in msg.obj is marked never-remind, the message is sent again 2500 ms
     * later, removing any pending copy first, so the check repeats until the mark clears and then
     * PlatSdk starts the app.
     */
    Handler dragHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    GaltenorAppInfo app = (GaltenorAppInfo) msg.obj;
                    if (app != null) {
                        boolean neverRemind = AppUtils.isNeverRemind(app.getPath());
                        if (neverRemind) {
                            dragHandler.removeMessages(0);
                            Message msgEnd = dragHandler.obtainMessage(0);
                            msgEnd.obj = app;
                            dragHandler.sendMessageDelayed(msgEnd, 2500);
                        } else {
                            PlatSdk.getInstance().startApp(context, app.getPath(), app.getAppPackageName(), app.getUid());
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Screen-y thresholds set at ACTION_DOWN to three quarters and one quarter of screenHeight; on
     * a 1920 px screen, a finger above 480 px moving up or below 1440 px moving down starts
     * auto-scroll.
     */
    private int downScrollBorder;
    private int upScrollBorder;
    /**
     * mDragPosition is the slot the dragged item occupies in appList right now, firstPosition the
     * slot it started from, and mTempPosition the latest drop target; finishDrag compares the last
     * two to decide whether the order changed.
     */
    private int mDragPosition;
    private int firstPosition;
    private int mTempPosition;
    /**
     * True from ACTION_DOWN until UP, CANCEL or the finger leaving the pressed cell; it stops the
     * leave check in dispatchTouchEvent from cancelling the long press more than once.
     */
    private boolean mTouchPressed = false;
    private MainScrollView mainScrollView;
    /**
     * Pressed cell size from ACTION_DOWN; animateReorder divides each by itself, so its
     * translation units are whole cells (1.0 for any nonzero size).
     */
    private int mItemWidth;
    private int mItemHeight;
    /**
     * String form of the Animation started on the target cell in the latest reorder; the animation
     * listener compares against it to find the step that must also move the dragged cell and then
     * commit the move.
     */
    private String pendingAnimationKey;
    /**
     * Translation for the dragged cell toward the target, built in animateReorder and started when
     * the target cell's own animation starts.
     */
    private Animation backAnimation;
    /**
     * True from the first reorder animation start until the target step ends; while set,
     * updateDragImage and autoScrollRunnable do not begin another reorder.
     */
    private boolean mAnimating;
    /**
     * Runs longPressDelay ms after ACTION_DOWN unless UP, CANCEL or leaving the cell removes it
     * first; it turns the press into a drag, vibrates for 50 ms, keeps the source cell visible at
     * 30% alpha as a placeholder and opens the floating image at the raw down point.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            dragging = true;
            restorePending = false;
            mDragPosition = downPosition;
            firstPosition = mDragPosition;
            mTempPosition = mDragPosition;

            vibrator.vibrate(50);
            if (pressedView != null && dragBitmap != null) {
                pressedView.setVisibility(View.VISIBLE);
                pressedView.setAlpha(0.3f);
                showDragImage(dragBitmap, dragOffsetX, dragOffsetY);
            }
        }
    };
    /**
     * Keeps re-posting itself every 50 ms while the finger stays beyond a scroll border in its
     * direction of travel, scrolling the main scroll view 50 px per tick; once the finger leaves
     * that band the loop stops. After each scroll it retries the reorder, because content has
     * moved under a finger that may be standing still.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int speed = 0;
            log("moveRawY " + moveRawY + "  mUpScrollBorder " + upScrollBorder + "  mDownScrollBorder " + downScrollBorder + "  orientation  " + scrollDirection);

            if (moveRawY < upScrollBorder && scrollDirection == -1) {
                speed = -50;
                // Removing before posting keeps a single pending copy, since updateDragImage also
                // posts this runnable on every qualifying move.
                dragHandler.removeCallbacks(autoScrollRunnable);
                dragHandler.postDelayed(autoScrollRunnable, 50);
            } else if (moveRawY > downScrollBorder && scrollDirection == 1) {
                speed = 50;
                dragHandler.removeCallbacks(autoScrollRunnable);
                dragHandler.postDelayed(autoScrollRunnable, 50);
            } else {
                speed = 0;
                dragHandler.removeCallbacks(autoScrollRunnable);
            }

            if (mainScrollView != null) {
                mainScrollView.scrollBy(moveRawX, speed);
                if (!mAnimating) animateReorder(moveX, moveY);
            }
        }
    };


    /**
     * Converts the stroke sizes from dp to pixels, reads the status bar height and screen size
     * from DensityUtil, and loads the divider color. The screen size string is split on a comma
     * with width first and height second; a parse error is only logged and leaves both at 0 until
     * initMainScrollView or getView replaces screenWidth.
     */
    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.packageName = context.getPackageName();
        strokeStep = DensityUtil.dip2px(context, strokeStep);
        strokeMinWidth = DensityUtil.dip2px(context, strokeMinWidth);
        strokeMaxWidth = DensityUtil.dip2px(context, strokeMaxWidth);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        popupMenu = new CustomPopupWindow();
        self = this;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {
            statusBarHeight = DensityUtil.getStatusBarHeight(context);
            screenHeight = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[1]);
            screenWidth = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[0]);

        } catch (Exception e) {
            log("e" + e);
        }

        splitLineColor = FlavorUtil.getColorValue(context, "priv_main_color_bg");
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomGridView(Context context) {
        this(context, null);
    }

    /**
     * Replaces the context used for dialogs, activity starts and system services, and fetches the
     * vibrator and window manager again from it; packageName keeps the value read at construction.
     */
    public void setContext(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Takes effect on the next draw, because dispatchDraw sets the paint color from this field
     * each time.
     */
    public void setSpliteLineColor(int splitLineColor) {
        this.splitLineColor = splitLineColor;
    }

    /**
     * Creates and attaches the adapter only once; later calls keep the existing adapter, so a new
     * list only needs a data refresh to appear.
     */
    private void ensureAdapter() {
        if (customAdapter == null) {
            customAdapter = new AppAdapter();
            setAdapter(customAdapter);
        }
    }

    public AppAdapter getCurstomAdapter() {
        return customAdapter;
    }

    /**
     * Requires that setList has already received a non-empty list, because customAdapter is only
     * created there.
     */
    public void refreshAdapter() {
        customAdapter.notifyDataSetChanged();
    }

    public int getUid() {
        return uid;
    }

    /**
     * A null argument is ignored, so once a listener is set it cannot be cleared through this
     * method.
     */
    public void setListener(GridViewListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    /**
     * Lazily creates an empty list so callers never get null, but it does not create the adapter.
     */
    public List<GaltenorAppInfo> getList() {
        if (appList == null) {
            appList = new ArrayList<>();
        }
        return appList;
    }

    /**
     * Null or empty input is ignored and the previous list stays; otherwise the list is adopted by
     * reference and the adapter created if needed. No refresh happens here; AppAdapter.addList
     * follows this with notifyData.
     */
    public void setList(List<GaltenorAppInfo> list) {
        if ((list != null) && list.size() != 0) {
            appList = list;
        } else {
            return;
        }
        ensureAdapter();
    }

    /**
     * Scans the whole list without stopping early, so when several entries share package and uid
     * the last index wins: for entries a/0, b/0, a/0 and the query ("a", 0) the result is 2.
     * Returns -1 for a null or empty list or no match.
     */
    public int findAppIndex(String packageName, int uid) {
        int appIndex = -1;
        if (appList != null && !appList.isEmpty()) {
            for (int i = 0; i < appList.size(); i++) {
                GaltenorAppInfo info = appList.get(i);
                if (TextUtils.equals(info.getAppPackageName(), packageName)) {
                    if (uid == info.getUid()) {
                        appIndex = i;
                    }
                }
            }
        }
        DebugLog.log("CustomGridView", "getAppIndexFromList: " + "appIndex=" + appIndex);
        return appIndex;
    }

    /**
     * Runs AnimationSetUtil's fly-in animation on the newest cell using its ViewHolder. Cells
     * lacking an icon, hint point or front icon, such as the uid -2147483646 layout, which has no
     * front icon, leave the request consumed but unanimated.
     */
    private void animateLastItem() {
        if (!pendingLastItemAnimation) {
            return;
        }
        pendingLastItemAnimation = false;
        AnimationSetUtil animUtil = AnimationSetUtil.getInstance();
        View lastChild = getChildAt(getCount() - 1);
        if (lastChild == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) lastChild.getTag();
        ImageView icon = holder.icon;
        ImageView hintPoint = holder.hintPoint;
        ImageView frontIcon = holder.frontIcon;
        if (icon == null || hintPoint == null || frontIcon == null) {
            return;
        }
        RelativeLayout relativeLayout = holder.rootLayout;
        animUtil.bindAnimationViews(context, relativeLayout, hintPoint, frontIcon);
        animUtil.startIconFlyAnimation(context);
    }

    /**
     * Replaces the height spec with an AT_MOST spec of Integer.MAX_VALUE >> 2, the largest size a
     * measure spec can carry, so the height handed to the superclass is effectively unbounded and
     * scrolling is left to the enclosing MainScrollView, which is looked up once measurement first
     * happens.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        initMainScrollView();
    }

    /**
     * Finds main_scroller in the hosting Activity the first time through, which requires context
     * to be an Activity; screenWidth then takes the scroll view's width, which is 0 if it has not
     * been laid out yet.
     */
    private void initMainScrollView() {
        if (mainScrollView == null) {
            int mainScroller = R.id.main_scroller;
            if (mainScroller > 0) {
                mainScrollView = (MainScrollView) ((Activity) context).findViewById(mainScroller);
                screenWidth = mainScrollView.getWidth();
            }
        }
    }

    /**
     * Scrolls the main scroll view so a just-added section comes into view, only when the
     * grandparent is a GridviewContainerLayout asking for it. With a 1920 px screen, a parent at y
     * 1700 and height 600, 1700 + 400 > 1920, so it scrolls by 1700 + 600 - 1920 plus 48 dp. The
     * request is cleared only after a scroll happens.
     */
    private void ensureParentVisible() {
        View parentView = (View) getParent();
        View grandParentView = null;
        if (parentView == null) {
            grandParentView = parentView;
        } else {
            grandParentView = (View) parentView.getParent();
        }
        if (grandParentView instanceof GridviewContainerLayout) {
            GridviewContainerLayout grandParent = (GridviewContainerLayout) grandParentView;
            if (grandParent.isNeedScrollToAddPosition() && mainScrollView != null) {
                // Layout is requested but location and height are read at once, so the values come
                // from the current layout pass.
                parentView.requestLayout();
                int[] location = new int[2];
                parentView.getLocationInWindow(location);
                int startY = location[1];
                int height = parentView.getHeight();
                int screenHeight = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[1]);
                if (startY + height * 2 / 3 > screenHeight) {
                    int scrollDistance = startY + height - screenHeight + DensityUtil.dip2px(context, 48);
                    int sysScrollY = mainScrollView.getScrollY();
                    mainScrollView.scrollBy(0, scrollDistance);
                    grandParent.setNeedScrollToAddPosition(false);
                }
            }
        }
    }

    /**
     * Draws the children first, then serves the one-shot scroll and animation requests, then draws
     * dividers. Each cell gets a right and a bottom edge, except that last-column cells get only a
     * bottom edge and cells in an unfilled last row only a right edge. For 7 cells in 3 columns,
     * cell 6 lies in the last row because 7 > 7 - 1, and two extra vertical lines one cell width
     * apart are drawn right of it to mark the empty slots.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (needsScrollFix) {
            ensureParentVisible();
            needsScrollFix = false;
        }

        if (pendingLastItemAnimation) {
            animateLastItem();
        }

        int count = getChildCount();
        if (count <= 0) {
            return;
        }
        View firstChild = getChildAt(0);
        if (firstChild == null) {
            return;
        }
        // Integer division of widths; a grid narrower than one cell yields 0 columns and drawing
        // stops there.
        columnCount = getWidth() / firstChild.getWidth();
        if (columnCount == 0) {
            return;
        }
        linePaint.setColor(splitLineColor);

        // Once strokeWidth reaches or falls below the minimum it is clamped back to it, so the
        // last step of strokeStep can never draw a line thinner than strokeMinWidth.
        if (strokeWidth > strokeMinWidth) {
            animHandler.sendEmptyMessageDelayed(1, 10);
        } else {
            linePaint.setStrokeWidth(strokeMinWidth);
            strokeWidth = strokeMinWidth;
        }
        for (int i = 0; i < count; i++) {
            View cellView = getChildAt(i);
            if (cellView == null) {
                continue;
            }
            if ((i + 1) % columnCount == 0) {
                canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), linePaint);
            } else if ((i + 1) > (count - count % columnCount)) {
                canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), linePaint);
            } else {
                canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), linePaint);
                canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), linePaint);
            }
        }

        // Only an unfilled last row needs these extra lines; every j reuses the last child and
        // shifts by whole cell widths.
        if (count % columnCount != 0) {
            for (int j = 0; j < (columnCount - count % columnCount); j++) {
                View lastView = getChildAt(count - 1);
                if (lastView == null) {
                    continue;
                }
                canvas.drawLine(lastView.getRight() + lastView.getWidth() * j, lastView.getTop(), lastView.getRight() + lastView.getWidth() * j, lastView.getBottom(), linePaint);
            }
        }
    }

    /**
     * Called from AppAdapter.notifyDataSetChanged after each data refresh, including the one that
     * ends a reorder animation.
     */
    private DataChangeListener dataChangeListener;
    public void setDataChangeListener(DataChangeListener listener) {
        dataChangeListener = listener;
    }


    /**
     * Handles touches itself only when the grid's uid matches AppConfig.currentUid; other grids
     * use the default dispatch. ACTION_DOWN is always consumed here: it records coordinates, finds
     * the pressed cell, snapshots it and schedules the long press. UP and CANCEL cancel both
     * pending runnables, MOVE cancels the long press once the finger leaves the cell, and both
     * then go straight to onTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AppConfig.currentUid != uid) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mainScrollView != null) {
                    // Marks a touch in progress in AppConfig; it is set only when the main scroll
                    // view exists and cleared on UP or CANCEL under the same condition.
                    AppConfig.isDragTouching = true;
                }
                onTouchDown();
                mTouchPressed = true;
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                dragOffsetX = getEventRawX(ev);
                dragOffsetY = getEventRawY(ev);
                startRawY = dragOffsetY;
                // pointToPosition returns INVALID_POSITION for gaps and space below the last row;
                // such presses still return true but never start a drag.
                downPosition = pointToPosition(downX, downY);
                log("create bitmap " + isValidPosition(downPosition));
                if ((downPosition != AdapterView.INVALID_POSITION) && (isValidPosition(downPosition))) {
                    // Child indexes count from the first visible position, so the adapter position
                    // is shifted before the lookup.
                    pressedView = getChildAt(downPosition - getFirstVisiblePosition());
                    if (pressedView == null) {
                        return true;
                    }
                    dragHandler.removeCallbacks(longPressRunnable);
                    dragHandler.postDelayed(longPressRunnable, longPressDelay);
                    mItemWidth = pressedView.getRight() - pressedView.getLeft();
                    mItemHeight = pressedView.getBottom() - pressedView.getTop();
                    touchOffsetY = downY - pressedView.getTop();
                    touchOffsetX = downX - pressedView.getLeft();
                    if (mainScrollView != null) {
                        downScrollBorder = screenHeight * 3 / 4;
                        upScrollBorder = screenHeight / 4;
                    }
                    ViewGroup viewGroup = (ViewGroup) pressedView;
                    int root_relative = R.id.root_relative;
                    if (root_relative > 0) {
                        View itemView = viewGroup.findViewById(root_relative);
                        // The drawing cache is rebuilt and copied with createBitmap before caching
                        // is turned off, so dragBitmap stays usable after the view releases its
                        // cache.
                        itemView.destroyDrawingCache();
                        itemView.setDrawingCacheEnabled(true);
                        itemView.buildDrawingCache();
                        dragBitmap = Bitmap.createBitmap(itemView.getDrawingCache());
                        itemView.setDrawingCacheEnabled(false);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mainScrollView != null) {
                    AppConfig.isDragTouching = false;
                }
                mTouchPressed = false;
                dragHandler.removeCallbacks(longPressRunnable);
                dragHandler.removeCallbacks(autoScrollRunnable);
                return onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                if (pressedView == null) {
                    return true;
                }
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                boolean inPressView = isPointInView(pressedView, x, y);
                // Leaving the cell before the long press fires cancels it, so a scroll gesture
                // that begins on a cell does not become a drag.
                if (!inPressView && mTouchPressed) {
                    dragHandler.removeCallbacks(longPressRunnable);
                    mTouchPressed = false;
                }
                return onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Drag phase, reached from dispatchTouchEvent for MOVE, UP and CANCEL; without an active drag
     * and floating image it defers to the superclass. MOVE ends the drag at once when
     * AppConfig.currentUid is -1, ignores moves of 2 px or less on both axes from the down point,
     * and otherwise sets scrollDirection and moves the image. UP and CANCEL call finishDrag and
     * clear dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging || dragImageView == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (pressedView == null) {
                    return true;
                }
                if (AppConfig.currentUid == -1) {
                    dragHandler.removeCallbacks(longPressRunnable);
                    dragHandler.removeCallbacks(autoScrollRunnable);
                    finishDrag();
                    return true;
                }
                moveX = (int) ev.getX();
                moveY = (int) ev.getY();
                moveRawX = getEventRawX(ev);
                moveRawY = getEventRawY(ev);
                if ((Math.abs(moveX - downX) > 2) || (Math.abs(moveY - downY) > 2)) {
                    // Direction compares against the press start, not the previous move, so a
                    // finger that moved down and then back up stays at 1 until it passes above its
                    // starting point.
                    if (moveRawY - startRawY > 0) {
                        scrollDirection = 1;
                    } else {
                        scrollDirection = -1;
                    }
                    updateDragImage();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                log("ACTION_UP........" + pressedView);
                if (pressedView == null) {
                    return true;
                }
                finishDrag();
                dragging = false;
                break;
        }
        return true;
    }

    /**
     * Adds the snapshot as its own window at screen coordinates. Subtracting the touch offset
     * keeps the finger on the same spot of the image as on the cell, and the status bar height is
     * also subtracted from y. FLAG_NOT_TOUCHABLE lets touches keep reaching this grid while the
     * image follows them.
     */
    private void showDragImage(Bitmap bitmap, int x, int y) {
        log("bitmap " + bitmap);
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragLayoutParams.x = x - touchOffsetX;
        dragLayoutParams.y = y - touchOffsetY - statusBarHeight;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams();
        imageParams.gravity = Gravity.CENTER;
        dragImageView.setLayoutParams(imageParams);
        windowManager.addView(dragImageView, dragLayoutParams);
    }

    /**
     * Removes through the same WindowManager that added the image; nulling the field makes
     * onTouchEvent stop treating later events as a drag.
     */
    private void removeDragImage() {
        log("removeDragImage  mDragImageView : " + dragImageView);
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * Called on each qualifying move: repositions the image with the same offsets as
     * showDragImage, tries a reorder unless one is animating, and posts autoScrollRunnable to
     * check the scroll borders.
     */
    private void updateDragImage() {
        dragLayoutParams.x = moveRawX - touchOffsetX;
        dragLayoutParams.y = moveRawY - touchOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, dragLayoutParams);
        if (!mAnimating) animateReorder(moveX, moveY);
        dragHandler.post(autoScrollRunnable);
    }

    /**
     * Moves the dragged item to the cell under (x, y) with translate animations: every cell
     * between the drag position and the target shifts one slot toward the drag position, and the
     * target step also starts backAnimation on the dragged cell. When the target step ends,
     * moveItem commits the change in appList, mDragPosition takes the target and the adapter
     * refreshes. A target equal to the current slot or outside the list does nothing.
     */
    private void animateReorder(int x, int y) {
        int dropPosition = pointToPosition(x, y);
        if (dropPosition == mDragPosition || dropPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        if (!isValidPosition(dropPosition)) return;

        int dragPosition = mDragPosition;
        mTempPosition = dropPosition;
        View oldView = getChildAt(mTempPosition - getFirstVisiblePosition());
        View dragView = getChildAt(dragPosition - getFirstVisiblePosition());


        // Positive when the target lies after the dragged item and negative when before; its
        // magnitude is how many cells shift.
        int effectCount = (mTempPosition - dragPosition);
        log("effectCount:" + effectCount);
        if (effectCount == 0) {
            return;
        }

        int animvalX = 0;

        float toX = 0.0f;   // 移动到终点的动画距离
        float toY = 0.0f;   // 移动到终点的动画距离
        float toXBack = 1.0f;   // 移动到oldview的起点的动画距离
        float toYBack = 0.0f;   // 移动到oldview的起点的动画距离

        float axisX = (float) mItemWidth / mItemWidth;
        float axisY = (float) mItemHeight / mItemHeight;

        // Step i animates the cell at dragPosition + i going forward or dragPosition - i going
        // backward. Forward, a cell in the drag row slides one cell left, and a column-0 cell of a
        // later row moves up a row and two cells right, the last column of the row above in a
        // three-column grid like the one getParams sizes. Backward mirrors this: one cell right,
        // or down a row and two cells left for a last-column cell.
        for (int i = 1; i <= Math.abs(effectCount); i++) {
            if (effectCount > 0) {
                animvalX = i;
                if ((dragPosition + animvalX) / columnCount == dragPosition / columnCount) {
                    toX = -axisX;
                    toY = 0;
                    // toXBack and toYBack build the dragged cell's move: one cell right while no
                    // row boundary has been crossed, and straight down one row once one has, since
                    // toYBack then stays nonzero; a distance of exactly 2 forces one cell left and
                    // one row down.
                    if (toYBack == 0) {
                        toXBack = axisX;
                        toYBack = 0;
                    }
                } else {
                    if ((dragPosition + animvalX) % columnCount == 0) {
                        toX = axisX * 2;
                        toY = -axisY;
                        toYBack = axisY;
                        toXBack = 0;
                    } else {
                        toX = -axisX;
                        toY = 0;
                        if (toYBack == 0) {
                            toXBack = axisX;
                            toYBack = 0;
                        }
                    }
                }
                if (i == 2 && effectCount == i) {
                    toYBack = axisY;
                    toXBack = -1;
                }
            } else {
                animvalX = -i;
                int dragRow = dragPosition / columnCount;
                if (dragRow != (dragPosition + animvalX) / columnCount) {
                    if ((dragPosition + animvalX + 1) % columnCount == 0) {    //终点列为0时
                        toX = -2 * axisX;
                        toY = axisY;
                        toYBack = -axisY;
                        toXBack = 0;
                    } else {
                        if (toYBack != 0) {
                            toX = axisX;
                            toY = 0;
                        } else {
                            toX = axisX;
                            toY = 0;
                            toYBack = 0;
                            toXBack = -axisX;
                        }
                    }
                } else {
                    if (toYBack != 0) {
                        toX = axisX;
                        toY = 0;
                    } else {
                        toX = axisX;
                        toY = 0;
                        toYBack = 0;
                        toXBack = -axisX;
                    }
                }
                // Going backward, a distance of exactly 2 forces the dragged cell one cell right
                // and one row up.
                if (i == 2 && effectCount == -i) {
                    toYBack = -axisY;
                    toXBack = 1;
                }
            }
            // Both the shifting cell and the dragged cell are looked up by child index, so both
            // must be laid out on screen for the step to animate.
            final int finalPosition = dragPosition + animvalX;
            final ViewGroup anmiView = (ViewGroup) getChildAt(finalPosition - getFirstVisiblePosition());
            final ViewGroup dragView2 = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
            Animation anim = createTranslateAnimation(toX, toY);
            anmiView.startAnimation(anim);
            // Only the step that reaches the target records the key and builds backAnimation, so
            // the commit in onAnimationEnd happens once per reorder.
            if (finalPosition == mTempPosition) {
                pendingAnimationKey = anmiView.getAnimation().toString();
                backAnimation = createTranslateAnimation(toXBack, toYBack);
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimating = true;
                    // Matching on the recorded string singles out the target step's animation;
                    // backAnimation reuses this listener, but its string differs, so its end only
                    // clears the target cell's animation.
                    if (animation.toString().equalsIgnoreCase(pendingAnimationKey) && backAnimation != null) {
                        backAnimation.setAnimationListener(this);
                        dragView2.startAnimation(backAnimation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    anmiView.clearAnimation();
                    if (animation.toString().equalsIgnoreCase(pendingAnimationKey)) {
                        dragView2.clearAnimation();
                        log("tempPosition  " + mTempPosition + "  mDragPosition  " + dragPosition);
                        // moveItem takes the destination first and the source second;
                        // mDragPosition then follows the item so the next reorder starts from its
                        // new slot.
                        customAdapter.moveItem(mTempPosition, dragPosition);
                        mDragPosition = mTempPosition;
                        mAnimating = false;
                        dragView.setVisibility(View.VISIBLE);
                        dragView.setAlpha(1f);
                        // restorePending means finishDrag has already ended the drag, so the cell
                        // at the target slot keeps full opacity instead of being dimmed as the
                        // placeholder of a drag still in progress.
                        if (!restorePending) {
                            oldView.setAlpha(0.3f);
                        }
                        // fillAfter leaves cells at their translated spots, so every child's
                        // animation is cleared before the adapter rebinds them into their new
                        // slots.
                        for (int i = 0; i < getChildCount(); i++) {
                            View v = getChildAt(i);
                            if (v != null) {
                                v.clearAnimation();
                            }
                        }
                        customAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Builds a 300 ms translation starting at the view's own position; the first argument is the x
     * end and the second the y end, both in multiples of the view's own width and height, so (2,
     * -1) moves two cells right and one row up. fillAfter holds the end position until
     * clearAnimation is called.
     */
    public Animation createTranslateAnimation(float begin, float end) {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, begin,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, end);
        anim.setFillAfter(true);
        anim.setDuration(300);
        return anim;
    }

    /**
     * Ends a drag from onTouchEvent: restores the cell at the last target to full opacity, sets
     * restorePending for any reorder still animating, removes the floating image and, when the
     * item ended somewhere other than firstPosition, has InitialData move it in the stored order
     * for this grid's uid. appList was already reordered by each committed reorder step.
     */
    private void finishDrag() {
        View v = getChildAt(mTempPosition - getFirstVisiblePosition());
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setAlpha(1f);
            restorePending = true;
        }
        removeDragImage();
        log("tempPosition " + mTempPosition + " mDragPosition " + mDragPosition + "  mFirstPosition " + firstPosition + " uid: " + uid);
        if ((mTempPosition != firstPosition) && (mTempPosition != AdapterView.INVALID_POSITION) && (isValidPosition(mTempPosition))) {
            InitialData.getInstance(context).moveAppInList(firstPosition, mTempPosition, uid);
        }
        pressedView = null;
    }

    /**
     * Accepts 0 through size - 1 and needs both the list and the adapter; with five items, 4
     * passes while 5 and -1 fail.
     */
    private boolean isValidPosition(int dragEndPosition) {
        int sum = 0;
        if (appList == null) return false;
        if (customAdapter == null) return false;
        if (dragEndPosition >= 0) sum++;
        if (dragEndPosition <= appList.size() - 1) sum++;
        if (sum == 2) {
            log("check  " + sum);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bounds are inclusive and in the grid's coordinates, the same space as the event's x and y
     * here, so a point exactly on the right or bottom edge still counts as inside.
     */
    private boolean isPointInView(View view, int x, int y) {
        int outerLeft = view.getLeft();
        int outerTop = view.getTop();
        if (x < outerLeft || x > (outerLeft + view.getWidth())) {
            return false;
        }
        if (y < outerTop || y > (outerTop + view.getHeight())) {
            return false;
        }
        return true;
    }

    /**
     * Writes only while logEnabled is set, which it is from construction.
     */
    private void log(String msg) {
        if (logEnabled) {
            DebugLog.log("MyGridView", " MSG:  " + msg);
        }
    }

    /**
     * Cells are square and a third of screenWidth on each side unless an entry for the current
     * screenHeight exists; with screenWidth 1080 each cell is 360 by 360. Because getView keeps
     * screenWidth in step with the parent, the size follows the grid's real width.
     */
    private LinearLayout.LayoutParams getParams() {
        LinearLayout.LayoutParams tempParams = paramsCache.get(screenHeight);
        LinearLayout.LayoutParams params = null;
        if (tempParams == null) {
            params = new LinearLayout.LayoutParams((screenWidth / 3), (screenWidth / 3));
        } else {
            params = tempParams;
        }
        return params;
    }

    /**
     * Returns true only when a showing menu was dismissed without an exception; a failed dismiss
     * is logged and reported as false.
     */
    public boolean dismissPopupMenu() {
        if (popupMenu != null && popupMenu.isShowing()) {
            try {
                popupMenu.dismiss();
                return true;
            } catch (Exception e) {
                Log.e("CustomGridView", "dismissPopupMenu", e);
            }
        }
        return false;
    }

    /**
     * Entry for a normal launch: records launch statistics, then checks for a forced update. When
     * the server config asks for a forced, newer version whose name has not been checked yet, the
     * update dialog takes over: cancelling continues with launchAppWithChecks and upgrading only
     * shows a loading toast. Otherwise the launch continues at once.
     */
    public void launchApp(final GaltenorAppInfo info, final View view, final ImageView icon,
                          final TextView nameView, final boolean launchApp) {
        AppLaunchUtilForSt.statisticForStartApp(context.getApplicationContext(), info, false);
        UpdateChecker checker = UpdateChecker.getInstance(context);
        AppUpdateInfo upl = checker.getServerConfig();
        DebugLog.log("CustomGridView", "queueIdle: upl = " + upl);
        UpdateChecker updateChecker = UpdateChecker.getInstance(context);

        if (upl != null && updateChecker.isForceUpdate(context)
                && !TextUtils.isEmpty(upl.getVersionCode())
                && updateChecker.isNewVersion(upl.getVersionCode())
                && !updateChecker.isCheckedVersion(context, upl.getVersionName())) {

            updateChecker.setCallback(new UpdateChecker.UpdateCallback() {
                @Override
                public void onCancel() {
                    launchAppWithChecks(info, view, icon, nameView, launchApp);
                }

                @Override
                public void onUpgrade() {
                    ToastUtil.showToastById(context, R.string.dialog_loading);
                }
            });

            updateChecker.parseServerConfig(context, true);
            updateChecker.setServerConfig(null);
            return;
        }
        launchAppWithChecks(info, view, icon, nameView, launchApp);
    }

    /**
     * Second launch stage. If Arm64Utils takes over by installing an arm64 build, nothing more
     * happens here. A safe item with a fragment gets its installed source path queried; any other
     * item goes through the inner APK update check and InstallHandler, with a repair step that may
     * take over and launch from its own callback.
     */
    private void launchAppWithChecks(final GaltenorAppInfo info, final View view, final ImageView icon,
                                     final TextView nameView, final boolean launchApp) {

        Arm64Utils arm64Utils = Arm64Utils.getInstance();
        boolean needHandleUnSupportForRalArm = arm64Utils.tryInstallArm64App(context, info);

        if (needHandleUnSupportForRalArm) {
            return;
        }

        if (info.getSafe() && fragment != null) {
            fragment.queryMultiApps(new MainFragment.BundleCallback() {
                @Override
                public void onBundleResult(final Bundle bundle, String result) {
                    DebugLog.log("CustomGridView", "callResult: " + bundle + ", " + result);
                    ThreadPoolManager.executeComputation(new Runnable() {
                        @Override
                        public void run() {
                            // The bundle keys combine package, uid and a suffix. When the path is
                            // missing, flagged absent or not under the expected inner APK
                            // directory, the running copy is stopped and the launch animation
                            // shown before starting; a null bundle takes the same route.
                            if (bundle != null) {
                                String sourcePath = bundle.getString(info.getAppPackageName()
                                    + "_" + info.getUid() + "_sourceDir");
                                boolean sourcePathExists = bundle.getBoolean(info.getAppPackageName()
                                    + "_" + info.getUid() + "_sourceDir_exits");
                                DebugLog.log("CustomGridView", "callResult: "
                                    + "sourceDir = " + sourcePath + ", " + sourcePathExists);
                                if (sourcePath == null || !sourcePathExists || !sourcePath.contains(Arm64Utils.getFfhInnerApkParentPath(context, info.getAppPackageName(), info.getBelongFfhPkg()))) {
                                    PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                                    startLaunchAnimation(info, view, icon, nameView.getText().toString());
                                }
                                startAppActivity(info, view, icon, nameView, launchApp);
                            } else {
                                PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                                startLaunchAnimation(info, view, icon, nameView.getText().toString());
                                startAppActivity(info, view, icon, nameView, launchApp);
                            }
                        }
                    });
                }
            }, "type_get_app_install_path", info.getBelongFfhPkg(), info.getAppPackageName(), info.getUid());
        } else {
            InnerApkUpdateUtil.checkNeedUpdateInnerApk(context, info,
                new InnerApkUpdateUtil.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        DebugLog.log("CustomGridView", "afterCheckImportLogin onResult: " + result);
                        InstallHandler.handleSelf(context, info.getAppPackageName(), info.getUid(), new InstallHandler.ResultListener() {
                            @Override
                            public void onResult(int status, String pkg) {
                                DebugLog.log("CustomGridView", "handleUIWithPkg: " + status + ", " + pkg);
                                // Status 1001 is the only result that leads to an install dialog;
                                // other results and statuses are only logged.
                                if (status == 1001) {
                                    InstallHandler.showInstallDialog(context, 0, pkg);
                                }
                            }

                            @Override
                            public void onStatus(int stats) {
                                DebugLog.log("CustomGridView", "handleUI: " + "flag = " + stats);
                            }
                        }, new InstallHandler.PermissionCallback() {
                            @Override
                            public void onReady() {
                                DebugLog.log("CustomGridView", "handleLaunch: ");
                                // A true result means the repair step has taken over and launches
                                // from onComplete, so returning here keeps the direct launch below
                                // from also running.
                                if (RepairUtil.shouldRepairDouyin(context, info,
                                    new RepairUtil.RepairCallback() {
                                        @Override
                                        public void onComplete() {
                                            CustomGridView.this.startAppActivity(info, view, icon, nameView, launchApp);
                                        }
                                    })) {
                                    return;
                                }
                                startAppActivity(info, view, icon, nameView, launchApp);
                            }
                        });
                    }
                });
        }
    }

    /**
     * Skips the update and install checks of launchApp and goes through checkAndLaunchApp with
     * fromDirect set; launchApp is passed on as the flag that skips the speed-mode choice.
     */
    final void launchAppDirect(final GaltenorAppInfo info, final View view, final ImageView icon,
                               final TextView nameView, final boolean launchApp) {
        checkAndLaunchApp(info, view, icon, nameView, launchApp, true);
    }

    /**
     * The app is launched through the callback: the power dialog helper runs it, or, when the
     * context is not an Activity, it runs directly.
     */
    private void checkAndLaunchApp(final GaltenorAppInfo info,
                                   final View view,
                                   final ImageView icon,
                                   final TextView nameView,
                                   final boolean skipChooseSpeedMode,
                                   final boolean fromDirect) {
        DebugLog.log("CustomGridView", "afterCheckImportLogin: " + info.isRalArm64()
            + ", " + info.isImportFromSdCard() + ", " + skipChooseSpeedMode);
        // The update check's result code is not consulted; every result continues to the power
        // dialog step, and handleLaunchPath then runs on a serial-then-computation pool rather
        // than the main thread.
        InnerApkUpdateUtil.checkNeedUpdateInnerApk(context, info, new InnerApkUpdateUtil.ResultCallback() {
            @Override
            public void onResult(int result) {
                DebugLog.log("CustomGridView", "afterCheckImportLogin onResult: ");
                HwPowerDialogUtil.Callback callback = new HwPowerDialogUtil.Callback() {
                    @Override
                    public void onDone() {
                        ThreadPoolManager
                            .executeSerialThenComputation(new Runnable() {
                                @Override
                                public void run() {
                                    handleLaunchPath(info, fromDirect, view, icon, nameView, skipChooseSpeedMode);
                                }
                            });
                    }
                };
                boolean needShowHwPowerDialog = false;
                if (context instanceof Activity) {
                    needShowHwPowerDialog = HwPowerDialogUtil.needShowHwPowerDialog(
                        (Activity) context, info.getAppPackageName(), callback);
                } else {
                    callback.onDone();
                }
                if (needShowHwPowerDialog) {
                    return;
                }
            }
        });
    }

    /**
     * Chooses pkg, the package whose arm build must be copied or fetched before launch, or leaves
     * it null to launch as is; arm64 items always leave it null. A non-empty pkg goes through the
     * SD-card copy and then reinstall or download, while a null pkg may still trigger a reinstall
     * or install-path check for SD-card imports.
     */
    private void handleLaunchPath(GaltenorAppInfo info, boolean fromDirect, View view,
                                  ImageView icon, TextView nameView, boolean launchApp) {
        String pkg = null;
        if (!info.isArm64()) {
            // Items that are neither real-arm64, SD-card imports nor dual-arch, and any item not
            // in WHITE_LIST_PKGS, get a pkg only when isImportWxLogin is true: a fixed package for
            // direct launches, or their own package when real-arm64.
            if (
                (!info.isRalArm64()
                    && !info.isImportFromSdCard()
                    && !Arm64Utils.isDualArchType(context,
                    info.getAppPackageName(),
                    AppUtils.getInstance()
                        .getInstalledApkPath(
                            info.getAppPackageName())))
                    || !AppConstants.WHITE_LIST_PKGS.contains(info.getAppPackageName()))
            {
                if (Arm64Utils
                    .isImportWxLogin(context,
                        info.getAppPackageName(),
                        info.getUid())) {
                    if (fromDirect) {
                        pkg = "com.tencent.mm";
                    } else if (info.isRalArm64()) {
                        pkg = info.getAppPackageName();
                    }
                }
            } else if (!info.getSafe() || (info
                .getSafe() && AppUtils
                .getInstalledVersionCode(context,
                    info.getBelongFfhPkg()) > 500)) {
                if (!info.isImportFromSdCard()) {
                    pkg = info.getAppPackageName();
                } else {
                    // For an SD-card import with a known ArmBean, the package is handled when the
                    // last inner APK file is missing, or when it exists and is newer than the
                    // installed copy or sits at a different path than info.getPath(). Without an
                    // ArmBean the package is always handled.
                    ArmBean armBean = Arm64Utils.findArmBean(context, info.getAppPackageName());
                    if (armBean != null) {
                        String lastInnerApkPath = Arm64Utils.getLastInnerApkPath(context, info.getAppPackageName());
                        boolean apkExits = new File(lastInnerApkPath).exists();
                        int installedVersionCode = Arm64Utils.getCurrentApkVersionWithPkgAndUid(context, info.getAppPackageName(), info.getUid());
                        int lastInnerApkVersion = Arm64Utils.getLastInnerApkVersion(context, info.getAppPackageName());
                        if (apkExits && (installedVersionCode < lastInnerApkVersion || !TextUtils.equals(info.getPath(), lastInnerApkPath))
                            || !apkExits) {
                            pkg = info.getAppPackageName();
                        }
                    } else {
                        pkg = info.getAppPackageName();
                    }
                }
            }
        }
        DebugLog.log("CustomGridView", "onHandle: " + "handlePkg = " + pkg);
        // The SD-card APK is copied first; only success on a non-safe item reinstalls the inner
        // APK, and every other outcome goes through handleWithNoBackup.
        if (!TextUtils.isEmpty(pkg)) {
            String hintPkg = pkg;
            Arm64Utils.checkAndCopySdcardApk(context,
                uid,
                pkg,
                new Arm64Utils.ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            if (!info.getSafe()) {
                                reinstallArm(hintPkg,
                                    info,
                                    view,
                                    icon,
                                    nameView,
                                    launchApp);
                            } else {
                                handleWithNoBackup(hintPkg,
                                    info,
                                    view,
                                    icon,
                                    nameView,
                                    launchApp);
                            }
                        } else {
                            handleWithNoBackup(hintPkg,
                                info,
                                view,
                                icon,
                                nameView,
                                launchApp);
                        }
                    }
                });
        } else {
            // A non-safe SD-card import is still reinstalled when its inner APK exists but differs
            // in path or is older: info path /a.apk against inner /b.apk triggers it even at equal
            // versions. A safe import whose engine version is above 500 goes through
            // launchWithInstallPath; every other case starts directly.
            if (info.isImportFromSdCard()) {
                String installApkPath = Arm64Utils
                    .getInnerApkPath(context,
                        info.getAppPackageName());
                File localInnerApkFile = new File(
                    installApkPath);
                if (!info.getSafe()) {
                    if (localInnerApkFile.exists()) {
                        String apkPath = info.getPath();
                        DebugLog.log("CustomGridView", "onHandle: " + apkPath + ", " + installApkPath);
                        if (!TextUtils.equals(apkPath, installApkPath)
                            || AppUtils
                            .getApkVersionCode(context,
                                info.getPath()) < Arm64Utils
                            .getLastInnerApkVersion(
                                context,
                                info.getAppPackageName())) {
                            reinstallArm(
                                info.getAppPackageName(),
                                info,
                                view,
                                icon,
                                nameView,
                                launchApp);
                            return;
                        }
                    }
                } else {
                    if (info.getSafe() && AppUtils.getInstalledVersionCode(context, info.getBelongFfhPkg()) > 500) {
                        launchWithInstallPath(info, view, icon, nameView, launchApp);
                        return;
                    }
                }
            }
            startAppActivity(info, view, icon, nameView, launchApp);
        }
    }

    /**
     * Refreshes arm info, then downloads the ArmBean's APK for pkg, tagged with the clicked item's
     * uid and package. After a download, an existing inner APK on a non-safe item is reinstalled,
     * otherwise launchWithInstallPath decides. Each failure path and a missing ArmBean share one
     * fallback: start anyway for imported-login items or whitelisted packages that need no arm64
     * install, and otherwise show the we_handing_wait toast.
     */
    private void handleWithNoBackup(String pkg,
                                    GaltenorAppInfo info, View view, ImageView icon, TextView nameView,
                                    boolean launchApp) {
        Arm64Utils.getInstance()
            .checkArmInfo(context, new Arm64Utils.ArmInfoCallback() {
                @Override
                public void onSuccess() {
                    DebugLog.log("CustomGridView",
                        "handleWithNoBackUp " + "afterCheckImportLogin onSuccess: ");
                    ArmBean armBean = Arm64Utils.findArmBean(context, pkg);
                    if (armBean != null) {
                        String innerApkPath = Arm64Utils
                            .getInnerApkPath(context,
                                pkg);
                        // The File object is made before the download but exists() is only checked
                        // in the callback, so it sees what the download produced.
                        File apkFile = new File(innerApkPath);
                        armBean.setUid(info.getUid());
                        armBean.setClickPkg(info.getAppPackageName());
                        Arm64Utils
                            .checkAndDownloadApk(context,
                                armBean,
                                info,
                                new Arm64Utils.ProgressCallback() {
                                    @Override
                                    public void onSuccess() {
                                        if (apkFile.exists()
                                            && !info.getSafe()) {
                                            reinstallArm(
                                                pkg,
                                                info,
                                                view,
                                                icon,
                                                nameView,
                                                launchApp);
                                        } else {
                                            DebugLog.log("CustomGridView", "onSuccess: " + info.getSafe() + ", " + fragment);
                                            launchWithInstallPath(info, view, icon, nameView, launchApp);
                                        }
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        if (Arm64Utils.isImportWxLogin(context, info.getAppPackageName(), info.getUid())) {
                                            startAppActivity(info, view, icon, nameView, launchApp);
                                        } else if (AppConstants.WHITE_LIST_PKGS.contains(info.getAppPackageName()) && !Arm64Utils.needsArm64Install(context, info.getAppPackageName())) {
                                            startAppActivity(info, view, icon, nameView, launchApp);
                                        } else {
                                            ToastUtil.showToast(context,
                                                context
                                                    .getResources()
                                                    .getString(
                                                        R.string.we_handing_wait));
                                        }
                                    }
                                });
                    } else {
                        if (Arm64Utils.isImportWxLogin(context, info.getAppPackageName(), info.getUid())) {
                            startAppActivity(info, view, icon, nameView, launchApp);
                        } else if (AppConstants.WHITE_LIST_PKGS.contains(info.getAppPackageName()) && !Arm64Utils.needsArm64Install(context, info.getAppPackageName())) {
                            startAppActivity(info, view, icon, nameView, launchApp);
                        } else {
                            ToastUtil.showToast(context,
                                context.getResources()
                                    .getString(
                                        R.string.we_handing_wait));
                        }
                    }
                }

                @Override
                public void onFailure(String reason) {
                    DebugLog.log("CustomGridView",
                        "handleWithNoBackUp " + "onFailed: " + reason);
                    if (
                        Arm64Utils.isImportWxLogin(context,
                            info.getAppPackageName(),
                            info.getUid())) {
                        startAppActivity(info,
                            view,
                            icon,
                            nameView,
                            launchApp);
                    } else if (AppConstants.WHITE_LIST_PKGS.contains(info.getAppPackageName()) && !Arm64Utils.needsArm64Install(context, info.getAppPackageName())) {
                        startAppActivity(info, view, icon, nameView, launchApp);
                    } else {
                        ToastUtil.showToast(context,
                            context.getResources()
                                .getString(
                                    R.string.we_handing_wait));
                    }
                }
            });
    }

    /**
     * Starts directly unless the item is safe, a fragment is set and the package needs an arm64
     * install; only then does it query the installed source path through the fragment, with the
     * same stop-and-animate rules as the safe branch of launchAppWithChecks.
     */
    private void launchWithInstallPath(GaltenorAppInfo info, View view, ImageView icon, TextView nameView, boolean launchApp) {
        if (!info.getSafe() || fragment == null || !Arm64Utils.needsArm64Install(context, info.getAppPackageName())) {
            startAppActivity(info, view, icon, nameView, launchApp);
            return;
        }

        fragment.queryMultiApps(new MainFragment.BundleCallback() {
            @Override
            public void onBundleResult(final Bundle bundle, String result) {
                DebugLog.log("CustomGridView", "callResult: " + bundle + ", " + result);
                ThreadPoolManager.executeComputation(new Runnable() {
                    @Override
                    public void run() {
                        if (bundle != null) {
                            String sourcePath = bundle.getString(info.getAppPackageName()
                                + "_" + info.getUid() + "_sourceDir");
                            boolean sourcePathExists = bundle.getBoolean(info.getAppPackageName()
                                + "_" + info.getUid() + "_sourceDir_exits");
                            DebugLog.log("CustomGridView", "callResult: "
                                + "sourceDir = " + sourcePath + ", " + sourcePathExists);
                            if (sourcePath == null || !sourcePathExists || !sourcePath.contains(Arm64Utils.getFfhInnerApkParentPath(context, info.getAppPackageName(), info.getBelongFfhPkg()))) {
                                PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                                startLaunchAnimation(info, view, icon, nameView.getText().toString());
                            }
                            startAppActivity(info, view, icon, nameView, launchApp);
                        } else {
                            PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                            startLaunchAnimation(info, view, icon, nameView.getText().toString());
                            startAppActivity(info, view, icon, nameView, launchApp);
                        }
                    }
                });
            }
        }, "type_get_app_install_path", info.getBelongFfhPkg(), info.getAppPackageName(), info.getUid());
    }

    /**
     * On a computation thread, compares the package installed for the item's uid with the inner
     * APK at its expected path. A match starts the app on the main thread; otherwise the app is
     * stopped, the launch animation shown with the repair view, and the inner APK installed for
     * that uid before starting.
     */
    private void reinstallArm(final String pkg,
                              final GaltenorAppInfo info, final View view, final ImageView icon, final TextView nameView,
                              final boolean launchApp) {

        ThreadPoolManager.executeComputation(new Runnable() {

            @Override
            public void run() {
                PackageInfo packageInfo = PackageManagerProxy.getInstance().getPackageInfo(
                    info.getUid(),
                    pkg,
                    0);
                String innerApkPath = Arm64Utils.getInnerApkPath(context, pkg);
                boolean multiWithInnerApkPath = AppUtils.isMultiApkWithPath(context, innerApkPath);
                boolean multiWithPkgInfo = packageInfo != null ? AppUtils.isMultiApkWithPath(context, packageInfo.applicationInfo.sourceDir) : false;
                String pkgSourceDir = packageInfo != null && packageInfo.applicationInfo != null ? packageInfo.applicationInfo.sourceDir : "";
                DebugLog.log("CustomGridView", "reInstallArm onSuccess: " + "packageInfo = " + pkgSourceDir + ", " + "innerApkPath = " + innerApkPath);
                // Both sides must agree on being multi-APK; a single APK needs an exact path match
                // and a multi-APK needs the inner path to contain the installed source directory.
                // For installed /x/base.apk against inner /x/base.apk this is true; against inner
                // /y/base.apk it is false and a reinstall follows.
                boolean same = packageInfo != null
                    && multiWithInnerApkPath == multiWithPkgInfo
                    && (multiWithInnerApkPath || TextUtils.equals(packageInfo.applicationInfo.sourceDir, innerApkPath))
                    && (!multiWithInnerApkPath || innerApkPath.contains(packageInfo.applicationInfo.sourceDir));
                if (same) {
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            startAppActivity(info, view, icon, nameView, launchApp);
                        }
                    });
                } else {
                    PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                    launchAppAnimation(info, view, icon, nameView.getText().toString(), true, pkg);
                    // A stored statistic flag for this uid and package registers pkg with PlatSdk
                    // before the install.
                    if (PrefsHelper
                        .getBoolean(
                            context,
                            "statistic",
                            "add_path_only_icon_"
                                + info.getUid() + "_" + pkg,
                            false)) {
                        PlatSdk.getInstance().addInstallPkg(pkg);
                    }
                    boolean ret = PlatSdk.getInstance().installApk(context, innerApkPath, true,
                        info.getUid(), false);

                    DebugLog.log("CustomGridView", "run: " + "ret = " + ret);
                    String path = null;
                    // After a successful install that VersionManager reports, the config for pkg
                    // under this uid records the inner path as savepath with dstatus 1 and the
                    // SD-card flag, and info takes the new path so startApp uses it. A failed
                    // install starts nothing, leaving any launch dialog to animHandler's timeout.
                    if (ret) {
                        VersionManager manager = VersionManager.getInstance();
                        manager.init(context);
                        boolean result = manager.hasGame(pkg, -1, 0, info.getUid());

                        if (result) {
                            // These locals shadow the packageName and uid fields; the config is
                            // saved with an empty first argument and the uid string from
                            // VersionManager.
                            String packageName = "";
                            String key = pkg;
                            String uid = manager.getUidString(info.getUid());
                            path = innerApkPath;

                            Map<String, String> configs = new HashMap<>();
                            configs.put("savepath", path);
                            configs.put("dstatus", String.valueOf(1));
                            configs.put("importFromSdCard", String.valueOf(true));
                            DebugLog.log("CustomGridView", "run: " + "savePath = " + path + ", " + true);
                            manager.saveGameConfig(packageName, key, configs, uid, true);
                            info.setPath(path);
                        }
                        // dragHandler runs on the main looper, so this posts startAppActivity back
                        // to the main thread.
                        dragHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startAppActivity(info, view, icon, nameView, launchApp);
                            }
                        });
                    }
                }
            }
        });
    }


    private void startAppActivity(final GaltenorAppInfo info, final View view,
                                  final ImageView icon, final TextView nameView, final boolean launchApp) {
        // A locked app goes to the lock screen instead. The ralArm64 extra is filled from isRalArm64.
        if (LockAppManager.getInstance().isAppLocked(context, info)) {
            // The lock-screen intent is limited to this app's package and carries the item's path,
            // package, icon path and uid.
            Intent intent = new Intent("show_lock_app");
            if (Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(context.getPackageName());
            }
            Bundle bundle = new Bundle();
            bundle.putString("path", info.getPath());
            bundle.putString("packageName", info.getAppPackageName());
            bundle.putString("iconPath", info.getIconPath());
            bundle.putInt("uid", info.getUid());
            bundle.putBoolean("arm64", info.isArm64());
            bundle.putBoolean("ralArm64", info.isRalArm64());
            intent.putExtras(bundle);
            context.startActivity(intent);

        } else {
            // Unlocked apps read the speed-mode switch and a per-package never-remind flag from
            // the "settings" preferences. The app starts at once on the queue pool when launchApp
            // is true, speed mode is off, the package is never-remind or checkGmsForApp returns
            // false; otherwise the launch dialog is closed and the speed-mode dialog shown, and
            // any choice made there starts the app.
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean speedModeChosen = sp.getBoolean("speed_mode_on", false);
            boolean neverRemind = sp.getBoolean(info.getAppPackageName() + "_never_remind", false);

            if (launchApp || !speedModeChosen || neverRemind || !AppUtils.checkGmsForApp(context, info)) {
                ThreadPoolManager.executeQueue(new Runnable() {
                    @Override
                    public void run() {
                        startLaunchAnimation(info, view, icon, nameView.getText().toString());
                        startApp(info);
                    }
                });
            } else {
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        LaunchWindowAnimation.getInstance().setLaunchStatus(false).dismissDialog();
                        AnimationSetUtil.getInstance().finishAnimation();
                        SpeedModeUtil speedModeUtil = new SpeedModeUtil();
                        speedModeUtil.setContext(context);
                        speedModeUtil.showEnableDialog(info.getAppPackageName(), info.getUid(), new SpeedModeUtil.SpeedModeCallback() {
                            @Override
                            public void onSpeedModeChanged(int status) {
                                ThreadPoolManager.executeQueue(new Runnable() {
                                    @Override
                                    public void run() {
                                        startLaunchAnimation(info, view, icon, nameView.getText().toString());
                                        startApp(info);
                                    }
                                });

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shorthand for launchAppAnimation without the repair view.
     */
    private void startLaunchAnimation(GaltenorAppInfo info,
                                      View view, View startView,
                                      String appName) {
        launchAppAnimation(info, view, startView, appName, false, null);

    }

    /**
     * Works on a serial-then-computation thread. The local running decides whether to continue:
     * non-arm64 items continue if the login SDK check passes or the app is not running, arm64
     * items only if it is not running. On API level 21 with needCompatLaunch,
     * TransparentCompatActivity is started with the item's data; otherwise the dialog opens on the
     * main thread.
     */
    private void launchAppAnimation(final GaltenorAppInfo info, final View view,
                                    final View startView, final String appName, final boolean repair, final String pkg) {

        ThreadPoolManager.executeSerialThenComputation(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("CustomGridView", "launchAppAnimation instance = " + AnimationSetUtil.getInstance());
                boolean running = true;
                if (!info.isArm64()) {
                    running = StartCheckUtil.getInstance().checkLoginSdk(context, info);
                    running = running || (!PlatSdk.getInstance().isAppRunning(context, info.getAppPackageName(), info.getUid()));
                } else if (info.isArm64()) {
                    running = !Arm64Utils.isRunning64(info.getAppPackageName(), info.getUid());
                }
                if (!running) {
                    return;
                }
                if (VersionManager.getInstance().needCompatLaunch(context, info.getAppPackageName(), info.getUid()) && Build.VERSION.SDK_INT == 21) {
                    Intent intent = new Intent(context, TransparentCompatActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("packageName", info.getAppPackageName());
                    extras.putInt("uid", info.getUid());
                    extras.putBoolean("arm64", info.isArm64());
                    extras.putString("game_type", info.getGameType());
                    intent.putExtra("data", extras);
                    context.startActivity(intent);
                } else {
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            LaunchWindowAnimation.getInstance()
                                .setAppInfo(info)
                                .setLaunchStatus(true)
                                .setSourceItemView(view)
                                .setFloatWindow(false)
                                .startAppAnimationDialog(context, false);
                            // Removing first keeps only the newest timeout: 5 minutes for
                            // repairable packages and 60 seconds for others, counted from this
                            // launch.
                            animHandler.removeMessages(2);
                            if (RepairUtil.isRepairable(info.getAppPackageName())) {
                                animHandler.sendEmptyMessageDelayed(2, TimeUnit.MINUTES.toMillis(5));
                            } else {
                                animHandler.sendEmptyMessageDelayed(2, TimeUnit.SECONDS.toMillis(60));
                            }
                            if (repair) {
                                LaunchWindowAnimation.getInstance().showRepairHandleView(context, info.getUid(), info.getAppPackageName(), pkg);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 检查多开，如果可以多开跳转多开流程
     */

    final void checkMultiOpen(final GaltenorAppInfo info, final View view, final ImageView icon,
                              final TextView nameView, final boolean launchApp) {

        // Only fake-device apps can reach the multi-open dialog. They launch normally instead when
        // the version check fails, isMultiOverdue reports true for the engine package, the hint
        // flag is set for this package and uid, or the package count across all engines has
        // reached the capacity; capacity 3 with 3 copies launches normally.
        final String packageName = info.getAppPackageName();
        if (VersionManager.getInstance().isFakeDeviceApp(context, packageName)) {
            boolean isHint = PrefsHelper.getBoolean(context, "about_fake_device", packageName + "_" + info.getUid() + "_hint", false);
            int total = AppUtils.getCapacity(context);
            String newPackage = AppUtils.pickEnginePkg(context, packageName, true);
            DebugLog.log("CustomGridView", "isHint =" + isHint);
            if (!AppUtils.checkVersionForFakeDevice(packageName, context)
                || MultiPayUtil.isMultiOverdue(context, newPackage) || isHint
                || AppUtils.countPkgInAllEngines(packageName, context) >= total) {
                launchApp(info, view, icon, nameView, launchApp);
            } else {

                if (VersionManager.getInstance().isUnstableEngineApp(context, packageName)) {
                    StatisticsManager2.getInstance().newBuilder().setDescription("派派触发防封号引擎")
                            .setPriKey(17000)
                            .setSecKey(5)
                            .build()
                            .send(context);

                }
                // The size is stored as a string; the default "0" parses to 0.0 when nothing is
                // stored.
                float size = Float.valueOf(PrefsHelper.getString(context, "ext_app_info", "size", "0"));
                showMultiDialog(size, 0, 1, info, view, icon, nameView, launchApp);
            }
        } else {
            launchApp(info, view, icon, nameView, launchApp);
        }
    }

    /**
     * 显示必须更新的dialog
     */
    final void showMustUpdateDialog(final GaltenorAppInfo info, final View view, final ImageView icon,
                                    final TextView nameView, final boolean launchApp) {
        // Shows the must-update dialog for a fake-device item. Pausing records that the safe
        // dialog was shown, sends a statistic and launches normally. Enabling opens the action
        // made of the engine package plus ".action.fake.device" for the item's package and uid,
        // taking the engine package from belongFfhPkg or, when empty, the stored ext pkg; any
        // throwable from that start is only logged.
        ViewGroup vgDiaGroup = (ViewGroup) DeviceViewHelper.getLayout(context, "dialog_must_update_ly");
        if (vgDiaGroup == null) {
            return;
        }
        NoticeDialogUtil.setupFakeDeviceView(context, vgDiaGroup, info);
        String buttonRight = DeviceViewHelper.getString(context, "enable_now");
        String buttonLeft = DeviceViewHelper.getString(context, "pause_use");
        Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(context, vgDiaGroup, false, buttonLeft, buttonRight, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", true);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                //埋点
                StatisticsManager2.getInstance().newBuilder().setEvent(134, true).setPriKey(2).build().send(context);
                launchApp(info, view, icon, nameView, launchApp);
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                String pkg = null;
                String belongFfhPkg = info.getBelongFfhPkg();
                if (TextUtils.isEmpty(belongFfhPkg)) {
                    pkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
                } else {
                    pkg = belongFfhPkg;
                }
                try {
                    Intent mIntent = new Intent(pkg + ".action.fake.device");
                    mIntent.putExtra("appPkg", info.getAppPackageName());
                    mIntent.putExtra("uid", info.getUid());
                    mIntent.putExtra("from", "main_jar");
                    context.startActivity(mIntent);

                } catch (Throwable e) {
                    DebugLog.log("CustomGridView", "toFakeDevice: " + "has exception");
                }
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The dialog is only shown from an Activity that is not finishing; any other context
        // leaves it created but unshown.
        if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Builds the multi-open dialog. When the ext engine is installed, the user has VIP and the
     * package is not an unstable-engine app, the only button is got_it; otherwise they are
     * pause_use and enable_now. A fake-device item that is also unstable gets the must-update
     * layout instead of the multi-update one.
     */
    private void showMultiDialog(float size, final int oldVersion, int redTag,
                                 final GaltenorAppInfo info, final View view, final ImageView icon,
                                 final TextView nameView, final boolean launchApp) {
        ViewGroup dialogGroup = (ViewGroup) DeviceViewHelper.getLayout(context, "dialog_multi");
        if (dialogGroup == null) {
            return;
        }
        String pkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        boolean isExtEnabled = false;
        if (!TextUtils.isEmpty(pkg) && AppUtils.isAppInstalled(context, pkg)
            && VipManager.hasVip(context)) {
            isExtEnabled = true;
        }
        if (!VersionManager.getInstance().isUnstableEngineApp(context, info.getAppPackageName())) {
            StatisticsManager2.getInstance().newBuilder()
                    .setDescription("被识别的应用触发防封号引擎")
                    .setPriKey(17000)
                    .setSecKey(4)
                    .build()
                    .send(context);
        }
        boolean needUpgrade = VersionManager.getInstance().isFakeDeviceApp(context, info.getAppPackageName());
        if (needUpgrade && VersionManager.getInstance().isUnstableEngineApp(context, info.getAppPackageName())) {
            dialogGroup = (ViewGroup) DeviceViewHelper.getLayout(context, "dialog_must_update_ly");
            NoticeDialogUtil.setupFakeDeviceView(context, dialogGroup, info);
        } else {
            NoticeDialogUtil.fillMultiUpdateView(context, size, dialogGroup, redTag, needUpgrade, info);
        }


        boolean localTag = isExtEnabled;
        if (VersionManager.getInstance().isUnstableEngineApp(context, info.getAppPackageName())) {
            localTag = false;
        }
        String buttonRight = null;
        String buttonLeft = null;
        int notifyTag = 0;
        if (localTag) {
            notifyTag = 1;
            buttonRight = DeviceViewHelper.getString(context, "got_it");
        } else {
            notifyTag = 0;
            buttonRight = DeviceViewHelper.getString(context, "enable_now");

        }
        DebugLog.log("CustomGridView", "showDialogUpdateMulti: " + "tag = " + notifyTag);
        buttonLeft = DeviceViewHelper.getString(context, "pause_use");
        final Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(context, dialogGroup, notifyTag == 1, (notifyTag == 1 ? null : buttonLeft),
            buttonRight, new NoticeDialogUtil.DialogClickListener() {

                @Override
                public void onClickLeft(Dialog dialog) {
                    PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", true);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    launchApp(info, view, icon, nameView, launchApp);
                }

                @Override
                public void onClickRight(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Enabling needs VIP. A free uid and its engine package are found; with that
                    // engine installed, the enable flags and this item's ignore flag are stored
                    // and the item is installed into the new uid through the fragment, changing
                    // info's uid in place. Unstable fake-device items instead open the engine's
                    // launch intent, enable MultiContentProvider, broadcast the finish-main action
                    // and return; an exception there falls through to the fragment install.
                    if (VipManager.checkVip(context, true)) {
                        multiOpenPending = true;
                        int id = MinifyUtil.findFreeUid(context, info.getAppPackageName());
                        String packageName = AppUtils.addToMultiPkg(context, info.getAppPackageName(), id);
                        boolean needInstall = TextUtils.isEmpty(packageName) || !AppUtils.isAppInstalled(context, packageName);
                        if (!needInstall) {
                            PrefsHelper.putInt(context, "ext_app_info", "enabled", 1);
                            PrefsHelper.putInt(context, "ext_app_info", info.getAppPackageName() + "_enabled", 1);
                            if (info != null) {
                                PrefsHelper.putBoolean(context, "ext_app_info", info.getAppPackageName() + "_" + info.getUid() + "_ignore", true);
                                if (VersionManager.getInstance().isUnstableEngineApp(context, info.getAppPackageName()) && needUpgrade) {

                                    Intent mIntent = null;
                                    try {
                                        mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                        if (mIntent != null) {
                                            mIntent.putExtra("appPkg", info.getAppPackageName());
                                            mIntent.putExtra("uid", id);
                                        }
                                        context.startActivity(mIntent);
                                        MultiContentProvider.sEnabled = true;
                                        Intent finishIntent = new Intent(context.getPackageName() + ".action.finsih.main");
                                        context.sendBroadcast(finishIntent);
                                        return;

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                info.setUid(id);
                                fragment.installAppMulti(info);
                            }
                        } else {
                            // With no installed engine, the package and item are remembered and
                            // the engine APK at the stored ext path is downloaded, creating the
                            // downloader on first use.
                            PrefsHelper.putString(context, "about_fake_device", "multi_first_pkg", info.getAppPackageName());
                            String localLocalFilePath = PrefsHelper.getString(context, "ext_app_info", "path", "");
                            multiOpenApp = info;
                            if (fakeDeviceManager == null) {
                                fakeDeviceManager = new ApkDownloader();
                            }
                            fakeDeviceManager.startDownload(context, localLocalFilePath);
                        }
                    } else {
                        showVipDialog();
                    }
                }
            }
        );

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // While shown, the dialog is registered with AddAppUseTimeUtil and dismissal clears that
        // registration. Back notifies MultiDialogHandler's listener but returns false, so the
        // dialog's own back handling still runs.
        if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AddAppUseTimeUtil.setDialogShowing(false);
                    AddAppUseTimeUtil.setDialog(null);
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            MultiDialogHandler.DismissListener listener = MultiDialogHandler.getInstance().getListener();
                            if (listener != null) {
                                listener.onDismiss();
                            }
                            break;
                    }
                    return false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            AddAppUseTimeUtil.setDialog(dialog);
            AddAppUseTimeUtil.setDialogShowing(true);
        }
    }

    /**
     * Tells the user that VIP is needed. Users SpAesUtil flags as old get only the confirm button;
     * others also get a login button that opens LoginActivity. Confirm reports page 5 to
     * PageMonitor and opens NewPayVipActivity as a new task.
     */
    private void showVipDialog() {
        String textTip = DeviceViewHelper.getString(context, "open_safe_need_open_vip");
        String textRight = DeviceViewHelper.getString(context, "add_dialog_sure");
        Dialog dialog = null;
        String textLeft = null;
        final boolean oldUser = SpAesUtil.getInstance().isUserStatus(context);

        if (oldUser) {
            textLeft = null;
        } else {
            textLeft = DeviceViewHelper.getString(context, "add_dialog_login");
        }
        dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, textTip, oldUser, textLeft, textRight,
            new NoticeDialogUtil.DialogClickListener() {

                @Override
                public void onClickLeft(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    //跳转登录界面
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }

                @Override
                public void onClickRight(Dialog dialog) {
                    PageMonitor.report(context, 5);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    //跳转到付费界面
                    Intent intent = new Intent();
                    if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
                        intent.setClass(context, NewPayVipActivity.class);
                    } else {
                        intent.setClass(context, NewPayVipActivity.class);
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        );
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Final start. Arm64 items go to startArm64Activity; non-arm64 items start through PlatSdk
     * with their stored path, and safe ones are marked in PlatSdk.runningMap under package_uid, so
     * package p at uid 2 is stored as p_2.
     */
    private void startApp(GaltenorAppInfo info) {
        DebugLog.log("CustomGridView", "startApp " + "arm64=" + info.isArm64());
        if (info.isArm64()) {
            startArm64Activity(info);
        } else if (info.isArm64()) {
            if (AppUtils.isPtLoaded() && !AppUtils.isNeverRemind(info.getPath())) {
                VersionManager vm = VersionManager.getInstance();
                if (vm.hasGameWithAbi(info.getAppPackageName(), -1, 0, info.getUid(), info.isArm64())) {
                    vm.removeGameByPackage(info.getAppPackageName(), info.getUid(), info.isArm64());
                }

                AppItem appItem = vm.getGame(info.getAppPackageName(), info.getUid());
                PlatSdk.getInstance().startApp(context, appItem.path, info.getAppPackageName(), info.getUid());
                if (info.getSafe()) {
                    PlatSdk.runningMap.put(info.getAppPackageName() + "_" + info.getUid(), true);
                }
            } else {
                dragHandler.removeMessages(0);
                Message msgEnd = dragHandler.obtainMessage(0);
                msgEnd.obj = info;
                dragHandler.sendMessageDelayed(msgEnd, 2500);
            }
        } else {
            PlatSdk.getInstance().startApp(context, info.getPath(), info.getAppPackageName(), info.getUid());
            if (info.getSafe()) {
                PlatSdk.runningMap.put(info.getAppPackageName() + "_" + info.getUid(), true);
            }
        }
    }

    /**
     * Records the package and uid as the launched app for use-time tracking, then lets Arm64Utils
     * start it by type.
     */
    private void startArm64Activity(GaltenorAppInfo info) {
        DebugLog.log("CustomGridView", "平铺多开 startActivity64 path="
            + info.getPath() + ", pkg=" + info.getAppPackageName() + ", uid=" + info.getUid());
        AddAppUseTimeUtil.setLaunchApp(info.getAppPackageName(), info.getUid());
        Arm64Utils.getInstance().startActivityForType(context, info);
    }


    public void setFragment(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Created on first need in showMultiDialog; setFakeDeviceState and refreshFakeDevice do
     * nothing before then.
     */
    private ApkDownloader fakeDeviceManager;

    public MainFragment getFragment() {
        return fragment;
    }

    /**
     * Forwards an engine download state to the downloader if one exists.
     */
    public void setFakeDeviceState(Context context, int state) {
        if (fakeDeviceManager != null) {
            fakeDeviceManager.updateState(context, state);
        }
    }

    /**
     * Re-applies the downloader's current state, if a downloader exists.
     */
    public void refreshFakeDevice(Context context) {
        if (fakeDeviceManager != null) {
            fakeDeviceManager.updateState(context, fakeDeviceManager.getState());
        }
    }

    /**
     * Child views of one cell, stored as the view's tag. The uid -2147483646 layout fills only
     * rootLayout, superscript, name, icon and hintPoint; the regular layout also fills container,
     * frontIcon, editItem, superscript2 and itemCount. preToList mirrors the bound item's flag.
     */
    private class ViewHolder {
        ImageView icon;
        ImageView hintPoint;
        TextView name;
        ImageView frontIcon;
        LinearLayout container;
        RelativeLayout rootLayout;
        ImageView editItem;
        ImageView itemCount;
        ImageView superscript;
        ImageView superscript2;
        boolean preToList;
    }

    /**
     * With a positive count, draws a red badge with that number over the badged icon and sets it
     * as the count view's background; zero or a negative count hides the view, and a null view is
     * left alone.
     */
    private void refreshItemCounts(BitmapDrawable iconDrawable, ImageView counts, GaltenorAppInfo
        app) {
        DebugLog.log("CustomGridView", "refreshItemCounts: " + iconDrawable
            + ", " + counts + ", " + app.count);
        if (counts != null) {
            if (app.count > 0) {
                Bitmap iconBitmap = AppUtils.getBadgedIcon(context,
                    iconDrawable, app.getAppPackageName(), app.getUid());
                Bitmap bitmap = AppUtils.createRedBadgeIcon(iconBitmap, app.count, context);
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                if (Build.VERSION.SDK_INT >= 16) {
                    counts.setBackground(drawable);
                } else {
                    counts.setBackgroundDrawable(drawable);
                }
                counts.setVisibility(View.VISIBLE);
            } else {
                counts.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapter over the grid's appList, created once by ensureAdapter. Besides binding cells it
     * owns reordering, uninstalling and list replacement, and every notifyDataSetChanged also
     * informs the grid's DataChangeListener.
     */
    public class AppAdapter extends BaseAppAdapter {
        final CustomGridView gridView = CustomGridView.this;

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (dataChangeListener != null) {
                dataChangeListener.onDataChanged();
            }
        }

        //获取总数
        @Override
        public int getCount() {
            // Relies on appList being set, which holds because the adapter only exists after
            // setList stored a non-empty list.
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        /**
         * Every item reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Layouts are looked up by name through FlavorUtil rather than by R.layout id.
         */
        private View inflateLayout(String name) {
            return FlavorUtil.inflate(context, name);
        }

        /**
         * Resolves the dr_leftmenu_item drawable for the current flavor and sets it as the
         * background.
         */
        private void applyItemBackground(View view) {
            int bgId = FlavorUtil.getDrawableId(context, "dr_leftmenu_item");
            Versioning.setBackgroundDrawable(bgId, view, view.getContext());
        }

        /**
         * A zero result leaves superscript2 empty for non-safe items; icon_front is looked up only
         * when getFlavor returns the empty literal.
         */
        private int getFrontIconRes() {
            String charge = FlavorUtil.getFlavor();
            if (charge != "") {
                return 0;
            }
            return FlavorUtil.getDrawableId(context, "icon_front");
        }

        /**
         * Binds one cell. It first keeps screenWidth in step with the parent so getParams sizes
         * cells to the grid, reuses a tagged convertView or inflates the more-app or regular
         * layout, then fills name, icon, badges and listeners, and finally sets backgrounds that
         * highlight pre-selected items and items of the active uid. The grid's uid field ends up
         * as the last bound item's uid.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Prefers the measured width; a parent measured at 1080 px gives 360 px square cells.
            if (parent != null && ((screenWidth != parent.getWidth() && parent.getWidth() > 0) || parent.getMeasuredWidth() != 0)) {
                screenWidth = parent.getMeasuredWidth() != 0 ? parent.getMeasuredWidth() : parent.getWidth();
            }
            // position 0 requested again with the same view: keep it as it is
            if (lastPosition == 0
                    && position == lastPosition
                    && lastView != null
                    && lastView == convertView) {
                return convertView;
            }
            lastPosition = position;
            lastView = convertView;
            lastViewTime = System.currentTimeMillis();

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                ((ViewHolder) convertView.getTag()).preToList = appList.get(position).isPreToList();
            }

            GaltenorAppInfo app = appList.get(position);
            // Uid -2147483646 selects the icon_category_type_more_app layout and an unbadged icon.
            if (app.getUid() == -2147483646) {
                if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                } else {
                    view = inflateLayout("icon_category_type_more_app");
                    ViewHolder holder = new ViewHolder();
                    holder.rootLayout = (RelativeLayout) view.findViewById(R.id.root_relative);
                    holder.rootLayout.setLayoutParams(getParams());
                    applyItemBackground(holder.rootLayout);
                    holder.superscript = (ImageView) view.findViewById(R.id.iv_superscript);
                    holder.name = (TextView) view.findViewById(R.id.item_app_name);
                    holder.icon = (ImageView) view.findViewById(R.id.item_app_icon);

                    holder.hintPoint = (ImageView) view.findViewById(R.id.hint_point);
                    holder.hintPoint.setVisibility(View.GONE);

                    view.setTag(holder);
                }

            } else {
                if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                } else {
                    view = inflateLayout("icon_category_type_use");
                    ViewHolder holder = new ViewHolder();
                    holder.container = (LinearLayout) view.findViewById(R.id.icon_category_type_use);
                    holder.rootLayout = (RelativeLayout) view.findViewById(R.id.root_relative);
                    applyItemBackground(holder.rootLayout);
                    holder.rootLayout.setLayoutParams(getParams());
                    holder.frontIcon = (ImageView) view.findViewById(R.id.item_front);
                    GaltenorAppInfo localData = (GaltenorAppInfo) getItem(position);

                    holder.hintPoint = (ImageView) view.findViewById(R.id.hint_point);
                    holder.hintPoint.setVisibility(View.GONE);
                    holder.name = (TextView) view.findViewById(R.id.item_app_name);
                    holder.icon = (ImageView) view.findViewById(R.id.item_app_icon);
                    holder.editItem = (ImageView) view.findViewById(R.id.edit_item);
                    holder.superscript = (ImageView) view.findViewById(R.id.iv_superscript);
                    holder.superscript2 = (ImageView) view.findViewById(R.id.iv_superscript2);
                    if (R.id.item_count != 0) {
                        holder.itemCount = (ImageView) view.findViewById(R.id.item_count);
                    }
                    // superscript2 shows guard_safe for safe items and the flavor front icon
                    // otherwise; a resource id of 0 leaves it empty, and lookup errors are only
                    // logged.
                    int resId = 0;
                    if (!localData.getSafe()) {
                        resId = getFrontIconRes();
                    } else {
                        resId = FlavorUtil.getDrawableId(context, "guard_safe");
                    }
                    if (resId != 0) {
                        try {
                            holder.superscript2.setImageDrawable(context.getResources().getDrawable(resId));
                        } catch (Exception e) {
                            Log.e("CustomGridView", "has exception = " + e.getMessage());
                        }
                    }

                    view.setTag(holder);
                }

            }

            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Clears any fill-after translation left on a recycled cell by animateReorder.
                view.clearAnimation();
                final GaltenorAppInfo info = (GaltenorAppInfo) getItem(position);

                holder.preToList = info.isPreToList();
                // Params are compared by reference and getParams returns a new object unless
                // cached, so they are normally applied again on each bind.
                if (holder.rootLayout.getLayoutParams() != getParams()) {
                    holder.rootLayout.setLayoutParams(getParams());
                }

                if (holder.preToList) {
                    int resId = FlavorUtil.getDrawableId(context, "selectable");
                    holder.superscript.setBackgroundResource(resId);
                    holder.superscript.setVisibility(View.VISIBLE);
                } else {
                    holder.superscript.setVisibility(View.GONE);
                }

                final ImageView hintPoint = holder.hintPoint;
                View container = holder.container != null ? holder.container : view;
                final TextView name = holder.name;
                final ImageView icon = holder.icon;
                final ImageView frontIcon = holder.frontIcon;
                final ImageView countView = holder.itemCount;
                final String appPackageName = info.getAppPackageName();
                BitmapDrawable iconDrawable = null;
                // Each bind overwrites the grid's uid, which dispatchTouchEvent and notifyData
                // then use.
                uid = info.getUid();
                name.setText(info.getAppName());

                // Icon lookup order: the bitmap held by the item, the memory cache keyed by icon
                // path, then, for a path without a file separator, a drawable resource of that
                // name in this package, which is then cached. A path with a separator and no
                // cached bitmap leaves the drawable null for the image loader below.
                if (info.getAppIcon() != null) {
                    iconDrawable = new BitmapDrawable(info.getAppIcon());
                } else {
                    Bitmap bitmapCache = MemoryCacheRepository.getInstance(context).getBitmap(info.getIconPath());
                    if (bitmapCache != null) {
                        iconDrawable = new BitmapDrawable(bitmapCache);
                        info.setIcon(bitmapCache);
                    } else {
                        String path = info.getIconPath();
                        boolean pathValid = !path.contains(File.separator);
                        if (pathValid) {
                            try {
                                int id = context.getResources().getIdentifier(path,
                                        "drawable", packageName);
                                Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(
                                        id)).getBitmap();   //缓存没有命中，重新获取
                                MemoryCacheRepository repository =
                                        MemoryCacheRepository.getInstance(context);
                                repository.putBitmap(info.getIconPath(), bitmap);
                                iconDrawable = new BitmapDrawable(bitmap);
                            } catch (Exception e) {
                                Log.e("CustomGridView", "has exception = " + e.getMessage());
                            }

                        }
                    }
                }

                Bitmap finalBitmapIcon = null;
                // Regular items get the uid badge from getBadgedIcon; more-app items only have
                // their drawable rendered to a bitmap.
                if (iconDrawable != null) {
                    if (app.getUid() == -2147483646) {
                        finalBitmapIcon = AppUtils.renderDrawable(iconDrawable);
                    } else {
                        finalBitmapIcon = AppUtils.getBadgedIcon(
                                context, iconDrawable, appPackageName, info.getUid());
                    }
                    iconDrawable = new BitmapDrawable(finalBitmapIcon);
                } else {
                    finalBitmapIcon = null;
                }

                if (app.getUid() == -2147483646) {
                    icon.setImageBitmap(finalBitmapIcon);
                    if (Build.VERSION.SDK_INT >= 16) {
                        icon.setBackground(null);
                    } else {
                        icon.setBackgroundDrawable(null);
                    }

                } else {
                    // Regular cells keep the image empty and show the icon as the background; the
                    // asynchronous load below sets the image instead.
                    icon.setImageBitmap(null);
                    refreshItemCounts(iconDrawable, countView, info);
                    if (iconDrawable != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            icon.setBackground(iconDrawable);
                        } else {
                            icon.setBackgroundDrawable(iconDrawable);
                        }
                    } else {
                        // With no icon in memory, a file icon whose path contains package_uid
                        // first has its disk-cache entry removed, so that per-uid file is read
                        // again. The loader shows default_icon meanwhile; success caches the
                        // bitmap on the item and in memory, and failure falls back to the
                        // installed package's icon, applied on the main thread.
                        String iconPath = info.getAppIconPath();
                        String iconCachePath = appPackageName + "_" + info.getUid();
                        boolean isContained = iconPath != null && iconPath.contains(iconCachePath);
                        if (isContained) {
                            ImageLoader imageLoader = ImageLoaderUtil.getImageLoader();
                            if (imageLoader != null) {
                                imageLoader.getDiskCache().remove("file://" + iconPath);
                            }
                        }

                        try {
                            ImageLoaderUtil.displayImageBg(context,
                                    "file://" + iconPath,
                                    new IconImageAware(icon),
                                    new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            DebugLog.log("CustomGridView", "onLoadingFailed: " + imageUri
                                                    + ", view = " + view + ", " + (failReason != null ? failReason.getCause() : null));
                                            final Bitmap bitmapFromApk = AppUtils.
                                                    getAppIconBitmap(context, info.getAppPackageName());
                                            DebugLog.log("CustomGridView", "onLoadingFailed: " +
                                                    "bitmapFromApk = " + bitmapFromApk);
                                            if (bitmapFromApk != null) {
                                                ThreadPoolManager.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        info.setIcon(bitmapFromApk);

                                                        MemoryCacheRepository cacheRepository =
                                                                MemoryCacheRepository.getInstance(context);
                                                        cacheRepository.putBitmap(info.getIconPath(), bitmapFromApk);

                                                        BitmapDrawable iconDrawable = new BitmapDrawable(bitmapFromApk);
                                                        icon.setImageDrawable(iconDrawable);
                                                        refreshItemCounts(iconDrawable, countView, info);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            info.setIcon(loadedImage);
                                            MemoryCacheRepository cacheRepository =
                                                    MemoryCacheRepository.getInstance(context);
                                            cacheRepository.putBitmap(info.getIconPath(), loadedImage);

                                            BitmapDrawable iconDrawable = new BitmapDrawable(loadedImage);
                                            icon.setImageDrawable(iconDrawable);
                                            refreshItemCounts(iconDrawable, countView, info);
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                        }
                                    },
                                    0, 0,
                                    R.drawable.default_icon,
                                    true
                            );
                        } catch (Exception exception) {
                            Log.e("CustomGridView", "has exception = " + exception.getMessage());
                        }
                    }
                }

                final boolean preToList = holder.preToList;

                // Taps go to AppIconClickListener with the adapter, the item, its package, the
                // pre-selection flag and the icon and name views.
                AppIconClickListener appIconClickListener = new AppIconClickListener(this, info, appPackageName, preToList, icon, name);
                container.setOnClickListener(appIconClickListener);

                // Long press is ignored while StoreUtil reports busy. Free-use, manager mode and
                // switch mode always open the popup menu. Otherwise, a more-app item, or one whose
                // uid equals the first app's uid in the lowest-numbered non-empty InitialData
                // list, goes straight to uninstall for a user with no payment and no VIP; everyone
                // else gets the popup.
                OnLongClickListener onLongClickListener = new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (StoreUtil.isBusy(context)) {
                            return true;
                        }
                        boolean stateCheck = WxDataMoveUtil.canFreeUseWx(context, appPackageName, info.getUid());
                        if (stateCheck || GlobalConfigManager.isManagerMode(context) ||
                                GlobalConfigManager.isSwitchMode(context)) {
                            popupMenu.showPopup(context, v, position, info, AppAdapter.this);
                            return true;
                        }
                        boolean currentUidOnTop = false;
                        // Lists 1 through loadMaxUid are checked and the loop stops at the first
                        // non-empty one: with list 1 empty and list 2 starting with uid 5, only an
                        // item of uid 5 matches.
                        for (int i = 0; i < PlatSdk.loadMaxUid(context); i++) {
                            ArrayList<GaltenorAppInfo> allApps = InitialData.getInstance(context).getAppList(-1, i + 1);
                            if (allApps != null && allApps.size() > 0) {
                                currentUidOnTop = allApps.get(0).getUid() == info.getUid();
                                break;
                            }
                        }
                        boolean allAccess = currentUidOnTop || info.getUid() == -2147483646;
                        if (allAccess && !PayUtil.isPaid(context) &&
                                !VipManager.hasVip(context) && !VipManager.hasAnyVip(context) &&
                                !PayUtil.isPaid(context)) {
                            if (info != null) {
                                uninstallApp(info);
                            }
                        } else {
                            popupMenu.showPopup(context, v, position, info, AppAdapter.this);
                        }
                        return true;
                    }
                };
                container.setOnLongClickListener(onLongClickListener);

                Versioning.setBackgroundDrawable(R.drawable.dr_leftmenu_item, view, view.getContext());

                // Pre-selected items and items of the active uid get the pressed color, replaced
                // by bg_app_main_press_multiple when the flavor supplies it; the pre-selected
                // style also hides the front icon.
                if (view.getTag() instanceof ViewHolder) {
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    applyItemBackground(mHolder.rootLayout);
                    if (mHolder.preToList) {
                        mHolder.frontIcon.setVisibility(View.GONE);
                        int pressColor = R.color.app_main_press_multiple;
                        mHolder.rootLayout.setBackgroundColor(context.getResources().getColor(pressColor));
                        if (FlavorUtil.getFlavor() != "") {
                            int bgPre = FlavorUtil.getDrawableId(context, "bg_app_main_press_multiple");
                            if (bgPre != 0) {
                                Versioning.setBackgroundDrawable(bgPre, mHolder.rootLayout, context);
                            }
                        }
                    } else if (AppConfig.currentUid == uid) {
                        int pressColor = R.color.app_main_press_multiple;
                        mHolder.rootLayout.setBackgroundColor(context.getResources().getColor(pressColor));
                        if (FlavorUtil.getFlavor() != "") {
                            int bgPre = FlavorUtil.getDrawableId(context, "bg_app_main_press_multiple");
                            if (bgPre != 0) {
                                Versioning.setBackgroundDrawable(bgPre, mHolder.rootLayout, context);
                            }
                        }
                    }
                }
            }
            return view;
        }

        /**
         * Hands deletion to an AppUninstaller bound to this adapter and the grid's list.
         */
        @Override
        public void uninstallApp(GaltenorAppInfo info) {
            AppUninstaller appUninstaller = new AppUninstaller();
            appUninstaller.initWithSecondaryList(context, this, getList(), null);
            appUninstaller.requestDelete(info);
        }

        /**
         * Ignores null or empty input just as setList does; otherwise replaces the list and
         * refreshes through notifyData.
         */
        @Override
        public void addList(List<GaltenorAppInfo> list) {
            if ((list != null) && list.size() != 0) {
                setList(list);
            } else {
                return;
            }
            notifyData();
        }

        /**
         * Moves the item at newPosition so it ends at oldPosition: the first argument is the
         * destination, the second the source. Forward, A B C D with source 1 and destination 3
         * inserts B at 4 and removes index 1, giving A C D B; backward, source 3 and destination 1
         * inserts D at 1 and removes index 4, giving A D B C. The order is saved through
         * InitialData after every call.
         */
        public void moveItem(int oldPosition, int newPosition) {
            if (appList != null) {
                GaltenorAppInfo app = appList.get(newPosition);
                if (newPosition < oldPosition) {
                    appList.add(oldPosition + 1, app);
                    appList.remove(newPosition);
                } else {
                    appList.add(oldPosition, app);
                    appList.remove(newPosition + 1);
                }
            }
            InitialData.saveAppOrder(context, appList);
        }

        /**
         * Refreshes the cells and then asks the listener to remove the grid tagged with the
         * current uid.
         */
        @Override
        public void notifyData() {
            notifyDataSetChanged();
            if (listener != null) {
                listener.removeGridViewByTag(uid);
            }
        }
    }
}
