package com.galtenor.kxqp.ui.minify.view;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HomeOrBackNotifier;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ToastUtil2;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 应用列表
 */
public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener, MinifyRoofController.RoofListener {

    private static boolean hasShown;
    private Dialog alertDialog, dialogA, dialogB;
    private ApkDownloader apkDownloader;
    public static List<AppItem> recommendList = new ArrayList<>();
    private GridAdapter adapter;
    private AppShortcutGridAdapter shortcutAdapter;
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    private ArrayList<Set> setList = new ArrayList<>();
    private int headerOffset = 0;
    private MainScrollView scrollView;
    private int gridHeight = 0;

    public int displayMode = 0;
    List<GaltenorAppInfo> appList = new ArrayList<>();
    Context context;
    public MainFragment dragHelper;
    CustomPopupWindow actionMenu;

    /**
     * 处理应用点击事件
     *
     * @param info     应用信息
     * @param isAndMsg 操作类型
     */
    private void handleAppAction(final GaltenorAppInfo info, int isAndMsg) {
        // Type 2 opens the helper directly. Any other type shows a confirm dialog whose message
        // resource name ends with the type number. Type 0 labels the button download, type 1
        // labels it update, and other types get an empty label.
        if (isAndMsg == 2) {
            try {
                openWxMain(info.getAppName());
                recordActivityIcon(info.getGameId());
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.log("OuterGridView", "跳转到微信助手时发生异常");
                ToastUtil2.showToast(context, "应用没有找到");
                return;
            }
            //代表点击了，需要隐藏提示
            PrefsHelper.putBoolean(context, "activity_icon_sp_file", "show_wa_icon_boolean_" + info.getGameId(), false);

            // The item is removed before the refresh so the redraw no longer includes it.
            appList.remove(info);

            refreshList(false);
            return;
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String dialog_msg = resources.getString(
                resources.getIdentifier("custom_dialog_message" + isAndMsg, "string", packageName));
        String dialog_btn = "";
        if (isAndMsg == 0) {
            dialog_btn = resources.getString(
                    R.string.custom_dialog_btn_download);
        } else if (isAndMsg == 1) {
            dialog_btn = resources.getString(
                    R.string.custom_dialog_btn_update);
        }
        // This reuses the visible dialog rather than stacking a second one on repeated taps.
        if(alertDialog!=null && alertDialog.isShowing()){
            return;
        }
        alertDialog =  NoticeDialogUtil.createSimpleNoticeDialog(context, dialog_msg, true, "", dialog_btn, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                if(dialog!=null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if(dialog!=null && dialog.isShowing()){
                    dialog.dismiss();
                }
                // The download or market step runs before the icon is recorded. The icon is
                // recorded even if neither path succeeds.
                downloadOrOpenMarket(info);
                recordActivityIcon(info.getGameId());
            }
        });

        if(alertDialog!=null && !alertDialog.isShowing()){
            alertDialog.show();
        }
    }


    private int getWxJumpType(String param) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.mibelor.wxaid", PackageManager.GET_INTENT_FILTERS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing package returns 0. When the installed versionCode meets the threshold for the
        // given param, the method returns 2. For param "1" that threshold is 13, and for "2" or
        // "3" it is 14. Any other installed case returns 1.
        if (packageInfo != null) {
            if ("1".equals(param) && packageInfo.versionCode >= 13) {
                return 2;
            }

            if (("2".equals(param) || "3".equals(param)) && packageInfo.versionCode >= 14) {
                return 2;
            }
            return 1;
        }

        return 0;
    }

    /**
     * 打开微信助手并跳转到指定页面
     */
    private void openWxMain(String jumpTo) throws Exception {
        Intent intent = new Intent();
        // This uses an explicit component, so startActivity throws if the helper is not installed.
        // The caller catches that and shows a toast.
        intent.setComponent(new ComponentName("com.mibelor.wxaid", "com.galtenor.kxqp.wechat.main.WXMainActivity"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("jumpTo", jumpTo);
        context.startActivity(intent);
    }

    /**
     * 按渠道优先用对应的应用市场打开微信助手详情页
     */
    private boolean openAssistantInMarket() {
        int channel = GameUtil.getInstance().getChannel();
        List<String> marketPackages = new ArrayList<>();
        // The channel picks which store packages to try, in list order. Unknown channels add none
        // and go straight to the generic market intent.
        switch (channel) {
            case 3:
                marketPackages.add("com.tencent.android.qqdownloader");
                break;
            case 8:
                marketPackages.add("com.huawei.appmarket");
                break;
            case 13:
                marketPackages.add("com.wandoujia.phoenix2");
                marketPackages.add("com.pp.assistant");
                marketPackages.add("com.uc.appstore");
                break;
            case 15:
                marketPackages.add("com.sec.android.app.samsungapps");
                break;
            case 21:
                marketPackages.add("com.baidu.appsearch");
                marketPackages.add("com.dragon.android.pandaspace");
                marketPackages.add("com.hiapk.marketpho");
                break;
            case 22:
                marketPackages.add("com.qihoo.appstore");
                break;
            case 24:
                marketPackages.add("com.oppo.market");
                break;
            case 25:
                marketPackages.add("com.meizu.mstore");
                break;
            case 26:
                marketPackages.add("com.lenovo.leos.appstore");
                break;
            case 27:
                marketPackages.add("com.xiaomi.market");
                break;
            case 52:
                marketPackages.add("com.bbk.appstore");
                break;
            case 53:
                marketPackages.add("cn.goapk.market");
                break;
            default:
                break;
        }
        PackageManager pm = context.getPackageManager();
        Uri uri = Uri.parse("market://details?id=com.mibelor.wxaid");
        for (int i = 0; i < marketPackages.size(); i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(marketPackages.get(i));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is only started when some activity resolves it. This avoids an
            // ActivityNotFoundException when that store is not installed.
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (activities != null && activities.size() > 0) {
                context.startActivity(intent);
                return true;
            }
        }
        //渠道市场不可用时交给任意应用市场
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities != null && activities.size() > 0) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * 按配置的下载方式获取微信助手，失败时改用另一种方式
     */
    private void downloadOrOpenMarket(GaltenorAppInfo info) {
        // Mode "1" tries the market first and then the download. Any other value, including the
        // empty default, tries the download first and then the market. If both fail, nothing else
        // happens.
        String mode = PrefsHelper.getString(context, "activity_icon_sp_file", "wa_download_mode_string", "");
        DebugLog.log("OuterGridView", "downloadMode" + mode);
        if ("1".equals(mode)) {
            if (openAssistantInMarket()) {
                return;
            }
            if (downloadAssistant(info)) {
                return;
            }
        } else {
            if (downloadAssistant(info)) {
                return;
            }
            if (openAssistantInMarket()) {
                return;
            }
        }
    }

    private void recordActivityIcon(String gameId) {
        // The recorded ids are stored as one string joined by ';'. For example, "" then "a" then
        // "a;b". An id is appended on every call, even if it is already present.
        String saved = PrefsHelper.getString(context, "activity_icon_sp_file", "activity_icon_string_", "");
        StringBuilder builder;
        if (TextUtils.isEmpty(saved)) {
            builder = new StringBuilder();
            builder.append(gameId);
        } else {
            builder = new StringBuilder(saved);
            builder.append(";" + gameId);
        }
        PrefsHelper.putString(context, "activity_icon_sp_file", "activity_icon_string_", builder.toString());
        refreshList(false);
    }

    private boolean isActivityIconRecorded(String gameId) {
        String saved = PrefsHelper.getString(context, "activity_icon_sp_file", "activity_icon_string_", "");
        DebugLog.log("OuterGridView", "activityNames = " + saved);
        if (!TextUtils.isEmpty(saved)) {
            // An exact match is required against each ';'-separated entry, so "12" does not match
            // "123".
            String[] names = saved.split(";");
            if (names != null) {
                for (String name : names) {
                    if (gameId.equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This copies into the existing list instead of keeping the caller's list, so later changes to
     * the argument do not affect the adapter.
     */
    public void updateSetList(ArrayList<Set> setList) {
        this.setList.clear();
        this.setList.addAll(setList);
        adapter.notifyDataSetChanged();
    }

    private GaltenorAppInfo getLocalInfoFromPackage(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "getLocalInfoFromLocal()");
        PackageManager pm = context.getPackageManager();
        PackageInfo appInfo;
        try {
            appInfo = pm.getPackageInfo(info.getAppPackageName(),
                    PackageManager.GET_INTENT_FILTERS);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
            e.printStackTrace();
        }
        // A package that is not installed yields null rather than an item.
        if (appInfo == null) {
            return null;
        }

        Bitmap bitmap = GameUtil.drawableToBitmap(DeviceViewHelper.getAppIcon(info.getAppPackageName(), context));

        GaltenorAppInfo itemBean = new GaltenorAppInfo(context, info.getAppPackageName(),
                pm.getApplicationLabel(appInfo.applicationInfo).toString(),
                bitmap, info.getAppIconPath(), "", "1",
                "6", "1", 0L);
        // A uid of -1 marks these entries as built locally. Both builders set it the same way.
        itemBean.setUid(-1);
        return itemBean;
    }

    private GaltenorAppInfo getLocalInfoFromInfo2(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "getLocalInfoFromInfo()");
        GaltenorAppInfo itemBean = new GaltenorAppInfo(context, info.getAppPackageName(),
                info.getAppName(),
                info.getAppIcon(), info.getAppIconPath(), "", "1",
                "6", "1", 0L);
        itemBean.setUid(-1);
        return itemBean;
    }


    private void startApp(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "startApp arm64=" + info.isArm64() + ", ralArm64=" + info.isRalArm64());
        // The pause time and the start notice run before the arm64 branch, so both launch paths
        // record them.
        AddAppUseTimeUtil.markPauseTime();
        HomeOrBackNotifier.notifyAppStart(context, info.getAppPackageName(), info.getUid());
        if (info.isArm64()) {
            startApp64(info);
            return;
        }
        if (GameUtil.isMultiEngineOn(context)) {
            // The stored flag moves to 2 once a guarded app starts under multi-engine, and that
            // toast is then not shown again. Value 1 is only written from 0, for the one listed
            // package when it is not guarded, so its toast appears at most once.
            int multiEnginStart = PrefsHelper.getInt(context, "ext_app_info", "multi_engin_start", 0);
            if (info.getSafe()) {
                if (multiEnginStart != 2) {
                    ToastUtil2.showToastRes(context, R.string.multi_engin_start);
                    PrefsHelper.putInt(context, "ext_app_info", "multi_engin_start", 2);
                }
            } else {
                if (multiEnginStart == 0 && TextUtils.equals("com.tencent.mm", info.getAppPackageName())) {
                    ToastUtil2.showToastRes(context, R.string.multi_engin_not_start);
                    PrefsHelper.putInt(context, "ext_app_info", "multi_engin_start", 1);
                }
            }
        }
        PlatSdk.getInstance().startAppByUid(context, info.getPath(), info.getAppPackageName(), info.getUid());
        if (info.getSafe()) {
            // The running map key is package + "_" + uid, for example "pkg_3". It is only set for
            // guarded apps.
            PlatSdk.runningMap.put(info.getAppPackageName() + "_" + info.getUid(), true);
        }
    }

    private void startApp64(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "收缩空间 startActivity64 path=" + info.getPath() + ", pkg=" + info.getAppPackageName() + ", uid=" + info.getUid());
        AddAppUseTimeUtil.setLaunchApp(info.getAppPackageName(), info.getUid());
        Arm64Utils.getInstance().startActivityForType(context, info);
    }


    public MainFragment getFragment() {
        return dragHelper;
    }

    public void setFragment(MainFragment dragHelper) {
        this.dragHelper = dragHelper;
        if (adapter != null) {
            adapter.setmFragment(dragHelper);
        }
        // dragHelper must be non-null here. The adapter may not exist yet, so it only receives the
        // fragment when already created.
        scrollView = dragHelper.getMainScrollView();
    }

    public void updateCellState(Context context, int viewId) {
        if (apkDownloader != null) {
            apkDownloader.updateState(context, viewId);
        }
    }

    public void refreshCells(Context context) {
        if (apkDownloader != null) {
            // This refreshes only the cell that the downloader last touched.
            apkDownloader.updateState(context, apkDownloader.getLastId());
        }
    }

    /**
     * 滑动到指定位置所在的行，id 为 0 时平滑滑动
     */
    private void checkNeedScrollAt(int id, int position) {
        // Only id 0 scrolls smoothly; every other id jumps directly with scrollTo.
        checkNeedScroll(id, position, id == 0);
    }


    /**
     * 检查item是否需要滑动
     */
    private void checkNeedScroll(int id, int position, boolean smooth) {
        DebugLog.log("OuterGridView", "checkNeedScroll: position = " + position
                + " mainScrollView = " + scrollView);
        if (scrollView != null) {
            View view = scrollView.getChildAt(0);
            // If the only child is exactly as tall as the scroll view, there is nothing to scroll,
            // so no scroll happens.
            if (view != null && scrollView.getHeight() == view.getHeight()) {
                //不能滑动
            } else {
                DebugLog.log("OuterGridView", "checkNeedScroll: can scroll");
                // For id 1 the position is clamped against the group count, and for id 0 against
                // the app list. Both are kept in the range -1 to size - 1. An empty or null source
                // leaves the position unchanged.
                if (id == 1) {
                    if (groupedApps != null && groupedApps.size() != 0) {
                        if (position < -1) {
                            position = -1;
                        } else if (position > groupedApps.size() - 1) {
                            position = groupedApps.size() - 1;
                        } else {
                            //无需改动
                        }
                    }
                } else if (id == 0) {
                    if (appList != null && appList.size() != 0) {
                        if (position < -1) {
                            position = -1;
                        } else if (position > appList.size() - 1) {
                            position = appList.size() - 1;
                        } else {
                            //无需改动
                        }
                    }
                }

                //每行高度
                double allHeight = gridHeight / 3;
                //所在行数
                double linePosition = Math.ceil((position + 1) / 3.0);
                int height = (int) (allHeight * linePosition);
                DebugLog.log("OuterGridView", "checkNeedScroll: height = " + height);

                int[] location = new int[2];
                getLocationOnScreen(location);
                // Adding the current scrollY turns the on-screen location into a scroll offset.
                // headerOffset is subtracted so the target row is not hidden under the header. The
                // result is clamped at 0 on the next step.
                int y = location[1] + height + scrollView.getScrollY() - headerOffset;
                DebugLog.log("OuterGridView", "checkNeedScroll: y = " + y);
                y = y < 0 ? 0 : y;
                if (smooth) {
                    scrollView.smoothScrollToY(0, y);
                } else {
                    scrollView.scrollTo(0, y);
                }
            }
        }
    }

    /**
     * 为会员时关闭弹窗
     */
    public void dismissDialogs(Context context) {
        // Both dialogs are closed only when the refreshed check confirms membership. Otherwise
        // they stay open.
        if (VipManager.isVipWithRefresh(context)) {
            if (dialogB != null && dialogB.isShowing()) {
                dialogB.dismiss();
            }
            if (dialogA != null && dialogA.isShowing()) {
                dialogA.dismiss();
            }
        }

    }

    public void unregisterShortcutReceiver(Context context) {
        try {
            // Unregistering a receiver that was never registered throws. The exception is caught,
            // so repeated calls are harmless.
            context.unregisterReceiver(shortcutAdapter.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setRootBg(final View root) {
        Versioning.setBackgroundDrawable(FlavorUtil.getDrawable(context, "dr_leftmenu_item"), root, root.getContext());
    }

    private void startByPackage(String pkg) {
        GaltenorAppInfo info = InitialData.getInstance(context).findAppInfo(-1, 0, pkg);
        DebugLog.log("OuterGridView", "toStart: packageName = " + pkg + ", " + info);
        if (info != null) {
            // For this package, when the path is an arm64 type, the launch is skipped entirely.
            if (TextUtils.equals("com.tencent.mm", pkg) && Arm64Utils.isArm64Type(context, "com.tencent.mm", info.getPath())) {
                DebugLog.log("OuterGridView", "toStart: return");
                return;
            }
            // prepareLaunch runs before startApp on every launch from a package name.
            prepareLaunch(info, null);
            startApp(info);
        }
    }

    private interface ViewClickCallback {
        void onViewClick(View view);
    }

    private class AppViewHolder {
        ImageView appIcon;
        RelativeLayout clickArea;
        ImageView arrowView;
        ImageView badgeImage;
        ImageView guardFree;
        TextView nameText;
        ImageView freeGuardFlash;
        ImageView cornerIcon;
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
        ImageView badgeView;
        TextView subtitleText;
    }

    private class CompactViewHolder {
        RelativeLayout itemLayout;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView badgeImage;
        ImageView hintPoint;
    }

    public class GridAdapter extends AppListAdapter{
        private int lastPosition;
        private View lastConvertView;
        private long lastClickTime;
        private long[] clickTimes = new long[2];

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            DebugLog.log("OuterGridView", "notifyDataSetChanged: " +appList.size());
        }

        @Override
        public int getCount() {
            // In mode 1 the grid shows folders from adapterList; otherwise it shows apps from
            // appList.
            if (displayMode == 1) {
                return adapterList.size();
            }
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            if (adapterList.size() > position || position < 0) {
                FolderInfo info = adapterList.get(position);
                if (info == null) {
                    return null;
                }
                // The folder's uid is the key into groupedApps, so getItem returns that group's
                // app list or null.
                int uId = info.getUid();
                return groupedApps.get(uId);

            }
            return null;
        }

        public int findPositionById(int id) {
            if (adapterList != null && adapterList.size() > 0) {
                for (int i = 0; i < adapterList.size(); i++) {
                    // Returns the first folder index whose uid matches, or -1 when none matches or
                    // the list is empty.
                    if (adapterList.get(i).getUid() == id) {
                        return i;
                    }
                }
            }
            return -1;
        }

        public FolderInfo getGroupById(int peopleId) {
            if (adapterList != null && adapterList.size() > 0) {
                for (FolderInfo info : adapterList) {
                    if (peopleId == info.getUid()) {
                        return info;
                    }
                }
            }
            return null;
        }
    }
}
