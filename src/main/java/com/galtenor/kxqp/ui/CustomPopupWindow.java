/*
 * Shows a long-press action menu for one app entry and runs the action the user picks from it.
 * showPopup records the target app, its adapter and the context, places the popup next to the
 * anchor view by column and free space, then fills a four-column grid of tagged actions. A tap on
 * an item calls handleAction, which sends the tag to shortcut creation, moving, a custom icon or
 * name, delete, repair, app lock, update check or backup. The icon and shortcut dialogs share a
 * name field that filters its input and a preset-icon chooser, and write the chosen icon and name
 * into bitmap caches, the app-info object and the saved app list. Several actions read context,
 * appInfo, adapter and packageName as showPopup left them, so a new showPopup call replaces the
 * state that earlier dialogs still read.
 */
package com.galtenor.kxqp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.util.LruCache;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.app.IMultiSyncComp;
import com.galtenor.app.ProviderApp;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.adapter.PopupAdapter;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.platforms.BaseAppAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.minify.callback.IconCallback;
import com.galtenor.kxqp.ui.minify.view.OuterGridView;
import com.galtenor.kxqp.ui.view.RelativeLayoutForDialog;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FileCopyUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.LauncherPermissionConfig;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.NoticeUtil;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.TaskUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class CustomPopupWindow extends PopupWindow {

    private static final String TAG = "CustomPopupWindow";
    /**
     * Replaced by showPopup and by both dialog entry points; the menu actions, dialog callbacks
     * and hideKeyboard all read it.
     */
    private Context context;
    /**
     * Top-left screen position passed to showAtLocation, computed fresh by layoutPopup on each
     * show.
     */
    private Point anchorPoint;
    /**
     * True when the popup sits above the anchor; it picks which arrow view is visible and where it
     * is attached.
     */
    private boolean arrowAbove;

    private LinearLayout rootLayout;
    private View anchorView;
    private View parentView;
    /**
     * Index of the anchored item; only its remainder modulo 3 is used, to choose horizontal
     * alignment.
     */
    private int position;
    /**
     * Set only in showPopup; populateActions and saveCustomIcon use it to look up resources and to
     * build broadcast action names.
     */
    private String packageName;

    /**
     * Adapter of the app list that opened the menu; refresh callbacks reset this field to null
     * after they reload the list.
     */
    private BaseAppAdapter adapter;
    private GaltenorAppInfo appInfo;
    /**
     * Posts to the main looper; it runs the delayed list refresh, the icon callbacks and the toast
     * that a background thread asks for.
     */
    private Handler handler = null;
    private int screenWidth;
    private int screenHeight;
    /**
     * Cached dialog width in pixels; 0 means not yet computed, and onConfigurationChanged resets
     * it to 0 to force a new measurement.
     */
    int popupWidth = 0;
    /**
     * Kept as a field so onConfigurationChanged can resize the shortcut dialog while it is open.
     */
    private Dialog shortcutDialog;
    private Dialog iconDialog;
    /**
     * Set through setCallback and used by the default shortcut path and the adapter-based icon
     * path.
     */
    private IconCallback callback = null;

    /**
     * A fresh instance always has a null handler, so the check passes and the main-looper handler
     * is created here.
     */
    public CustomPopupWindow() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Computes the width lazily and caches it, so the first call must come after context is set.
     */
    public int getPopupWidth() {
        if (popupWidth == 0) {
            int screenWidth = DeviceViewHelper.getScreenWidth(context);
            double screenHeight = DeviceViewHelper.getScreenHeight(context);

            // A height-to-width ratio under 1.3 counts as a tablet, for example 1200/1920 = 0.625
            // in landscape; a 2340x1080 phone gives 2.17 and takes the full screen width.
            if (screenHeight * 1.0 / screenWidth < 1.3f) {
                //平板设备
                popupWidth = ProviderApp.getContentWidth(context);
            } else {
                //手机设备
                popupWidth = DeviceViewHelper.getScreenWidth(context);
            }
        }
        // The value stays cached until onConfigurationChanged clears it.
        return popupWidth;
    }

    /**
     * Called from outside when the device configuration changes; nothing happens before the first
     * show, because context is still null.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.log(TAG, "onConfigurationChanged: " + newConfig + context);
        if (context != null) {
            // Clearing the cache first makes getPopupWidth measure again for the new orientation.
            popupWidth = 0;
            getPopupWidth();
            // Both dialogs are resized because either may be open when the configuration changes;
            // a null dialog is skipped.
            adjustDialogWidth(iconDialog);
            adjustDialogWidth(shortcutDialog);
        }
    }

    /**
     * The parameter hides the field of the same name, so this one helper resizes whichever dialog
     * is passed in; it changes only the window width.
     */
    private void adjustDialogWidth(Dialog iconDialog) {
        if (iconDialog != null) {
            Window dialogWindow = iconDialog.getWindow();
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.width = getPopupWidth();
            dialogWindow.setAttributes(layoutParams);
        }
    }

    /**
     * Deletes every character that is not an ASCII letter, digit, '@', '_', '.', or a CJK
     * ideograph in the range U+4E00 to U+9FA5, then trims. For example "a b#c" becomes "abc",
     * because the space and '#' are removed.
     */
    private static String stripInvalidChars(String input) throws PatternSyntaxException {
        // The pattern is compiled again on every call, and that happens once per text change in
        // the name field.
        Pattern p = Pattern.compile("[^a-zA-Z0-9@_.\u4E00-\u9FA5]");    //正则表达式
        Matcher m = p.matcher(input);                                   //操作的字符串
        return m.replaceAll("").trim();                                             //生成新的字符串
    }

    /**
     * Dismisses any earlier popup, stores the new target, measures and positions the content,
     * shows it over the full-layout view and then fills the action grid. The context must be an
     * Activity, because the cast below is unchecked.
     */
    public void showPopup(Context context, View anchorView, int position, GaltenorAppInfo desktop, BaseAppAdapter adapter) {
        // Hides a popup that is still open before the shared fields are overwritten for the new
        // target.
        dismiss();

        this.context = context;
        packageName = context.getPackageName();
        this.appInfo = desktop;
        this.adapter = adapter;

        int full_layout = R.id.full_layout;
        Activity activity = ((Activity) context);

        // The parent view is searched for in the activity's decor view; if it is missing, the
        // popup is not shown, but populateActions still runs.
        parentView = activity.getWindow().getDecorView().findViewById(full_layout);

        this.anchorView = anchorView;
        // A null anchor returns early, after context, packageName, appInfo and adapter have
        // already been replaced.
        if (anchorView == null) return;
        this.position = position;

        // Gives the popup window a transparent background drawable.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // While the popup is up, the main scroller consumes every touch by returning true, so the
        // list underneath cannot scroll; the dismiss listener removes this listener again.
        final MainScrollView scrollView = activity.findViewById(R.id.main_scroller);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return true;
            }
        });

        // Tells local receivers in this process to dim the window; the dismiss listener sends the
        // matching hide broadcast.
        Intent intent = new Intent("action.show.window.shadow");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Replaced on each show, so only the listener for the latest scroller and context runs on
        // dismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                Intent intent = new Intent("action.hide.window.shadow");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                scrollView.setOnTouchListener(null);
            }
        });


        // The layout is inflated by name through FlavorUtil; if it returns null, the method stops
        // before anything is shown.
        View contentView = FlavorUtil.inflate(context, "lyl_pop_window_blue");
        if (contentView == null) return;
        setContentView(contentView);
        // The window is focusable and does not take outside touches.
        setOutsideTouchable(false);
        setFocusable(true);

        // Measures the content with a width of at most 145dp and a height of exactly 290dp; at
        // density 2 that is at most 290px wide and 580px high.
        int width = DensityUtil.dip2px(context, 145);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);

        int hight = DensityUtil.dip2px(context, 290);
        int highSpec = View.MeasureSpec.makeMeasureSpec(hight, View.MeasureSpec.EXACTLY);

        getContentView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        getContentView().measure(widthSpec, highSpec);

        // getScreenSize returns "width,height" as text, which is split and parsed; a value that is
        // not a number throws NumberFormatException.
        String point = DensityUtil.getScreenSize(context);
        String[] widthHight = point.split(",");
        screenWidth = Integer.parseInt(widthHight[0]);
        screenHeight = Integer.parseInt(widthHight[1]);
        // layoutPopup needs screenWidth and screenHeight from the lines above and must run before
        // showAtLocation, which reads anchorPoint.
        layoutPopup();
        if (parentView != null){
            showAtLocation(parentView, Gravity.LEFT | Gravity.TOP, anchorPoint.x, anchorPoint.y);
        }
        // Runs after layoutPopup, because it reads rootLayout, which layoutPopup assigns.
        populateActions();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Chooses the popup origin and the arrow position from the anchor's screen location, the item
     * column and the space below the anchor, then sets the window size.
     */
    private void layoutPopup() {
        arrowAbove = false;
        anchorPoint = new Point();

        // getLocationOnScreen fills location with absolute x and y, the same coordinate space that
        // showAtLocation uses.
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Skins both arrow views if they exist; only one of them is made visible further down.
        ImageView upView = getContentView().findViewById(R.id.pop_title_up);
        if (upView != null) {
            VmCapFlagBase.setViewBackground(upView, FlavorUtil.getDrawable(context, "pop_title_up"), "upView");
        }

        ImageView downView = getContentView().findViewById(R.id.pop_title_down);
        if (downView != null) {
            VmCapFlagBase.setViewBackground(downView, FlavorUtil.getDrawable(context, "pop_title_down"), "downView");
        }
        int rootViewId = R.id.rootView;
        rootLayout = getContentView().findViewById(rootViewId);
        // The remainder picks the alignment: 0 aligns to the anchor's left, 1 starts at the anchor
        // with the arrow near the middle, and 2 pins the popup near the right screen edge. For
        // example, position 7 gives mode 1.
        int mode = position % 3;
        int width = DensityUtil.dip2px(context, 290);
        int height = DensityUtil.dip2px(context, 145);

        VmCapFlagBase.setViewBackground(rootLayout, FlavorUtil.getDrawable(context, "bg_custom_popup"), "linearView");

        // left is the arrow's left margin inside the popup, so the arrow points back toward the
        // anchor.
        int left = 0;
        // Example at density 3: the anchor x is 100, so the popup x is 100 + 36 = 136, and the
        // arrow margin is 108px.
        if (mode == 0) {//left->right
            anchorPoint.x = location[0] + DensityUtil.dip2px(context, 12);
            left = DensityUtil.dip2px(context, 36);
        } else if (mode == 1) {//mid->middle
            // With a width of 290dp (870px at density 3), the arrow margin is 435 - 135 = 300px.
            anchorPoint.x = location[0];
            left = width / 2 - DensityUtil.dip2px(context, 45);//上三角的位置
        } else if (mode == 2) {//right->left
            // Example at density 3 with screenWidth 1080: x = 1080 - 36 - 870 = 174, and the arrow
            // margin is 870 - 180 = 690px.
            anchorPoint.x = screenWidth - DensityUtil.dip2px(context, 12) - width;
            left = width - DensityUtil.dip2px(context, 60);
        }
        // If more than the popup height (145dp) is free below the anchor's bottom edge, the popup
        // opens below; otherwise it opens above.
        if (screenHeight - (location[1] + anchorView.getHeight()) > height) {//下面的高度大于弹出框的高度
            // Moved up 11dp, the height of the arrow, so the arrow overlaps the bottom edge of the
            // anchor.
            anchorPoint.y = location[1] + anchorView.getHeight() - DensityUtil.dip2px(context, 11);
            arrowAbove = false;
        } else {//arrow->top
            // The popup is placed directly above the anchor, with its full content height over the
            // anchor top.
            anchorPoint.y = location[1] - height;
            arrowAbove = true;
        }
        // Both arrows are 22dp by 11dp; the same params object is given to whichever arrow is
        // visible.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.dip2px(context, 22), DensityUtil.dip2px(context, 11));
        // When the popup is above the anchor, the up arrow is attached below rootView, at the
        // bottom of the popup next to the anchor.
        if (arrowAbove) {
            upView.setVisibility(View.VISIBLE);
            downView.setVisibility(View.GONE);
            layoutParams.leftMargin = left;
            layoutParams.addRule(RelativeLayout.BELOW, rootViewId);
            upView.setLayoutParams(layoutParams);
        } else {
            downView.setVisibility(View.VISIBLE);
            upView.setVisibility(View.GONE);
            layoutParams.leftMargin = left;
            downView.setLayoutParams(layoutParams);
        }

        // The window is 290dp wide and 145dp tall, plus 11dp for the arrow.
        setWidth(width);
        setHeight(height + DensityUtil.dip2px(context, 11));

        setAnimationStyle(R.style.pop_window_animation);
    }

    @SuppressLint("WrongConstant")
    private void populateActions() {
        // The RecyclerView id is looked up by name in the resources of packageName.
        int recycle_view = context.getResources().getIdentifier("recycle_view", "id", packageName);

        RecyclerView recycleView = getContentView().findViewById(recycle_view);
        ArrayList<PopupAdapter.PopupItem> popupItems = new ArrayList<>();
        // item tags: 1 add icon, 2 move, 3 custom icon, 4 delete, 5 repair, 6 app lock, 8 check update, 9 backup
        popupItems.add(new PopupAdapter.PopupItem(R.string.pop_add_icon, R.drawable.pop_icon_add, 1));
        popupItems.add(new PopupAdapter.PopupItem(R.string.pop_move_icon, R.drawable.pop_app_move, 2));
        popupItems.add(new PopupAdapter.PopupItem(R.string.pop_custom_icon, R.drawable.pop_app_custom, 3));

        popupItems.add(new PopupAdapter.PopupItem(R.string.pop_delete_app, R.drawable.pop_app_delete, 4));

        // The app-lock entry appears only when the feature is enabled; each time it appears, a
        // display count is sent, split by VIP status.
        if(GlobalConfigManager.isAppLockEnabled(context)){
            popupItems.add(new PopupAdapter.PopupItem(R.string.lock_manager_name, R.drawable.pop_app_lock, 6));

            if (VipManager.hasAnyVip(context)) {
                StatisticsManager2.getInstance().builder()
                        .setDescription("长按菜单,应用加锁的展示次数,vip统计")
                        .setPriKey(76000)
                        .build().send(context);
            } else {
                StatisticsManager2.getInstance().builder()
                        .setDescription("长按菜单,应用加锁的展示次数,非vip统计")
                        .setPriKey(64000)
                        .setSecKey(18)
                        .build().send(context);
            }
        }

        // Repair is always added after the optional lock entry, so item positions change with the
        // config; handleAction therefore goes by tag and not by position.
        popupItems.add(new PopupAdapter.PopupItem(R.string.pop_repair_app, R.drawable.pop_app_repair, 5));

        // Check update needs three things: the package is in the updatable set, the feature is
        // enabled, and the external APK or JAR file exists on disk.
        if (appInfo != null && com.galtenor.kxqp.config.AppConstants.UPDATABLE_PACKAGES.contains(appInfo.getAppPackageName())) {
            String apkOrJarPath = Arm64Utils.getExternalApkOrJarPath(context, appInfo.getAppPackageName());
            if(GlobalConfigManager.isCheckUpdateEnabled(context) && new File(apkOrJarPath).exists()){
                popupItems.add(new PopupAdapter.PopupItem(R.string.pop_app_update, R.drawable.pop_app_update, 8));
            }
        }

        // canBackup dereferences appInfo, so appInfo must not be null here.
        if (canBackup(appInfo)) {
            popupItems.add(new PopupAdapter.PopupItem(R.string.pop_backup_icon, R.drawable.pop_app_backup, 9));
        }

        DebugLog.log(TAG, "adapterlist" + popupItems.size() + "linearView.height" + rootLayout.getLayoutParams().height);
        // The adapter gets rootLayout's layout height, which may be a special value such as
        // WRAP_CONTENT rather than pixels.
        PopupAdapter adapter = new PopupAdapter(context, rootLayout.getLayoutParams().height, popupItems);
        recycleView.setAdapter(adapter);
        // Items are laid out four to a row; for example, six items fill one row and two cells of
        // the next.
        recycleView.setLayoutManager(new GridLayoutManager(context, 4));
        recycleView.setItemAnimator(new DefaultItemAnimator());
        adapter.setListener(new PopupAdapter.PopupListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Each item view carries its action tag as an Integer, and handleAction switches
                // on that tag, not on the position.
                int tag = (int) v.getTag();
                handleAction(tag);
                // The popup is dismissed after the action, but dialogs opened by the action stay
                // up.
                CustomPopupWindow.this.dismiss();
            }

            @Override
            public void onItemLongClick(View v, int pos) {
            }
        });
    }

    /**
     * Runs the action for a tag; unknown tags fall through to the final dismiss. Cases read the
     * shared appInfo, adapter and context, so they act on the target of the latest showPopup.
     */
    public void handleAction(int tag) {
        switch (tag) {
            case 1: // add icon
                showShortcutDialogDefault(appInfo, context);
                break;
            // Move stores the uid to be dragged in AppConfig.dragUid; the GridAdapter case stores
            // a fixed value instead of the app's uid.
            case 2: // move
                if(adapter instanceof OuterGridView.GridAdapter){
                    AppConfig.dragUid = -2147483640;
                } else {
                    AppConfig.dragUid = appInfo.getUid();
                }
                // A hint toast is shown for 2000 ms.
                ToastUtil.showToastRes(context, R.string.long_click_icon_hint, 2 * 1000);
                // The broadcast that switches to drag mode is sent only when an adapter is
                // present; its action name is built from packageName, so it goes to this app's
                // receivers.
                if (adapter != null) {
                    Intent dragIntent = new Intent(packageName + ".action.switch.button");
                    dragIntent.putExtra("behavior", 1);
                    dragIntent.putExtra("uid", appInfo.getUid());
                    context.sendBroadcast(dragIntent);
                }
                break;
            case 6: // app lock
                // VIP users open the lock screen at once; other users are sent to upgrade or
                // payment, and a click count is recorded either way.
                if(VipManager.hasAnyVip(context)){
                    StatisticsManager2.getInstance().builder()
                            .setDescription("长按菜单,应用加锁的点击次数,vip统计")
                            .setPriKey(76000)
                            .buildClick().send(context);
                    openLockActivity();
                }else{
                    // The pay path is saved before the purchase flow so the payment can be
                    // attributed to this entry point.
                    PayPathManager.getInstance().setPayPath(context, 18);
                    StatisticsManager2.getInstance().builder()
                            .setDescription("长按菜单,应用加锁的点击次数,非vip统计")
                            .setPriKey(64000)
                            .setSecKey(18)
                            .buildClick().send(context);
                    boolean isLogin = SpAesUtil.getInstance().isUserStatus(context);
                    DebugLog.log(TAG, "onSingleClick: vip=" + VipManager.queryVipValue(context, true));
                    // Only a logged-in subscription VIP is offered the no-ad upgrade dialog; if
                    // the upgrade fails, the pay page opens.
                    if (isLogin && VipManager.isSubscriptionVip(context, false)) {
                        NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(context, 3, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                            @Override
                            public void onVipUpgraded() {
                                openLockActivity();
                            }

                            @Override
                            public void onUpgradeFailed() {
                                GameUtil.openPayMore((Activity) context);
                            }
                        });
                    } else {
                        GameUtil.openPayMore((Activity) context);
                    }
                }
                break;
            // Removal is passed to the list adapter; adapter must be non-null when appInfo is set.
            case 4: // delete
                if (appInfo != null) {
                    adapter.uninstallApp(appInfo);
                }
                break;
            case 3: // custom icon
                showIconDialogWithAdapter(appInfo, context, adapter);
                break;
            // Repair dismisses first, so the early return in the plugin-missing branch still
            // leaves the popup closed.
            case 5: // repair
                dismiss();
                StatisticsManager2.getInstance().builder()
                        .setDescription("点击【一键修复】")
                        .setPriKey(13000)
                        .build().sendNow(context);
                // ARM64 apps go through the plugin: if the plugin needs an update, the update
                // dialog shows first, and cancelling it still opens the permission request.
                if (appInfo.isArm64()) {
                    boolean armPluginInstalled = Arm64Utils.isArm64PluginInstalled(context);
                    if (armPluginInstalled) {
                        boolean needUpdate = Arm64Utils.checkNeedUpdate(context);
                        if (needUpdate) {
                            Arm64Utils.getInstance().showUpdateDialog(context, new Arm64Utils.ActionCallback() {
                                @Override
                                public void onCancel() {
                                    openPermissionRequest(context, appInfo);
                                }
                            });
                        } else {
                            openPermissionRequest(context, appInfo);
                        }
                    } else {
                        // Without the plugin, only the default dialog is shown and the final
                        // dismiss is skipped by returning.
                        Arm64Utils.getInstance().showDefaultDialog(context);
                        return;
                    }
                } else {
                    // Apps that are not ARM64 are repaired directly.
                    RepairUtil.startRepair(context, appInfo);
                }
                break;
            // Complaint opens the web view with the complaint URL and the target package name.
            case 7: // complaint
                StatisticsManager2.getInstance().builder()
                        .setDescription("应用投诉的点击次数")
                        .setPriKey(84000)
                        .setSecKey(4)
                        .build().send(context);
                Intent intent = new Intent(context, com.galtenor.kxqp.ui.AliWebViewActivity.class);
                // Setting the package keeps the explicit intent inside this app.
                intent.setPackage(context.getPackageName());
                intent.putExtra("click_url", CommonData.APP_COMPLAINT_URL);
                intent.putExtra("complaint_pkg", appInfo.getAppPackageName());
                context.startActivity(intent);

                break;
            // The update check runs asynchronously and reports through toasts or dialogs after the
            // popup has closed.
            case 8: // check update
                checkAppUpdate();
                break;

            case 9: // backup
                startBackup(appInfo, context);
                break;
        }
        // Dismisses the popup for every tag that completes its case.
        dismiss();
    }

    /**
     * Shows a progress dialog, refreshes the server config on an IO thread, then compares versions
     * on the main thread and offers a copy, an update dialog or an up-to-date toast.
     */
    private void checkAppUpdate() {
        DebugLog.log(TAG, "checkAppUpdate: ");
        ProgressDialogHelper progressDialogHelper = ProgressDialogHelper.getInstance();
        progressDialogHelper.setContext(context);
        progressDialogHelper.showProgressDialog("now_check");
        // The config pull must finish before the comparison, so the comparison is posted from
        // inside the same runnable.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ServerConfigSync.pullGlobalConfigDefault(context);
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The external path is resolved again after the config pull; if that file
                        // does not exist, the progress dialog closes and nothing else is shown.
                        String apkOrJarPath = Arm64Utils.getExternalApkOrJarPath(context, appInfo.getAppPackageName());
                        File file = new File(apkOrJarPath);
                        progressDialogHelper.dismissProgressDialog();
                        if (file.exists()) {
                            int versionWithCurrentPath = GameUtil.getApkVersionCode(context, apkOrJarPath);
                            String innerApkPath = Arm64Utils.getInnerApkPath(context, appInfo.getAppPackageName());
                            int apkVersionWithInnerPath = GameUtil.getApkVersionCode(context, innerApkPath);

                            String apkPath = GameUtil.resolveInstalledApk(context, appInfo.getAppPackageName());
                            // For dual-architecture packages, the installed APK is compared with
                            // the external and inner copies.
                            boolean dualArchType = Arm64Utils.isDualArchType(context, appInfo.getAppPackageName(), apkPath);
                            if(dualArchType){
                                int apkVersionWithLocalPath = GameUtil.getApkVersionCode(context, apkPath);
                                DebugLog.log(TAG, "apkVersionWithLocalPath: = " + apkVersionWithLocalPath
                                        + ", " + versionWithCurrentPath + ", " + apkVersionWithInnerPath);
                                // The installed version must be higher than both copies. For
                                // example, installed 120, external 110 and inner 115 triggers the
                                // copy; installed 115 with inner 115 shows up-to-date.
                                if(apkVersionWithLocalPath > versionWithCurrentPath && apkVersionWithLocalPath > apkVersionWithInnerPath){
                                    ProgressDialogHelper progressDialogHelper = ProgressDialogHelper.getInstance();
                                    progressDialogHelper.setContext(context);
                                    progressDialogHelper.showProgressDialog("inner_apk_has_update_ing");
                                    // Copying, dex checks and repair run on an IO thread; the
                                    // toast and progress dismissal are posted back to the main
                                    // thread afterwards.
                                    ThreadPoolManager.executeIo(new Runnable() {
                                        @Override
                                        public void run() {
                                            FileCopyUtil.copyApkToData(context, appInfo.getAppPackageName(), true);
                                            TaskUtils.checkDexFiles(context, null, appInfo);
                                            GameUtil.oneKeyRepair(context, appInfo);
                                            ThreadPoolManager.postToMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialogHelper.dismissProgressDialog();
                                                    com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getResources().getString(R.string.inner_apk_has_update_last));
                                                }
                                            });
                                        }
                                    });

                                } else {
                                    com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                                }
                            } else {
                                // Packages that need an ARM64 install compare the server record's
                                // version with both local copies.
                                boolean needsArm64Install = Arm64Utils.needsArm64Install(context, appInfo.getAppPackageName());
                                DebugLog.log(TAG, "run: arm64 = " + needsArm64Install);
                                if (needsArm64Install) {
                                    ArmBean armBean = Arm64Utils.findArmBean(context, appInfo.getAppPackageName());
                                    DebugLog.log(TAG, (armBean != null ? armBean.getVersionCode() : 0) + ", " + versionWithCurrentPath + ", " + apkVersionWithInnerPath);
                                    // A newer server version is not enough on its own: if the
                                    // inner APK's MD5 matches the server MD5, ignoring case, the
                                    // app counts as current.
                                    if (armBean != null && armBean.getVersionCode() > versionWithCurrentPath && armBean.getVersionCode() > apkVersionWithInnerPath) {
                                        String apkMd5 = armBean.getApkMd5();
                                        String fileMd5 = GameUtil.getInstance().getFileMd5(innerApkPath);
                                        DebugLog.log(TAG, "TAG_ITEM_POP_CHECK_UPDATE: apkMd5 = " + apkMd5 + ", " + fileMd5);
                                        if (apkMd5 != null && apkMd5.equalsIgnoreCase(fileMd5)) {
                                            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                                            DebugLog.log(TAG, "md5 is same");
                                            return;
                                        } else {
                                            showUpdateDialog(appInfo.getAppPackageName());
                                        }
                                    } else {
                                        com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                                    }
                                } else {
                                    com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                                }
                            }
                        }
                    }
                });
            }
        };
        // The serial executor only hands the work on to the IO pool, so the work is queued after
        // earlier serial tasks.
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeIo(runnable);
            }
        });
    }

    /**
     * Backup is refused for ARM64 and safe apps; otherwise the package must appear in the
     * configured backup list, and an empty or null list allows nothing.
     */
    private boolean canBackup(GaltenorAppInfo appInfo) {
        if (appInfo.isArm64()) return false;
        if (appInfo.getSafe()) return false;
        List data = GlobalConfigManager.getBackupAppConfig(context).getData();

        if (data != null && data.size() > 0) {
            // The list is copied to a String array, so its elements must be Strings.
            String[] pkgArray = (String[]) data.toArray(new String[0]);
            for (String pkg : pkgArray) {
                if (TextUtils.equals(appInfo.getAppPackageName(), pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks canBackup again before launching, so a stale menu cannot start a backup that the
     * current config forbids.
     */
    private void startBackup(GaltenorAppInfo info, Context context) {
        if (canBackup(info)) {
            Intent intent = new Intent(context, BackupActivity.class);
            intent.putExtra("PackageName", info.getAppPackageName());
            intent.putExtra("Uid", info.getUid());
            intent.putExtra("AppName", info.getAppName());
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.can_not_backup), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks whether to update; the right button looks up the package's ARM record and starts the
     * download or update through Arm64Utils.
     */
    private void showUpdateDialog(String pkg) {
        String msg = context.getResources().getString(R.string.app_wechat_need_update);
        String notCare = context.getResources().getString(R.string.not_care);
        String update = context.getResources().getString(R.string.update_yes);
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().setMessage(msg)
                .setLeftText(notCare)
                .setRightText(update)
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialogHasUpdate) {
                        if (dialogHasUpdate != null && dialogHasUpdate.isShowing()) {
                            dialogHasUpdate.dismiss();
                        }
                        // findArmBean must return a record here, because its setters are called
                        // without a null check.
                        ArmBean armBean = Arm64Utils.findArmBean(context, pkg);
                        armBean.setUid(appInfo.getUid());
                        armBean.setClickPkg(appInfo.getAppPackageName());
                        Arm64Utils.checkNeedDownloadApk(context, armBean, false, appInfo, true, new Arm64Utils.ProgressCallback() {
                            @Override
                            public void onSuccess() {
                                DebugLog.log(TAG, "onSuccess: ");
                            }

                            @Override
                            public void onFailure(String msg) {
                                DebugLog.log(TAG, "onFailed: " + msg);
                            }
                        });
                    }
                }).show(context);
        // show(context) returns the dialog; if the builder did not display it, it is shown here.
        DebugLog.log(TAG, "showDialogForNewVersion: dialog = " + dialog);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Starts the lock screen through the implicit "show_lock_app" action, limited to this package,
     * and names the activity to open in the extras.
     */
    private void openLockActivity() {
        Intent intent = new Intent("show_lock_app");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Entry point for callers without a list adapter; the result is reported only through the
     * given callback.
     */
    public void showIconDialog(GaltenorAppInfo desktop, Context context, IconCallback callback) {
        createIconDialog(desktop, context, null, callback);
    }

    /**
     * The adapter path uses the callback field set through setCallback, not a parameter.
     */
    public void showIconDialogWithAdapter(GaltenorAppInfo desktop, Context context, BaseAppAdapter adapter) {
        createIconDialog(desktop, context, adapter, callback);
    }

    /**
     * Builds the dialog for editing the icon and name and saves the result on confirm. Updates go
     * to the app-info object, the caches, the package proxy or the multi-sync component, and the
     * app list file, then the adapter and callback are notified.
     */
    private void createIconDialog(GaltenorAppInfo desktop, Context context,
                                  BaseAppAdapter adapter, IconCallback callback) {
        // Clearing the field first means a new dialog is built on every call.
        iconDialog = null;
        this.context = context;
        if (iconDialog == null) {
            context.getPackageName();

            ViewGroup content = (ViewGroup) FlavorUtil.inflateLayout(context, "dialog_pop_custom_icon");
            RelativeLayoutForDialog relativeLayoutForDialog = (RelativeLayoutForDialog) content.findViewById(R.id.custom_relaLayout);
            // Loads the current icons into the dialog before the preset chooser is set up.
            loadAppIcon(desktop, context, content);

            final EditText editText = content.findViewById(R.id.et_pop_name_edit);
            // The app name becomes the hint only when it is not empty.
            if (!TextUtils.isEmpty(desktop.getAppName())) {
                editText.setHint(desktop.getAppName());
            }
            // Filters the name as the user types, so the saved name contains only characters that
            // stripInvalidChars allows.
            editText.addTextChangedListener(new InputSanitizingWatcher(editText));
            RelativeLayoutForDialog finalRelativeLayoutForDialog = relativeLayoutForDialog;
            // Preselects the chooser item that matches the current icon path.
            applyIconStyle(desktop, finalRelativeLayoutForDialog);

            ((TextView) content.findViewById(R.id.tv_custom_title))
                    .setText(context.getResources().getString(R.string.pop_dialog_add_icon_hint));
            int tv_right = R.id.tv_right;
            if (tv_right != 0) {
                final TextView confirmView = (TextView) content.findViewById(tv_right);
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden and the dialog is dismissed before saving, and
                        // the field is cleared so a later call builds a new dialog.
                        hideKeyboard(confirmView);
                        if (iconDialog != null && iconDialog.isShowing()) {
                            iconDialog.dismiss();
                            iconDialog = null;
                        }

                        // An empty chooser path falls back to the saved icon file, icon directory
                        // plus package plus ".png", for example ".../com.example.app.png".
                        String path = finalRelativeLayoutForDialog.getIconPath();
                        DebugLog.log(TAG, "path = " + path);
                        if (TextUtils.isEmpty(path)) {
                            path = VersionManager.getIconDir(context) + desktop.getAppPackageName() + ".png";
                        }
                        DebugLog.log(TAG, "onClick: path = " + path);
                        if (path == null && TextUtils.isEmpty(editText.getText()) && TextUtils.isEmpty(editText.getHint())) {
                            return;
                        }

                        String finalIcon = path;
                        Map<String, String> editMaps = new HashMap<>();
                        String nameForRun = editText.getText().toString();
                        if (TextUtils.isEmpty(nameForRun)) {
                            // The hint is set above only when the app name was not empty, so a
                            // missing hint gives an empty name.
                            CharSequence hint = editText.getHint();
                            nameForRun = hint == null ? "" : hint.toString();
                        }
                        // Applies the icon and name to the app-info object and caches first, and
                        // fills the "ppath" entry that the app list file receives.
                        applyIconAndName(desktop, finalIcon, nameForRun, editMaps);

                        // An empty name leaves the stored name as it is; otherwise "gname" is
                        // saved as well.
                        if (!TextUtils.isEmpty(nameForRun)) {
                            editMaps.put("gname", nameForRun);

                            // Safe apps rename through the recent-title call of their multi-sync
                            // component; other apps rename through the package proxy on a
                            // background thread.
                            if (desktop.getSafe()) {
                                changeFFhAppRecentTitle(nameForRun, context, desktop);
                            } else {
                                String finalName = nameForRun;
                                ThreadPoolManager.executeSerial(new Runnable() {
                                    @Override
                                    public void run() {
                                        ThreadPoolManager.executeComputation(new Runnable() {
                                            @Override
                                            public void run() {
                                                PackageManagerProxy.getInstance().setAppName(desktop.getUid(), desktop.getAppPackageName(), finalName);
                                                PackageManagerProxy.getInstance().notifyAppChanged(desktop.getUid(), desktop.getAppPackageName());
                                            }
                                        });
                                    }
                                });

                            }
                        }
                        // Persists the changed entries for this game, package and uid, with the
                        // ARM64 flag.
                        VersionManager.getInstance().editAppListFileByType(desktop.getGameId(), desktop.getAppPackageName(), editMaps, desktop.getUid(), desktop.isArm64());
                        DebugLog.log(TAG, "callback = " + callback + ", adapter = " + adapter);
                        // The list reloads after a 50 ms delay on the main handler, and the field,
                        // not this local adapter, is cleared afterwards.
                        if (adapter != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.addList(InitialData.getInstance(context).getAppList(-1, desktop.getUid()));
                                    CustomPopupWindow.this.adapter = null;
                                }
                            }, 50);
                        }
                        // The callback receives 2 after the same 50 ms delay.
                        if (callback != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onIconChanged(2);
                                }
                            }, 50);
                        }
                    }
                });
            }

            content.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            int pop_custom_dialog_theme = R.style.pop_custom_dialog_theme;
            // A new themed dialog is created and linked to the chooser, which needs both the
            // dialog and the app info.
            iconDialog = new Dialog(context, pop_custom_dialog_theme);
            relativeLayoutForDialog.setDialog(iconDialog);
            relativeLayoutForDialog.setGaltenorInfo(desktop);

            iconDialog.setContentView(content);
            Window window = iconDialog.getWindow();
            // The keyboard starts hidden, and the window resizes when the keyboard opens, so the
            // name field stays visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setGravity(Gravity.CENTER);
            // Sets the width from getPopupWidth, the same rule that onConfigurationChanged applies
            // later.
            adjustDialogWidth(iconDialog);
        }
        // Shows the dialog only if it is not already showing.
        if (!iconDialog.isShowing()) {
            iconDialog.show();
        }
    }

    /**
     * Decodes or looks up the chosen icon, caches it and updates the app-info object; the name is
     * set only when it is not empty.
     */
    private void applyIconAndName(GaltenorAppInfo desktop, String finalIcon, String nameForRun, Map<String, String> editMaps) {
        if (desktop == null) return;
        String cacheKey = null;
        Bitmap bitmap = null;
        if (finalIcon != null) {
            // A value containing a path separator is treated as a file and decoded at a sample
            // size for 100 by 100; any other value is looked up as a drawable name in this app.
            if (finalIcon.contains(File.separator)) {
                bitmap = CustomImageUtil.decodeSampledBitmap(finalIcon, 100, 100);
                cacheKey = finalIcon;
            } else {
                int id = context.getResources().getIdentifier(finalIcon, "drawable", context.getPackageName());
                // An unknown drawable name gives id 0, so there is no bitmap and a null "ppath" is
                // stored.
                if (id <= 0) {
                    cacheKey = null;
                } else {
                    bitmap = ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap();
                    cacheKey = finalIcon;
                }
            }
            if (bitmap != null) {
                // The raw bitmap is cached under its path or drawable name; the list cache stores
                // the version from getDefaultIcon under "package_uid", for example
                // "com.example.app_3".
                MemoryCacheRepository.getInstance(context).putBitmap(cacheKey, bitmap);//将图片缓存至app内存中
                bitmap = GameUtil.getDefaultIcon(new BitmapDrawable(bitmap));
                LruCache<String, Bitmap> bitmapCache = GameUtil.getBitmapCache();
                if (bitmapCache != null) {
                    bitmapCache.put(desktop.getAppPackageName() + "_" + desktop.getUid(), bitmap);
                }

            }
            editMaps.put("ppath", cacheKey);
            // The icon path is updated even when no bitmap could be decoded.
            desktop.setIconPath(finalIcon);
        }
        DebugLog.log(TAG, "icon = " + cacheKey);
        // The in-memory icon changes only when a bitmap was produced.
        if (bitmap != null) {
            desktop.setIcon(bitmap);
        }

        if (!TextUtils.isEmpty(nameForRun)) {
            desktop.setAppName(nameForRun);
        }
    }

    /**
     * Renames the recent-task title of a safe app through the multi-sync component of the package
     * it belongs to; nothing happens unless the context is the MainActivity with its main
     * fragment.
     */
    private void changeFFhAppRecentTitle(String nameForRun, Context context, GaltenorAppInfo galtenorAppInfo) {
        DebugLog.log(TAG, "changeFFhAppRecentTitle: " + nameForRun + ", " + galtenorAppInfo);
        if (context == null) return;
        if (context instanceof MainActivity) {
            MainActivity activity1 = (MainActivity) context;
            MainFragment mainFrag = (MainFragment) activity1.getMainFragment();
            if (mainFrag != null) {
                // Looks up the component for belongFfhPkg in the map that dispatchVisible returns;
                // an empty package or a missing entry skips the rename.
                HashMap<String, IMultiSyncComp> idMultiSyncCompMap = mainFrag.dispatchVisible();
                String belongFfhPkg = galtenorAppInfo.getBelongFfhPkg();
                DebugLog.log(TAG, "belongFfhPkg = " + belongFfhPkg);
                if (!TextUtils.isEmpty(belongFfhPkg)) {
                    IMultiSyncComp iMultiSyncComp = idMultiSyncCompMap.get(belongFfhPkg);
                    if (iMultiSyncComp != null) {
                        // The remote call runs on an IO thread; failures are only printed.
                        ThreadPoolManager.executeIo(new Runnable() {
                            @Override
                            public void run() {
                                Bundle arg = new Bundle();
                                arg.putString("method", "change_recent_title");
                                arg.putInt("uid", galtenorAppInfo.getUid());
                                arg.putString("pkgName", galtenorAppInfo.getAppPackageName());
                                arg.putString("recentTilte", nameForRun);
                                try {
                                    iMultiSyncComp.runCall(arg);
                                    // The running entry is removed only after runCall returns
                                    // without throwing.
                                    PlatSdk.getInstance().removeRunningEntry(galtenorAppInfo.getAppPackageName(), galtenorAppInfo.getUid());
                                    DebugLog.log(TAG, "onClick: success");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Uses the callback field; when it is null, saveCustomIcon creates the shortcut through
     * addIcon for the shared appInfo.
     */
    public void showShortcutDialogDefault(GaltenorAppInfo desktop, Context context) {
        showShortcutDialog(desktop, context, callback);
    }

    /**
     * Builds the dialog for the shortcut name and icon; confirm passes the name and chosen path to
     * saveCustomIcon.
     */
    public void showShortcutDialog(GaltenorAppInfo desktop, Context context,
                                   IconCallback callback) {
        // The field is cleared so each call builds a new dialog.
        shortcutDialog = null;
        this.context = context;
        // Permission type 1 means shortcuts cannot be added: a toast is shown and the popup is
        // closed without building the dialog.
        if (LauncherPermissionConfig.getPermissionType() == 1) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getResources().getString(R.string.can_not_add_shortcut));
            this.dismiss();
            return;
        }
        if (shortcutDialog == null) {
            context.getPackageName();

            ViewGroup content = (ViewGroup) FlavorUtil.inflateLayout(context, "dialog_pop_custom_icon");
            loadAppIcon(desktop, context, content);

            final EditText editText = content.findViewById(R.id.et_pop_name_edit);
            // The hint is always set here, to an empty string when the app name is empty.
            String appName = TextUtils.isEmpty(desktop.getAppName()) ? "" : desktop.getAppName();
            editText.setHint(appName);
            editText.addTextChangedListener(new InputSanitizingWatcher(editText));
            RelativeLayoutForDialog relativeLayoutForDialog = (RelativeLayoutForDialog) content.findViewById(R.id.custom_relaLayout);
            applyIconStyle(desktop, relativeLayoutForDialog);
            int tv_right = R.id.tv_right;
            if (tv_right != 0) {
                final TextView confirmView = (TextView) content.findViewById(tv_right);
                confirmView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(confirmView);
                        if (shortcutDialog != null && shortcutDialog.isShowing()) {
                            shortcutDialog.dismiss();
                            shortcutDialog = null;
                        }
                        // The chooser path may be empty; saveCustomIcon replaces an empty path
                        // with the saved icon file.
                        String iconPath = relativeLayoutForDialog.getIconPath();

                        // Typed text takes priority; otherwise the hint is used.
                        String appName = editText.getText().toString();
                        if (TextUtils.isEmpty(appName)) {
                            CharSequence hint = editText.getHint();
                            if (hint != null) {
                                appName = hint.toString();
                            }
                        }
                        saveCustomIcon(context, desktop, appName, iconPath, callback);
                    }
                });
            }

            content.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            int pop_custom_dialog_theme = R.style.pop_custom_dialog_theme;
            // An anonymous subclass of Dialog with no overrides.
            shortcutDialog = new Dialog(context, pop_custom_dialog_theme) {
            };
            relativeLayoutForDialog.setDialog(shortcutDialog);
            relativeLayoutForDialog.setGaltenorInfo(desktop);

            shortcutDialog.setContentView(content);
            Window window = shortcutDialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setGravity(Gravity.CENTER);
            adjustDialogWidth(shortcutDialog);

        }
        if (!shortcutDialog.isShowing()) {
            shortcutDialog.show();
        }
    }

    /**
     * Resolves and caches the icon, records the name, persists both, refreshes the list, creates
     * the shortcut, then may ask for the launcher permission. The permission prompt is skipped
     * when "not_remind" is set or the permission type is 0.
     */
    private void saveCustomIcon(Context context, GaltenorAppInfo desktop, String finalAppName,
                                String finalIcon, IconCallback callback) {
        Map<String, String> editmaps = new HashMap<>();
        // An empty path becomes icon directory plus package plus ".png", so finalIcon is never
        // null below.
        if (TextUtils.isEmpty(finalIcon)) {
            finalIcon = VersionManager.getIconDir(context) + desktop.getAppPackageName() + ".png";
        }
        DebugLog.log(TAG, "onClick: path = " + finalIcon);
        Bitmap bitmap = null;
        if (finalIcon != null) {
            String cacheKey;
            if (finalIcon.contains(File.separator)) {
                bitmap = CustomImageUtil.decodeSampledBitmap(finalIcon, 100, 100);
                cacheKey = finalIcon;
            } else {
                // Drawable names are looked up in the packageName resources, which only showPopup
                // sets.
                int id = context.getResources().getIdentifier(finalIcon, "drawable", packageName);
                if (id <= 0) {
                    cacheKey = null;
                } else {
                    bitmap = ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap();
                    cacheKey = finalIcon;
                }
            }
            if (bitmap != null) {
                MemoryCacheRepository.getInstance(context).putBitmap(cacheKey, bitmap);//将图片缓存至app内存中
                bitmap = GameUtil.getDefaultIcon(new BitmapDrawable(bitmap));
                LruCache<String, Bitmap> bitmapCache = GameUtil.getBitmapCache();
                if (bitmapCache != null) {
                    bitmapCache.put(desktop.getAppPackageName() + "_" + desktop.getUid(), bitmap);
                }
            }
            // "ppath" may be null when the drawable name does not resolve.
            editmaps.put("ppath", cacheKey);
        }
        if (bitmap != null) {
            desktop.setIcon(bitmap);
        }
        // Unlike applyIconAndName, the path is stored even when no bitmap was produced.
        desktop.setIconPath(finalIcon);

        // An empty name is not saved; safe apps rename through the recent-title call, other apps
        // through the package proxy.
        if (!TextUtils.isEmpty(finalAppName)) {
            editmaps.put("gname", finalAppName);
            if (desktop.getSafe()) {
                changeFFhAppRecentTitle(finalAppName, context, desktop);
            } else {
                ThreadPoolManager.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        ThreadPoolManager.executeComputation(new Runnable() {
                            @Override
                            public void run() {
                                PackageManagerProxy.getInstance().setAppName(desktop.getUid(), desktop.getAppPackageName(), finalAppName);
                                PackageManagerProxy.getInstance().notifyAppChanged(desktop.getUid(), desktop.getAppPackageName());
                            }
                        });
                    }
                });
            }
        }

        VersionManager.getInstance().editAppListFileByType(desktop.getGameId(), desktop.getAppPackageName(), editmaps, desktop.getUid(), desktop.isArm64());
        // Uses the adapter field; after a delayed reload the field is cleared, so a second save
        // without a new showPopup does not refresh the list.
        if (adapter != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.addList(InitialData.getInstance(context).getAppList(-1, desktop.getUid()));
                    CustomPopupWindow.this.adapter = null;
                }
            }, 50);
        }
        // With a callback, the shortcut is made for this desktop object; without one, addIcon uses
        // the shared appInfo field.
        if (callback != null) {
            createShortcut(context, desktop, finalAppName, bitmap);
            callback.onShortcutAdded(2);
        } else {
            addIcon(finalAppName, bitmap);
        }

        // Permission preferences are opened in multi-process mode; createShortcut sets
        // "not_remind" on a background thread when the shortcut already exists.
        SharedPreferences permissionSp = context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS);
        boolean shortcut_not_remind = permissionSp.getBoolean("not_remind", false);
        if (shortcut_not_remind) {
            return;
        }
        // Saves the entry point and a JSON object with pkg and uid, for example
        // {"pkg":"com.example.app","uid":3}, before the optional dialog.
        permissionSp.edit().putString("from", "addIcon").apply();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pkg", desktop.getAppPackageName());
            jsonObject.put("uid", desktop.getUid());
        } catch (Exception e) {
            e.printStackTrace();

        }
        permissionSp.edit().putString("pkg", jsonObject.toString()).apply();
        // Type 0 stops after the data is saved; any other type except the one handled earlier
        // shows the permission dialog.
        if (LauncherPermissionConfig.getPermissionType() == 0) {
            return;
        }
        NoticeUtil.showPermissionDialog(context, 1, jsonObject.toString());
    }

    /**
     * Maps the current icon path to the chooser item to preselect: a null path or a
     * "dygameres.apps" path gives 3, a known shortcut icon name gives 4 to 11, and anything else
     * gives 12.
     */
    private void applyIconStyle(GaltenorAppInfo desktop, RelativeLayoutForDialog relativeLayoutForDialog) {
        if (desktop.getIconPath() == null || desktop.getIconPath().contains("dygameres.apps")) {
            relativeLayoutForDialog.showCheckItem(3, desktop);
        } else {
            // 12 is the default for custom paths; for example "shortcut_icon_map" gives 10 and
            // "/sdcard/x.png" gives 12.
            int size = 12;
            switch (desktop.getIconPath()) {
                case "shortcut_icon_recorder":
                    size = 5;
                    break;
                case "shortcut_icon_calendar":
                    size = 7;
                    break;
                case "shortcut_icon_mail":
                    size = 6;
                    break;
                case "shortcut_icon_voice":
                    size = 8;
                    break;
                case "shortcut_icon_mail_list":
                    size = 9;
                    break;
                case "shortcut_icon_map":
                    size = 10;
                    break;
                case "shortcut_icon_camera":
                    size = 11;
                    break;
                case "shortcut_icon_calc":
                    size = 4;
                    break;
            }
            relativeLayoutForDialog.showCheckItem(size, desktop);
        }
    }

    /**
     * Fills the two image views: the saved original icon, and, for a custom file icon, the added
     * image. Without an icon path, the icon comes from the installed package.
     */
    private void loadAppIcon(GaltenorAppInfo desktop, Context context, ViewGroup content) {
        DebugLog.log(TAG, "showOriginalOrCustomAppIcon: " + desktop.getIconPath());
        final ImageView originalIcon = content.findViewById(R.id.iv_original_app_icon);
        final ImageView addImageView = content.findViewById(R.id.iv_add_img);
        if (desktop.getIconPath() != null) {
            // The original icon is always read from the saved PNG under the icon directory, not
            // from getIconPath.
            String url = "file://" + VersionManager.getIconDir(context) + desktop.getAppPackageName() + ".png";
            // Loaded through the image loader with default_icon as placeholder; the loaded bitmap
            // is trimmed, and a failed trim leaves the loaded image.
            ImageLoaderUtil.displayImage(context, url, originalIcon,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            Bitmap trimBitmap = null;
                            try {
                                trimBitmap = GameUtil.trimBitmap(loadedImage);
                                originalIcon.setImageDrawable(new BitmapDrawable(context.getResources(), trimBitmap));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }, R.drawable.default_icon, 0, 0);
            // The second image is loaded only for custom icons that are file paths outside
            // "dygameres.apps".
            if (!desktop.getIconPath().contains("dygameres.apps") && desktop.getIconPath().contains(File.separator)) {
                String imageUrl = "file://" + desktop.getAppIconPath();
                ImageLoaderUtil.displayImage(context, imageUrl, addImageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        try {
                            Bitmap trimBitmap = GameUtil.trimBitmap(loadedImage);
                            addImageView.setImageDrawable(new BitmapDrawable(context.getResources(), trimBitmap));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // The loaded custom image becomes the app's icon and is cached under the
                        // icon path, after the view update whether or not the trim succeeded.
                        desktop.setIcon(loadedImage);
                        MemoryCacheRepository.getInstance(context).putBitmap(desktop.getIconPath(), loadedImage);

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, R.drawable.default_icon, 0, 0);
            }
        } else {
            Drawable appIcon = null;

            try {
                // If the package is not installed, NameNotFoundException is printed and the
                // original icon view stays empty.
                appIcon = context.getPackageManager().getPackageInfo(desktop.getAppPackageName(), 0).applicationInfo.loadIcon(context.getPackageManager());
                Bitmap bitmap = GameUtil.drawableToBitmap(appIcon);

                Bitmap trimBitmap = null;
                try {
                    trimBitmap = GameUtil.trimBitmap(bitmap);
                    appIcon = new BitmapDrawable(context.getResources(), trimBitmap);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                originalIcon.setImageDrawable(appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a shortcut for the shared appInfo field, not for a passed-in object.
     */
    private void addIcon(String name, Bitmap bitmap) {
        createShortcut(context, appInfo, name, bitmap);
    }

    /**
     * Sets the rename flag and name on the desktop object, then checks on a background thread
     * whether a shortcut already exists and creates one or reports that it exists.
     */
    private void createShortcut(Context context, GaltenorAppInfo desktop, String finalAppName, Bitmap bitmap) {
        desktop.getAppName();
        desktop.getAppIcon();
        desktop.getIconPath();
        context.getPackageName();
        try {
            GameUtil gameUtil = GameUtil.getInstance();
            gameUtil.setContext(context);

            // A non-empty name renames the object and marks it renamed before the label check
            // below.
            if (!TextUtils.isEmpty(finalAppName)) {
                desktop.rename = true;
                desktop.setAppName(finalAppName);
            }

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(desktop.getAppPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the package is installed, rename is set again, to whether its label differs from
            // the current name, so a name equal to the label clears the flag.
            if (ai != null) {
                CharSequence pkgLabel = ai.loadLabel(pm);
                boolean rename = !pkgLabel.equals(desktop.getAppName());
                desktop.rename = rename;
            }
            final GaltenorAppInfo in_desktop = desktop;
            final String in_app = desktop.getAppName();
            int cid = in_desktop.cid;
            final Context in_context = context;

            // The try covers only the setup on the calling thread; exceptions thrown inside this
            // runnable are not caught here.
            ThreadPoolManager.executeComputation(new Runnable() {
                @Override
                public void run() {
                    String shortcut_appName = in_app;
                    int shortcut_cid = in_desktop.getUid();
                    // insert uid + 1 carriage returns after the first character
                    StringBuilder appNameBuilder = new StringBuilder(shortcut_appName);
                    // Inserts uid + 1 carriage returns at index 1. For example "Chat" with uid 1
                    // becomes "C\r\rhat"; for an empty name, min(1, 0) = 0 inserts at the start.
                    for (int index = 0; index < shortcut_cid + 1; index++) {
                        appNameBuilder.insert(Math.min(1, appNameBuilder.length()), "\r");
                    }
                    String appName1 = appNameBuilder.toString();
                    // The second label adds the number uid + 1, for example "Chat 2" for uid 1.
                    String appName2 = shortcut_appName + " " + (shortcut_cid + 1);
                    DebugLog.log(TAG, "appName1:" + appName1 + "   length:" + appName1.length());


                    // Both label forms are checked, because either form may be the label of an
                    // existing shortcut.
                    int shortcutStatus_1 = GameUtil.getShortcutStatus(context, appName1);
                    int shortcutStatus_2 = GameUtil.getShortcutStatus(context, appName2);
                    DebugLog.log(TAG, "addShortCut shortcutStatus = " + shortcutStatus_1);
                    String deviceBrand = PhoneInfoUser.getBrand();
                    // Samsung devices always create the shortcut, with false as the flag, whatever
                    // the status checks returned.
                    if ("samsung".equalsIgnoreCase(deviceBrand)) {
                        gameUtil.createShortcut(in_context, in_desktop, false);
                    } else if (shortcutStatus_1 != 0 && shortcutStatus_2 != 0) {
                        gameUtil.createShortcut(in_context, in_desktop, true);
                    } else {
                        // Marks "not_remind", so later saves skip the permission prompt, and posts
                        // the exists toast to the main thread.
                        in_context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS).edit()
                                .putBoolean("not_remind", true).apply();
                        DebugLog.log(TAG, "has added shortCut");
                        int stringRes = R.string.shortcut_exists;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(stringRes), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

        } catch (Exception es) {
            es.printStackTrace();
            DebugLog.log(TAG, "addIconToTable exception = " + es.getMessage());
        }
    }

    /**
     * Needs both a view and a context; the view's window token tells the input method which window
     * to hide the keyboard for.
     */
    private void hideKeyboard(View view) {
        if (view == null || context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the permission request screen of the companion ".b64" package for this app, with its
     * path, package and uid.
     */
    public static void openPermissionRequest(Context context, GaltenorAppInfo info) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
        intent.setPackage(context.getPackageName() + ".b64");
        // NEW_TASK lets this static helper start the activity from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 6);
        intent.putExtra("path", info.getPath());
        intent.putExtra("pkg", info.getAppPackageName());
        intent.putExtra("user", info.getUid());
        intent.putExtra("from", 3);
        context.startActivity(intent);
    }

    /**
     * Sets the callback field used by showShortcutDialogDefault and showIconDialogWithAdapter.
     */
    public void setCallback(IconCallback callback) {
        this.callback = callback;
    }

    /**
     * Watches a name field and replaces its contents with the filtered text whenever a typed or
     * pasted character is not allowed.
     */
    private class InputSanitizingWatcher implements TextWatcher {

        private EditText editText;

        private InputSanitizingWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Reads the whole field instead of the changed range, so pasted text is filtered in one
         * pass.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputString = editText.getText().toString();
            String sanitisedString = stripInvalidChars(inputString);
            // The field is set again only when filtering changed the text; the nested change event
            // then finds the text clean and stops.
            if (!inputString.equals(sanitisedString)) {
                editText.setText(sanitisedString);
                // Moves the cursor to the end of the filtered text; for example "ab!" becomes "ab"
                // with the cursor at 2.
                editText.setSelection(sanitisedString.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
