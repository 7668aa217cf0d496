/*
 * Shows a full-screen white window with an app's icon and name, held in one process-wide instance
 * that chained setters configure before a show call. The setters store state that stays across
 * shows until it is set again. show closes any earlier window, then picks a system overlay or an
 * activity dialog, builds the views and can scale them up from a point. showRepairHandleView adds
 * to the window already built, so it needs show first. dismissDialog clears the window, and a
 * receiver, once registered, closes it when system dialogs close.
 */
package com.galtenor.kxqp.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.RepairUtil;

/**
 * The window shown while a copy of an app starts: the app's icon and name, grown from the place
 * of the tapped icon. It is a system overlay when the float window is asked for and allowed,
 * else a full screen dialog of the given activity. The home key closes it.
 */
public class LaunchWindowAnimation {

    private static final String TAG = "LaunchWindowAnimation";
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile LaunchWindowAnimation instance;

    private GaltenorAppInfo appInfo;
    private int[] location;
    private View sourceItemView;
    private boolean launchStatus;
    private boolean floatWindow;
    private boolean frontImageDisabled;
    private boolean autoLaunch;
    private boolean showGuide = true;
    private boolean fromShortcut;
    private Dialog dialog;
    private LinearLayout contentView;
    private BroadcastReceiver homeReceiver;

    /**
     * The lock is taken only while instance is still null, and the second check inside it stops
     * two threads that both saw null from making two objects.
     */
    public static LaunchWindowAnimation getInstance() {
        if (instance == null) {
            synchronized (LaunchWindowAnimation.class) {
                if (instance == null) {
                    instance = new LaunchWindowAnimation();
                }
            }
        }
        return instance;
    }

    public LaunchWindowAnimation setAppInfo(GaltenorAppInfo appInfo) {
        this.appInfo = appInfo;
        return this;
    }

    /**
     * The app and the screen position (x, y) of its icon, where the animation starts.
     */
    public LaunchWindowAnimation setAppInfoAndLocation(GaltenorAppInfo appInfo, int[] location) {
        this.appInfo = appInfo;
        this.location = location;
        return this;
    }

    /**
     * Reads the view's screen position at call time, so a later move of the view does not update
     * location; a null view keeps the previous location.
     */
    public LaunchWindowAnimation setSourceItemView(View sourceItemView) {
        this.sourceItemView = sourceItemView;
        if (sourceItemView != null) {
            int[] position = new int[2];
            sourceItemView.getLocationOnScreen(position);
            this.location = position;
        }
        return this;
    }

    public LaunchWindowAnimation setLaunchStatus(boolean launchStatus) {
        this.launchStatus = launchStatus;
        return this;
    }

    public boolean getLaunchStatus() {
        return launchStatus;
    }

    public LaunchWindowAnimation setFloatWindow(boolean floatWindow) {
        this.floatWindow = floatWindow;
        return this;
    }

    public boolean getFloatWindow() {
        return floatWindow;
    }

    public LaunchWindowAnimation setFrontImageDisabled(boolean frontImageDisabled) {
        this.frontImageDisabled = frontImageDisabled;
        return this;
    }

    public LaunchWindowAnimation setAutoLaunch(boolean autoLaunch) {
        this.autoLaunch = autoLaunch;
        return this;
    }

    public boolean isAutoLaunch() {
        return autoLaunch;
    }

    public LaunchWindowAnimation setShowGuide(boolean showGuide) {
        this.showGuide = showGuide;
        return this;
    }

    public LaunchWindowAnimation setFromShortcut(boolean fromShortcut) {
        this.fromShortcut = fromShortcut;
        return this;
    }

