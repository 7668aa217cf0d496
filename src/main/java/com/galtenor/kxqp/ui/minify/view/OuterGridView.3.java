package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HwPowerDialogUtil;
import com.galtenor.kxqp.util.InnerApkUpdateUtil;
import com.galtenor.kxqp.util.InstallHandler;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.MultiDialogHandler;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil2;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.SpeedModeUtil;
import com.galtenor.kxqp.ui.minify.listener.DragListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of launcher entries. appList starts with fixed pseudo-entries, told apart by their uid:
 * privacy space (-2147483647), then the header slot, then the multi-open engine (-2147483645),
 * then WeChat clean (-2147483643). Installed apps follow.
 */
public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener, MinifyRoofController.RoofListener {
    private static boolean flag;
    private boolean hasHeader;//是否有头header
    private boolean showPrivacySpace;//是否显示隐私空间
    private boolean showMultiIcon;//是否显示多开引擎
    private boolean dataMoveAtThird;//是否显示微信清理图标
    private OuterGridAdapter adapter;
    Context context;
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    List<GaltenorAppInfo> appList = new ArrayList<>();
    CustomPopupWindow actionMenu;
    private String packageName = null;
    private ArrayList<GaltenorAppInfo> extraAppList2 = new ArrayList<>();//额外添加的info列表
    public MainFragment dragHelper;
    private interface ViewClickCallback {
        void onViewClick(View v);
    }

    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        PreviewImageView previewImage;
        TextView titleText;
        TextView subtitleText;
        ImageView cornerIcon;
        ImageView badgeIcon;
        ImageView badgeView;
    }

    private class CompactViewHolder {
        RelativeLayout itemLayout;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView hintPoint;
        ImageView badgeImage;
    }

    private class FolderViewHolder {
        LinearLayout rootLayout;
        FrameLayout frame;
        ImageView appIcon;
        TextView appName;
        ImageView flagIcon;
        ImageView deleteIcon;
    }

    private class AppViewHolder {
        RelativeLayout clickArea;
        ImageView appIcon;
        TextView nameText;
        ImageView arrowView;
        ImageView cornerIcon;
        ImageView guardFree;
        ImageView freeGuardFlash;
        ImageView badgeImage;
    }

    private PowerManager.WakeLock wakeLock = null;
    private SharedPreferences prefs;
    private int headerOffset = 0;

    /**
     * Only inserts when info carries the data-move uid (-2147483644). It goes at index 1 when the
     * privacy entry holds index 0, else at index 0. The header and multi-open flags are not
     * counted here.
     */
    private void addDataMoveIconToMemory(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "addDataMoveIconToMemory: " + info.getUid() + ", -2147483644");
        DebugLog.log("OuterGridView", "addDataMoveIconToMemory: list size = " + appList.size());
        if (showPrivacySpace) {
            if (info.getUid() == -2147483644) {
                appList.add(1, info);
            }
        } else {
            if (info.getUid() == -2147483644) {
                appList.add(0, info);
            }
        }
        DebugLog.log("OuterGridView", "addDataMoveIconToMemory: list2 size = " + appList.size());
    }

    /**
     * Does nothing when the state is unchanged, so calling it twice never adds a second multi-open
     * entry.
     */
    public void updateMultiIcon(boolean show, boolean refreshAdapter) {
        DebugLog.log("OuterGridView", showMultiIcon + "  isShowMultiIcon   " + show);
        // showMultiIcon is set before the ext_app_info check. If that check returns early, the
        // flag reads true but no entry was added, and the adapter is not refreshed.
        if (show != showMultiIcon) {
            this.showMultiIcon = show;
            if (show) {
                if (GlobalConfigManager.isExtAppInfoEnabled(context)) {
                    String multiId = PrefsHelper.getStringPref(context, "ext_app_info", "pkg", "");
                    int showMultiFlag = PrefsHelper.getIntPref(context, "ext_app_info", "switch", -1);
                    // The ext_app_info config can veto the entry: it needs a non-empty package
                    // name and a switch value of exactly 1.
                    if (TextUtils.isEmpty(multiId) || showMultiFlag != 1) {
                        return;
                    }
                }
                addMultiIconToMemory(createMultiIconInfo());
            } else {
                removeMultiIconFromMemory();
            }
            if (refreshAdapter && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setMultiIconShown(boolean shown) {
        updateMultiIcon(shown, true);
    }

    /**
     * Works out the expected slot from the entries ahead of it: index 2 with both privacy and
     * header, index 1 with only one of them, index 0 with neither. The uid check keeps this from
     * removing an app when the slot holds something else.
     */
    private void removeMultiIconFromMemory() {
        DebugLog.log("OuterGridView", "removeMultiIconFromMemory: ");
        if (appList != null && appList.size() > 0) {
            // This inner null check repeats the outer one. The size check is what guards the
            // index-2 read.
            if (showPrivacySpace && hasHeader) {
                if (appList != null && appList.size() > 2) {
                    GaltenorAppInfo multiIcon = appList.get(2);
                    if (multiIcon.getUid() == -2147483645) {
                        appList.remove(2);
                    }
                }
            } else if ((showPrivacySpace && !hasHeader) || (!showPrivacySpace && hasHeader)) {
                if (appList != null && appList.size() > 1) {
                    GaltenorAppInfo multiIcon = appList.get(1);
                    if (multiIcon.getUid() == -2147483645) {
                        appList.remove(1);
                    }
                }
            } else {
                GaltenorAppInfo multiIcon = appList.get(0);
                if (multiIcon.getUid() == -2147483645) {
                    appList.remove(0);
                }
            }
        }
    }

    /**
     * Mirrors removeMultiIconFromMemory: 2 with privacy and header, 0 with neither, 1 otherwise.
     * The list must already hold at least that many entries, or add throws
     * IndexOutOfBoundsException.
     */
    private void addMultiIconToMemory(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "addMultiIconToMemory:" + info.getUid() + ", -2147483645");
        DebugLog.log("OuterGridView", "addMultiIconToMemory: list size = " + appList.size());

        if (showPrivacySpace && hasHeader) {
            if (info.getUid() == -2147483645) {
                appList.add(2, info);
            }
        } else if (!showPrivacySpace && !hasHeader) {
            if (info.getUid() == -2147483645) {
                appList.add(0, info);
            }
        } else {
            if (info.getUid() == -2147483645) {
                appList.add(1, info);
            }
        }
        DebugLog.log("OuterGridView", "addMultiIconToMemory: list2 size = " + appList.size());
    }

    /**
     * Always refreshes the adapter after a change. The multi-open and WeChat variants make the
     * refresh optional.
     */
    public void setPrivacySpaceShown(boolean shown) {
        DebugLog.log("dbg", showPrivacySpace + "  isShowPrivacySpace   " + shown);
        // The privacy entry always sits at index 0. Toggling it shifts every later fixed slot by
        // one, so call this before positioning the other pseudo-entries.
        if (shown != showPrivacySpace) {
            this.showPrivacySpace = shown;
            if (shown) {
                addPrivacyToMemory(createPrivacySpaceIconInfo());
            } else {
                removePrivacyFromMemory();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes index 0 only when it carries the privacy uid. This relies on the privacy entry
     * always being first.
     */
    private void removePrivacyFromMemory() {
        if (appList != null && appList.size() > 0) {
            GaltenorAppInfo privacy = appList.get(0);
            if (privacy.getUid() == -2147483647) {
                appList.remove(0);
            }
        }
    }

    private void addPrivacyToMemory(GaltenorAppInfo info) {
        DebugLog.log("dbg", "addPrivcyToMemory:" + info.getUid());
        if (info.getUid() == -2147483647) {
            appList.add(0, info);
        }
    }

    //展示微信清理图标
    public void setWeChatCleanIconShown(boolean show, boolean refreshAdapter) {
        DebugLog.log("OuterGridView", "showWeChatCleanIcon");
        if (show != dataMoveAtThird) {
            this.dataMoveAtThird = show;
            if (show) {
                addWeChatCleanIconToMemory(createWeChatCleanIconInfo());
            } else {
                removeWeChatCleanIconFromMemory();
            }
            if (refreshAdapter && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The loop breaks right after remove. Going on iterating would throw
     * ConcurrentModificationException.
     */
    private void removeWeChatCleanIconFromMemory() {
        DebugLog.log("OuterGridView", "removeWeChatCleanIconFromMemory: ");
        if (appList != null && appList.size() > 0) {
            for (GaltenorAppInfo info : appList) {
                if (info.getUid() == -2147483643) {
                    appList.remove(info);
                    break;
                }
            }
        }
    }

    /**
     * The slot equals the number of fixed entries before it. For example, privacy, header and
     * multi-open all shown gives pos 3.
     */
    private void addWeChatCleanIconToMemory(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "addWeChatCleanIconToMemory: " + info.getUid() + ", -2147483643");
        DebugLog.log("OuterGridView", "addWeChatCleanIconToMemory: list size = " + appList.size());
        int pos = 0;
        if (showPrivacySpace) {
            pos++;
        }
        if (hasHeader) {
            pos++;
        }
        if (showMultiIcon) {
            pos++;
        }
        appList.add(pos, info);
        DebugLog.log("OuterGridView", "addWeChatCleanIconToMemory: list2 size = " + appList.size());
    }

    /**
     * Counts the same flags as addWeChatCleanIconToMemory, so the two must stay in step. Returns
     * -1 when the entry is hidden.
     */
    public int getWechatCleanIconPosition() {
        int pos = 0;
        if (showPrivacySpace) {
            pos++;
        }
        if (showMultiIcon) {
            pos++;
        }
        if (hasHeader) {
            pos++;
        }

        // dataMoveAtThird is the flag set by setWeChatCleanIconShown.
        if (dataMoveAtThird) {
            return pos;
        } else {
            return -1;
        }
    }

    /**
     * Builds a new list. It holds one local entry per distinct package that
     * getLocalInfoFromPackage resolves, followed by the whole previous appList. A package seen
     * again is not looked up a second time. The field is then replaced, not changed in place.
     */
    private void addLocalApps() {
        DebugLog.log("OuterGridView", "addLocalApp()");
        List<String> localPkgs = new ArrayList<>();
        List<GaltenorAppInfo> localApps = new ArrayList<>();
        for (GaltenorAppInfo info : appList) {
            if (!localPkgs.contains(info.getAppPackageName())) {
                GaltenorAppInfo localInfo = getLocalInfoFromPackage(info);
                if (localInfo != null) {
                    localPkgs.add(info.getAppPackageName());
                    localApps.add(localInfo);
                }
            }
        }
        localApps.addAll(appList);
        appList = localApps;
    }

    /**
     * Matches on package name only. An existing clone with another uid still blocks the add.
     */
    private void addAppIfAbsent(GaltenorAppInfo info) {

        boolean canAdd = true;
        for (GaltenorAppInfo appInfo : appList) {
            if (TextUtils.equals(appInfo.getAppPackageName(), info.getAppPackageName())) {
                canAdd = false;
                break;
            }
        }
        if (canAdd) {
            GaltenorAppInfo localInfo = getLocalInfoFromInfo2(info);
            // getLocalInfoFromInfo2 may return null. If it does, null is added as it stands.
            appList.add(localInfo);
        }
    }

    //启动第三方应用
    private void startLocalApp(String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity.
            // startActivity then throws, and the catch below logs it, so the statistics event is
            // only sent on a successful start.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
            StatisticsManager2.getInstance().getBuilder().setEventId(118).setValue(1).build().send(context);
        } catch (Exception e) {
            Log.e("OuterGridView", "startLocalApp", e);
        }
    }

    /**
     * extraAppList2 is appended after filtering. Calling this again keeps adding the same extras,
     * unless appList is rebuilt elsewhere in between.
     */
    public void refreshApps(List<GaltenorAppInfo> list){
        filterAppsByType(list);
        if (appList != null){
            appList.addAll(extraAppList2);
        }

        refreshList(true);
    }

    //过滤部分type
    public void filterAppsByType(List<GaltenorAppInfo> list){
        ArrayList<GaltenorAppInfo> rlList = new ArrayList<>();
        if(list != null){
            for (int i = 0; i < list.size(); i++) {
                GaltenorAppInfo info = list.get(i);
                String type = info.getType();
                DebugLog.log("OuterGridView","type = "+type);
                if (Arrays.asList(AppShortcutGridAdapter.ACTIVITY_ICONS).contains(type)
                        && !TextUtils.equals("2", type)
                        && !TextUtils.equals("1", type)
                        && !TextUtils.equals("6", type)
                        && !TextUtils.equals("7", type)
                        && !TextUtils.equals("8", type)
                        && !TextUtils.equals("9", type)
                        && !TextUtils.equals("5", type)
                        && !TextUtils.equals("11", type)
                        && !TextUtils.equals("12", type)
                        && !TextUtils.equals("13", type)
                        && !TextUtils.equals("14", type)
                        && !TextUtils.equals("15", type)
                        && !TextUtils.equals("16", type)
                        && !TextUtils.equals("17", type)
                        && !(TextUtils.equals("10", type) && VipManager.checkVipAccess(context, true, false))
                    ) {
                    rlList.add(info);
                }
            }
        }

        // Refilled in place so that references already held to extraAppList2 see the new contents.
        if (extraAppList2 != null){
            extraAppList2.clear();
            extraAppList2.addAll(rlList);
        } else {
            extraAppList2 = rlList;
        }
    }

    private GaltenorAppInfo createDataMoveIconInfo() {
        String name = context.getResources().getString(R.string.data_move_title);
        Drawable icon = FlavorUtil.getFlavorDrawable(context, "data_move_icon_02");
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        // Every pseudo-entry is built with the field packageName and the same trailing arguments.
        // The uid set afterwards is the only thing that identifies it in appList.
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.data_move_icon_02_blue),
                "", "1", "6", "1", 0L);
        info.setUid(-2147483644);
        DebugLog.log("OuterGridView", "createDataMoveIconInfo: info = " + info);
        return info;
    }

    private GaltenorAppInfo createMultiIconInfo() {
        String name = context.getResources().getString(R.string.multi_engin_name);
        Drawable icon = context.getResources().getDrawable(R.drawable.multi_icon);
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon,
                String.valueOf(R.drawable.multi_icon), "", "1", "6", "1", 0L);
        info.setUid(-2147483645);
        return info;
    }

    private GaltenorAppInfo createPrivacySpaceIconInfo() {
        String name = context.getResources().getString(R.string.priv_sz);
        Drawable icon = context.getResources().getDrawable(R.drawable.icn_sz);
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.icn_sz), "", "1", "6", "1", 0L);
        info.setUid(-2147483647);
        return info;
    }

    private GaltenorAppInfo createWeChatCleanIconInfo() {
        String name = context.getResources().getString(R.string.wechat_clean_title);
        Drawable icon = FlavorUtil.getFlavorDrawable(context, "icon_wechat_clean1");
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.icon_wechat_clean1), "", "1", "6", "1", 0L);
        info.setUid(-2147483643);
        DebugLog.log("OuterGridView", "createWeChatCleanIconInfo: info = " + info);
        return info;
    }

    @Override
    public void launchApp(final GaltenorAppInfo info, final View v) {
        // The arm64 result is stored on the info here and in AppConfig.ralArm64. A custom
        // multi-open package also forces the global flag on.
        boolean ralArm64 = resolveArm64Support(info);
        DebugLog.log("OuterGridView", "launchApp: ralArm64 = " + ralArm64);
        info.setRalArm64(ralArm64);
        AppConfig.ralArm64 = ralArm64 || VersionManager.getInstance().isCustomMulti(context, info.getAppPackageName(), info.getUid());
        // For arm64 apps, a missing plugin stops the launch. An outdated plugin defers the launch
        // to the dialog's cancel callback. Otherwise the permission prompt may take over the
        // launch.
        if (info.isArm64()) {
            if (!Arm64Utils.isArm64PluginInstalled(context)) {
                //显示默认dialog
                Arm64Utils.getInstance().showDefaultDialog(context);
                return;
            } else if (Arm64Utils.checkNeedUpdate(context)) {
                //检查更新
                Arm64Utils.getInstance().showUpdateDialog(context, new Arm64Utils.ActionCallback() {
                    @Override
                    public void onCancel() {
                        boolean interrupt = checkPermissionBeforeLaunch(info, v, ralArm64);
                        if (!interrupt) {
                            launchAppAfterChecks(info, v, ralArm64);
                        }
                    }
                });
                return;
            } else {
                // On the non-arm64-dialog path, the permission check can hand the launch to its
                // own confirm callback, which also skips the app-update check.
                boolean interrupt = checkPermissionBeforeLaunch(info, v, ralArm64);
                if (interrupt) {
                    return;
                }
            }
        }
        final AppUpdateInfo upl = UpdateChecker.getInstance(context).getServerConfig();
        DebugLog.log("OuterGridView", "queueIdle: upl = " + upl);
        final UpdateChecker instance = UpdateChecker.getInstance(context);
        // A forced update blocks the launch until the user cancels the update dialog. Choosing
        // upgrade only shows a loading toast and never launches.
        if (upl != null && instance.isForceUpdate(context) && !TextUtils.isEmpty(upl.getVersionCode()) && instance.isNewVersion(upl.getVersionCode()) &&
                !instance.isCheckedVersion(context, upl.getVersionName())) {
            instance.setCallback(new UpdateChecker.UpdateCallback() {
                @Override
                public void onCancel() {
                    ThreadPoolManager.executeComputation(new Runnable() {
                        @Override
                        public void run() {
                            checkUpdateAndLaunch(info, v, ralArm64, true);
                        }
                    });
                }

                @Override
                public void onUpgrade() {
                    ToastUtil2.showToast(context, R.string.dialog_loading);
                }
            });
            instance.parseServerConfig(context, true);
            // The cached server config is cleared after parsing. The next tap then reads it fresh
            // instead of showing the same dialog from stale data.
            instance.setServerConfig((AppUpdateInfo) null);
        } else {
            ThreadPoolManager.executeComputation(new Runnable() {
                @Override
                public void run() {
                    checkUpdateAndLaunch(info, v, ralArm64, true);
                }
            });
        }
    }

    /**
     * Returns true when the dialog was shown, meaning the caller must not launch too. Launching
     * then happens only via onConfirm. The "not remind" preference skips the dialog and returns
     * false.
     */
    private boolean checkPermissionBeforeLaunch(final GaltenorAppInfo info, final View v,
                                                final boolean ralArm64) {
        boolean canIgorePermission = PrefsHelper.getBooleanPref(context, "abi_config",
                "start_assistant_pkg_permission_not_remind", false);
        if (!canIgorePermission) {
            Arm64Utils.getInstance().showStartAssistantPkgDialog(context, new Arm64Utils.ActionCallback() {
                @Override
                public void onConfirm() {
                    launchAppAfterChecks(info, v, ralArm64);
                }
            });
        }
        return !canIgorePermission;
    }

    /**
     * For an app imported from the SD card, the last inner APK is inspected when it still exists.
     * Otherwise the install-state check is used.
     */
    private boolean resolveArm64Support(final GaltenorAppInfo info) {
        boolean ralArm64 = false;
        if (info.isImportFromSdCard()) {
            final String lastInstallPath = Arm64Utils.getLastInnerApkPath(context, info.getAppPackageName());
            final File file = new File(lastInstallPath);
            if (file.exists()) {
                ralArm64 = Arm64Utils.isArm64Type(context, info.getAppPackageName(), file.getAbsolutePath());
            } else {
                ralArm64 = Arm64Utils.needsArm64Install(context, info.getAppPackageName());
            }
        } else {
            ralArm64 = Arm64Utils.needsArm64Install(context, info.getAppPackageName());
        }
        info.setRalArm64(ralArm64);
        return ralArm64;
    }

    private void checkUpdateAndLaunch(final GaltenorAppInfo info, final View v,
                                      final boolean ralArm64, final boolean checkImportWx) {
        DebugLog.log("OuterGridView", "afterForCheckUpdate: "
                + info.isRalArm64() + ", " + info.isImportFromSdCard() + ", "
                + info.isArm64() + ", ralArm64 = " + ralArm64 + ", checkImportWx = " + checkImportWx);
        //检查内置apk是否需要更新
        InnerApkUpdateUtil.checkNeedUpdateInnerApk(context, info, new InnerApkUpdateUtil.ResultCallback() {
            @Override
            public void onResult(int result) {
                DebugLog.log("OuterGridView", "afterForCheckUpdate onResult: ");
                if (info.getSafe() && dragHelper != null) {
                    dragHelper.queryMultiApps(new MainFragment.BundleCallback() {
                        @Override
                        public void onBundleResult(final Bundle bundle, String arg1) {
                            DebugLog.log("OuterGridView", "callResult: " + bundle + ", " + arg1);
                            ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                                @Override
                                public void run() {
                                    // When the reported source dir exists and sits under the
                                    // expected inner APK path, the running instance is left alone.
                                    // Otherwise the app is stopped and relaunched before the
                                    // main-thread launch.
                                    if (bundle != null) {
                                        final String sourceDir = bundle.getString(info.getAppPackageName() + "_" + info.getUid() + "_sourceDir");
                                        final boolean sourceDirExist = bundle.getBoolean(info.getAppPackageName() + "_" + info.getUid() + "_sourceDir_exits");
                                        DebugLog.log("OuterGridView", "callResult: sourceDir = " + sourceDir + ", " + sourceDirExist);
                                        if (sourceDir != null && sourceDirExist && sourceDir.contains(Arm64Utils.getFfhInnerApkParentPath(
                                                context, info.getAppPackageName(), info.getBelongFfhPkg()))) {
                                            //安装路径一致，无需处理
                                        } else {
                                            PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                                            launchAppDirect(info, v);
                                        }
                                        ThreadPoolManager.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                launchAppAfterChecks(info, v, ralArm64);
                                            }
                                        });
                                    } else {
                                        PlatSdk.getInstance().stopApp(context, info.getAppPackageName(), info.getUid());
                                        launchAppDirect(info, v);
                                        ThreadPoolManager.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                launchAppAfterChecks(info, v, ralArm64);
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    }, "type_get_app_install_path", info.getBelongFfhPkg(),
                            info.getAppPackageName(), info.getUid());
                } else {
                    InstallHandler.handleSelf(context, info.getAppPackageName(),
                            info.getUid(), new InstallHandler.ResultListener() {
                                @Override
                                public void onResult(int type, String status) {
                                    DebugLog.log("OuterGridView", "handleUIWithPkg: " + type + ", " + status);
                                    // Type 1001 shows the install dialog. Other results are only
                                    // logged.
                                    if (type == 1001) {
                                        InstallHandler.showInstallDialog(context, 0, status);
                                    }
                                }

                                @Override
                                public void onStatus(int status) {
                                    DebugLog.log("OuterGridView", "handleUI: flag = " + status);

                                }
                            }, new InstallHandler.PermissionCallback() {
                                @Override
                                public void run() {
                                    DebugLog.log("OuterGridView", "handleLaunch: ");
                                    // When a repair is needed, the launch waits for onComplete.
                                    // The !interrupt branch avoids launching twice.
                                    boolean interrupt = RepairUtil.shouldRepairDouyin(context, info, new RepairUtil.RepairCallback() {
                                        @Override
                                        public void onComplete() {
                                            launchAppAfterChecks(info, v, ralArm64);
                                        }
                                    });
                                    if (!interrupt) {
                                        launchAppAfterChecks(info, v, ralArm64);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Only acts when context is an Activity. For any other context this method launches nothing.
     */
    private void launchAppAfterChecks(final GaltenorAppInfo info, final View v, final boolean arm64) {
        final boolean ralArm64 = arm64;
        DebugLog.log("OuterGridView", "forStartApp: " + ralArm64 + ", " + info);
        if (context instanceof Activity) {
            HwPowerDialogUtil.Callback callback = new HwPowerDialogUtil.Callback() {
                @Override
                public void onDone() {
                    if (LockAppManager.getInstance().isAppLocked(context, info)) {
                        Intent intent = new Intent("show_lock_app");
                        // SDK_INT is always at least 4 on supported devices. The package
                        // restriction keeps the lock screen intent inside this app.
                        if (Build.VERSION.SDK_INT >= 4) {
                            intent.setPackage(context.getPackageName());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("path", info.getPath());
                        bundle.putString("packageName", info.getAppPackageName());
                        bundle.putString("iconPath", info.getIconPath());
                        bundle.putInt("uid", info.getUid());
                        bundle.putBoolean("arm64", info.isArm64());
                        // "ralArm64" is filled from isArm64(), not from the ralArm64 parameter.
                        bundle.putBoolean("ralArm64", info.isArm64());
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        boolean isOpenSpeedMode = sp.getBoolean("speed_mode_on", false);
                        boolean speedModeLastTime = sp.getBoolean(info.getAppPackageName() + "_never_remind", false);
                        // The speed-mode prompt applies only to non-arm64 launches with speed mode
                        // on, no per-package "never remind" flag, and a GMS check that passes. The
                        // launch then runs after the user answers, whatever code comes back.
                        if (!ralArm64 && isOpenSpeedMode && !speedModeLastTime && AppUtils.checkGmsForApp(context, info)) {
                            //如果需要弹出极速模式提示
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    SpeedModeUtil speedModeUtil = new SpeedModeUtil();
                                    speedModeUtil.setContext(context);
                                    speedModeUtil.showEnableDialog(info.getAppPackageName(), info.getUid(), new SpeedModeUtil.SpeedModeCallback() {
                                        @Override
                                        public void onSpeedModeChanged(int code) {
                                            ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                                                @Override
                                                public void run() {
                                                    launchAppDirect(info, v);
                                                    startApp(info);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else if (!info.getSafe()) {
                            MultiDialogHandler mMultiDialogHandler = new MultiDialogHandler();
                            // When MultiDialogHandler shows its dialog, only the left button
                            // launches. The right button cancels.
                            if (mMultiDialogHandler.startApp(context, info)) {
                                mMultiDialogHandler.setClickListener(new MultiDialogHandler.DialogClickListener() {
                                    @Override
                                    public void onLeftClick() {
                                        ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                                            @Override
                                            public void run() {
                                                launchAppDirect(info, v);
                                                startApp(info);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onRightClick() {
                                    }
                                });
                            } else {
                                ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                                    @Override
                                    public void run() {
                                        launchAppDirect(info, v);
                                        startApp(info);
                                    }
                                });
                            }
                        } else {
                            ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                                @Override
                                public void run() {
                                    launchAppDirect(info, v);
                                    startApp(info);
                                }
                            });
                        }
                    }
                }
            };
            // needShowHwPowerDialog is given the callback. The launch runs from onDone, whether
            // that happens now or after the dialog, and the early return here has no further
            // effect.
            if (HwPowerDialogUtil.needShowHwPowerDialog((Activity) context, info.getAppPackageName(), callback)) {
                return;
            }
        }
    }

}
