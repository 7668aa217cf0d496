/*
 * Shows a bar across the top of an Activity's window, slides it in and out, and lets a moving
 * pointer pick one of three equal-width slots in it. Callers set state bits through setState,
 * which shows the bar, shows it with every slot disabled, or hides it and resets everything.
 * handleMove then maps raw coordinates to a slot, enables only that slot and sets bit 0x8, which
 * dispatchPosition needs before it reports the slot's centre. performAction runs an uninstall,
 * icon dialog or shortcut dialog for an app and turns its callbacks into states 0, 1 and 2 for a
 * RoofListener. The one shared instance keeps the view, flags and selection between these calls.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.minify.callback.ActionCallback;
import com.galtenor.kxqp.util.AppUninstaller;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

public class MinifyRoofController {
    private View roofView;
    private static MinifyRoofController instance;

    /**
     * Bit set: 0x10 shows the bar with only the "useless" view, 0x2 shows it with slots disabled,
     * 0x4 hides and resets, and 0x8 means the pointer is inside the bar.
     */
    private int flags;
    private ViewGroup contentContainer;
    private CustomPopupWindow launcher;
    /**
     * Slot under the pointer, 0 to 2, or -1 when there is none.
     */
    private int selectedIndex = -1;

    /**
     * The instance is created once, by whichever thread first finds it null inside the lock, and
     * shared from then on.
     */
    public static MinifyRoofController getInstance() {
        if (instance == null) {
            synchronized (MinifyRoofController.class) {
                if (instance == null) {
                    instance = new MinifyRoofController();
                }
            }
        }
        return instance;
    }

    /**
     * The mask is 0x16, so only bits 0x2, 0x4 and 0x10 come from state and bit 0x8 is kept; for
     * example flags 0x8 and state 0x2 become 0xA.
     */
    public void setState(Context context, int state) {
        int mask = 0x00000004;
        mask |= 0x00000002;
        mask |= 0x00000010;

        applyFlags(context, state, mask);
    }

    /**
     * The bar is split into three columns; with width 900 and selectedIndex 1 the column is 300
     * wide and x is 300 + 150 = 450, and y is half the bar's height.
     */
    public boolean dispatchPosition(final RoofListener listener) {
        if (listener != null) {
            if ((flags & 0x8) != 0 && roofView != null && selectedIndex >= 0) {
                int selectedWidth = roofView.getWidth() / 3;
                int x = selectedWidth * selectedIndex + selectedWidth / 2;
                listener.onPositionChanged(x, roofView.getHeight() / 2, selectedIndex);
                return true;
            }
        }
        return false;
    }

    public interface RoofListener {
        void onPositionChanged(int x, int y, int index);
        void onStateChanged(int state);
    }

    /**
     * Returns true once an action is started, not when it finishes, and false for a null listener
     * or app, or for an actionType outside 0 to 2.
     */
    public boolean performAction(Context context, final RoofListener listener,
            GaltenorAppInfo appInfo, int actionType) {
        if (listener != null && appInfo != null && actionType >= 0) {
            // Fetched before the branch, so the popup window is created even when the uninstall
            // path runs.
            CustomPopupWindow popupWindow = getLauncher();
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onStart(int type) {
                    // Only type 2 reaches the listener at start and end, while every progress call
                    // reports state 1.
                    if (type == 2) {
                        listener.onStateChanged(0);
                    }
                }

                @Override
                public void onProgress(int type) {
                    listener.onStateChanged(1);
                }

                @Override
                public void onEnd(int type) {
                    if (type == 2) {
                        listener.onStateChanged(2);
                    }
                }
            };

            if (actionType == 0) {
                new AppUninstaller().uninstallWithContext(appInfo, context, callback);
            } else if (actionType == 1) {
                popupWindow.showIconDialog(appInfo, context, callback);
            } else if (actionType == 2) {
                popupWindow.showShortcutDialog(appInfo, context, callback);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private void applyFlags(Context context, int state, int mask) {

        int viewFlag = flags;
        // The flags change even when context is null; only the view work below is skipped.
        flags = ((flags & ~mask) | (state & mask));
        if (context == null) return;
        // The checks run in order, so 0x10 wins over 0x2, and 0x2 wins over 0x4.
        if ((flags & 0x10) != 0) {
            showRoof(context);
        } else if ((flags & 0x2) != 0) {
            showRoof(context);
            setChildrenEnabled(false);
        } else if ((flags & 0x4) != 0) {
            // A failure while hiding is only logged, so the reset below still runs.
            try {
                hideRoof(context);
            } catch (Exception e) {
                Log.d("RootView", "remove view error:" + e);
            }
            // Clearing roofView makes the next show create a new view, so a changed 0x10 bit takes
            // effect there.
            roofView = null;
            flags = 0x0;
            contentContainer = null;
            selectedIndex = -1;
        }
    }

    public boolean handleMove(int x, int y) {
        if (roofView == null) {
            return false;
        }
        // Moves count only while the bar is shown in the 0x2 state.
        if ((flags & 0x2) == 0) {
            return false;
        }

        int height = roofView.getHeight();
        int width = roofView.getWidth();
        final int selectedWidth = width / 3;
        // Cleared first, so a move below the bar leaves no slot selected.
        selectedIndex = -1;
        Log.d("lyl", "moveRawY:" + y + "  moveRawX:" + x + "  height:" + height + " width:" + width);
        if (y <= height) {
            flags |= 0x8;
            // With width 900, x = 450 gives ceil(1.5) - 1 = 1 and x = 900 gives 2, while x = 0
            // gives -1 and no slot; an index with no child is caught and logged in
            // setChildEnabled.
            selectedIndex=(int) Math.ceil((float) x / selectedWidth)-1;
            Log.d("lyl", "viewFlag:" + flags + "  childAt:" + selectedIndex);
            if (((flags & 0x8) != 0) && selectedIndex >= 0) {
                setChildrenEnabled(false);
                setChildEnabled(true,selectedIndex);
                return true;
            } else {
                setChildrenEnabled(false);
                return false;
            }

        } else {
            // Leaving the bar clears 0x8, so dispatchPosition reports nothing until the pointer
            // comes back inside.
            if ((flags & 0x8) != 0) {
                flags &= ~0x8;
                setChildrenEnabled(false);
                return false;
            } else {
                return false;
            }
        }

    }

    /**
     * Reads the height from the layout params, so these must be set first; for height 200, showing
     * moves translationY from -200 to 0 and hiding runs 0 to -200 over 200 ms.
     */
    private Animator createSlideAnimator(View view, boolean isHide) {
        AnimatorSet animator = new AnimatorSet();
        int height = view.getLayoutParams().height;
        Log.d("lyl", "height:" + height);
        float startY =-height;
        float endY = 0;
        if (isHide) {
            float temp = endY;
            endY = startY;
            startY = temp;
        }
        ObjectAnimator slide = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
        animator.play(slide);
        animator.setDuration(200);
        return animator;
    }

    private View createRoofView(Context context) {
        // The view is built only once, so bit 0x10 chooses its layout only at that moment.
        if (roofView == null) {
            roofView = DeviceViewHelper.getLayoutView(context, "minify_roof_view");
            Log.d("createRoof", "" + GlobalConfigManager.getDebugInfo(context));
            VmCapFlagBase.applyBackground(roofView,FlavorUtil.getDrawableRes(context, "add_title_bg"),"roofView");
            roofView.setTag("RoofView");

            int uselessId = DeviceViewHelper.getResourceId(context, "useless");
            View uselessView = roofView.findViewById(uselessId);
            uselessView.setVisibility(View.GONE);
            int usefulId = DeviceViewHelper.getResourceId(context, "useful");
            contentContainer = (ViewGroup) roofView.findViewById(usefulId);
            contentContainer.setVisibility(View.GONE);
            // Without 0x10 the three slot labels are shown with their icons; with it, only the
            // "useless" view is visible.
            if ((flags & 0x10) == 0) {
                contentContainer.setVisibility(View.VISIBLE);

                String delAppString = "deleteApp";
                int delAppNameId = DeviceViewHelper.getResourceId(context, delAppString);
                TextView delAppName = (TextView) roofView.findViewById(delAppNameId);

                int modifyNameId = DeviceViewHelper.getResourceId(context, "modifyName");
                TextView modifyName = (TextView) roofView.findViewById(modifyNameId);

                int shortCutId = DeviceViewHelper.getResourceId(context, "shortcut");
                TextView shortCut = (TextView) roofView.findViewById(shortCutId);

                setIconDrawable(context, "minify_modify_selector", modifyName);
                setIconDrawable(context, "minify_del_selector", delAppName);
                setIconDrawable(context, "minify_add_selector", shortCut);
            } else {
                uselessView.setVisibility(View.VISIBLE);
            }
        }
        return roofView;
    }

    private void showRoof(Context context) {
        // Only an Activity has a window to draw into, so any other context does nothing.
        if (context == null || !(context instanceof Activity)) return;
        setFullscreenFlags(context, true);
        Activity activity = (Activity) context;
        Window window = activity.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        DefaultUtils.setStatusBarTransparent(window);
        int startHeight = context.getResources().getIdentifier("add_title_height", "dimen", context.getPackageName());
        int containerHeight = (int) context.getResources().getDimension(startHeight);

        int statusBarHeight = DensityUtil.getStatusBarHeight(context);
        // The bar's height is the status bar height plus the add_title_height dimension, so its
        // content sits below the status bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight + containerHeight);
        View createView = createRoofView(context);
        VmCapFlagBase.applyBackground(roofView,FlavorUtil.getDrawableRes(context, "add_title_bg"),"roofView");
        createView.setLayoutParams(params);
        // A view can have only one parent, so it is removed before being added again; every call
        // replays the slide-in.
        decorView.removeView(createView);
        decorView.addView(createView);
        ViewGroup childAt = (ViewGroup) ((ViewGroup) (activity.findViewById(android.R.id.content))).getChildAt(0);
        //是否期望帧布局匹配父布局的内容边距
        childAt.setFitsSystemWindows(false);
        childAt.setClipToPadding(true);//是否裁剪填充边界
        Animator animator = createSlideAnimator(roofView, false);
        animator.start();
    }

    private void hideRoof(Context context) {

        if (roofView == null || context==null || !(context instanceof Activity)) return;

        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        // The first child of the content frame is set to keep its layout without system window
        // insets.
        ViewGroup childAt = (ViewGroup) ((ViewGroup) (activity.findViewById(android.R.id.content))).getChildAt(0);
        childAt.setFitsSystemWindows(false);
        childAt.setClipToPadding(false);
        //恢复窗口装饰区状态栏 系统装饰区的显示
        setFullscreenFlags(context, false);
        Animator animator = createSlideAnimator(roofView, true);
        ViewGroup finalDecorView = decorView;
        // the field is cleared right after this call, so keep the view being hidden
        final View hidingView = roofView;
        // The view leaves the decor view only after the slide-out ends, so the animation stays
        // visible.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finalDecorView.removeView(hidingView);
            }
        });
        animator.start();
    }

    private void setFullscreenFlags(Context context, boolean isShow) {
        if (context == null || !(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        if (isShow) {
            // 将窗口装饰区状态栏 系统装饰区都隐藏掉
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // FLAG_FULLSCREEN is skipped on screens with a notch, while FLAG_LAYOUT_NO_LIMITS is
            // always added.
            if (!DeviceViewHelper.hasNotchInScreen(activity)) {
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            activity.getWindow().setAttributes(attributes);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            // Hiding clears both flags, whether or not showing had set FLAG_FULLSCREEN.
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attributes);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }



    }

    /**
     * setCompoundDrawables draws with the drawable's bounds, so the icon is given a 43 dp square
     * and placed above the text.
     */
    private void setIconDrawable(Context context, String resourceIconName, TextView textView) {
        int delAppIcon = context.getResources().getIdentifier(resourceIconName, "drawable", context.getPackageName());
        Drawable iconDrawable = context.getResources().getDrawable(delAppIcon);
        int iconWidth = DensityUtil.dp2px(context, 43.0F);
        iconDrawable.setBounds(0, 0, iconWidth, iconWidth);
        textView.setCompoundDrawables(null, iconDrawable, null, null);
    }

    /**
     * Does nothing while no bar has been built, since contentContainer is null until then.
     */
    private void setChildrenEnabled(boolean enabled) {
        if (contentContainer != null) {
            for (int i = 0; i < contentContainer.getChildCount(); i++) {
                setChildEnabled(enabled,i);
            }
        }
    }

    /**
     * Any error, such as an index with no child, is logged and leaves the other slots as they are.
     */
    private void setChildEnabled(boolean enabled,int index){
        try {
            contentContainer.getChildAt(index).setEnabled(enabled);
        } catch (Exception e) {
            Log.d("RoofView", "find view error:" + e);
        }
    }

    /**
     * The popup window is created on first use and reused after that, including across hides.
     */
    public CustomPopupWindow getLauncher() {
        if (launcher == null) {
            launcher = new CustomPopupWindow();
        }
        return launcher;
    }
}
