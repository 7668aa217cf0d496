package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.provider.MultiContentProvider;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.MultiDialogHandler;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import java.util.List;

// 应用网格视图
public class OuterGridView extends MoveGradleView implements DragListener,
        InnerCellView.CellListener, MinifyRoofController.RoofListener {
    public static boolean popDialogShown;
    public static GaltenorAppInfo pendingAppInfo;
    private ApkDownloader apkDownloader;
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    private String packageName = null;
    private boolean cancelOnMove = false;
    Context context;
    private int scrollStep;
    CustomPopupWindow actionMenu;

    private interface ViewCallback {
        void onView(View view);
    }

    private class AppViewHolder {
        ImageView arrowView;
        RelativeLayout clickArea;
        ImageView appIcon;
        ImageView badgeImage;
        ImageView cornerIcon;
        TextView nameText;
        ImageView guardFree;
        ImageView freeGuardFlash;
    }

    private class FolderViewHolder {
        LinearLayout rootLayout;
        FrameLayout frame;
        ImageView appIcon;
        ImageView deleteIcon;
        TextView appName;
        ImageView flagIcon;
    }

    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView cornerIcon;
        ImageView badgeIcon;
        ImageView flagIcon;
        TextView badgeView;
    }

    private class CompactViewHolder {
        RelativeLayout itemLayout;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView hintPoint;
        ImageView badgeImage;
    }

    public class GridAdapter extends AppListAdapter {

        private void showRenewDialog(String message) {
            NoticeDialogUtil.showExpiredDialog(OuterGridView.this.context, message, new NoticeDialogUtil.ClickCallback() {
                @Override
                public void onClickLeft(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (VipManager.isLoggedIn(OuterGridView.this.context, false)) {
                        StatisticsManager2.getInstance().builder().setDescription("ffh\u4f1a\u5458\u8fc7\u671f,\u53d6\u6d88\u7eed\u8d39")
                                .setPriKey(54000).setSecKey(12).build().send(OuterGridView.this.context);
                    }
                }

                @Override
                public void onClickRight(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (VipManager.isLoggedIn(OuterGridView.this.context, false)) {
                        StatisticsManager2.getInstance().builder()
                                .setDescription("ffh\u4f1a\u5458\u8fc7\u671f,\u7eed\u8d39\u6309\u94ae\u70b9\u51fb").setPriKey(54000).setSecKey(11)
                                .build().send(OuterGridView.this.context);
                        // A logged-in user goes straight to payment with the dialog message; a
                        // logged-out user is sent to login instead and no renewal event is sent.
                        MultiPayUtil.startPay(OuterGridView.this.context, "", message, 1);
                    } else {
                        AppUtils.startLogin((Activity) OuterGridView.this.context);
                    }
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN, so the
                    // cancel-renewal event is sent once per press rather than again on key up.
                    if (keyCode == 4 && event.getAction() == 0) {
                        DebugLog.d("OuterGridView", "onKey: KEYCODE_BACK");
                        if (VipManager.isLoggedIn(OuterGridView.this.context, false)) {
                            StatisticsManager2.getInstance().builder().setDescription("ffh\u4f1a\u5458\u8fc7\u671f,\u53d6\u6d88\u7eed\u8d39")
                                    .setPriKey(54000).setSecKey(12).build().send(OuterGridView.this.context);
                        }
                    }
                    // Returning false leaves the back key unconsumed, so the dialog's own back
                    // handling still runs after the event is sent.
                    return false;
                }
            });
        }

        private void judgeIdentifyPkgNeedShowDialogMulti(GaltenorAppInfo info, View view) {
            DebugLog.d("OuterGridView", "judgeIdentifyPkgNeedShowDialogMulti: ");
            String appPackageName = info.getAppPackageName();
            // Only identified packages can get the dialog; every other package launches at once.
            if (OuterGridView.this.isIdentifiedPkg(appPackageName)) {
                boolean hinted = PrefsHelper.getBoolean(OuterGridView.this.context, "about_fake_device",
                        appPackageName + "_" + info.getUid() + "_hint", false);
                int hintLimit = AppUtils.getHintLimit(OuterGridView.this.context);
                String payKey = AppUtils.getPayKey(OuterGridView.this.context, appPackageName, true);
                // Any one of these skips the dialog: the app is not limited, its pay key is
                // already bought, the per-package-and-uid hint flag is set, or the launch count
                // has reached the hint limit. For example, with a hint limit of 3 and 3 earlier
                // launches, the app launches with no prompt.
                if (!AppUtils.isLimitedApp(appPackageName, OuterGridView.this.context)
                        || MultiPayUtil.hasPurchased(OuterGridView.this.context, payKey) || hinted
                        || AppUtils.getLaunchCount(appPackageName, OuterGridView.this.context) >= hintLimit) {
                    OuterGridView.this.launchApp(info, view);
                    return;
                }
                if (VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appPackageName)) {
                    StatisticsManager2.getInstance().builder().setDescription("\u6d3e\u6d3e\u89e6\u53d1\u9632\u5c01\u53f7\u5f15\u64ce")
                            .setPriKey(17000).setSecKey(5).build().post(OuterGridView.this.context);
                }
                // The stored size is read as a string with a default of "0"; a value that is not
                // numeric makes Float.valueOf throw, and the app is then neither launched nor
                // prompted.
                showDialogUpdateMulti(Float.valueOf(PrefsHelper.getString(OuterGridView.this.context, "ext_app_info", "size", "0"))
                        .floatValue(), 0, 1, info, view);
            } else {
                OuterGridView.this.launchApp(info, view);
            }
        }

        private void showDialogUpdateMulti(float size, int tag, int type, GaltenorAppInfo appInfo, View view) {
            DebugLog.d("OuterGridView", "showDialogUpdateMulti: type = " + type + ", tag = " + tag);
            ViewGroup group = (ViewGroup) LayoutInflater.from(OuterGridView.this.context)
                    .inflate(R.layout.dialog_multi, null);
            if (group == null) {
                return;
            }
            // The "identified app triggered the anti-ban engine" event is sent only when anti-ban
            // is not supported, which is the opposite of the check made in the caller.
            if (!VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName())) {
                StatisticsManager2.getInstance().builder()
                        .setDescription("\u88ab\u8bc6\u522b\u7684\u5e94\u7528\u89e6\u53d1\u9632\u5c01\u53f7\u5f15\u64ce").setPriKey(17000)
                        .setSecKey(4).build().post(OuterGridView.this.context);
            }
            boolean identified = OuterGridView.this.isIdentifiedPkg(appInfo.getAppPackageName());
            // Identified packages with anti-ban support swap the multi layout for the must-update
            // layout; all other cases keep dialog_multi and fill it with the size and type.
            if (identified && VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName())) {
                group = (ViewGroup) LayoutInflater.from(OuterGridView.this.context)
                        .inflate(R.layout.dialog_must_update_ly, null);
                NoticeDialogUtil.fillMustUpdateView(OuterGridView.this.context, group, appInfo);
            } else {
                NoticeDialogUtil.fillMultiView(OuterGridView.this.context, size, group, type, identified, appInfo);
            }
            int enable_now = R.string.enable_now;
            int pause_use = R.string.pause_use;
            if (identified) {
                String ffhPkg;
                int gotItMode;
                // 已登录、已装分身包且为会员时只显示“知道了”按钮
                if (VipManager.isLoggedIn(OuterGridView.this.context, true)
                        && !TextUtils.isEmpty(ffhPkg = PrefsHelper.getString(OuterGridView.this.context, "ext_app_info",
                        "pkg", "")) && AppUtils.isInstalled(OuterGridView.this.context, ffhPkg)
                        && VipManager.isVip(OuterGridView.this.context)) {
                    gotItMode = 1;
                } else {
                    gotItMode = 0;
                }
                // Anti-ban support forces the value to 0, so the single "got it" button shows only
                // for an identified package without anti-ban support whose user is logged in, a
                // VIP, and has the stored package installed.
                if ((VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName()) ? 0 : gotItMode) != 0) {
                    enable_now = R.string.got_it;
                    // A tag of 1 makes createDialog receive true and a null left text, so the
                    // dialog has only the right button.
                    tag = 1;
                } else {
                    enable_now = R.string.enable_now;
                    pause_use = R.string.pause_use;
                    tag = 0;
                }
            }
            String rightText = OuterGridView.this.context.getString(enable_now);
            String leftText = OuterGridView.this.context.getString(pause_use);
            // For packages that are not identified, tag stays as passed in by the caller; the
            // caller passes 0, which gives two buttons.
            Dialog dialog = NoticeDialogUtil.createDialog(OuterGridView.this.context, group, tag == 1, tag == 1 ? null : leftText, rightText, new NoticeDialogUtil.ClickCallback() {
                @Override
                public void onClickLeft(Dialog dialog1) {
                    // The flag is written before it is read back below, so that check always sees
                    // true and updateSafeTip is never reached from this path.
                    PrefsHelper.putBoolean(OuterGridView.this.context, "has_pop_safe_dialog", "has_pop_safe", true);
                    if (dialog1 != null && dialog1.isShowing()) {
                        dialog1.dismiss();
                    }
                    if (AppUtils.needReport(OuterGridView.this.context)) {
                        StatisticsManager2.getInstance().builder().setDialogId(134, true).setPriKey(2).build().post(OuterGridView.this.context);
                    }
                    if (!PrefsHelper.getBoolean(OuterGridView.this.context, "has_pop_safe_dialog", "has_pop_safe",
                            false)) {
                        OuterGridView.this.updateSafeTip(true, false);
                    }
                    OuterGridView.this.launchApp(appInfo, view);
                }

                @Override
                public void onClickRight(Dialog dialog1) {
                    if (dialog1 != null && dialog1.isShowing()) {
                        dialog1.dismiss();
                    }
                    boolean needReport = AppUtils.needReport(OuterGridView.this.context);
                    boolean fakePkgMissing = false;
                    if (needReport) {
                        // The dialog id is cleared here because the user has acted on dialog 134;
                        // it is set to 134 again before the dialog is shown.
                        MainFragment.currentDialogId = 0;
                        StatisticsManager2.getInstance().builder().setDialogId(134, true).setPriKey(3).build().post(OuterGridView.this.context);
                    }
                    if (VipManager.isLoggedIn(OuterGridView.this.context, true)) {
                        PrefsHelper.putBoolean(OuterGridView.this.context, "has_pop_safe_dialog", "has_pop_safe",
                                true);
                        OuterGridView.popDialogShown = true;
                        int uid = MinifyUtil.getUid(OuterGridView.this.context, appInfo.getAppPackageName());
                        String fakePkg = AppUtils.getFakePackage(OuterGridView.this.context, appInfo.getAppPackageName(), uid);
                        // With a non-empty fake package, install only when it is not installed.
                        // With an empty one, the condition is !fakePkgMissing, which is always
                        // true, so the APK at the stored path is always installed.
                        if (!TextUtils.isEmpty(fakePkg) ? !AppUtils.isInstalled(OuterGridView.this.context, fakePkg) : !fakePkgMissing) {
                            PrefsHelper.putString(OuterGridView.this.context, "about_fake_device",
                                    "multi_first_pkg", appInfo.getAppPackageName());
                            // The first package and pending app info are saved before installing,
                            // so launching can resume once the install finishes.
                            OuterGridView.pendingAppInfo = appInfo;
                            String apkPath = PrefsHelper.getString(OuterGridView.this.context, "ext_app_info", "path",
                                    "");
                            // The downloader is created lazily and reused for later installs from
                            // this view.
                            if (OuterGridView.this.apkDownloader == null) {
                                OuterGridView.this.apkDownloader = new ApkDownloader();
                            }
                            OuterGridView.this.apkDownloader.install(OuterGridView.this.context, apkPath);
                        } else {
                            PrefsHelper.putInt(OuterGridView.this.context, "ext_app_info", "enabled", 1);
                            PrefsHelper.putInt(OuterGridView.this.context, "ext_app_info",
                                    appInfo.getAppPackageName() + "_enabled", 1);
                            // appInfo was already dereferenced above, so this check never guards
                            // anything here.
                            if (appInfo != null) {
                                PrefsHelper.putBoolean(OuterGridView.this.context, "ext_app_info",
                                        appInfo.getAppPackageName() + "_" + appInfo.getUid() + "_ignore", true);
                                // When anti-ban is supported, the launch goes through the fake
                                // package's launcher activity with the target package and uid, and
                                // then finishes the main screen.
                                if (VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName()) && identified) {
                                    try {
                                        Intent launchIntentForPackage = OuterGridView.this.context.getPackageManager()
                                                .getLaunchIntentForPackage(fakePkg);
                                        if (launchIntentForPackage != null) {
                                            launchIntentForPackage.putExtra("appPkg", appInfo.getAppPackageName());
                                            launchIntentForPackage.putExtra("uid", uid);
                                        }
                                        // If no launch intent exists, startActivity receives null
                                        // and throws; the catch then falls through to the normal
                                        // startApp launch.
                                        OuterGridView.this.context.startActivity(launchIntentForPackage);
                                        MultiContentProvider.externalLaunch = true;
                                        // Both the ".action.finsih.main" action spelling and the
                                        // return after it matter: the broadcast must match its
                                        // receiver exactly, and the return keeps startApp from
                                        // also running.
                                        OuterGridView.this.context.sendBroadcast(new Intent(OuterGridView.this.context.getPackageName()
                                                + ".action.finsih.main"));
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The uid is taken from MinifyUtil rather than from appInfo, and
                                // it is written back so that startApp launches that copy.
                                appInfo.setUid(uid);
                                GridAdapter.this.startApp(appInfo);
                            }
                        }
                    } else {
                        AppUtils.startLogin((Activity) OuterGridView.this.context);
                    }
                }
            });
            if (dialog != null) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Only back-key events are handled; other keys pass through untouched.
                        if (keyCode != 4) {
                            return false;
                        }
                        if (AppUtils.needReport(OuterGridView.this.context)) {
                            StatisticsManager2.getInstance().builder().setDialogId(134, true).setPriKey(4).build().post(OuterGridView.this.context);
                            MultiDialogHandler.Callback callback = MultiDialogHandler.getInstance().getCallback();
                            if (callback != null) {
                                callback.onBack();
                            }
                        }
                        // The back key is never consumed, but the dialog is made non-cancelable
                        // below, so back only sends the report and the callback.
                        return false;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Clearing the usage-time dialog state on dismiss matches the set calls
                        // made after show, whichever button closed the dialog.
                        AddAppUseTimeUtil.setDialogShowing(false);
                        AddAppUseTimeUtil.setDialog((Dialog) null);
                    }
                });
            }
            // The current dialog id is set even if the dialog is not shown, for example when the
            // activity is finishing.
            MainFragment.currentDialogId = 134;
            // A dialog that createDialog returns already showing is dismissed first, so the show
            // below runs on a freshly closed dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The dialog is shown only from a live Activity, because showing a window from a
            // non-activity or finishing context fails.
            if (dialog != null && OuterGridView.this.context instanceof Activity
                    && !((Activity) OuterGridView.this.context).isFinishing()) {
                dialog.setCancelable(false);
                dialog.show();
                AddAppUseTimeUtil.setDialog(dialog);
                AddAppUseTimeUtil.setDialogShowing(true);
            }
        }

        /**
         * This is a two-button fake-device prompt. Unlike showDialogUpdateMulti, it stays
         * cancelable by the back key and only blocks outside touches.
         */
        final void showFakeDeviceDialog(GaltenorAppInfo appInfo, View view) {
            ViewGroup group = (ViewGroup) LayoutInflater.from(OuterGridView.this.context)
                    .inflate(R.layout.dialog_must_update_ly, null);
            if (group == null) {
                return;
            }
            NoticeDialogUtil.fillMustUpdateView(OuterGridView.this.context, group, appInfo);
            String rightText = OuterGridView.this.context.getString(R.string.enable_now);
            String leftText = OuterGridView.this.context.getString(R.string.pause_use);
            Dialog dialog = NoticeDialogUtil.createDialog(OuterGridView.this.context, group, false, leftText, rightText, new NoticeDialogUtil.ClickCallback() {
                @Override
                public void onClickLeft(Dialog dialog1) {
                    PrefsHelper.putBoolean(OuterGridView.this.context, "has_pop_safe_dialog", "has_pop_safe", true);
                    if (dialog1 != null && dialog1.isShowing()) {
                        dialog1.dismiss();
                    }
                    if (AppUtils.needReport(OuterGridView.this.context)) {
                        StatisticsManager2.getInstance().builder().setDialogId(134, true).setPriKey(2).build().post(OuterGridView.this.context);
                    }
                    OuterGridView.this.launchApp(appInfo, view);
                }

                @Override
                public void onClickRight(Dialog dialog1) {
                    if (dialog1 != null && dialog1.isShowing()) {
                        dialog1.dismiss();
                    }
                    String belongFfhPkg = appInfo.getBelongFfhPkg();
                    // The package the app belongs to takes priority; the globally stored package
                    // is the fallback when it is empty.
                    String ffhPkg = TextUtils.isEmpty(belongFfhPkg)
                            ? PrefsHelper.getString(OuterGridView.this.context, "ext_app_info", "pkg", "")
                            : belongFfhPkg;
                    try {
                        // The implicit action is built from the target package name. If nothing
                        // resolves it, the Throwable is caught and only logged, so the dialog
                        // simply closes.
                        Intent intent = new Intent(ffhPkg + ".action.fake.device");
                        intent.putExtra("appPkg", appInfo.getAppPackageName());
                        intent.putExtra("uid", appInfo.getUid());
                        intent.putExtra("from", "main_jar");
                        OuterGridView.this.context.startActivity(intent);
                    } catch (Throwable t) {
                        DebugLog.d("OuterGridView", "FakeDevice: has exception");
                    }
                }
            });
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null && OuterGridView.this.context instanceof Activity
                    && !((Activity) OuterGridView.this.context).isFinishing()) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }
}
