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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

/**
 * Base for plain Activities. Adds its own colored view behind the status bar and updates the
 * foreground flag in GlobalConfigManager.
 */
public class BaseActivity extends Activity {
    private View statusBarView;
    private Context activityContext;
    protected boolean applyTitleBg = true;

    /**
     * True if you want default activity slide animation effect.
     */
    protected boolean slideAnimation = true;

    /**
     * True if you want no activity animation effect.
     */
    protected boolean noAnimation = false;

    /**
     * True if we want to adjust layout if the content is below status bar.
     */
    protected boolean titleBarEnabled = true;

    /**
     * colorResId is a color resource id, not a color value. Before KitKat nothing happens. From
     * Lollipop the system bar is made transparent, so statusBarView supplies the visible color.
     */
    @SuppressLint("NewApi")
    public void setStatusBarColor(Context activity, int colorResId) {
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
            // The same view is reused across calls. It is removed before being added again so it
            // is never attached twice, which addView would reject.
            if (statusBarView == null) {
                statusBarView = new View(this);
            }
            int color = getResources().getColor(colorResId);

            statusBarView.setBackgroundColor(color);
            statusBarView.setLayoutParams(layoutParams);
            removeStatusBarView(activity);
            // Index 0 puts the bar under the other children of the decor view.
            // setStatusBarDrawable adds it at the end instead.
            decorViewGroup.addView(statusBarView, 0);

            // 设置根布局的参数
            ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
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
        // Does nothing until a status bar view has been created. Any exception from the window is
        // caught and logged.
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

        activityContext = this;

    }

    public void setTitleBarEnabled(boolean titleBarEnabled) {
        this.titleBarEnabled = titleBarEnabled;
    }

    private boolean lightStatusBar;
    public void setLightStatusBar(boolean lightStatusBar) {
        this.lightStatusBar = lightStatusBar;
    }

    @Override
    protected void onResume() {
                super.onResume();
        refreshTitle();
    }

    /**
     * The top padding is applied only once per instance, so calling setupTitleBar on each resume
     * does not add the padding again.
     */
    boolean firstTitleFrame = true;
    protected void setupTitleBar() {
        if (!titleBarEnabled) {
            return;
        }
        View top= VmCapFlagBase.findViewByTag("top", findViewById(android.R.id.content));
        if (firstTitleFrame) {
            firstTitleFrame = false;
            VmCapFlagBase.setPadding(top, 0, DeviceViewHelper.getTopPadding(this), 0, 0);
        }

        int titleBgResId = FlavorUtil.getDrawableResId(this, "add_title_bg");
        VmCapFlagBase.setBackgroundResource(top, titleBgResId, "top");
    }

    /**
     * Runs on every onResume. The title background is applied only when applyTitleBg is set and
     * the flavor resolves a non-zero color id.
     */
    protected void refreshTitle() {
        setupTitleBar();
        GlobalConfigManager.setInForeground(true);

        if (lightStatusBar) {
            // This sets only the light flag and replaces any other system UI visibility flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (applyTitleBg) {
            int initColor = FlavorUtil.getColorResId(this, "add_title_bg");
            if(initColor != 0){
                setStatusBarColor(this , initColor);
            }
        }
    }

    private static int startedCount;

    @Override
    protected void onStart() {
        super.onStart();
        startedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0) {
            GlobalConfigManager.setInForeground(false);
        }
    }

    public int getStatusBarHeight() {
        return DeviceViewHelper.getStatusBarHeight(this);
    }

    /**
     * 开启键盘
     *
     * @param view 获取焦点的view
     */
    public void showKeyboard(View view) {
        // Uses activityContext, which is set in onCreate, so calling this before onCreate throws.
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) activityContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, 0);
    }

    public void setApplyTitleBg(boolean applyTitleBg) {
        this.applyTitleBg = applyTitleBg;
    }

    @Override
    public void finish() {
        super.finish();
        // slideAnimation takes priority. noAnimation applies only when slideAnimation is false.
        if (slideAnimation) {
            overridePendingTransition(getResources().getIdentifier(
                            "slide_right_in", "anim", getPackageName()),
                    getResources().getIdentifier("slide_right_out", "anim",
                            getPackageName()));
        } else if (noAnimation) {
            overridePendingTransition(0, 0);
        }
    }
}
