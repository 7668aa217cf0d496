/*
 * Handles a tap on an app icon in the multi-app grid and runs a chain of gates before the app is
 * launched. onDebouncedClick drops fast clicks, then lets a permission check and an optional tip
 * dialog intercept the tap, and each of its paths leads into handleAppIconOnClick. That method
 * either broadcasts a loading request (hand animation running or skipAuth set) or checks install
 * status, free-use and VIP conditions, the 64-bit plugin, and for safe apps the multi-pay expiry
 * and engine update, before handing off to the grid view's launch methods. Dialog callbacks
 * re-enter the flow through checkAssistantPermission, showFreeTrialDialog and checkLaunchApp,
 * which all read the adapter, appInfo, pkg and views captured by this listener.
 */
package com.galtenor.kxqp.ui.multiple;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.app.GameUtil;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfig;
import com.galtenor.kxqp.ui.deterrent.DialogBuilder;
import com.galtenor.kxqp.ui.widget.dialog.CustomDialog;
import com.galtenor.kxqp.ui.widget.dialog.DialogItem;
import com.galtenor.kxqp.ui.minify.listener.DebouncedClickListener;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.MultiAppStatusUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.WxDataMoveUtil;

import java.io.File;

/**
 * One instance is bound to one grid cell; every field is fixed at construction so the many
 * anonymous callbacks below can read them after the click handler has returned.
 */
class AppIconClickListener extends DebouncedClickListener {
    final CustomGridView.AppAdapter adapter;
    final GaltenorAppInfo appInfo;
    final ImageView iconView;
    final TextView labelView;
    /**
     * Kept apart from appInfo: pkg drives the config, prefs and 64-bit lookups, while
     * appInfo.getAppPackageName() is what the permission check and tip dialog receive.
     */
    final String pkg;
    /**
     * When true, handleAppIconOnClick sends the loading broadcast and returns before any install,
     * VIP or 64-bit check.
     */
    final boolean skipAuth;

    AppIconClickListener(CustomGridView.AppAdapter adapter, GaltenorAppInfo app, String pkg, boolean skipAuth, ImageView iconView, TextView labelView) {
        this.adapter = adapter;
        this.appInfo = app;
        this.pkg = pkg;
        this.skipAuth = skipAuth;
        this.iconView = iconView;
        this.labelView = labelView;
    }

    @Override
    public void onDebouncedClick(final View v, boolean isFastClick) {
        // A fast click does nothing at all; only a non-fast click enters the gate chain.
        if (!isFastClick) {
            // When the permission check returns true, it has taken over the click, and handling
            // resumes only through onCancel.
            if (!PermissionRequester.checkFreeFireInstallPermission(this.adapter.gridView.context, this.appInfo.getAppPackageName(), new NoticeDialogUtil.CancelCallback() {
                @Override
                public void onCancel() {
                    handleAppIconOnClick(v);
                }
            })) {
                // A null tip config means no dialog is configured for this package, so the click
                // goes straight to handleAppIconOnClick below.
                StartAppConfigBean.DataBean.TipBean tipConfigBean = StartOrAddAppCheckUtil.findTipConfig(this.adapter.gridView.context, this.pkg);
                if (tipConfigBean != null) {
                    Dialog dlg = StartOrAddAppCheckUtil.showTipDialog(tipConfigBean, this.adapter.gridView.context, new StartOrAddAppCheckUtil.ClickListener() {
                        @Override
                        public void onClick() {
                            handleAppIconOnClick(v);
                        }
                    }, this.appInfo.getAppPackageName()).create(this.adapter.gridView.context);
                    // Both branches end the click here; handling resumes only if the tip dialog's
                    // listener calls onClick, and if create returned null nothing further runs for
                    // this tap.
                    if (dlg != null) {
                        dlg.show();
                        return;
                    }
                    return;
                }
                handleAppIconOnClick(v);
            }
        }
    }