    /**
     * Before API 23 the overlay permission is granted at install, so it counts as held; from 23 on
     * it is checked at runtime, and a null context counts as not held.
     */
    public boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return context != null && Settings.canDrawOverlays(context);
    }

    /**
     * Shows the window with the icon animation.
     */
    public void showAppAnimationDialog(Context context) {
        startAppAnimationDialog(context, true);
    }

    /**
     * Shows the window; animate tells whether the icon grows from its place on the grid.
     */
    public void startAppAnimationDialog(Context context, boolean animate) {
        show(context, animate);
    }

    /**
     * Any earlier window is dismissed first, so dialog holds one window at a time. Without an
     * allowed overlay, a plain dialog needs an activity window, so a non-Activity context shows
     * nothing.
     */
    public void show(Context context, boolean animate) {
        if (context == null) {
            return;
        }
        dismissDialog();
        // Asking for a float window without the permission falls back to an activity dialog.
        boolean overlay = floatWindow && hasOverlayPermission(context);
        if (!overlay && !(context instanceof Activity)) {
            Log.d(TAG, "show: no activity and no overlay, nothing shown");
            return;
        }
        // An overlay is not tied to an activity, so it is built on the application context and can
        // outlive the caller.
        Context dialogContext = overlay ? context.getApplicationContext() : context;
        dialog = new Dialog(dialogContext, android.R.style.Theme_Translucent_NoTitleBar);
        contentView = new LinearLayout(dialogContext);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER);
        contentView.setBackgroundColor(Color.WHITE);
        ImageView iconView = new ImageView(dialogContext);
        // With frontImageDisabled the image view stays empty but is still added, so the name keeps
        // its place.
        if (appInfo != null && !frontImageDisabled) {
            Bitmap icon = appInfo.getAppIcon();
            if (icon != null) {
                iconView.setImageBitmap(icon);
            }
        }
        contentView.addView(iconView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView nameView = new TextView(dialogContext);
        nameView.setTextColor(Color.DKGRAY);
        if (appInfo != null) {
            nameView.setText(appInfo.getAppName());
        }
        contentView.addView(nameView);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (overlay) {
                // Apps may no longer use TYPE_PHONE from API 26, so TYPE_APPLICATION_OVERLAY is
                // used there and TYPE_PHONE below it.
                window.setType(Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE);
            }
        }
        // show can throw, for example when the activity is finishing; the error is logged and
        // dialog cleared, so isShowing reports false.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "show: " + e);
            dialog = null;
            return;
        }
        if (animate) {
            // With a location, the pivot is that point in the content view's own pixels
            // (ABSOLUTE); without one it is 0.5 of the view, its centre (RELATIVE_TO_SELF).
            // Example: location {120, 640} starts the view at a tenth of its size, gathered at
            // (120, 640), and grows it to full size over 300 ms.
            float pivotX = location != null && location.length > 1 ? location[0] : 0.5f;
            float pivotY = location != null && location.length > 1 ? location[1] : 0.5f;
            int type = location != null && location.length > 1 ? ScaleAnimation.ABSOLUTE : ScaleAnimation.RELATIVE_TO_SELF;
            ScaleAnimation grow = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, type, pivotX, type, pivotY);
            grow.setDuration(300);
            contentView.startAnimation(grow);
        }
    }

    /**
     * Adds a "repair" line under the name: a tap repairs the app of the given uid and package.
     */
    public void showRepairHandleView(final Context context, final int uid, final String pkg, String path) {
        // After dismissDialog, contentView is null and the call does nothing.
        if (contentView == null || appInfo == null) {
            return;
        }
        TextView repairView = new TextView(contentView.getContext());
        repairView.setText(R.string.repair);
        repairView.setTextColor(Color.BLUE);
        repairView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A later launch may have replaced the shared appInfo, so a tap repairs only while
                // the current app still has the uid and package given here.
                if (appInfo != null && appInfo.getUid() == uid && pkg != null
                        && pkg.equals(appInfo.getAppPackageName())) {
                    // The app is read into a local so the repair gets the object that passed the
                    // check, and the window closes before the repair starts.
                    GaltenorAppInfo info = appInfo;
                    dismissDialog();
                    RepairUtil.startRepair(context, info);
                }
            }
        });
        contentView.addView(repairView);
    }

    /**
     * It can be called when nothing is shown. The fields are cleared even if dismiss throws, so
     * the next show starts from empty.
     */
    public void dismissDialog() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.d(TAG, "dismissDialog: " + e);
            }
        }
        dialog = null;
        contentView = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Closes the window when the home key closes the system dialogs.
     */
    public void registerReceiver(Context context) {
        // While a receiver is held, a second call does nothing, so only one is registered; it must
        // be released with unregisterReceiver on the same context.
        if (context == null || homeReceiver != null) {
            return;
        }
        homeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                    // The launch status is reset along with closing the window.
                    setLaunchStatus(false).dismissDialog();
                }
            }
        };
        context.registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregisterReceiver(Context context) {
        if (context == null || homeReceiver == null) {
            return;
        }
        // Unregistering a receiver that this context does not hold throws; the error is logged and
        // the reference dropped anyway, so registerReceiver can register again.
        try {
            context.unregisterReceiver(homeReceiver);
        } catch (Exception e) {
            Log.d(TAG, "unregisterReceiver: " + e);
        }
        homeReceiver = null;
    }
}
