/*
 * Base for ZmFragmentActivity screens, with the same status-bar view handling as BaseActivity,
 * using DefaultUtils for the padding and status bar height. Each instance is added to
 * ActivityStack in onCreate and removed in onDestroy. The Arm64Utils context is registered in
 * onResume and unregistered in onPause. onResume also sets up the tagged "top" title view and
 * status bar color. finish slides right only when the inherited enabled flag is set, and onStop
 * swallows exceptions thrown by the superclass.
 */
package com.galtenor.kxqp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.ActivityStack;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

public class BaseFragmentActivity extends ZmFragmentActivity {
    /**
     * Created lazily and reused; each setter removes it from the decor view before adding it
     * again.
     */
    private View statusBarView;
    /**
     * When false, onResume leaves the status bar color unchanged.
     */
    protected boolean applyTitleBg = true;

    @SuppressLint("NewApi")
    public void setStatusBarColor(Context activity, int colorResId) {
        // Below KitKat nothing is changed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = ((Activity) activity).getWindow();

            // Lollipop and above draws a transparent system bar so the added view shows; KitKat
            // uses the translucent flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            // 生成一个状态栏大小的矩形
            ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            if (statusBarView == null) {
                statusBarView = new View(this);
            }
            // colorResId must be a color resource id.
            int color = getResources().getColor(colorResId);

            statusBarView.setBackgroundColor(color);
            statusBarView.setLayoutParams(layoutParams);
            // Detaches the shared view first, since adding a view that already has a parent
            // throws.
            removeStatusBarView(activity);
            // Index 0 places the bar under the other decor children. The drawable variant below
            // appends it instead.
            decorViewGroup.addView(statusBarView, 0);

            // 设置根布局的参数
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            // The content's first child fits system windows so it is padded below the status bar.
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
                rootView.setClipToPadding(true);
            }
        }
    }

    @SuppressLint("NewApi")
    public void setStatusBarDrawable(Context activity, Drawable drawable) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = ((Activity) activity).getWindow();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            // 生成一个状态栏大小的矩形
            ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            if (statusBarView == null) {
                statusBarView = new View(this);
            }

            VmCapFlagBase.setBackground(statusBarView, drawable, "");
            statusBarView.setLayoutParams(layoutParams);
            removeStatusBarView(activity);
            decorViewGroup.addView(statusBarView);

            // 设置根布局的参数
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
                rootView.setClipToPadding(true);
            }
        }
    }

    public void removeStatusBarView(Context activity) {
        // Does nothing before a status bar view exists; it resets the window flags before removing
        // the view.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            try {
                Window window = ((Activity) activity).getWindow();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

                ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
                decorViewGroup.removeView(statusBarView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed again in onDestroy, so the stack holds each live instance
        // once.
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        Arm64Utils.unRegisterContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityStack.getInstance().removeActivity(this);
    }


    public void setTitleBarEnabled(boolean titleBarEnabled) {
        this.titleBarEnabled = titleBarEnabled;
    }

    /**
     * When false, setupTitleBar returns without touching the title view.
     */
    boolean titleBarEnabled = true;

    @Override
    protected void onResume() {
        super.onResume();
        Arm64Utils.registerContext(this);
        // The title is set up before the status bar color on each resume.
        setupTitleBar();
        int initColor = FlavorUtil.getColorResId(this, "add_title_bg");
        // Both a non-zero color id and applyTitleBg are needed. Unlike BaseActivity, there is no
        // light status bar option or foreground flag here.
        if (initColor != 0 && applyTitleBg) {
            setStatusBarColor(this, initColor);
        }
    }

    /**
     * The top padding from DefaultUtils is applied only once per instance; the background is
     * reapplied every time.
     */
    boolean firstTitleFrame = true;

    protected void setupTitleBar() {
        if (!titleBarEnabled) {
            return;
        }
        View top = VmCapFlagBase.findViewByTag("top", findViewById(android.R.id.content));
        if (firstTitleFrame) {
            firstTitleFrame = false;
            VmCapFlagBase.setPadding(top, 0, DefaultUtils.getTopPadding(this), 0, 0);
        }

        int titleBgResId = FlavorUtil.getDrawableResId(this, "add_title_bg");
        VmCapFlagBase.setBackgroundResource(top, titleBgResId, "top");
    }

    public int getStatusBarHeight() {
        return DefaultUtils.getStatusBarHeight(this);
    }

    public void setApplyTitleBg(boolean applyTitleBg) {
        this.applyTitleBg = applyTitleBg;
    }

    @Override
    public void finish() {
        super.finish();
        // Only plays the slide-right exit when enabled is true; otherwise the default transition
        // runs.
        if (enabled) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    @Override
    protected void onStop() {
        // An exception from the superclass's onStop is printed and not rethrown.
        try {
            super.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