    private void handleAppIconOnClick(final View v) {
        // For safe apps the tapped view and the safe flag are stored on the fragment before any of
        // the checks below, so they are set even if a later gate stops the launch.
        if (this.appInfo.getSafe() && this.adapter.gridView.fragment != null) {
            this.adapter.gridView.fragment.contentView = v;
            this.adapter.gridView.fragment.isSafeMode = this.appInfo.getSafe();
        }
        AnimationSetUtil animationSetUtil = AnimationSetUtil.getInstance();
        // Resetting handAnimating makes only this one tap take the shortcut; the next tap goes
        // through the normal checks. The broadcast carries MODE_LOADING, the app's uid and pkg,
        // and pendingLastItemAnimation tells the grid view to animate its last item afterwards.
        if (animationSetUtil.handAnimating || this.skipAuth) {
            animationSetUtil.handAnimating = false;
            this.appInfo.setPreToList(false);
            Intent listSmallIntent = new Intent(this.adapter.gridView.context.getPackageName() + VersionManager.dlistActionSuffix);
            listSmallIntent.putExtra("type", VersionManager.MODE_LOADING);
            listSmallIntent.putExtra("user", this.appInfo.getUid());
            listSmallIntent.putExtra("pkg", this.pkg);
            this.adapter.gridView.context.sendBroadcast(listSmallIntent);
            this.adapter.gridView.pendingLastItemAnimation = true;
            return;
        }
        // While StoreUtil reports busy the tap is silently ignored.
        if (!StoreUtil.isBusy(this.adapter.gridView.context)) {
            // A false result stops handling here; when the status callback later reports success,
            // the entry is removed from the grid's list and the adapter refreshed.
            if (MultiAppStatusUtil.getInstance().checkMultiAppInstallStatus(this.adapter.gridView.context, this.appInfo, new MultiAppStatusUtil.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        adapter.gridView.appList.remove(appInfo);
                        adapter.notifyData();
                    }
                }
            })) {
                // Declared final because the VIP, trial and update callbacks below capture it and
                // pass it on to the launch methods.
                final boolean ralArm64;
                boolean isAppStarted;
                boolean isFreeCondition;
                // For SD-card imports the last extracted inner APK is inspected directly when it
                // exists; otherwise, and for all other apps, needsArm64Install decides.
                if (this.appInfo.isImportFromSdCard()) {
                    File innerApk = new File(Arm64Utils.getLastInnerApkPath(this.adapter.gridView.context, this.pkg));
                    if (innerApk.exists()) {
                        ralArm64 = Arm64Utils.isArm64Type(this.adapter.gridView.context, this.pkg, innerApk.getAbsolutePath());
                    } else {
                        ralArm64 = Arm64Utils.needsArm64Install(this.adapter.gridView.context, this.pkg);
                    }
                } else {
                    ralArm64 = Arm64Utils.needsArm64Install(this.adapter.gridView.context, this.pkg);
                }
                // Under display style 173, a non-safe, non-64-bit app counts as free while it has
                // been started fewer than 6 times; packages in arm64ExcludedPackages are treated
                // as not 64-bit here. Example: started count 5 gives isAppStarted true and a free
                // launch; count 6 gives false and the paywall below.
                if (GlobalConfig.isDisplayStyle173(this.adapter.gridView.context)) {
                    boolean isRealArm64;
                    if (!ralArm64 || AppConstants.arm64ExcludedPackages.contains(this.pkg)) {
                        isRealArm64 = false;
                    } else {
                        isRealArm64 = true;
                    }
                    String appKey = this.pkg + "_" + this.appInfo.getUid();
                    // The pref key joins package and uid, e.g. pkg com.a with uid 10 reads
                    // com.a_10_started_time from the app_info prefs, defaulting to 0.
                    int appStartedCount = PrefsHelper.getInt(this.adapter.gridView.context, "app_info", appKey + "_started_time", 0);
                    DebugLog.debug("CustomGridView", "handleAppIconOnClick: ralArm64=" + isRealArm64 + ", appInfo.getSafe()=" + this.appInfo.getSafe());
                    if (this.appInfo.getSafe() || isRealArm64 || appStartedCount >= 6) {
                        isAppStarted = false;
                    } else {
                        isAppStarted = true;
                    }
                } else {
                    isAppStarted = false;
                }
                isFreeCondition = false;
                DebugLog.debug("CustomGridView", "handleAppIconOnClick: showVipRightsOnStartedApp=" + isAppStarted + ", appPackageName=" + this.pkg);
                // Any one of three conditions skips the paywall: free WeChat use for this package
                // and uid, any VIP, or the start-count allowance computed above.
                if (WxDataMoveUtil.canFreeUseWx(this.adapter.gridView.context, this.pkg, this.appInfo.getUid())
                        || VipManager.hasAnyVip(this.adapter.gridView.context) || isAppStarted) {
                    isFreeCondition = true;
                }
                // Without a free condition, a logged-in subscription VIP is offered the no-ad
                // upgrade and everyone else the free-trial dialog; both branches return, so the
                // 64-bit and safe-app steps below never run on such a tap.
                if (!isFreeCondition) {
                    boolean isElementVip;
                    boolean loginStatus = SpAesUtil.getInstance().isUserStatus(this.adapter.gridView.context);
                    DebugLog.debug("CustomGridView", "onSingleClick: vip=" + VipManager.queryVipValue(this.adapter.gridView.context, true));
                    if (loginStatus && VipManager.isSubscriptionVip(this.adapter.gridView.context, false)) {
                        isElementVip = true;
                    } else {
                        isElementVip = false;
                    }
                    if (isElementVip) {
                        NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(this.adapter.gridView.context, 1, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                            @Override
                            public void onVipUpgraded() {
                                DebugLog.debug("CustomGridView", "onUpgradeSuccess: isMain=" + (Looper.myLooper() == Looper.getMainLooper()));
                                // Both upgrade outcomes are posted to dragHandler rather than run
                                // inline, so the launch or trial dialog runs on that handler's
                                // thread whatever thread the upgrade callback arrives on.
                                adapter.gridView.dragHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.gridView.launchApp(appInfo, v, iconView, labelView, ralArm64);
                                    }
                                });
                            }

                            @Override
                            public void onUpgradeFailed() {
                                adapter.gridView.dragHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFreeTrialDialog(v, ralArm64);
                                    }
                                });
                            }
                        });
                        return;
                    } else {
                        showFreeTrialDialog(v, ralArm64);
                        return;
                    }
                }
                // Stored on appInfo because checkAssistantPermission's confirm callback reads it
                // back later through isRalArm64 instead of capturing the local.
                this.appInfo.setRalArm64(ralArm64);
                // A global flag, set for the next launch; custom multi apps launch as 64-bit even
                // when ralArm64 is false.
                if (ralArm64 || VersionManager.getInstance().isCustomMulti(this.adapter.gridView.context, this.pkg, this.appInfo.getUid())) {
                    AppConfig.launchAsArm64 = true;
                } else {
                    AppConfig.launchAsArm64 = false;
                }
                // For 64-bit apps: without the plugin the default dialog is shown and the tap
                // ends; with an outdated plugin the update dialog is shown and a cancel continues
                // to launchAppDirect; otherwise the assistant permission check may stop the tap.
                if (this.appInfo.isArm64()) {
                    if (Arm64Utils.isArm64PluginInstalled(this.adapter.gridView.context)) {
                        if (Arm64Utils.checkNeedUpdate(this.adapter.gridView.context)) {
                            Arm64Utils.getInstance().showUpdateDialog(this.adapter.gridView.context, new Arm64Utils.ActionCallback() {
                                @Override
                                public void onCancel() {
                                    if (checkAssistantPermission(v)) {
                                        return;
                                    }
                                    adapter.gridView.launchAppDirect(appInfo, v, iconView, labelView, ralArm64);
                                }
                            });
                            return;
                        } else if (checkAssistantPermission(v)) {
                            return;
                        }
                    } else {
                        Arm64Utils.getInstance().showDefaultDialog(this.adapter.gridView.context);
                        return;
                    }
                }
                // Non-safe apps leave through checkMultiOpen; everything after this handles safe
                // apps only.
                if (!this.appInfo.getSafe()) {
                    this.adapter.gridView.checkMultiOpen(this.appInfo, v, this.iconView, this.labelView, ralArm64);
                    return;
                }
                // This package keys the overdue check, the version-update dialog and the stored
                // multi-engine JSON below.
                final String belongFfhPkg = this.appInfo.getBelongFfhPkg();
                if (MultiPayUtil.isMultiOverdue(this.adapter.gridView.context, belongFfhPkg)) {
                    // With display style 201, an SVIP user whose multi subscription is overdue
                    // gets an upgrade prompt; opening it goes to the SVIP upgrade page and closing
                    // does nothing, so the app is not launched either way.
                    if (GlobalConfig.isDisplayStyle201(this.adapter.gridView.context) && VipManager.isUserSvip(this.adapter.gridView.context)) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(this.adapter.gridView.context);
                        DialogItem left = new DialogItem();
                        left.setText(this.adapter.gridView.context.getString(R.string.data_move_think_about));
                        DialogItem right = new DialogItem();
                        right.setText(this.adapter.gridView.context.getString(R.string.update_btn_update));
                        builder.setMessage(this.adapter.gridView.context.getString(R.string.vip_start_multi_pay_for_svip))
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .setLeftButton(left)
                                .setRightButton(right)
                                .setListener(new RewardAdManager2.KeyListener() {
                                    @Override
                                    public void onOpen() {
                                        MultiPayUtil.openSvipUpgradePage(adapter.gridView.context);
                                    }

                                    @Override
                                    public void onClose() {
                                    }
                                })
                                .show();
                        return;
                    }
                    // Every other overdue user gets the overdue dialog. Left dismisses it and, for
                    // VIPs, reports a cancel event. Right sends VIPs to the multi-pay screen for
                    // belongFfhPkg and others to openPayMore, whose cast requires the grid's
                    // context to be an Activity.
                    NoticeDialogUtil.showOverdueDialog(this.adapter.gridView.context, belongFfhPkg, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (VipManager.checkVip(adapter.gridView.context, false)) {
                                StatisticsManager2.getInstance().newEvent().setDescription("ffh会员过期,取消续费").setPriKey(54000).setSecKey(12).build().report(adapter.gridView.context);
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (VipManager.checkVip(adapter.gridView.context, false)) {
                                StatisticsManager2.getInstance().newEvent().setDescription("ffh会员过期,续费按钮点击").setPriKey(54000).setSecKey(11).build().report(adapter.gridView.context);
                                MultiPayUtil.startMultiPayActivity(adapter.gridView.context, "", belongFfhPkg, 1);
                                return;
                            }
                            GameUtil.openPayMore((Activity) adapter.gridView.context);
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // keyCode 4 is KEYCODE_BACK and action 0 is ACTION_DOWN, so a back
                            // press by a VIP is reported as the same cancel event as the left
                            // button; returning false leaves the key unconsumed.
                            if (keyCode == 4 && event.getAction() == 0 && VipManager.checkVip(adapter.gridView.context, false)) {
                                StatisticsManager2.getInstance().newEvent().setDescription("ffh会员过期,取消续费").setPriKey(54000).setSecKey(12).build().report(adapter.gridView.context);
                            }
                            return false;
                        }
                    });
                    return;
                } else if (!MultiPayUtil.showMultiVersionUpdateDialog(this.adapter.gridView.context, belongFfhPkg, new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        checkLaunchApp(v, ralArm64);
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The static forced flag is set before the download starts, and it is set
                        // even when there is no fragment to start one.
                        ApkDownloader.isMultiPayForced = true;
                        if (adapter.gridView.fragment != null) {
                            // The multi-engine info is read from the ext_pay_app_info prefs under
                            // belongFfhPkg plus _multi_json; an empty default is passed to
                            // parseMultiInfo when nothing was stored.
                            String jsonPay = PrefsHelper.getString(adapter.gridView.context, "ext_pay_app_info", belongFfhPkg + "_multi_json", "");
                            adapter.gridView.fragment.downloadMultiEngine(MultiPayUtil.parseMultiInfo(jsonPay), null);
                        }
                    }
                })) {
                    checkLaunchApp(v, ralArm64);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Returns true when it has shown the dialog and taken over the launch, so callers must stop;
     * returns false when the user chose not to be reminded, letting the caller continue.
     * Confirming launches with the value stored by setRalArm64 in handleAppIconOnClick.
     */
    final boolean checkAssistantPermission(final View v) {
        boolean isNotRemind = PrefsHelper.getBoolean(this.adapter.gridView.context, "abi_config", "start_assistant_pkg_permission_not_remind", false);
        if (!isNotRemind) {
            Arm64Utils.getInstance().showStartAssistantPkgDialog(this.adapter.gridView.context, new Arm64Utils.ActionCallback() {
                @Override
                public void onConfirm() {
                    adapter.gridView.launchApp(appInfo, v, iconView, labelView, appInfo.isRalArm64());
                }
            });
        }
        return !isNotRemind;
    }

    /**
     * Requires the grid's context to be an Activity because of the cast. A true trial result
     * launches the app with the captured 64-bit flag; a false one only reports an event with int
     * key 2, and closing or backing out of the dialog sends a refresh broadcast instead.
     */
    final void showFreeTrialDialog(final View v, final boolean ralArm64) {
        DialogBuilder.getInstance(this.adapter.gridView.context).showTrialDialog((Activity) this.adapter.gridView.context, null, new RewardAdManager2.PayCallback() {
            @Override
            public void onSuccess() {
                StatisticsManager2.getInstance().newEvent().setDescription("试用领取失败-启动多开应用时弹窗").setPriKey(106000).setSecKey(3).build().report(adapter.gridView.context);
            }

            @Override
            public void onResult(boolean freeFlag) {
                DebugLog.debug("CustomGridView", "onSuccess: freeFlag=" + freeFlag);
                if (freeFlag) {
                    adapter.gridView.launchApp(appInfo, v, iconView, labelView, ralArm64);
                } else {
                    StatisticsManager2.getInstance().newEvent().setDescription("试用领取失败-启动多开应用时弹窗").setPriKey(106000).setSecKey(3).setIntKey(2).build().report(adapter.gridView.context);
                }
            }
        }, new RewardAdManager2.KeyListener() {
            @Override
            public void onClose() {
                sendRefreshBroadcast(adapter.gridView.context);
            }

            @Override
            public void onBack() {
                sendRefreshBroadcast(adapter.gridView.context);
            }
        });
    }

    /**
     * Only sent when feature U2 is on; the broadcast uses the same action as the loading broadcast
     * but with type STATE_DOWNLOADING and refreshtype 13.
     */
    private void sendRefreshBroadcast(Context context) {
        if (GlobalConfig.isFeatureU2(context)) {
            Intent intent = new Intent(context.getPackageName() + VersionManager.dlistActionSuffix);
            intent.putExtra("type", VersionManager.STATE_DOWNLOADING);
            intent.putExtra("refreshtype", 13);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Apps that are both identify and fake-device apps may need a guide first: the must-update
     * dialog replaces the launch only when the version check passes and neither the hint nor the
     * enabled_fake pref is set for this package and uid, e.g. com.a_10_hint and
     * com.a_10_enabled_fake both still false.
     */
    final void checkLaunchApp(View v, boolean ralArm64) {
        DebugLog.debug("CustomGridView", "checkLaunchApp: " + ralArm64);
        boolean isNeedGuide;
        boolean isJustEnable;
        if (VersionManager.getInstance().isIdentifyApp(this.adapter.gridView.context, this.pkg) && VersionManager.getInstance().isFakeDeviceApp(this.adapter.gridView.context, this.pkg)) {
            isNeedGuide = !PrefsHelper.getBoolean(this.adapter.gridView.context, "about_fake_device", this.pkg + "_" + this.appInfo.getUid() + "_hint", false);
            isJustEnable = !PrefsHelper.getBoolean(this.adapter.gridView.context, "about_fake_device", this.pkg + "_" + this.appInfo.getUid() + "_enabled_fake", false);
            DebugLog.debug("CustomGridView", "isHint =" + isNeedGuide);
            if (GameUtil.checkVersionForFakeDevice(this.pkg, this.adapter.gridView.context) && isJustEnable && isNeedGuide) {
                this.adapter.gridView.showMustUpdateDialog(this.appInfo, v, this.iconView, this.labelView, ralArm64);
                return;
            }
        }
        // Every other case, including either pref already set, goes straight to the grid view's
        // launch.
        this.adapter.gridView.launchApp(this.appInfo, v, this.iconView, this.labelView, ralArm64);
    }
}
