/*
 * Shows a tappable image (a GIF from GifLoader, or a static image from ImageLoaderUtil) as its own
 * window in the WindowManager. A tap opens the click URL in a web page, a drag moves the window
 * and snaps it to the left or right edge on release, and a long press reveals a close button. The
 * constructor starts the image load, whose callback calls show(). show() adds the window through
 * addViewInWindow, which hands back the window LayoutParams that every later move rewrites. The
 * handler messages drive tip removal and the fade-out/fade-in cycle. The closed flag stops all
 * further adding and repositioning once close() has run.
 */
package com.galtenor.kxqp.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtenor.kxqp.sdk.GifLoader;
import com.galtenor.kxqp.swipe.GifView;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Acts as click and long-click listener for the image views; the tags set in the constructor tell
 * the image views apart from any other view.
 */
public class RedFloatView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Message codes for the handler below: tip removal and the two halves of the fade cycle.
     */
    private static final int HIDE_TIP = 1;
    private static final int SHOW_FADE_OUT = 2;
    private static final int SHOW_FADE_IN = 3;
    /**
     * Static, so it is shared by all instances; close() saves the last window position here, and
     * addViewInWindow and updateViewPosition overwrite lastY with their own reference point.
     */
    private static int lastY;
    private static int lastX;
    /**
     * Set true by show() and false by close(); addViewInWindow removes the existing window first
     * while this is true.
     */
    private boolean visible;
    /**
     * 计算边缘的状态
     */
    private int edgeState = 2;
    /**
     * 控件的宽度和高度的一半
     */
    private int viewHalfWidth, viewHalfHeight;
    /**
     * 手指按下和抬起的两个时间
     */
    private long downTime, upTime;
    //    手指距离屏幕的距离，y
    private int rawY;
    //    手指距离屏幕的距离，x
    private int rawX;
    //    手指按下的距离的屏幕的距离，x,y
    private int downRawX;
    /**
     * Used only on ACTION_UP, to compare the release point with the press point.
     */
    private int downRawY;

    /**
     * 屏幕的宽度和高度
     */
    private int screenWidth, screenHeight;
    /**
     * 屏幕宽度的一半
     */
    private int halfScreenWidth;
    /**
     * Entry animation, created only when slot is -1.
     */
    private ValueAnimator alphaAnimator;
    /**
     * Built on the first showTip call and reused afterwards.
     */
    private FrameLayout tipLayout;
    /**
     * Holds the tip display count and the time of the last close-button press.
     */
    private final SharedPreferences prefs;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so the
     * three messages run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_TIP:
                    removeTip();
                    break;
                case SHOW_FADE_OUT:
                    fadeOut();
                    break;
                case SHOW_FADE_IN:
                    fadeIn();
                    break;
            }
        }
    };
    /**
     * Set by removeTip; once true, showTip no longer repositions the tip window.
     */
    private boolean tipShown = false;
    /**
     * View-local coordinates of the last ACTION_DOWN, compared against touchSlop in
     * onInterceptTouchEvent.
     */
    float touchDownX = 0f;
    float touchDownY = 0f;
    /**
     * Window params of this view, stored by addViewInWindow through setParams; null until the
     * first show(), and each move method checks for that.
     */
    private WindowManager.LayoutParams params;
    private View closeView;
    private Context context;
    private RedFloatView selfView;
    private final ImageView redImage;
    private final GifView gifView;
    private String clickUrl;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    /**
     * Stays 0 when gameid does not parse, and every sendBehavior call is guarded by gameId > 0.
     */
    private int gameId;
    private WindowManager windowManager;
    private final int touchSlop;
    /**
     * Cached lazily by calcYPosition; barHeight uses 0 to mean not fetched yet.
     */
    private DisplayMetrics metrics;
    private int barHeight;
    /**
     * Window y position given to the constructor; -1 means center the window and play the entry
     * animation, while updateViewPosition uses it as the lower limit.
     */
    private int slot = -1;
    /**
     * Only the constructor sets this false; after close(), show() and addViewInWindow do nothing.
     */
    private boolean closed;

    public boolean isShowing(){
        return visible;
    }

    /**
     * Uses slot -1, so the view opens centered with the entry animation.
     */
    public RedFloatView(Context context, String gameid, String backImage, String centerGif, String url) {
        this(context, gameid, backImage, centerGif, url, -1);
    }

    /**
     * @param context
     * @param backImage 红包背景图
     * @param centerGif gif图片，优先显示这个图片
     * @param url       点击之后跳转的url
     */
    public RedFloatView(Context context, String gameid, String backImage, String centerGif, String url, int yPositon) {
        super(context);
        this.slot = yPositon;
        closed = false;
        tipShown =false;
        this.context = context;
        clickUrl = url;
        // A null or non-numeric gameid throws here and leaves gameId at 0.
        try {
            gameId = Integer.valueOf(gameid);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("RedFloatView", "Integer.valueOf(gameid)  e>>>" + e.getMessage());
        }
        // Requests multi-process mode on API 11 and above, so the counters are re-read across
        // processes.
        prefs = this.context.getSharedPreferences("adSwitcher",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        Log.v("RedFloatView", "VcDialogView: " + this.context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display size is read once here and used for edge snapping in onTouchEvent;
        // halfScreenWidth decides which edge wins.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        halfScreenWidth = screenWidth / 2;
        selfView = this;
        // The layout and its child ids are looked up by resource name at runtime.
        View layoutView = DeviceViewHelper.getLayoutView(this.context, "red_layout");
        redImage = (ImageView) layoutView.findViewById(DeviceViewHelper.getIdByName(this.context, "iv_red"));
        gifView = (GifView) layoutView.findViewById(DeviceViewHelper.getIdByName(this.context, "item_gif_view"));
        closeView = layoutView.findViewById(DeviceViewHelper.getIdByName(this.context, "iv_close"));
        selfView.addView(layoutView);
        // onClick and onLongClick act only on views carrying the tag "iv_red" or "gif_red".
        redImage.setTag("iv_red");
        redImage.setOnClickListener(this);
        redImage.setOnLongClickListener(this);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(v.getContext());
                // Records when the user closed the view and reports behavior code 4.
                prefs.edit().putLong("lastDelRedPocketTime", System.currentTimeMillis()).commit();
                if (gameId > 0) {
                    sendBehavior(4);
                }
            }
        });

        // The GIF is used only when its URL ends in "gif": "a.gif" takes this branch, while
        // "a.png" falls back to backImage. If both are empty, nothing calls show() here, and a
        // failed GIF load leaves the view unshown too.
        if (!TextUtils.isEmpty(centerGif) && centerGif.endsWith("gif") && gifView != null) {
            GifLoader.load(this.context, centerGif, handler, new GifLoader.GifLoadListener() {
                @Override
                public void onGifLoaded(String path) {
                    // After a successful load, the GIF replaces the static image, and getCurrView
                    // then returns gifView.
                    gifView.setMovieResource(path);
                    gifView.setVisibility(View.VISIBLE);
                    redImage.setVisibility(View.GONE);
                    gifView.setTag("gif_red");
                    gifView.setOnClickListener(RedFloatView.this);
                    gifView.setOnLongClickListener(RedFloatView.this);
                    show();
                }

                @Override
                public void onGifFailed() {
                }
            });
        } else if (!TextUtils.isEmpty(backImage)) {
            ImageLoaderUtil.displayImage(this.context, backImage, redImage, new ImageLoadListener(), 0, 0, 0);
        }
    }

    /**
     * Sends an explicit intent to a service class inside this app's package; codes used in this
     * file are 2 when the window is first added, 3 on tap and 4 on the close button.
     */
    private void sendBehavior(int intkey) {
        Intent intent = new Intent("com.galtenor.kxqp.action.redPocketBehav");
        intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.app.SmtServService"));
        intent.putExtra("gameid", gameId);
        intent.putExtra("intkey", intkey);
        context.startService(intent);
    }

    /**
     * 隐藏关闭按钮
     */
    public void hideCloseButton() {
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载提示信息
     */
    public void showTip() {
        // The counter is stored before the tip is displayed, so the calls seen with counts 0, 1
        // and 2 display the tip, and from 3 on it returns at once, across app runs as well.
        int tipCount = prefs.getInt("redPocketTipCount", 0);
        if (tipCount >= 3) {
            return;
        }
        prefs.edit().putInt("redPocketTipCount", ++tipCount).commit();
        if (tipLayout == null) {
            ImageView view = new ImageView(context);
            Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = this.context.getResources().getDrawable(DeviceViewHelper.getDrawableIdByName(this.context, "tips"), null);
            } else {
                drawable = this.context.getResources().getDrawable(DeviceViewHelper.getDrawableIdByName(this.context, "tips"));
            }
            view.setImageDrawable(drawable);
            tipLayout = new FrameLayout(context);
            tipLayout.addView(view);
            tipLayout.setPadding(0, 0, DensityUtil.dp2px(context, 5), 0);
        }
        // addViewInWindow fills in this params object and adds the tip as a separate window;
        // because the tip is not a RedFloatView, this.params is left untouched.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        addViewInWindow(context, tipLayout, false, params);
        // Places the tip above the middle of the float view's range: the y for percent 0.5, minus
        // the tip height, plus 9 dp of overlap.
        params.y = calcYPosition(0.5f) - tipLayout.getMeasuredHeight() + DensityUtil.dp2px(context, 9);
        if (!tipShown && context instanceof Activity && !((Activity) context).isFinishing()){
            windowManager.updateViewLayout(tipLayout, params);
        }
    }

    /**
     * Cancels the scheduled HIDE_TIP so a later message cannot try to remove the tip again.
     */
    public void removeTip() {
        handler.removeMessages(HIDE_TIP);
        if (tipLayout != null) {
            removeViewInWindow(context, tipLayout);
            tipShown = true;
        }
    }

    /**
     * Does nothing after close(). Calling it again while the window is attached only makes it
     * visible, so the tip, entry animation and report run once per attachment.
     */
    public void show() {
        if (closed){
            return;
        }
        selfView.setVisibility(View.VISIBLE);
        if (selfView.getParent() == null) {
            Log.v("RedFloatView", "show: ");
            addViewInWindow(context, selfView, false, null, slot);
            if (slot == -1) {
                // Animates a value from 0 to 1 over 400 ms: the y percent goes from 0.75 to 0.5
                // and alpha from 0 to 1. For example, 0.5 gives 0.625.
                alphaAnimator = new ValueAnimator().setDuration(400);
                alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                alphaAnimator.setFloatValues(0, 1);
                alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (!closed) {
                            Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                            setPostion(0.75f - animatedValue * 0.25f);
                            setAlpha(animatedValue);
                        }
                    }
                });
                alphaAnimator.start();
            }
            // The tip is removed 3 s after the window appears, unless a drag or close removes it
            // first.
            handler.sendEmptyMessageDelayed(HIDE_TIP, 3000);
            //show tips 3 times
            showTip();
            if (gameId > 0) {
                sendBehavior(2);
            }
        }
        visible = true;
    }

    /**
     * Converts a fraction of the free vertical space into a window y. For example, with 1920 px
     * height, a 200 px view, percent 0.5 and a 60 px status bar: (1720 × 0.5) − 60 = 800.
     */
    public int calcYPosition(float percent) {
        if (metrics == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        if (barHeight == 0) {
            barHeight = DensityUtil.getStatusBarHeight(context);
        }
        return (int)((metrics.heightPixels -  selfView.getMeasuredHeight())*percent) - barHeight;
    }
    /**
     * Has no effect until addViewInWindow has stored params; failures of updateViewLayout are only
     * printed.
     */
    public void setPostion(float percent) {
        if (params !=null) {
            params.y = calcYPosition(percent);
            if (!closed) {
                try {
                    windowManager.updateViewLayout(this, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close(Context context) {
        // Set before ending the animator, so the final update that end() delivers skips
        // repositioning.
        closed = true;
        if (alphaAnimator!=null && alphaAnimator.isStarted()) {
            alphaAnimator.end();
        }
        hideCloseButton();
        removeTip();
        if (params != null){
            // Keeps the last window position in the static fields before the window is removed.
            lastX = params.x;
            lastY = params.y;
        }
        removeViewInWindow(context, selfView);
        visible = false;
    }

    @Override
    public void onClick(View v) {
        // With no URL, taps are ignored entirely.
        if (TextUtils.isEmpty(clickUrl)) {
            return;
        }
        Object tag = v.getTag();
        if ("iv_red".equals(tag) || "gif_red".equals(tag)) {
            Intent intent = new Intent(context, AliWebViewActivity.class);
            // Turns HTML-escaped ampersands back into plain ones: "a?x=1&amp;y=2" becomes
            // "a?x=1&y=2".
            clickUrl = clickUrl.replaceAll("&amp;", "&");
            intent.putExtra("click_url", clickUrl);
            intent.putExtra("isRedPocketPage", true);
            context.startActivity(intent);
            close(context);
            if (gameId > 0) {
                sendBehavior(3);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if ("iv_red".equals(tag) || "gif_red".equals(tag)) {
            if (closeView != null) {
                closeView.setVisibility(VISIBLE);
            }
        }
        return true;
    }

    public void addViewInWindow(Context context, ViewGroup view, boolean fullScreen, WindowManager.LayoutParams params) {
        addViewInWindow(context, view, fullScreen, params, -1);
    }
    /**
     * Measures the view with unspecified specs so the window gets its content size, and pins it to
     * the right edge. When yOffset is -1, the view is centered vertically.
     */
    public void addViewInWindow(Context context, ViewGroup view, boolean fullScreen, WindowManager.LayoutParams params, int yOffset) {
        if (context == null){
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        if (params == null) {
            params = new WindowManager.LayoutParams();
        }
        params.gravity = Gravity.LEFT | Gravity.TOP;
        view.measure(0, 0);
        params.width = view.getMeasuredWidth();
        params.height = view.getMeasuredHeight();
        params.x = metrics.widthPixels - params.width;
        if (yOffset == -1) {
            lastY = metrics.heightPixels / 2;
        } else {
            lastY = yOffset;
        }
        int statusBarHeight = DensityUtil.getStatusBarHeight(context);
        // Half the view height, reduced by the status bar height when lastY is negative; the view
        // is centered on lastY. Example: 1920 px screen, lastY 960, 150×150 view, 60 px bar:
        // 960−150−60 = 750 ≥ 60, so y = 960 − 75 = 885.
        int offset = (view.getMeasuredHeight() - (lastY < 0 ? statusBarHeight : 0)) / 2;
        if ((lastY - params.width - statusBarHeight) < statusBarHeight) {
            params.y = statusBarHeight;
        } else {
            params.y = lastY - offset;
        }

        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys stay with the app below; not touch-modal, so touches outside the
        // window pass through.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        if (fullScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
        }
        // Only the float view itself records its params; the tip keeps the caller's object.
        if (view instanceof RedFloatView) {
            RedFloatView floatView = (RedFloatView) view;
            floatView.setParams(params);
        }
        if (!closed) {
            // A view that is already added must be removed first, because WindowManager rejects
            // adding the same view twice.
            if (visible) {
                try {
                    windowManager.removeViewImmediate(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                windowManager.addView(view, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.v("RedFloatView", "addViewInWindow: ");
    }

    /**
     * Removing a view that is not attached throws; the exception is only logged, so callers may
     * call this freely.
     */
    public static void removeViewInWindow(Context context, ViewGroup view) {
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(view);
        } catch (Exception e) {
            Log.e("RedFloatView", "removeViewInWindow: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action;
        boolean intercept = false;
        if (ev != null) {
            action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(touchDownX - ev.getX()) > touchSlop
                            || Math.abs(touchDownY - ev.getY()) > touchSlop) {
                        hideCloseButton();
                        removeTip();
                        intercept = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return (intercept == true) || super.onInterceptTouchEvent(ev);
    }


    /**
     * 触摸事件的处理
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        Log.i("RedFloatView", "ontouch");
        // 获取手指距离屏幕距离
        rawX = (int) event.getRawX();
        rawY = (int) event.getRawY();
        // 获取控件的高度和宽度的一半
        viewHalfWidth = selfView.getMeasuredWidth() / 2;
        viewHalfHeight = selfView.getMeasuredHeight() / 2;
        Log.v("RedFloatView", "xInView>>>" + viewHalfWidth + ",yInView>>>" + viewHalfHeight + ", yInScreen = " + rawY);
        Log.i("RedFloatView", "xInScreen = " + rawX + "; yInScreen = " + rawY);
        handler.removeMessages(SHOW_FADE_IN);
        handler.removeMessages(SHOW_FADE_OUT);
        View currView = getCurrView();
        if (currView != null) {
            currView.setAlpha(1.0F);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.i("RedFloatView", "action_down");
                Log.i("RedFloatView", "xInView = " + viewHalfWidth + "; yInView = " + viewHalfHeight);
                downRawX = rawX;
                downRawY = rawY;
                downTime = System.currentTimeMillis();
                Log.i("RedFloatView", "startTime = " + downTime);
                Log.i("RedFloatView", "开启线程");
                break;
            }
            case MotionEvent.ACTION_MOVE:
                Log.i("RedFloatView", "action_move");
                // 更新浮动窗口位置参数
                updateWindowPosition();
                break;
            case MotionEvent.ACTION_UP: {
                Log.i("RedFloatView", "action_up");
                upTime = System.currentTimeMillis();
                // With a 1080 px screen, rawX 700 is at least 540, so the window snaps right, with
                // x = 1080 minus the view width.
                if (rawX >= halfScreenWidth && rawX <= screenWidth) {


                    params.x = screenWidth - viewHalfWidth * 2;
                    if ((rawY - viewHalfHeight) <= getStatusBarHeight()) {
                        params.y = getStatusBarHeight();
                        rawY = getStatusBarHeight();
                    } else {
                        params.y = rawY - viewHalfHeight;
                    }
                    // Keeps the window's top no lower than the screen height minus 1.8
                    // half-heights: with a 1920 px screen and a half-height of 75, the largest y
                    // is 1785.
                    if (params.y > screenHeight - viewHalfHeight * 1.8) {
                        params.y = (int) (screenHeight - viewHalfHeight * 1.8);
                    }
                    windowManager.updateViewLayout(RedFloatView.this, params);
                    edgeState = 2;

                } else if (rawX < halfScreenWidth && rawX >= 0) {
                    params.x = 0;
                    if ((rawY - viewHalfHeight) <= getStatusBarHeight()) {
                        params.y = getStatusBarHeight();
                        rawY = getStatusBarHeight();
                    } else {
                        params.y = rawY - viewHalfHeight;
                    }
                    if (params.y > screenHeight - viewHalfHeight * 1.8) {
                        params.y = (int) (screenHeight - viewHalfHeight * 1.8);
                    }

                    windowManager.updateViewLayout(RedFloatView.this, params);
                    edgeState = 1;
                }
                // Only logs a near-stationary release; taps are handled by the child's click
                // listener.
                if ((rawX - downRawX) < 10 && (rawY - downRawY) < 10) {
                    Log.d("RedFloatView", "onTouchEvent: " + edgeState);
                }
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    /**
     * Returns the live params object, so any change takes effect at the next updateViewLayout.
     */
    public WindowManager.LayoutParams getmParams() {
        return params;
    }

    /**
     * Shifts the window vertically and clamps it between the screen-center top limit and the
     * slot-based bottom limit. Example: 1920 px screen, 150 px view, slot 1500: the range is 885
     * to 1425. If slot is above center, the bottom limit is applied last and wins.
     */
    public void updateViewPosition(int offsetMove) {
        if (params != null) {
            params.y += offsetMove;
            lastY = DensityUtil.getScreenHeight(context) / 2;
            int statusBarHeight = DensityUtil.getStatusBarHeight(context);
            int offset = (getMeasuredHeight() - (lastY < 0 ? statusBarHeight : 0)) / 2;
            int limitTop = lastY - offset;
            int limitBottom = slot - offset;
            if (params.y < limitTop) {
                params.y = limitTop;
            }
            if (params.y > limitBottom) {
                params.y = limitBottom;
            }
            Log.d("RedFloatView", "updateViewPosition: " + offsetMove + ", " + params.y + ", " + limitTop + ", " + limitBottom);
            windowManager.updateViewLayout(this, params);
        }
    }


    /**
     * 更新windowManager的位置参数
     */
    private void updateWindowPosition() {
        if (params != null) {
            params.x = rawX - viewHalfWidth;
            if ((rawY - viewHalfHeight) < getStatusBarHeight()) {
                params.y = getStatusBarHeight();
            } else {
                params.y = rawY - viewHalfHeight;
            }
            windowManager.updateViewLayout(RedFloatView.this, params);
        }
    }

    /**
     * Reads the framework's status_bar_height dimension on every call, without caching.
     */
    public int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int height = res.getDimensionPixelSize(
                Resources.getSystem().getIdentifier("status_bar_height", "dimen",
                        "android"));
        Log.d("RedFloatView", "状态栏高度 = " + height);
        return height;
    }

    /**
     * Folds the view to its plain icon: the close button and the tip are hidden.
     */
    public void collapse() {
        hideCloseButton();
        removeTip();
    }

    /**
     * Ends the alpha animation and both fades, leaving the icon as it is now.
     */
    public void stopAnimation() {
        // end() delivers the entry animation's last value, so the view lands at the middle
        // position with full alpha unless closed; cancel() stops the fades at their current alpha.
        if (alphaAnimator != null && alphaAnimator.isStarted()) {
            alphaAnimator.end();
        }
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
    }

    /**
     * Moves the view to the screen edge it last stood at (edgeState 1 left, 2 right), as the end
     * of a drag does.
     */
    public void attachToEdge() {
        // Skips a view that is not showing or has never been added.
        if (params == null || windowManager == null || !visible) {
            return;
        }
        params.x = edgeState == 1 ? 0 : screenWidth - getMeasuredWidth();
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            Log.d("RedFloatView", "attachToEdge: " + e);
        }
    }

    /**
     * Drops the pending fades, so the view keeps its alpha.
     */
    public void cancelAutoHide() {
        // Running fade animators keep going; stopAnimation cancels those.
        handler.removeMessages(SHOW_FADE_OUT);
        handler.removeMessages(SHOW_FADE_IN);
    }

    /**
     * Shows the view at full opacity again.
     */
    public void restoreAlpha() {
        View currView = getCurrView();
        if (currView != null) {
            currView.setAlpha(1.0F);
        }
    }

    /**
     * Fades the view out after 3 s without a touch; fadeOut brings it back after 2 s more.
     */
    public void startAutoHide() {
        // Restarts the 3 s timer, so repeated calls push the fade further out.
        handler.removeMessages(SHOW_FADE_OUT);
        handler.sendEmptyMessageDelayed(SHOW_FADE_OUT, 3000);
    }

    /**
     * view iv_red 渐变
     */
    public void fadeIn() {
        // Always starts from 0.3, whatever the current alpha, and takes 2 s; it schedules nothing,
        // so the cycle stops here until startAutoHide runs again.
        View currView = getCurrView();
        if (currView != null) {
            if (hideAnimator != null && hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
            showAnimator = ObjectAnimator
                    .ofFloat(currView, "alpha", 0.3f, 1f);
            showAnimator.setDuration(2000).start();
        }
    }

    /**
     * iv_red 渐变
     */
    public void fadeOut() {
        View currView = getCurrView();
        if (currView != null) {
            if (showAnimator != null && showAnimator.isRunning()) {
                showAnimator.cancel();
            }
            float alpha = currView.getAlpha();
            Log.d("RedFloatView", "alpha = " + alpha);
            // A partly faded view (alpha from 0.3 up to below 1) snaps straight to 0.3; otherwise
            // alpha animates from 1 to 0.3 in 200 ms.
            if (alpha < 1.0F && alpha >= 0.3) {
                currView.setAlpha(0.3F);
            } else {
                hideAnimator = ObjectAnimator
                        .ofFloat(currView, "alpha", 1f, 0.3f);
                hideAnimator.setDuration(200).start();
            }
            // Schedules the fade back in 2 s after the fade out.
            handler.removeMessages(SHOW_FADE_IN);
            handler.sendEmptyMessageDelayed(SHOW_FADE_IN, 2000);
        }
    }

    /**
     * 获取当前View 如果是组图中 示是gif图片则返回gifView 否则返回iv_red
     *
     * @return 当前View
     */
    private View getCurrView() {
        // The static image wins while it is visible; once a GIF has loaded, redImage is GONE and
        // gifView is returned, which may be null if the layout lacks it.
        if (redImage != null && redImage.getVisibility() == View.VISIBLE) {
            return redImage;
        }
        return gifView;
    }

    /**
     * Passed to ImageLoaderUtil for the static image; it shows the view on both success and
     * failure, so the view appears even without its image, while a cancelled load shows nothing.
     */
    public class ImageLoadListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log.d("RedFloatView", "onLoadingFailed");
            show();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            Log.d("RedFloatView", "onLoadingComplete");
            show();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }


}
