/*
 * Base activity that paints a drawable behind the status bar. On each resume, if the "bg_status"
 * drawable exists and the bar is enabled, it makes the system status bar transparent. It then adds
 * a status-bar-high view carrying that drawable to the decor view and makes the content's first
 * child fit system windows so content starts below it. One view instance is reused, detached by
 * removeStatusBarView before each re-add. startActivity swallows launch failures; for a missing
 * activity in a known package, it broadcasts an install-start failure and may show a guideline.
 * onStop swallows exceptions from the base class.
 */
package com.galtenor.kxqp.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.background.GuidelinePresenter;
import com.galtenor.kxqp.guideline.model.ModelUtils;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.ArrayList;

/**
 * 主activity,设置沉浸式时使用
 */
public class MainFragmentActivity extends FragmentActivity {

    /**
     * Read only in onResume, so a change takes effect at the next resume; disabling does not
     * remove a bar already added.
     */
    private boolean statusBarEnabled = true;

    private View statusBarView;

    @SuppressLint("NewApi")
    public void applyStatusBarDrawable(Context context, Drawable drawable) {
        // Before KitKat, both this method and removeStatusBarView do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // context must be an Activity or the cast throws.
            Activity activity = (Activity) context;
            Window window = (activity).getWindow();

            // On Lollipop and later, the window draws the bar background itself with color 0,
            // which is fully transparent, so the added view shows through. On KitKat, the
            // translucent flag lets content draw under the bar instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(0);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();

            // -1 is MATCH_PARENT width; the height comes from the device's status bar height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, getStatusBarHeight());
            if (statusBarView == null) {
                statusBarView = new View(this);
            }
            VmCapFlagBase.setBackground(statusBarView, drawable, "");

            statusBarView.setLayoutParams(params);

            // Detaching first is required because addView throws if the view still has a parent
            // from an earlier resume.
            removeStatusBarView(context);

            // Added last, so it draws over the decor view's earlier children.
            decorViewGroup.addView(statusBarView);

            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            ViewGroup mChildView = (ViewGroup) mContentView.getChildAt(0);
            if (mChildView != null) {
                //注意不是设置 ContentView 的FitsSystemWindows, 而是设置 ContentView 的第一个子 View
                mChildView.setFitsSystemWindows(true);
                mChildView.setClipToPadding(true);
            }
        }
    }

    public void removeStatusBarView(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (statusBarView != null) {
                    Activity activity = (Activity) context;
                    Window window = (activity).getWindow();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(0);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }

                    ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
                    decorViewGroup.removeView(statusBarView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up by name; null means this build has no status bar drawable, so nothing is
        // added.
        Drawable statusDrawable = FlavorUtil.getDrawable(this, "bg_status");
        if (statusDrawable != null && statusBarEnabled) {
            applyStatusBarDrawable(MainFragmentActivity.this, statusDrawable);
        }
    }

    public int getStatusBarHeight() {
        return DeviceViewHelper.getStatusBarHeight(this);
    }

    public void setStatusBarEnabled(boolean statusBarEnabled) {
        this.statusBarEnabled = statusBarEnabled;
    }

    @Override
    public void startActivity(Intent intent) {
        // Launch failures of any kind are printed and never reach the caller.
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ActivityNotFoundException) {
                // A saved package from prefs file "ext_app_info", key "pkg"; it defaults to empty.
                String  exitAppSave = PrefsHelper.getString(this, "ext_app_info", "pkg", "");
                String pkgName = intent.getPackage();
                ArrayList<String> pkgNameList = AppUtils.getMultiEnginePkgs(this);
                // Appending the saved package lets the target match either it or one of the
                // multi-engine packages.
                pkgNameList.add(exitAppSave);
                if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(exitAppSave) && pkgNameList.contains(pkgName)) {
                    String pkg = intent.getStringExtra("pkg");
                    int uid = intent.getIntExtra("uid", 0);
                    int type = intent.getIntExtra("type", 0);
                    // Broadcasts only with a positive uid and a non-empty pkg extra. The action is
                    // this app's package name plus ".install.start.failed".
                    if (uid > 0 && !TextUtils.isEmpty(pkg)) {
                        Intent sIntent = new Intent();
                        sIntent.setAction(getPackageName() + ".install.start.failed");
                        sIntent.putExtra("uid", uid);
                        sIntent.putExtra("type", type);
                        sIntent.putExtra("pkg", pkg);
                        sendBroadcast(sIntent);
                    }

                    // The guideline is shown only for one specific device model string.
                    if ("zuk z2131".equals(ModelUtils.getCurrentModel(this))) {
                        GuidelinePresenter.showRelevanceGuideline(this);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Exceptions from the base onStop are printed and swallowed.
        try {
            super.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
