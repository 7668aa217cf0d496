package com.galtenor.kxqp.ui.minify.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.ShortcutFlyAnimator;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.util.FolderInfoManager;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.ui.multiple.AnimationSetUtil;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.MultiDialogHandler;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartCheckUtil;
import com.galtenor.kxqp.util.StringArrayJoiner;
import com.galtenor.kxqp.util.TaskUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 页面说明：九宫格样式
 */
public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener,
        MinifyRoofController.RoofListener {
    private static boolean flag;
    Context context;
    int outerStatus;
    CustomPopupWindow actionMenu;
    public MainFragment dragHelper;
    public boolean isDeleteMode = false;
    private GridAdapter adapter;
    private ShortcutFlyAnimator progressDialogHelper;
    private Dialog dialogB;
    private PowerManager.WakeLock wakeLock = null;
    private InnerCellView innerCellView;
    private Map<Integer, View> viewMap = new HashMap<>();
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    private ArrayList<Set> setList = new ArrayList<>();
    private SharedPreferences prefs;
    private String packageName = null;
    private int column = 0;
    private int measuredWidth = 0;
    private int gridHeight = 0;
    private int gridColumns = 3;
    private boolean recommLast = false;
    private boolean showMultiIcon = false;
    List<GaltenorAppInfo> appList = new ArrayList<>();
    HashMap<Integer, AbsListView.LayoutParams> layoutParamsMap = new HashMap<>();
    private GaltenorAppInfo dragApp = null;
    private ImageView dragImageView;
    private boolean isLongPressed = false;
    private int scrollStep;
    private Runnable longPressRunnable;

    private void launchApp(GaltenorAppInfo galtenorInfo, View v) {
        launchAppAnimation(galtenorInfo, v, false, null);
    }

    private void launchAppAnimation(final GaltenorAppInfo info, View anchor, final boolean showName, final String accountId) {
        DebugLog.debug("OuterGridView", "launchAppAnimation instance = " + AnimationSetUtil.getInstance());
        boolean runningFor = false;
        // A non-arm64 app counts as already running only when the login SDK check fails and the
        // platform reports the package and uid as running. Arm64 apps use their own running check.
        // An app that is already running gets no launch animation at all.
        if (!info.isArm64() && (!StartCheckUtil.getInstance().checkLoginSdk(context, info) && PlatSdk.getInstance().isRunning(context, info.getAppPackageName(), info.getUid()))) {
            runningFor = true;
        } else if (info.isArm64()) {
            if (Arm64Utils.isRunningFor(dragHelper, info.getAppPackageName(), info.getUid())) {
                runningFor = true;
            }
        }
        if (!runningFor) {
            int[] location = new int[2];
            if (anchor != null) {
                anchor.getLocationOnScreen(location);
            }
            // On API 21 only, custom multi apps are launched through TransparentCompatActivity,
            // which gets the icon's screen position and the app details. In that case no launch
            // window animation is set up.
            if (VersionManager.getInstance().isCustomMulti(context, info.getAppPackageName(), info.getUid())
                    && Build.VERSION.SDK_INT == 21) {
                Intent intent = new Intent(context, TransparentCompatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putIntArray("position", location);
                bundle.putString("packageName", info.getAppPackageName());
                bundle.putInt("uid", info.getUid());
                bundle.putBoolean("arm64", info.isArm64());
                bundle.putString("game_type", info.getGameType());
                intent.putExtra("data", bundle);
                context.startActivity(intent);
                return;
            }

            LaunchWindowAnimation.getInstance()
                    .setLaunchStatus(true)
                    .setAppInfoAndLocation(info, location);
            boolean canShowWindow = LaunchWindowAnimation.getInstance().hasOverlayPermission(context);

            // Apps marked safe never use the floating window, even when overlay permission is
            // granted.
            if (info.getSafe()) {//不使用浮窗
                canShowWindow = false;
            }
            DebugLog.debug("OuterGridView", "checkAnimation: b = " + canShowWindow);
            final boolean needAnim = canShowWindow;
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (needAnim) {
                        LaunchWindowAnimation.getInstance()
                                .setAppInfo(info)
                                .setFloatWindow(true)
                                .startAppAnimationDialog(context, false);
                    } else {
                        LaunchWindowAnimation.getInstance()
                                .setAppInfo(info)
                                .setFloatWindow(false)
                                .startAppAnimationDialog(context, false);
                    }
                    if (showName) {
                        LaunchWindowAnimation.getInstance().showRepairHandleView(context, info.getUid(),
                                info.getAppPackageName(), accountId);
                    }
                }
            });
            // Any earlier fallback is cancelled before a new one is posted, so only the latest
            // launch can force-dismiss the animation. Repairable apps get 5 minutes, and all
            // others get 100 seconds.
            messageHandler.removeCallbacks(longPressRunnable);
            //如果长时间没有对动画释放会尝试释放
            longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    logDebug("remove animation...");
                    LaunchWindowAnimation.getInstance()
                            .setLaunchStatus(false)
                            .dismissDialog();
                    AnimationSetUtil.getInstance().finishAnimation();
                }
            };

            if (RepairUtil.checkRepairable(info.getAppPackageName())) {
                messageHandler.postDelayed(longPressRunnable, TimeUnit.MINUTES.toMillis(5));
            } else {
                messageHandler.postDelayed(longPressRunnable, TimeUnit.SECONDS.toMillis(100));
            }
        }
    }

    @Override
    public void onGroupSelected(int groupId) {
        // Data is reloaded before the group is read. A negative group id only reloads the data and
        // refreshes the adapter.
        initData();
        if (innerCellView != null && groupId >= 0) {
            // A group with no entry gets an empty list, so the inner cell is still reset.
            List<GaltenorAppInfo> groupAppList = groupedApps.get(groupId, new ArrayList<>());
            innerCellView.setAppList(groupAppList);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPositionChanged(final int x, final int y, final int appPosition) {
        AnimatorSet animatorSet = new AnimatorSet();
        //获取drag图片位置
        int translationX;
        int translationY;
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
        // Centre of the dragged image in window coordinates, taken from the window layout params
        // plus half the view size.
        int dragX = p.x + dragImageView.getWidth() / 2;
        int dragY = p.y + dragImageView.getHeight() / 2;
        // Both branches give x - dragX when dragX > x and dragX - x otherwise, so the offset is
        // always zero or negative. For example, dragX 300 with x 100 gives -200, and dragX 100
        // with x 300 also gives -200.
        translationX = dragX > x ? x - dragX : dragX - x;
        translationY = dragY > y ? y - dragY : dragY - y;
        //view 动画
        ObjectAnimator translationXF = ObjectAnimator.ofFloat(dragImageView,
                "translationX", 0, translationX);
        ObjectAnimator translationYF = ObjectAnimator.ofFloat(dragImageView,
                "translationY", 0, translationY);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(dragImageView,
                "scaleX", 1, 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(dragImageView,
                "scaleY", 1, 0);

        animatorSet.play(translationXF).with(translationYF)
                .with(scaleX)
                .with(scaleY);
        animatorSet.setDuration(400);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The drop is handled only after the 400 ms shrink finishes. stopDrag runs even
                // when there is no dragged app.
                if (dragImageView != null) {
                    dragImageView.setVisibility(View.GONE);
                }
                if (dragApp != null) {
                    MinifyRoofController.getInstance().handleDrop(context, OuterGridView.this, dragApp, appPosition);
                }
                stopDrag();
            }
        });
        animatorSet.start();
    }

    @Override
    public void onStateChanged(int processResult) {
        DebugLog.debug("OuterGridView", "processResult: " + processResult);
        // For result 0, the dragged app's folder is removed and the list is refreshed after 50 ms.
        // dragApp is read when the delay ends, not when it is posted. Results 1 and 2 refresh at
        // once, and any other value does nothing.
        if (processResult == 0) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dragApp != null) {
                        FolderInfoManager.getInstance().removeFolder(context, dragApp.getUid());
                    }
                    refreshList(true);
                }
            }, 50);
        } else if (processResult == 2) {
            refreshList(true);
        } else if (processResult == 1) {
            refreshList(true);
        }
    }

    @Override
    public void onDragEvent(int dragEventAction) {
        // Action 1 removes the inner cell and action 3 refreshes the list. All other actions are
        // ignored.
        switch (dragEventAction) {
            case 1:
                removeInnerCell();
                break;
            case 3:
                refreshList(true);
                break;
            default:
                break;
        }
    }

    private AbsListView.LayoutParams getParams() {
        AbsListView.LayoutParams params;
        // Cell params are cached per width, and cells are square at width / gridColumns. Example:
        // a width of 900 with 3 columns gives 300 x 300. A width of 0 falls back to getWidth() and
        // then to gridHeight. The cache key is the width read before the fallback.
        params = layoutParamsMap.get(measuredWidth);
        if (params == null) {
            DebugLog.debug("OuterGridView", "getParams: " + measuredWidth);
            if (measuredWidth == 0) {
                measuredWidth = getWidth();
            }
            if (measuredWidth == 0) {
                measuredWidth = gridHeight;
            }

            params = new AbsListView.LayoutParams(measuredWidth / gridColumns,
                    measuredWidth / gridColumns);
            layoutParamsMap.put(measuredWidth, params);
        }
        return params;
    }

    private void showPromptDialog(final GaltenorAppInfo info) {
        MultiDialogHandler mdh = new MultiDialogHandler();
        Map<String, String> params = new HashMap<>();
        params.put("rightButton", "noDissmiss");
        dialogB = mdh.showMultiDialog(context, 3, params);
        if (null != dialogB) {
            dialogB.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The listener returns false, so back-key handling continues after the report
                    // and the stream ad broadcast. The dialog itself is not cancelable.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (GameUtil.isCompatDevice(context) && info.getAppPackageName().equals("com.tencent.mm")) {
                                StatisticsManager2.getInstance().newBuilder().setFunction(137, true).setAction(4).build().report(context);
                            }
                            if (GameUtil.isDeviceTypeA(context)) {
                                if (dialogB != null) {
                                    dialogB.dismiss();
                                }
                                PrefsHelper.putBoolean(context, "app_use_time_file", "app_stream_show", true);
                                Intent intent = new Intent();
                                intent.setAction(context.getPackageName() + ".streamAd");
                                intent.putExtra("streamAdStatus", true);
                                context.sendBroadcast(intent);
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        if (null != dialogB && !dialogB.isShowing()) {
            if (GameUtil.isCompatDevice(context) && info.getAppPackageName().equals("com.tencent.mm")) {
                // For WeChat on compatible devices, the dialog request code is set to 137 while
                // the dialog shows. Either button clears it to 0.
                MainFragment.dialogRequestCode = 137;
                StatisticsManager2.getInstance().newBuilder().setFunction(137, true).setAction(1).build().report(context);
            }
            dialogB.setCancelable(false);
            dialogB.show();
            mdh.setClickListener(new MultiDialogHandler.DialogClickListener() {
                @Override
                public void onLeftClick() {
                    DebugLog.debug("OuterGridView", "onLeftClick: ");
                    DebugLog.debug("OuterGridView", "onLeftClick: is mm = " + info.getAppPackageName().equals("com.tencent.mm"));
                    if (GameUtil.isCompatDevice(context) && info.getAppPackageName().equals("com.tencent.mm")) {
                        MainFragment.dialogRequestCode = 0;
                        StatisticsManager2.getInstance().newBuilder().setFunction(137, true).setAction(2).build().report(context);
                    }
                }

                @Override
                public void onRightClick() {
                    // The right button opens the pay screen only when the context is an Activity.
                    if (context instanceof Activity) {
                        if (GameUtil.isCompatDevice(context) && info.getAppPackageName().equals("com.tencent.mm")) {
                            MainFragment.dialogRequestCode = 0;
                            StatisticsManager2.getInstance().newBuilder().setFunction(137, true).setAction(3).build().report(context);
                        }
                        GameUtil.openPayMore((Activity) context);
                    }
                }
            });
        }
    }

    private void deleteRecommIcon() {
        DebugLog.debug("OuterGridView", "deleteRecommIcon: ");
        List<AppItem> recommNum = AppShortcutGridAdapter.recommNum;
        // The shared recommendation list is cleared in place. The "deleted" preference is written
        // even when the list was already empty.
        if (recommNum != null && recommNum.size() > 0) {
            recommNum.clear();
            AppShortcutGridAdapter.recommNum = recommNum;
        }
        PrefsHelper.putBoolean(context, "has_delete_recomm_mm", "has_delete_recomm_mm", true);
    }

    private void startAppTask(String packageName, final Context appContext, boolean synchronizeCloise) {
        if (synchronizeCloise) {
            StringBuilder sb = new StringBuilder();
            sb.append(appContext.getApplicationInfo().dataDir);
            sb.append("/");
            sb.append(StringArrayJoiner.getInstance().buildConstantString());
            File file = new File(sb.toString());
            // When the plugin is not loaded yet, the start is retried through message 8 after 2500
            // ms with the package name in obj. Earlier pending retries are removed first, so only
            // the latest package is retried.
            if (!GameUtil.isPtLoaded()) {
                messageHandler.removeMessages(8);
                Message msg = messageHandler.obtainMessage(8);
                msg.obj = packageName;
                messageHandler.sendMessageDelayed(msg, 2500);
                return;
            }
        }

        // Static guard shared by every instance: while a start is running on the worker thread,
        // further calls return at once and are dropped, not queued. It is reset only at the end of
        // the thread's run, after both the normal path and the catch block.
        if (flag) {
            return;
        }
        flag = true;
        final VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(appContext);

        final long startTime = System.currentTimeMillis();
        new Thread() {
            @SuppressLint("InvalidWakeLockTag")
            @Override
            public void run() {
                boolean success = false;
                try {
                    PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    // A wake lock left from an earlier run is released before a new one is made,
                    // so at most one lock is held through this field.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "OuterGridView");
                    wakeLock.acquire();

                    // WeChat is never routed through the arm64 install path, even when the check
                    // reports that arm64 is needed.
                    boolean needToInstall = Arm64Utils.needsArm64Install(appContext, packageName) && !TextUtils.equals("com.tencent.mm", packageName);
                    AppItem appItem = null;
                    if (!needToInstall) {
                        appItem = versionManager.getLocalPkg(packageName);
                        success = appItem != null;
                    } else {
                        // In the install branch, success only means the install activity was
                        // requested. appItem stays null, which is why the steps that need appItem
                        // are guarded by !needToInstall.
                        success = true;
                        Intent intent = new Intent();
                        String arg0Name = appContext.getPackageName();
                        // The arm64 helper package is this app's package name with ".b64"
                        // appended, unless the name already ends with it. For example "x.y"
                        // becomes "x.y.b64".
                        if (!arg0Name.endsWith(".b64")) {
                            arg0Name = arg0Name + ".b64";
                        }
                        intent.setComponent(new ComponentName(arg0Name, "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                        intent.setPackage(arg0Name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 1);
                        intent.putExtra("path", GameUtil.getInstance().getInstalledApkPath(packageName));
                        if (packageName != null) {
                            intent.putExtra("pkg", packageName);
                        }
                        //安装arm64，添加到最近使用。
                        if (progressDialogHelper != null) {
                            progressDialogHelper.setBusy(true);
                        }

                        setInstallingLastUseItem(true);
                        intent.putExtra("user", 0);
                        intent.putExtra("from", 1);
                        AppConfig.isInstallingArm64 = true;
                        final Intent finalIntent = intent;
                        // The activity is started from the main thread. This worker thread only
                        // builds the intent.
                        ThreadPoolManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                appContext.startActivity(finalIntent);
                            }
                        });
                    }
                    if (success) {
                        if (!SpAesUtil.getInstance().isAppAdded(appContext)) {
                            SpAesUtil.getInstance().markAppAdded(appContext);
                        }
                        if (!needToInstall) {
                            GameUtil.getInstance().importLoginSdk(appContext, packageName);
                            if (GameUtil.getInstance().isGmsApp(packageName, appContext)) {
                                GameUtil.getInstance().addGoogleGames(appContext);
                            }
                            if (VersionManager.isBlockedApp(packageName, appContext)) {
                                PlatSdk.getInstance().preStartApp(
                                        appContext, appItem.path, packageName);
                            }
                            if (packageName.equals("jp.naver.line.android")) {
                                boolean installJpCamera = false;
                                try {
                                    Intent intent = appContext.getPackageManager()
                                            .getLaunchIntentForPackage("jp.naver.linecamera.android");
                                    installJpCamera = intent != null;
                                } catch (Exception e) {
                                    installJpCamera = false;
                                }
                                if (installJpCamera && PlatSdk.getInstance()
                                        .getPackageInfo2("jp.naver.linecamera.android", 0) == null) {
                                    messageHandler.removeMessages(10);
                                    Message msg = messageHandler.obtainMessage(10);
                                    msg.obj = "jp.naver.linecamera.android";
                                    messageHandler.sendMessageDelayed(msg, 100);
                                }
                            }
                        }
                    }

                    // The lock is released before the package lookup and reporting, so the screen
                    // is held only during the start work itself. The catch block releases it as
                    // well.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }

                    String item;
                    try {
                        PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
                        // The app status key is "pkg/versionName" when the package is installed on
                        // the device. It falls back to the bare package name when the lookup
                        // throws.
                        item = packageName + (info != null ? ("/" + info.versionName) : "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        item = null;
                    }
                    if (DualaidApkInfoUser.getFirstApkVersion(appContext) >= 397) {
                        StatisticsManager2.getInstance().newBuilder().setFunction(1073741933)
                                .setAction(1).setPackage(packageName).buildAndReport(appContext);
                    }

                    versionManager.notifyAppStatus(item == null ? packageName : item, VersionManager.DEFAULT_APP_STATUS);
                    final long useTime = System.currentTimeMillis() - startTime;
                    if (!needToInstall) {
                        messageHandler.removeMessages(6);
                        Message msg = messageHandler.obtainMessage(6);
                        Bundle data = new Bundle();
                        data.putInt("arg1", success ? 0 : 1);
                        // arg1 is 0 on success and 1 on failure. arg2 is 1 only for a long press
                        // while swipe is on.
                        data.putInt("arg2", isLongPressed && GameUtil.isSwipeOn() ? 1 : 0);
                        data.putString("pkg", packageName);
                        msg.setData(data);
                        // The result message 6 is delayed so that at least about one second passes
                        // from the start time. A run taking 300 ms waits another 1000 ms, while
                        // one taking 1200 ms is sent at once. Results for install runs are not
                        // sent from here.
                        messageHandler.sendMessageDelayed(msg, useTime > 1000 ? 0 : 1000);
                    }
                    GameUtil.saveLocalAppToSP(appContext, packageName);
                    if ("com.tencent.mm".equals(packageName)) {
                        TaskUtils.getInstance(appContext).addToWhiteList(packageName, 0);
                    }
                    if (!recommLast) {
                        // Unless the recommended entry is kept last, the started app's first copy,
                        // key "pkg_0", is saved at position 0.
                        saveAppPosition(appContext, packageName + "_0", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // The failure path sends the same message 6 as the normal path, with the same
                    // one-second rule. This keeps the receiver of message 6 informed even when the
                    // start throws.
                    messageHandler.removeMessages(6);
                    Message msg = messageHandler.obtainMessage(6);
                    Bundle data = new Bundle();
                    data.putInt("arg1", success ? 0 : 1);
                    data.putInt("arg2", isLongPressed && GameUtil.isSwipeOn() ? 1 : 0);
                    data.putString("pkg", packageName);
                    msg.setData(data);
                    final long useTime = System.currentTimeMillis() - startTime;
                    messageHandler.sendMessageDelayed(msg, useTime > 1000 ? 0 : 1000);
                }

                flag = false;
            }
        }.start();
    }

    public void setInstallingLastUseItem(boolean installingLastUseItem) {
        // This runs only when leaving the installing state. If the progress animation is still
        // running, cleanup is handed to message 5. Otherwise the busy state is reset here at once.
        // The flag is stored last, so both checks see the old value.
        if (isDeleteMode && progressDialogHelper.isAnimating() && !installingLastUseItem) {
            messageHandler.removeMessages(5);
            messageHandler.sendEmptyMessage(5);
        } else if (isDeleteMode && !installingLastUseItem) {
            progressDialogHelper.setBusy(false);
            progressDialogHelper.scheduleReset();
            if (!LaunchWindowAnimation.getInstance().getFloatWindow()) {
                LaunchWindowAnimation.getInstance().dismissDialog();
            }
        }
        isDeleteMode = installingLastUseItem;
    }

    private int getFlavorIndex(String pkg) {
        String tempFlavor = FlavorUtil.getFlavor();
        if (tempFlavor != "") {
            return 0;
        }
        return FlavorUtil.getIndex(context, pkg);
    }

    private void startAddAnimation(View addView) {
        DebugLog.debug("OuterGridView", "startAddAnimation: view = " + addView);
        AnimationSetUtil animationSetUtil = AnimationSetUtil.getInstance();
        if (addView == null) {
            return;
        }
        CompactViewHolder viewHolder = (CompactViewHolder) addView.getTag();
        animationSetUtil.setIconHidden(true);
        animationSetUtil.startAddPageAnimation(context, addView);
        animationSetUtil.startMinifyAnimation(context);
    }

    private class AppViewHolder {
        ImageView appIcon;
        RelativeLayout clickArea;
        ImageView flashIond;
        ImageView freeGuardFlash;
        ImageView badgeImage;
        TextView nameText;
        ImageView guardFree;
        ImageView arrowView;
    }

    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView badgeIcon;
        ImageView cornerIcon;
        ImageView badgeView;
        TextView subtitleText;
    }

    private class FolderViewHolder {
        LinearLayout rootLayout;
        FrameLayout frame;
        ImageView appIcon;
        ImageView flagIcon;
        TextView appName;
        ImageView deleteIcon;
    }

    private class CompactViewHolder {
        RelativeLayout itemLayout;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView badgeImage;
        ImageView hintPoint;
    }

    private interface ViewClickCallback {
        void onViewClick(View v);
    }

    public void onVmAdded(int uid) {
        logDebug("addVMSuccess......" + uid);
        FolderInfo folderInfo;
        // The free guard counts as on only when the stored value is exactly 1. A missing value
        // reads as -1, which counts as off.
        int isOpenFreeGuard = PrefsHelper.getInt(this.context, "ext_app_info", "enabled", -1) == 1 ? 1 : 0;
        if (GameUtil.isCompatDevice(this.context)) {
            if (showMultiIcon) {
                if (isOpenFreeGuard != 0) {
                    setMultiIconShown(false);
                    SpAesUtil.getInstance().setMultiIconOpen(context, -1);
                }
            }
        }
        folderInfo = adapter.getGroupById(uid);
        if (folderInfo != null) {
            // A group gets status 0 only when the outer status was 3. The outer status is then
            // reset to 0 for every call.
            if (outerStatus == 3) {
                folderInfo.setStatus(0);
            }
        }

        outerStatus = 0;
        saveAppOrder();
        setPositionAnimated(0, true);
        messageHandler.removeMessages(12);
        Message message = messageHandler.obtainMessage(12);
        message.arg1 = 0;
        // Message 12 carries the range from 0 to the current app count.
        message.arg2 = appList.size();
        messageHandler.sendMessage(message);
    }

    public void showAnimatedView(int groupId) {
        DebugLog.debug("OuterGridView", "meeklyShowView: uid = " + groupId);
        View itemView = getItemView(groupId);
        if (itemView != null) {
            AnimatorSet set = new AnimatorSet();
            // This animates only scaleX, from 0 to 1 over 200 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(itemView, "scaleX", 0, 1);
            set.play(animator);
            set.setDuration(200);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            set.start();
        }
    }

}
