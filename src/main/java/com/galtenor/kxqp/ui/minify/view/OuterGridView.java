/*
 * Shows the home grid of a multi-app space in one of two modes. Mode 0 draws one cell per entry of
 * appList: fixed tiles, recommended entries, app copies, trailing extra icons and an add tile.
 * Mode 1 draws one cell per folder of adapterList, each showing the apps that groupedApps holds
 * for its uid. initData rebuilds these three shared lists from InitialData, FolderInfoManager and
 * the saved order, and GridAdapter turns them into cells; refreshList is the usual entry for a
 * rebuild or a plain redraw. Holding a press for longPressDelay can start a drag, in which a
 * floating bitmap follows the finger, neighbouring cells slide with TranslateAnimations, and
 * moveItem commits and saves each swap. Adding and launching apps run partly on worker threads and
 * report back through messageHandler on the main looper.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.CustomizedApkUtil;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.InstallProgressHelper;
import com.galtenor.kxqp.ui.ItemViewHelper;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.OuterGridListener;
import com.galtenor.kxqp.ui.RecommendUtil;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.listener.MinifyCallback;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlagFileProvider;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.graphics.Canvas;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.minify.util.FolderInfoManager;
import com.galtenor.kxqp.ui.minify.util.FolderNames;
import com.galtenor.kxqp.ui.minify.view.InnerCellView.CellListener;
import com.galtenor.kxqp.util.SpAesUtilExt;
import android.os.Build;
import android.util.Log;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HwPowerDialogUtil;
import com.galtenor.kxqp.util.InnerApkUpdateUtil;
import com.galtenor.kxqp.util.InstallHandler;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.MultiDialogHandler;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.SpeedModeUtil;
import java.util.Arrays;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.KeyEvent;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.ui.ShortcutFlyAnimator;
import com.galtenor.kxqp.ui.multiple.AnimationSetUtil;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.galtenor.kxqp.util.StartCheckUtil;
import com.galtenor.kxqp.util.StringArrayJoiner;
import com.galtenor.kxqp.util.TaskUtils;
import java.util.concurrent.TimeUnit;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import java.util.Collections;
import java.util.Comparator;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.platforms.BaseAppAdapter;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.HomeOrBackNotifier;
import android.view.LayoutInflater;
import com.galtenor.kxqp.sdk.ImageLoader;
import com.galtenor.kxqp.ui.minify.listener.DebouncedClickListener;
import com.galtenor.kxqp.ui.minify.callback.MinifyActionListener;
import com.galtenor.kxqp.util.AdAwardUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.provider.MultiContentProvider;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AnimationUtils;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.util.PurchaseDialogController;
import android.widget.Toast;
import com.galtenor.app.DataWatcher;
import com.galtenor.kxqp.util.AddPathRecordUtil;
import com.galtenor.kxqp.util.AppUninstaller;

/**
 * 外部使用的顶层GridView
 */


/**
 * 页面说明：九宫格样式
 */

/**
 * 外层的Grid
 */

/**
 * 应用列表
 */

/**
 * 显示精简模式下的首页应用列表
 */

// 应用网格视图
public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener,
        MinifyRoofController.RoofListener {


    /**
     * Called from the end of dispatchDraw, once per draw pass, while one is set. addPreview
     * installs a callback that clears itself on its first call and then clicks a cell, so the
     * click lands only after the grid has been drawn again with the new entry laid out.
     */
    private interface ViewClickCallback {
        void onViewClick(View view);
    }

    /**
     * Views of a recommended-app cell, the layout inflated for entries of type "2". getRecomView
     * fills them and sets the click handling on clickArea. arrowView carries the new-item dot,
     * badgeImage the delete mark shown while inDeleteMode is on, and freeGuardFlash with guardFree
     * the free label that only type-Z devices can show.
     */
    private class AppViewHolder {
        ImageView freeGuardFlash;
        RelativeLayout clickArea;
        ImageView badgeImage;
        ImageView appIcon;
        ImageView arrowView;
        TextView nameText;
        ImageView cornerIcon;
        ImageView guardFree;
        ImageView flashIond;
    }

    /**
     * Views of a mode-0 cell whose entry has a non-empty type, such as the data-move cell and the
     * activity icons. getView keeps a recycled view only when its tag is already this holder.
     * deleteIcon carries the corner mark and flagIcon the red new-item dot; both start hidden.
     */
    private class FolderViewHolder {
        LinearLayout rootLayout;
        FrameLayout frame;
        ImageView appIcon;
        ImageView deleteIcon;
        TextView appName;
        ImageView flagIcon;
    }

    /**
     * Views of a mode-0 cell whose entry has an empty type, which covers the app copies. getView
     * binds the name, the icon with its corner state, the count badge and the guard badge into
     * these views.
     */
    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView cornerIcon;
        ImageView badgeIcon;
        ImageView badgeView;
        TextView subtitleText;
        ImageView flagIcon;
        RelativeLayout container;
        FrameLayout previewFrame;
        TextView nameText;
        ImageView statusIcon;
        ImageView markIcon;
        ImageView extraIcon;
        TextView extraText;
    }

    /**
     * Views of a folder cell in mode 1. The draw callback that addPreview installs looks for this
     * tag on a child to find the folder cell that it should click.
     */
    private class CompactViewHolder {
        RelativeLayout itemLayout;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView hintPoint;
        ImageView badgeImage;
    }

    public static boolean isDragging;
    /**
     * Set once the user confirms a protection dialog in showDialogUpdateMulti or
     * launchWithSafeCheck. Because it is static, every instance of the grid sees the same value.
     */
    public static boolean popDialogShown;
    public static GaltenorAppInfo clickedAppInfo;
    /**
     * Guards startAppTask: it is set before the worker thread starts and cleared when that thread
     * ends, so a second call while one task is running returns at once. Being static, it is shared
     * by every instance of the grid.
     */
    private static boolean flag;
    /**
     * Recommendations loaded by getRecomData. When recommendations are hidden or were deleted the
     * list is emptied in place, and getWxData may append one entry. recommAppList is built from
     * this list.
     */
    public static List<AppItem> recommApps = new ArrayList<>();
    private InnerCellView innerCellView;
    private MinifyCallback minifyCallback;
    /**
     * The app for which a folder is being chosen in mode 1. addPreview sets it, a tap on a folder
     * whose status is 1 adds it to that folder, and removePreview sets it back to null.
     */
    private GaltenorAppInfo currentApp;
    /**
     * Made again on each getRecomData call around shortcutAdapter. The message handlers test it
     * for null before use, because it only exists after the first getRecomData call.
     */
    private InstallProgressHelper progressDialogHelper;
    private AppShortcutGridAdapter shortcutAdapter;
    private ApkDownloader apkDownloader;
    private View anchorView;
    private View contentImageView;
    private View dragMiddleView;
    /**
     * Slot that the dragged entry occupies at this moment; at the end of a reorder animation it
     * takes the value of dragFromPosition.
     */
    private int dragPosition;
    /**
     * Despite its name, the slot under the finger that the dragged entry is moving into. stopDrag
     * shows the cell at this slot again when the drag ends.
     */
    private int dragFromPosition;
    private int dragToPosition;
    private ImageView dragImageView;
    private WindowManager.LayoutParams dragLayoutParams;
    private Bitmap dragBitmap;
    /**
     * Vertical distance from the top of the pressed cell to the touch point, despite its name;
     * dragOffsetX2 holds the horizontal distance. Both keep the floating image under the finger at
     * the spot where it was grabbed.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private int dragWidth;
    private int dragHeight;
    /**
     * toString() of the animation on the last cell of a reorder pass. The listener shared by every
     * cell of the pass compares against it, so only that last animation starts the dragged cell's
     * own move and commits the swap.
     */
    private String animationTag;
    /**
     * Move of the dragged cell itself into its new slot. animateReorder builds it, and it starts
     * when the tagged animation of the last shifted cell starts.
     */
    private Animation dragAnimation;
    private int dropPosition;
    private ViewClickCallback dragListener;
    /**
     * State of adding an app to a folder: 0 none, 1 a folder preview is open, 2 the last folder
     * checked refused the app, 3 the app was placed and the grid waits for the space to be ready.
     * Taps on folders in mode 1 act only in state 1 and show a toast in state 3; onVmAdded and
     * clearPreview set it back to 0.
     */
    int outerStatus;
    private Dialog alertDialog;
    private Dialog tipDialog;
    private boolean hasMoved;
    private boolean cancelOnMove;
    /**
     * Touch point of the press in grid coordinates, used with pointToPosition and as the reorder
     * target when the finger is lifted.
     */
    private int downX;
    private int downY;
    /**
     * Raw screen coordinates of the press; the floating drag image is first placed from these.
     */
    private int downTouchX;
    private int downTouchY;
    /**
     * Grid coordinates of the latest move, used for hit tests and as the reorder target.
     */
    private int lastX;
    private int lastY;
    /**
     * Raw screen coordinates of the latest move. autoScrollRunnable compares dragY with the scroll
     * thresholds, and updateDragImage places the floating image from both values.
     */
    private int dragX;
    private int dragY;
    /**
     * Adapter position under the press, or -1 when the press fell between cells.
     */
    private int pressedPosition;
    private Dialog noticeDialog;
    public boolean dialogShowing;
    public OuterGridListener outerGridListener;
    /**
     * Held only while the startAppTask thread works; each path out of its try block releases it.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Despite its name, true while an arm64 install started by startAppTask is pending.
     * setInstallingLastUseItem sets it, and clearing it ends the busy display of the install
     * progress.
     */
    public boolean isDeleteMode = false;
    /**
     * While true, recommended cells show the delete mark and both the mark and the icon shake.
     */
    public boolean inDeleteMode = false;
    /**
     * Read together with GameUtil.isSwipeOn to decide the refresh flag that startAppTask puts into
     * message 6.
     */
    private boolean isLongPressed = false;
    /**
     * Last view that getView returned for each position. getView keeps a recycled view only when
     * it is the one stored here for the same position.
     */
    private Map<Integer, View> viewMap = new HashMap<>();
    /**
     * Apps of each space, keyed by uid. A folder cell in mode 1 shows the list stored under its
     * uid.
     */
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    /**
     * Folders in display order, which are the rows of mode 1, each tied to one uid. initData loads
     * them from FolderInfoManager, or builds one folder per uid that has apps.
     */
    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    /**
     * Package sets indexed by uid. A cell gets its small corner mark when the set at its uid
     * contains its package.
     */
    private ArrayList<Set> setList = new ArrayList<>();
    private String packageName = null;
    /**
     * Subtracted from the scroll target in checkNeedScroll; nothing here changes it from 0.
     */
    private int headerOffset = 0;
    /**
     * Fallback base for the cell size in getParams while the grid has no width yet.
     */
    private int gridHeight = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private boolean enableDrag = true;
    /**
     * Starting column count, applied by the constructor.
     */
    private int column = 3;
    /**
     * Distance in pixels that a held press must move before the floating image follows it; the
     * constructor caps the system touch slop at 6.
     */
    private int dragSlop = 0;
    private int dragThreshold = 0;
    /**
     * Width in pixels of the divider lines that dispatchDraw draws; message 1 applies it again.
     */
    private float strokeWidth = 5.0F;
    private boolean hasHeader = false;
    /**
     * Always this view; it is the view that requestDisallowInterceptTouchEvent is called on during
     * a drag.
     */
    private GridView gridView = null;
    /**
     * Entries built once from recommApps, each with type "2" and uid -2147483646. getRecomData
     * copies them into extraAppList, which initData then places first.
     */
    private ArrayList<GaltenorAppInfo> recommAppList = new ArrayList<>();
    /**
     * Bound to the main looper, so worker threads such as the startAppTask thread and the label
     * and icon loaders can post UI work here. Runnables posted here also pass through the
     * overridden dispatchMessage, with what 0 and a null obj, so case 0 returns for them after
     * super has run them.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            DebugLog.d("OuterGridView", "dispatchMessage: what=" + message.what);
            int what = message.what;
            int result = 0;
            // Message codes 6, 8 and 12 are handled first, with 0, 1, 5 and 10 in the switch below. Codes
            // 8 and 12 end in refreshGrid with arg1/arg2. Code 6 only runs while
            // progressDialogHelper exists, and any other code does nothing.
            if (what != 6) {
                if (what != 8) {
                    if (what != 12) {
                        switch (what) {
                            case 0:
                                {
                                    GaltenorAppInfo appInfo = (GaltenorAppInfo) message.obj;
                                    if (appInfo != null) {
                                        // retry later while the path is still busy
                                        if (AppUtils.isInstalling(appInfo.getPath())) {
                                            // Dropping earlier code-0 messages first keeps a
                                            // single retry pending; the app is tried again every
                                            // 2.5 s until AppUtils.isInstalling turns false.
                                            OuterGridView.this.messageHandler.removeMessages(0);
                                            Message retryMessage = OuterGridView.this.messageHandler.obtainMessage(0);
                                            retryMessage.obj = appInfo;
                                            OuterGridView.this.messageHandler.sendMessageDelayed(retryMessage, 2500L);
                                            return;
                                        }
                                        // The path is free now, so the app is installed under its
                                        // own uid.
                                        PlatSdk.getInstance()
                                                .installApp(OuterGridView.this.context, appInfo.getPath(),
                                                        appInfo.getAppPackageName(), appInfo.getUid());
                                    }
                                    return;
                                }
                            case 1:
                                // Applies strokeWidth again and redraws, for a caller that changed
                                // the width of the divider lines.
                                OuterGridView.this.gridPaint.setStrokeWidth(OuterGridView.this.strokeWidth);
                                OuterGridView.this.invalidate();
                                return;
                            case 5:
                                // Ends the busy state of the install progress and schedules its
                                // reset. The launch window is closed too, unless it is showing as
                                // a floating window.
                                if (OuterGridView.this.progressDialogHelper != null) {
                                    OuterGridView.this.progressDialogHelper.setBusy(false);
                                    OuterGridView.this.progressDialogHelper.scheduleReset();
                                }
                                if (!LaunchWindowAnimation.getInstance().getFloatWindow()) {
                                    LaunchWindowAnimation.getInstance().dismissDialog();
                                }
                                return;
                            case 10:
                                {
                                    // A companion package that startAppTask queued is installed
                                    // into uid 0 from its installed APK.
                                    String companionPkg = (String) message.obj;
                                    if (companionPkg != null) {
                                        PlatSdk.getInstance().installApp(OuterGridView.this.context,
                                                AppUtils.getInstance().getInstalledApkPath(companionPkg), companionPkg, 0);
                                    }
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                } else {
                    try {
                        // The flag file under the app's data directory is removed before the added
                        // package is processed; any failure of the delete is ignored.
                        File file = new File(OuterGridView.this.context.getApplicationInfo().dataDir + "/"
                                + FlagFileProvider.getInstance().getFileName());
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {}
                    String addedPackage = (String) message.obj;
                    // startAppTask runs with synchronizeCloise false, so it does not postpone
                    // itself again; the shared refreshGrid call after this branch then runs with
                    // arg1 and arg2.
                    if (addedPackage != null && addedPackage.length() > 0) {
                        OuterGridView.this.startAppTask(addedPackage, OuterGridView.this.context, false);
                    }
                }
                // Reached only by codes 8 and 12; arg1 picks folder (1) or app (0) positions and
                // arg2 the position to scroll to.
                OuterGridView.this.refreshGrid(message.arg1, message.arg2);
            } else if (OuterGridView.this.progressDialogHelper != null) {
                // Result of startAppTask. The bundle carries arg1 (0 success, 1 failure), arg2 (1
                // asks the rest of the app to refresh its recommendations) and pkg. A null bundle
                // leaves result at 0, so it counts as success with no refresh and an empty
                // package.
                OuterGridView.this.progressDialogHelper.reset();
                Bundle data = message.getData();
                int refreshFlag;
                String pkg;
                if (data != null) {
                    result = data.getInt("arg1");
                    refreshFlag = data.getInt("arg2");
                    pkg = data.getString("pkg");
                } else {
                    pkg = "";
                    refreshFlag = 0;
                }
                DebugLog.d("OuterGridView", "dispatchMessage: ret = " + result + ", " + refreshFlag + ", " + pkg);
                if (result == 0) {
                    OuterGridView.this.progressDialogHelper.setResult(1);
                    // For a new, unpaid user who just added com.tencent.mm, the first copy of that
                    // package that is not running is started 200 ms later.
                    if (AppUtils.isNewUser(OuterGridView.this.context) && !PayUtil.isPaid(OuterGridView.this.context)
                            && "com.tencent.mm".equals(pkg)) {
                        OuterGridView.this.messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OuterGridView.this.getFirstMmAndStart();
                            }
                        }, 200L);
                    }
                    OuterGridView.this.progressDialogHelper.showResult();
                    // The broadcast goes to this package's name plus VersionManager.ACTION_SUFFIX
                    // and carries the refresh type with refreshRecomm set.
                    if (refreshFlag == 1 && OuterGridView.this.context != null) {
                        Intent intent = new Intent(OuterGridView.this.context.getPackageName() + VersionManager.ACTION_SUFFIX);
                        intent.putExtra("type", VersionManager.REFRESH_TYPE);
                        intent.putExtra("refreshRecomm", true);
                        OuterGridView.this.context.sendBroadcast(intent);
                    }
                } else {
                    // A failure only shows the error result; onInstallFinished still runs below
                    // for either outcome.
                    OuterGridView.this.progressDialogHelper.setResult(-1);
                    OuterGridView.this.progressDialogHelper.showResult();
                }
                String installedPkg = pkg;
                // onInstallFinished records the package off the main thread and then posts a full
                // rebuild back to this handler.
                ThreadPoolManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        OuterGridView.this.onInstallFinished(installedPkg);
                    }
                });
            }
        }
    };
    private boolean recommWeChatIsLast = false;
    private boolean showDataMove = false;
    /**
     * Whether the privacy-space tile is in appList, at index 0. The insert and remove methods of
     * every other fixed tile compute their index from this flag, so it must match the list.
     */
    private boolean showPrivacySpace = false;
    /**
     * Whether the multi tile is in appList, placed after the privacy-space and data-move tiles.
     */
    private boolean showMultiIcon = false;
    private boolean showExtraIcon = false;
    private boolean hasFunctionIcon = false;
    /**
     * 0 shows one cell per entry of appList, 1 one cell per folder of adapterList; getCount and
     * getView switch on it.
     */
    public int displayMode = 0;
    /**
     * Every entry of mode 0 in display order, as initData builds it: fixed tiles first, then the
     * recommended entries and app copies in the saved order, the extra icons of extraAppList2, and
     * the add tile last.
     */
    List<GaltenorAppInfo> appList = new ArrayList<>();
    /**
     * Fixed tiles that the user removes through the long-press dialog are taken out of this list
     * as well.
     */
    private ArrayList<GaltenorAppInfo> functionIconList = new ArrayList<>();
    /**
     * Labels keyed by package name. loadAppLabel writes to it from pool threads, hence the
     * synchronized wrapper.
     */
    private Map<String, String> appLabelCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Cell layout params cached per measured grid width, so every cell of one width shares a
     * single square params object.
     */
    HashMap<Integer, AbsListView.LayoutParams> layoutParamsMap = new HashMap<>();
    /**
     * Time in milliseconds that a press must be held before dropRunnable runs.
     */
    private long longPressDelay = 800L;
    /**
     * True from the moment dropRunnable starts a drag until the finger is lifted. ACTION_UP then
     * returns true without passing the event on, so the cell below gets no click from that
     * release.
     */
    private boolean dragging = false;
    /**
     * Cell under the press, set on ACTION_DOWN when its slot may drag or take a long press. While
     * it is non-null, moves and the release are handled as a possible drag; stopDrag clears it.
     */
    private View dragSourceView = null;
    /**
     * Entry being dragged. It is null for local copies (uid -1), so onPositionChanged does not
     * apply the roof action to them.
     */
    private GaltenorAppInfo dragApp = null;
    /**
     * Despite its name, true while a reorder animation runs: onAnimationStart sets it, and
     * onAnimationEnd or a rebind in getView clears it. No new reorder starts while it is true.
     */
    private boolean isAutoScrolling = false;
    /**
     * 1 when the finger is below the press point, -1 above it; autoScrollRunnable only scrolls in
     * this direction.
     */
    private int moveDirection = 0;
    /**
     * Set once stopDrag has shown the dropped cell again, so finishDrag does not stop the drag a
     * second time.
     */
    private boolean dragEnded = false;
    /**
     * Spacings given in dp here and turned into pixels by the constructor.
     */
    private float smallSpacing = 2.0F;
    private float largeSpacing = 8.0F;
    private float borderSpacing = 2.0F;
    /**
     * Long-press action posted on ACTION_DOWN. In folder mode it only shows a toast. For the
     * data-move, privacy-space and clean tiles it asks whether to delete or hide the tile instead
     * of dragging. Recommended entries and the add tile do nothing, and any other entry starts a
     * drag with a floating copy of the cell.
     */
    private Runnable dropRunnable = new Runnable() {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            if (OuterGridView.this.displayMode == 1) {
                com.galtenor.kxqp.ui.ToastUtil.showToastByType(OuterGridView.this.context, 1);
                return;
            }
            OuterGridView.this.dragEnded = false;
            // A drag starts with the current slot, the target slot and the source all equal to the
            // pressed slot.
            OuterGridView.this.dragPosition = OuterGridView.this.pressedPosition;
            OuterGridView.this.dragToPosition = OuterGridView.this.dragPosition;
            OuterGridView.this.dragFromPosition = OuterGridView.this.dragPosition;
            // An out-of-range slot leaves dragApp as it is; ACTION_DOWN has already set it to
            // null.
            if (OuterGridView.this.dragPosition >= 0 && OuterGridView.this.dragPosition < OuterGridView.this.appList.size()) {
                OuterGridView.this.dragApp = OuterGridView.this.appList.get(OuterGridView.this.dragPosition);
            }
            // Recommended entries (uid -2147483646) and the add tile (uid -2147483641) never start
            // a drag or a dialog.
            if (OuterGridView.this.dragApp != null && OuterGridView.this.dragApp.getUid() != -2147483646
                    && OuterGridView.this.dragApp.getUid() != -2147483641) {
                if (OuterGridView.this.dragApp != null && (OuterGridView.this.dragApp.getUid() == -2147483644
                        || OuterGridView.this.dragApp.getUid() == -2147483647
                        || OuterGridView.this.dragApp.getUid() == -2147483643)) {
                    // While StoreUtil reports busy, the tile's dialog is not shown.
                    if (StoreUtil.isBusy(context)) {
                        return;
                    }
                    // The message and the confirm button differ by tile: the data-move and clean
                    // tiles offer delete, the privacy-space tile offers hide.
                    String delText = "";
                    String wayText = "";
                    if (OuterGridView.this.dragApp.getUid() == -2147483644) {
                        delText = context.getString(R.string.data_move_delete_after);
                        wayText = context.getString(R.string.dele);
                    } else if (OuterGridView.this.dragApp.getUid() == -2147483643) {
                        delText = context.getString(R.string.wechat_clean_delete_after);
                        wayText = context.getString(R.string.dele);
                    } else {
                        delText = context.getString(R.string.secret_space_hide_message);
                        wayText = context.getString(R.string.secret_space_hide_btn);
                    }
                    String cancelText = context.getString(R.string.dialog_cancel);
                    Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context,
                            delText, false, wayText, cancelText, new NoticeDialogUtil.DialogClickListener() {
                                @Override
                                public void onClickRight(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onClickLeft(Dialog dialog) {
                                    // The choice is stored so that later initData runs leave the
                                    // tile out: a preference flag for data move, an off switch for
                                    // the clean tile, and privacy toggle 0 for the privacy space.
                                    if (OuterGridView.this.dragApp.getUid() == -2147483644) {
                                        context.getSharedPreferences("hello", Context.MODE_MULTI_PROCESS)
                                                .edit().putBoolean("isDeleteDataMoveIcon", true).commit();
                                    } else if (OuterGridView.this.dragApp.getUid() == -2147483643) {
                                        PrefsHelper.putBoolean(context,
                                                "sundry_config", "key_wechat_clean_icon_show", false);
                                    } else {
                                        SpAesUtil.getInstance().setPrivateToggle(context, 0);
                                        OuterGridView.this.showPrivacySpace = false;
                                    }
                                    // The tile leaves the live list at once and the adapter
                                    // redraws, without a rebuild from storage.
                                    OuterGridView.this.appList.remove(OuterGridView.this.dragApp);
                                    if (OuterGridView.this.functionIconList != null) {
                                        OuterGridView.this.functionIconList.remove(OuterGridView.this.dragApp);
                                    }
                                    OuterGridView.this.adapter.notifyDataSetChanged();
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    return;
                }
                // A 50 ms vibration marks the start of the drag.
                OuterGridView.this.vibrator.vibrate(50L);
                if (OuterGridView.this.dragSourceView != null && OuterGridView.this.dragBitmap != null) {
                    // The source cell stays in place at 30% opacity while the copy of its bitmap
                    // follows the finger.
                    OuterGridView.this.dragSourceView.setVisibility(View.VISIBLE);
                    OuterGridView.this.dragSourceView.setAlpha(0.3f);
                    OuterGridView.this.showDragImage(OuterGridView.this.dragBitmap, OuterGridView.this.downTouchX, OuterGridView.this.downTouchY);
                    // Local copies (uid -1) still drag, but without a dragApp, so
                    // onPositionChanged skips the roof action for them.
                    if (OuterGridView.this.dragApp.getUid() == -1) {
                        OuterGridView.this.dragApp = null;
                    }
                }
                OuterGridView.this.dragging = true;
                // Stops the parent scroll view from taking over the moves that follow.
                OuterGridView.this.gridView.requestDisallowInterceptTouchEvent(true);
                return;
            }
        }
    };
    /**
     * Posted on each drag move. It scrolls the outer view by scrollStep only while the finger is
     * in the top quarter moving up or in the bottom quarter moving down. With screenHeight 2000
     * the thresholds are 500 and 1500, so dragY 1600 while moving down scrolls 5 dp down. After
     * scrolling it retries the reorder at the last point unless an animation runs.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (OuterGridView.this.scrollView == null) return;
            // Returns unless one of the two scroll cases holds. The runnable never reposts itself,
            // so scrolling continues only while move events keep arriving.
            if (((OuterGridView.this.dragY > OuterGridView.this.scrollTopThreshold) || OuterGridView.this.moveDirection != -1) &&
                    ((OuterGridView.this.dragY < OuterGridView.this.scrollBottomThreshold) || OuterGridView.this.moveDirection != 1)) {
                return;
            }
            if (OuterGridView.this.moveDirection == 1) {
                OuterGridView.this.scrollView.smoothScrollBy(0, OuterGridView.this.scrollStep);
            } else {
                OuterGridView.this.scrollView.smoothScrollBy(0, -OuterGridView.this.scrollStep);
            }
            if (!OuterGridView.this.isAutoScrolling) {
                OuterGridView.this.animateReorder(OuterGridView.this.lastX, OuterGridView.this.lastY);
            }
        }
    };
    /**
     * Package and activity name of the assistant app; getWxJumpType and openWxMain use the same
     * literals.
     */
    private final String wxAidPackage;
    private final String wxMainActivity;
    Context context;
    private Paint paint;
    private Paint gridPaint;
    private int currentColumns;
    /**
     * Distance of one auto-scroll step, 5 dp in pixels.
     */
    private int scrollStep;
    private SharedPreferences prefs;
    private GridAdapter adapter;
    ItemViewHelper itemViewHelper;
    private Vibrator vibrator;
    private WindowManager windowManager;
    private int statusBarHeight;
    /**
     * Outer scroll view. The constructor finds it by id, and setFragment replaces it with the
     * fragment's. Auto-scroll and checkNeedScroll do nothing while it is null.
     */
    private MainScrollView scrollView;
    /**
     * Raw y past which a drag moving down scrolls: three quarters of the screen height.
     */
    private int scrollBottomThreshold;
    /**
     * Raw y above which a drag moving up scrolls: a quarter of the screen height.
     */
    private int scrollTopThreshold;

    public OuterGridView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        wxAidPackage = "com.mibelor.wxaid";
        wxMainActivity = "com.galtenor.kxqp.wechat.main.WXMainActivity";
        DebugLog.d("OuterGridView", "OuterGridView: init start");
        this.context = context;
        gridView = this;
        packageName = context.getPackageName();
        // Spacings are converted from dp to pixels once, here.
        smallSpacing = DensityUtil.dip2px(context, smallSpacing);
        borderSpacing = DensityUtil.dip2px(context, borderSpacing);
        largeSpacing = DensityUtil.dip2px(context, largeSpacing);
        paint = new Paint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so the divider lines are drawn antialiased.
        gridPaint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        currentColumns = column;
        setNumColumns(column);
        // 393216 is FOCUS_BLOCK_DESCENDANTS, so the cells never take focus from the grid.
        setDescendantFocusability(393216);
        // The slop is the system touch slop capped at 6 px; a system value of 24 gives 6.
        dragSlop = ViewConfiguration.get(context).getScaledTouchSlop() <= 6 ? ViewConfiguration.get(context).getScaledTouchSlop() : 6;
        scrollStep = DensityUtil.dip2px(context, 5.0F);
        prefs = context.getSharedPreferences("deleRomm", 0);
        adapter = new GridAdapter();
        itemViewHelper = new ItemViewHelper();
        actionMenu = new CustomPopupWindow();
        // The adapter is set before any data exists; getCount returns 0 until initData fills
        // appList.
        setAdapter(adapter);
        vibrator = (Vibrator) context.getSystemService("vibrator");
        windowManager = (WindowManager) context.getSystemService("window");
        try {
            statusBarHeight = DensityUtil.getStatusBarHeight(context);
            // The resolution string has the form "width,height". If reading it fails, screenHeight
            // stays 0 and both scroll thresholds below become 0.
            screenHeight = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[1]);
            screenWidth = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("e" + e);
        }
        // Turns off the splitting of touches between cells, so a single pointer drives a drag.
        setMotionEventSplittingEnabled(false);
        int mainScroller = R.id.main_scroller;
        if (mainScroller > 0) {
            // The context is taken as the activity that holds the main scroll view.
            scrollView = (MainScrollView) ((Activity) context).findViewById(mainScroller);
            scrollBottomThreshold = screenHeight * 3 / 4;
            scrollTopThreshold = screenHeight / 4;
        }
        // initData(context) runs once, the first time the main queue goes idle after construction;
        // returning false removes the handler again.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                OuterGridView.this.initData(context);
                return false;
            }
        });
        DebugLog.d("OuterGridView", "OuterGridView: init end");
    }

    public void setRecommWeChatIsLast(boolean recommWeChatIsLast) {
        this.recommWeChatIsLast = recommWeChatIsLast;
    }

    /**
     * Goes through the apps of uid 0 in order and starts the first com.tencent.mm entry whose copy
     * is not running. It stops at that first match; nothing starts when the list is empty or every
     * copy is already running.
     */
    private void getFirstMmAndStart() {
        DebugLog.d("OuterGridView", "getFirstMmAndStart auto start mm");
        InitialData instance = InitialData.getInstance(context);
        int index = 0;
        ArrayList<GaltenorAppInfo> list = instance.getAppList(-1, 0);
        if (list != null && list.size() > 0) {
            for (; index < list.size(); index++) {
                GaltenorAppInfo info = list.get(index);
                String appPackageName = info.getAppPackageName();
                String path = info.getPath();
                DebugLog.d("OuterGridView", "getFirstMmAndStart: " + appPackageName + ", " + path);
                if ("com.tencent.mm".equals(appPackageName) && !PlatSdk.getInstance().isAppRunning(context, appPackageName, info.getUid())) {
                    GaltenorAppInfo mmInfo = list.get(index);
                    if (mmInfo != null) {
                        startApp(mmInfo);
                    }
                    return;
                }
            }
            return;
        }
    }

    public int getOuterStatus() {
        return outerStatus;
    }

    public void setShowPrivacySpace(boolean showPrivacySpace) {
        this.showPrivacySpace = showPrivacySpace;
    }

    public void setShowDataMove(boolean showDataMove) {
        this.showDataMove = showDataMove;
    }

    public boolean hasFunctionIcon() {
        return hasFunctionIcon;
    }

    public boolean isShowMultiIcon() {
        return showMultiIcon;
    }

    public void setShowMultiIcon(boolean showMultiIcon) {
        this.showMultiIcon = showMultiIcon;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<GaltenorAppInfo> getFuctionIconList() {
        return functionIconList;
    }

    public OuterGridView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public OuterGridView(Context context) {
        this(context, null);
    }

    /**
     * Loads the recommendations first, so the rebuild that follows finds extraAppList filled.
     */
    public void initData(Context context) {
        getRecomData(context, false);
        refreshAppList();
    }

    /**
     * Loads recommendations into recommApps and, on the first call only, turns them into grid
     * entries that go into extraAppList. With addWx, getWxData adds a recommendation for
     * com.tencent.mm when there is none.
     */
    public void getRecomData(Context context, boolean addWx) {
        if (shortcutAdapter == null) {
            shortcutAdapter = new AppShortcutGridAdapter(context);
        }
        // Nothing is loaded when recommendations are hidden or the user deleted them; the old list
        // is then emptied in place.
        if (!SpAesUtil.getInstance().isRecommHidden(context)
                && !PrefsHelper.getBoolean(context, "has_delete_recomm_mm", "has_delete_recomm_mm", false)) {
            recommApps = RecommendUtil.loadRecommApps(context);
        } else if (recommApps != null) {
            recommApps.clear();
        }
        DebugLog.d("OuterGridView", "getRecomData: checkCustomAppAdded=" + CustomizedApkUtil.checkCustomAppInList(context, recommApps));
        shortcutAdapter.setRecommNum(recommApps);
        // A new progress helper is made on each call, bound to the shortcut adapter.
        progressDialogHelper = new InstallProgressHelper(context, shortcutAdapter);
        // recommAppList is filled only while it is empty, so later calls reuse the entries of the
        // first call.
        if (recommAppList.size() == 0) {
            if (addWx) {
                getWxData(context);
            }
            for (int index = 0; index < recommApps.size(); index++) {
                // Each entry gets type "2", uid -2147483646 and, as its game id, the hash of its
                // name followed by its package.
                GaltenorAppInfo info = new GaltenorAppInfo(context, recommApps.get(index).packageName,
                        recommApps.get(index).appName, null, "",
                        AppUtils.getInstance().getApkPath(recommApps.get(index).packageName), "0", String.valueOf(5),
                        "" + (recommApps.get(index).appName + recommApps.get(index).packageName).hashCode(), 0L);
                info.setType("2");
                info.setUid(-2147483646);
                recommAppList.add(info);
            }
        }
        // initData shows them first on the grid, as its extra apps
        extraAppList.clear();
        extraAppList.addAll(recommAppList);
    }

    /**
     * Adds a recommendation for com.tencent.mm only when there are no other recommendations, the
     * app is installed on the device, and no copy of it exists in uid 0.
     */
    private void getWxData(Context context) {
        if (recommApps.size() == 0 && AppUtils.isAppInstalled(context, "com.tencent.mm")) {
            ArrayList<GaltenorAppInfo> list = InitialData.getInstance(context).getAppList(-1, 0);
            int index = 0;
            int found;
            // found becomes 1 at the first uid-0 entry with the package, or 0 after the whole
            // list.
            while (true) {
                if (index >= list.size()) {
                    found = 0;
                    break;
                }
                if (list.get(index).getAppPackageName().equals("com.tencent.mm")) {
                    found = 1;
                    break;
                }
                index++;
            }
            if (found == 0) {
                // The item's id is the hash of a fixed label followed by the package, built like
                // the ids in getRecomData.
                AppItem wxApp = new AppItem("" + "\u5fae\u4fe1com.tencent.mm".hashCode(), null, "0", "\u5fae\u4fe1", "com.tencent.mm",
                        5, 1, 0, 1);
                if (wxApp.apkPath == null) {
                    wxApp.apkPath = AppUtils.getInstance().getApkPath(wxApp.packageName);
                }
                if (TextUtils.isEmpty(wxApp.iconUrl)) {
                    // Without an icon URL, the icon is taken from the game_res/3rd/icon folder
                    // under VersionManager's base path.
                    wxApp.iconUrl = VersionManager.getInstance().getBasePath() + "game_res/3rd/icon/" + wxApp.packageName + ".png";
                }
                // The installed app supplies the icon and the version code; if the lookup fails,
                // both stay unset.
                if (wxApp.iconDrawable == null) {
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(wxApp.packageName, 0);
                        if (packageInfo != null) {
                            packageInfo.applicationInfo.loadLabel(packageManager).toString();
                            String packageName = packageInfo.packageName;
                            String versionName = packageInfo.versionName;
                            int versionCode = packageInfo.versionCode;
                            Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                            wxApp.versionCode = "" + versionCode;
                            wxApp.iconDrawable = drawable;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                DebugLog.d("OuterGridView", "getWxData: game = " + wxApp);
                recommApps.add(wxApp);
            }
            return;
        }
    }
    private static final String TAG = "OuterGridView";
    /**
     * Column count for the row arithmetic of animateReorder; only setGridViewNumColumns sets it.
     */
    private int columnCount;
    /**
     * Column count that getParams uses to size the square cells.
     */
    private int gridColumns = 3;
    /**
     * Entries that initData places at the front of appList; getRecomData fills it with the
     * recommendations.
     */
    private ArrayList<GaltenorAppInfo> extraAppList = new ArrayList<>();
    /**
     * Activity icons appended at the end of appList; filterAppsByType fills it. isPositionMovable
     * and getView treat these trailing entries separately.
     */
    private ArrayList<GaltenorAppInfo> extraAppList2 = new ArrayList<>();
    /**
     * Despite its name, true while the clean tile built by createWeChatCleanIconInfo is in
     * appList.
     */
    private boolean dataMoveAtThird = false;
    /**
     * The shared recommendation list of AppShortcutGridAdapter, taken again on each initData;
     * getRecomView and the recommendation clicks index into it.
     */
    public static List<AppItem> recommendList = new ArrayList<>();
    /**
     * True when the display style is 21; appList then also carries uid -1 entries for the apps
     * installed on the device.
     */
    private boolean isSwipeStyle;

    /**
     * Rebuilds adapterList, groupedApps and appList from storage. appList ends up as: fixed tiles,
     * then the recommended entries and app copies in the saved order, then extraAppList2 and
     * finally the add tile. refreshList(true) and onGroupSelected call it on the main thread.
     */
    private void initData() {
        recommendList = AppShortcutGridAdapter.recommNum;

        if (recommendList != null && recommendList.size() == 0) {
            //如果没有推荐应用了，清空额外的应用
            extraAppList.clear();
        }

        isSwipeStyle = GlobalConfigManager.getDisplayStyle(context) == 21;

        try {
            // The tile flags are reset because appList is rebuilt empty. Each show or set call
            // below inserts its tile only when its flag changes, so resetting them makes every
            // wanted tile get added afresh.
            showPrivacySpace = false;
            showMultiIcon = false;
            hasHeader = false;
            dataMoveAtThird = false;

            // Read before renumberFolders, so the branch below knows whether a folder file already
            // existed.
            boolean folderFile = FolderInfoManager.getInstance().hasFolderFile(context);
            //更新排序
            FolderInfoManager.getInstance().renumberFolders(context);
            //先获取本地配置文件的文件夹
            adapterList = (ArrayList<FolderInfo>) FolderInfoManager.getInstance().loadSortedFolders(context);

            groupedApps.clear();
            appList.clear();
            if (folderFile) {
                //已有文件夹的配置文件
                int displayLength = PlatSdk.loadMaxUid(context);
                //增加额外的应用
                if (extraAppList.size() > 0) {
                    appList.addAll(extraAppList);
                }
                for (int uid = 0; uid < (displayLength + 1); uid++) {
                    ArrayList<GaltenorAppInfo> listNeedDisplay = InitialData.getInstance(context).getAppList(-1, uid);
                    if (listNeedDisplay.size() > 0) {
                        groupedApps.put(uid, listNeedDisplay);
                        appList.addAll(listNeedDisplay);
                    }
                }

                //比较数据是否有区别，若真，重新设置adapterList
                boolean appListChanged = hasAppListChanged();
                if (appListChanged) {
                    // syncFolders brings the stored folders in line with the uids that have apps.
                    adapterList = (ArrayList<FolderInfo>) FolderInfoManager.getInstance().syncFolders(context, adapterList, groupedApps);
                }
            } else {
                //重新收集数据，并根据文件夹个数重排顺序
                adapterList.clear();
                groupedApps.clear();
                appList.clear();
                int displayLength = PlatSdk.loadMaxUid(context);
                //增加额外的应用
                if (extraAppList.size() > 0) {
                    appList.addAll(extraAppList);
                }
                // With no uid at all, adapterList stays empty and nothing is written.
                if (displayLength >= 0) {
                    for (int uid = 0; uid <= displayLength; uid++) {
                        ArrayList<GaltenorAppInfo> listNeedDisplay = InitialData.getInstance(context).getAppList(-1, uid);
                        if (listNeedDisplay.size() > 0) {
                            groupedApps.put(uid, listNeedDisplay);
                            appList.addAll(listNeedDisplay);

                            // Folder names are numbered from 1, so uid 0 takes the name for 1.
                            String folderName = FolderNames.getFolderName(context, uid + 1);
                            FolderInfo folderInfo = new FolderInfo(uid, folderName, uid);
                            adapterList.add(folderInfo);
                        }
                    }

                    if (adapterList.size() > 0) {
                        FolderInfoManager.getInstance().writeFolders(context, adapterList);
                    }
                }
            }



            // In swipe style, entries for the apps installed on the device go before all others.
            if (isSwipeStyle) {
                addLocalApps();
            }

            //根据之前的保存的文件排序
            sortAppsBySavedOrder();

            //隐私空间需要将icon显示
            int privacySpace = SpAesUtil.getInstance().getPrivateToggle(context);
            //开关为-1且当前是VIP时按打开处理
            if (privacySpace == -1 && VipManager.isVipWithRefresh(context)) {
                privacySpace = 1;
            }
            if (privacySpace > 0) {
                this.setPrivacySpaceShown(true);
            }

            //分身的开关
            int multiIconOpen = SpAesUtilExt.getExtInstance().getMultiIconOpen(context);
            if (multiIconOpen > 0) {
                this.setMultiIconShown(true);
            }

            //数据移动的开关
            int dataMoveIconOpen = SpAesUtil.getInstance().getDataMove(context);
            DebugLog.log(TAG, "initData: dataMoveIconOpen = " + dataMoveIconOpen);
            if (dataMoveIconOpen > 0) {
                // needUpdateData is false here, because refreshList redraws once after initData
                // returns.
                this.showDataMoveIcon(true, false);
            }

            //微信专清图标
            if (AppUtils.needWeChatCleanIcon(context)) {
                // The clean tile goes after the privacy-space, data-move and multi tiles;
                // refreshAdapter is false for the same reason as above.
                this.setWeChatCleanIconShown(true, false);
                if (context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    MainFragment mainFragment = (MainFragment) mainActivity.getMainFragment();
                    // The statistics event is sent once per time the fragment raises
                    // mIsPagerActive, which is cleared here.
                    if (mainFragment.mIsPagerActive) {
                        mainFragment.mIsPagerActive = false;
                        StatisticsManager2.getInstance().createEvent()
                                .setStatName("\u5fae\u4fe1\u4e13\u6e05icon\u5c55\u793a").setCode(74000)
                                .setCount(1)
                                .build().send(context);
                    }
                }
            }


            //保证想要出现的软件，都要被收集
            if (appList != null && extraAppList2 != null) {
                appList.addAll(extraAppList2);
            }
            //添加应用的图标
            appList.add(createAddIconInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The usual refresh: with isInitData the lists are first rebuilt from storage, otherwise only
     * the views are redrawn from the lists as they stand, so an open folder preview survives.
     */
    public void refreshList(boolean isInitData) {
        DebugLog.log(TAG, "refreshList: isInitData = " + isInitData);
        if (isInitData) {
            initData();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Position of an app in the current mode: in mode 1 the folder whose uid matches (packageName
     * is not used there), in mode 0 the entry matching both package and uid. Returns -1 when
     * nothing matches.
     */
    public int getAppIndexFromList(String packageName, int uid) {
        DebugLog.log(TAG, "getAppIndexFromList: " + packageName + ", " + uid);
        int index = -1;
        if (displayMode == 1) {
            if (adapterList != null && !adapterList.isEmpty()) {
                DebugLog.log(TAG, "getAppIndexFromList: sequenceList size = " + adapterList.size());
                for (int i = 0; i < adapterList.size(); i++) {
                    if (adapterList.get(i).getUid() == uid) {
                        index = i;
                        DebugLog.log(TAG, "getAppIndexFromList: TYPE_ADD = " + index);
                        return index;
                    }
                }
            }
        } else {
            if (appList != null && !appList.isEmpty()) {
                for (int i = 0; i < appList.size(); i++) {
                    GaltenorAppInfo info = appList.get(i);
                    if (TextUtils.equals(info.getAppPackageName(), packageName)
                            && uid == info.getUid()) {
                        index = i;
                        DebugLog.log(TAG, "getAppIndexFromList: TYPE_TILED = " + index);
                        return index;
                    }
                }
            }
        }
        DebugLog.log(TAG, "getAppIndexFromList: " + index);
        return index;
    }

    public void setmDrawOverListener(ViewClickCallback dragListener) {
        this.dragListener = dragListener;
    }

    public void setForceStop(boolean cancelOnMove) {
        this.cancelOnMove = cancelOnMove;
    }

    public GridAdapter getCustomAdapter() {
        return adapter;
    }

    /**
     * Ignored for a null or empty array, and while there is no adapter.
     */
    public void setmDatas(SparseArray<List<GaltenorAppInfo>> mDatas) {
        if (mDatas == null || mDatas.size() == 0) {
            return;
        }

        if (adapter != null) {
            this.groupedApps = mDatas;
            adapter.notifyDataSetChanged();
            invalidate();
        }
    }

    public SparseArray<List<GaltenorAppInfo>> getAppArray() {
        return groupedApps;
    }

    public ArrayList<FolderInfo> getSequenceList() {
        return adapterList;
    }

    /**
     * The list must be an ArrayList, since it is cast to one.
     */
    public void setSequenceList(List<FolderInfo> list) {
        this.adapterList = (ArrayList<FolderInfo>) list;
    }

    /**
     * 设置列数
     *
     * @param columns
     */
    public void setGridViewNumColumns(int columns) {
        // Sets both column fields, so the cell size (gridColumns) and the drag row arithmetic
        // (columnCount) match the grid's columns.
        this.gridColumns = columns;
        this.columnCount = columns;
        setNumColumns(columns);
        invalidate();
    }

    /**
     * Measures against a near-unbounded AT_MOST height, so the grid takes the full height of all
     * its rows and never scrolls by itself; the outer scroll view does the scrolling.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //重新计算高度，覆盖super中的测量
        int expandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * Draws light divider lines over the cells after they are drawn, then calls the one-shot draw
     * callback if one is set.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Despite its name, this is the number of columns.
        int columnWidth = getNumColumns();
        int line = (int) Math.ceil((float) getChildCount() / columnWidth);
        int childCount = getChildCount();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(strokeWidth);
        // 0xfff2f2f2 is an opaque light grey.
        gridPaint.setColor(0xfff2f2f2);
        for (int i = 0; i < childCount; i++) {
            View cellView = getChildAt(i);
            if (cellView != null) {
                // A cell at the end of a row gets only its bottom line.
                if ((i + 1) % columnWidth == 0) {//最后一列画横线
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                } else if ((i + 1) % columnWidth < columnWidth) { //其他列画横线和右侧竖线
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                    canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), gridPaint);
                }
            }
        }

        //判断每一个有效的格子
        for (int i = 0; i < childCount; i++) {
            View cellView = getChildAt(i);
            if (cellView != null) {
                if ((i + 1) % columnWidth == 0) {//每一行的最后一个，只画下面
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                } else if ((i + 1) > (childCount - childCount % columnWidth)) {//如果是最后一行，只画右边的线
                    canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), gridPaint);
                } else {//其他格子还是都画

                    canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), gridPaint);
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                }
            }
        }

        int ostRows = childCount % columnWidth;//最后一行剩余的item数

        // Empty slots of a partial last row get vertical lines at the last cell's right edge and
        // at further cell widths to its right. With 7 cells in 3 columns the remainder is 1, so
        // two lines are drawn: at right + 0 and at right + one cell width.
        if (ostRows != 0) {
            for (int i = 0; i < columnWidth - ostRows; i++) {
                View cellView = getChildAt(childCount - 1);
                if (cellView != null) { //最后一行的空格子补画竖线
                    canvas.drawLine(cellView.getRight() + (cellView.getWidth() * i), cellView.getTop(), cellView.getRight() + (cellView.getWidth() * i), cellView.getBottom(), gridPaint);
                }
            }
        }
        // The callback runs after the lines, so it sees the grid as drawn.
        if (dragListener != null) {
            dragListener.onViewClick(this);
        }
    }

    /**
     * Ends the folder preview. Each folder except nextUid and the fixed-tile uids gets status 0,
     * and its uid is returned. If the reset included the last folder and InitialData has no apps
     * for its uid, that folder is dropped. For folders 0, 1, 2 and nextUid 1 the result is [0, 2],
     * and folder 2 goes if its space is empty.
     */
    public List<Integer> removePreview(int nextUid) {
        DebugLog.log(TAG, "removePreview: uid = " + nextUid);
        List<Integer> list = new ArrayList<>();
        FolderInfo lastFolder = null;
        for (int i = 0; i < adapterList.size(); i++) {
            FolderInfo folderInfo = adapterList.get(i);
            int uid = folderInfo.getUid();
            if (uid != nextUid && uid != -2147483647
                    && uid != -2147483645 &&
                    uid != -2147483644 && uid != -2147483643 &&
                    uid != -2147483641) {
                folderInfo.setStatus(0);
                list.add(uid);
                if (i == adapterList.size() - 1) {
                    lastFolder = folderInfo;
                }
            } else if (currentApp != null) {
                currentApp.setPreToList(false);
            }
        }
        currentApp = null;
        if (lastFolder != null) {
            int lastUid = lastFolder.getUid();
            DebugLog.log(TAG, "removePreview: lastUid = " + lastUid);
            ArrayList<GaltenorAppInfo> list1 = InitialData.getInstance(context).getAppList(-1, lastUid);
            if (list1 == null || list1.size() == 0) {
                adapterList.remove(lastFolder);
            }
        }
        // AppConfig.flag is set while a preview waits for a choice and cleared here.
        AppConfig.flag = false;
        return list;
    }

    /**
     * Closes the folder preview: resets every folder, switches back to mode 0 with a full rebuild,
     * then removes the reset uids from adapterList and redraws.
     */
    public void clearPreview() {
        outerStatus = 0;
        List<Integer> list = removePreview(-1);
        setPositionAnimated(0, true);
        if (list != null && list.size() > 0) {
            for (Integer uid : list) {
                removeCell(uid);
            }
        }
    }

    public int addPreview(GaltenorAppInfo appInfo, int nextUid) {
        return addPreview(appInfo, nextUid, false);
    }

    /**
     * 获取“是否为第三方应用的标识”的包名，用于确定是否应标识应用
     *
     * @param packageName
     */
    private boolean isIdentifiedApp(String packageName) {
        String idAppPkgName = PrefsHelper.getString(context, "identify_app_info"
                , "identify_app_pkg", "");

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(idAppPkgName)) {
            return VersionManager.getInstance().isFakeDeviceApp(context, packageName);
        }

        String[] split = idAppPkgName.split(",");
        if (split == null) {
            return VersionManager.getInstance().isFakeDeviceApp(context, packageName);
        }

        for (int i = 0; i < split.length; i++) {
            if (packageName.contains(split[i])) {
                return true;
            }
        }
        return VersionManager.getInstance().isFakeDeviceApp(context, packageName);
    }

    /**
     * 添加预览逻辑
     */
    public int addPreview(final GaltenorAppInfo appInfo, int nextUid, final boolean addOne) {
        DebugLog.log(TAG, "addPreview: nexUid = " + nextUid + ", addOne = " + addOne
                + ", infoUid = " + appInfo.getUid() + ", appInfo = " + appInfo);
        // Only the mode changes here; the redraw comes later through the adapter and message 12.
        setPosition(1);
        currentApp = appInfo;
        String folderName = FolderNames.getFolderName(context, nextUid + 1);
        FolderInfo firstFolder = null;
        // Makes sure a folder named for nextUid exists; firstFolder is non-null only when it was
        // created here.
        if (adapterList.size() > 0) {
            ArrayList<String> nameList = new ArrayList<>();
            for (int i = 0; i < adapterList.size(); i++) {
                nameList.add(adapterList.get(i).getName());
            }
            boolean contains = nameList.contains(folderName);
            DebugLog.log(TAG, "addPreview: contains = " + contains);
            if (!contains) {
                firstFolder = new FolderInfo(nextUid, folderName, adapterList.size());
                adapterList.add(firstFolder);
            }
        } else {
            firstFolder = new FolderInfo(nextUid, folderName, adapterList.size());
            adapterList.add(firstFolder);
        }

        List<GaltenorAppInfo> allApps = InitialData.getInstance(context).getAppList(1);
        int length = adapterList.size();
        DebugLog.log(TAG, "addPreview: length = " + length);

        //不是VIP的话，所有的都放在一个文件夹里面
        if (!VipManager.isVipWithRefresh(context) && length > 1) {
            // Without VIP a single pass is made and the app always goes to uid 0.
            length = 1;
            nextUid = 0;
        }
        DebugLog.log(TAG, "addPreview: length = " + length);
        // The ext_app_info switch; only while it is 1 can identified apps be refused below.
        boolean enabled = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1) == 1;

        DebugLog.log(TAG, "addPreview: length = " + length + ", size = " + adapterList.size() + ", enabled = " + enabled);
        int preAddCount = 0;
        // With VIP each folder of adapterList is checked in order; without it only the uid-0
        // folder, which is created when missing.
        for (int i = 0; i < length; i++) {
            FolderInfo folderInfo = null;
            if (!VipManager.isVipWithRefresh(context)) {
                for (int j = 0; j < adapterList.size(); j++) {
                    if (adapterList.get(j).getUid() == 0) {
                        folderInfo = adapterList.get(j);
                        break;
                    }
                }
                if (folderInfo == null) {
                    folderName = FolderNames.getFolderName(context, 1);
                    folderInfo = new FolderInfo(nextUid, folderName, adapterList.size());
                    adapterList.add(folderInfo);
                }
            } else {
                folderInfo = adapterList.get(i);
            }

            if (folderInfo == null) {
                return 0;
            }
            int uid = folderInfo.getUid();
            // A folder with no group gets an empty list stored under nextUid, so the app can be
            // added there below.
            List<GaltenorAppInfo> tmpApps = groupedApps.get(uid, null);
            if (tmpApps == null) {
                tmpApps = new ArrayList<>();
                groupedApps.put(nextUid, tmpApps);
            }
            // isAdd means the app is refused for this folder.
            boolean isAdd = false;
            for (GaltenorAppInfo tmpApp : tmpApps) {
                String pkg1 = tmpApp.getAppPackageName();
                String pkg2 = appInfo.getAppPackageName();
                // For a uid-0 entry the app is refused when allApps already holds its package;
                // with addOne, only when that entry's uid differs from nextUid.
                if (tmpApp.getUid() == 0) {
                    for (GaltenorAppInfo app : allApps) {
                        if (app.getAppPackageName().equals(pkg2)) {
                            if (!addOne) {
                                isAdd = true;
                                break;
                            } else {
                                if (addOne && tmpApp.getUid() != nextUid) {
                                    isAdd = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isAdd) {
                        break;
                    }
                }
                if ((!addOne && pkg1.equals(pkg2)) //非开关全局打开或关闭逻辑，重复应用不添加，跳出循环
                        || (addOne && pkg1.equals(pkg2) && tmpApp.getUid() != nextUid)) {//开关全局打开或关闭逻辑，uid不同的重复应用不添加，跳出循环
                    isAdd = true;
                    break;
                }
                //开关打开且当前是需要标识的应用时，不可以被添加
                boolean isFakeDevice = VersionManager.getInstance().isFakeDeviceApp(context, pkg2);
                // An identified app that is not a fake-device app is refused while the switch is
                // on, when the folder holds an unprotected copy above uid 0 or a uid-0 copy for
                // which checkVip passes.
                if (isIdentifiedApp(pkg2) && !isFakeDevice
                        && enabled && (!tmpApp.getSafe() && tmpApp.getUid() > 0 ||
                        (tmpApp.getUid() == 0 && VipManager.checkVip(context, true)))) {
                    isAdd = true;
                    break;
                }
                DebugLog.log(TAG, "addPreview: info=" + tmpApp);
                if (!TextUtils.isEmpty(tmpApp.getBelongFfhPkg())) {
                    //若所属的多开应用已过期，则不可添加
                    boolean multiOverdue = MultiPayUtil.isMultiOverdue(context, tmpApp.getBelongFfhPkg());
                    if (multiOverdue) {
                        isAdd = true;
                    }
                }
            }

            // An allowed folder gets status 1 and a refused one 2; the last folder checked decides
            // outerStatus.
            if (!isAdd) {
                if (!addOne || preAddCount == 0) {
                    preAddCount++;//单次添加时只计数一次
                }
                folderInfo.setStatus(1);
                outerStatus = 1;
            } else {
                folderInfo.setStatus(2);
                outerStatus = 2;
            }
        }
        DebugLog.log(TAG, "addPreview: preAddCount = " + preAddCount + ", outerStatus = " + outerStatus);
        // One allowed folder: the app is added directly and the preview closes.
        if (preAddCount == 1) {
            if (adapterList != null && adapterList.size() > 0) {
                // The folder that still carries the default name is renamed after the app.
                for (int i = 0; i < adapterList.size(); i++) {
                    String name = adapterList.get(i).getName();
                    if (TextUtils.equals(name, folderName)) {
                        DebugLog.log(TAG, "addPreview: name1 = " + name);
                        adapterList.get(i).setName(appInfo.getAppName());
                        break;
                    }
                }
            }
            //添加应用之前先将所有额外的应用全部移除
            if (extraAppList2 != null && extraAppList2.size() > 0) {
                for (int i = 0; i < extraAppList2.size(); i++) {
                    appList.remove(extraAppList2.get(i));
                }
            }
            // In swipe style the package also needs a uid -1 entry if none exists yet.
            if (isSwipeStyle) {
                addAppIfAbsent(appInfo);
            }
            appList.add(appInfo);

            //重新把额外的应用加入
            if (extraAppList2 != null && extraAppList2.size() > 0) {
                appList.addAll(extraAppList2);
            }
            // The uid is set only now, so the refusal checks above saw the app's old uid.
            appInfo.setUid(nextUid);
            if (firstFolder != null) {
                firstFolder.setStatus(0);
            }
            outerStatus = 0;
            DebugLog.log(TAG, "addPreview: nextUid = " + nextUid);
            // groupedApps may hold no list under nextUid; the app is then not added to any group
            // here.
            List<GaltenorAppInfo> tmpApps = groupedApps.get(nextUid);
            if (tmpApps != null) {
                tmpApps.add(appInfo);
            }
            removePreview(nextUid);

            // After the next draw, clicks the cell of the new entry: the last child, or for a
            // non-VIP user whose uid 0 holds more than one app the first child. With addOne it
            // first scrolls to the last folder.
            setmDrawOverListener(new ViewClickCallback() {
                @Override
                public void onViewClick(View view) {
                    logDebug("onDrawOver......");
                    setmDrawOverListener(null);
                    // State 3 makes folder taps show a toast until onVmAdded resets it.
                    outerStatus = 3;
                    GridView gridView = (GridView) view;
                    int childCount = gridView.getChildCount();
                    View lastView;

                    if (!VipManager.isVipWithRefresh(context) && childCount > 1) {
                        ArrayList<GaltenorAppInfo> list = InitialData.getInstance(context).getAppList(-1, 0);
                        if (list == null || list.size() == 1) {
                            lastView = gridView.getChildAt(gridView.getChildCount() - 1);
                        } else {
                            lastView = gridView.getChildAt(0);
                        }
                    } else {
                        lastView = gridView.getChildAt(gridView.getChildCount() - 1);
                    }
                    if (lastView != null) {
                        Object tag = lastView.getTag();
                        if (tag != null && tag instanceof CompactViewHolder) {
                            CompactViewHolder holder = (CompactViewHolder) tag;
                            if (addOne) {
                                checkNeedScroll(1, groupedApps.size(), true);
                            }
                            handleItemClick(holder.itemLayout);
                        }
                        if (tag != null && tag instanceof AppViewHolder) {
                            AppViewHolder holder = (AppViewHolder) tag;
                            if (addOne) {
                                checkNeedScroll(1, groupedApps.size(), true);
                            }
                            handleItemClick(holder.clickArea);
                        }
                    }
                }
            });
            adapter.notifyDataSetChanged();

            // Message 12 redraws without a rebuild and scrolls to folder position arg2 =
            // groupedApps.size(), which checkNeedScroll clamps to the last folder. Removing
            // pending ones first keeps a single refresh queued.
            if (!addOne) {
                Message message = messageHandler.obtainMessage(12);
                message.arg1 = 1;
                message.arg2 = groupedApps.size();
                messageHandler.removeMessages(12);
                messageHandler.sendMessage(message);
            }

            if (minifyCallback != null) {
                minifyCallback.onPreviewAdded(appInfo);
            }
        } else {
            outerStatus = 1;
            AppConfig.flag = true;
            adapter.notifyDataSetChanged();
            Message message = messageHandler.obtainMessage(12);
            message.arg1 = 1;
            message.arg2 = groupedApps.size();
            messageHandler.removeMessages(12);
            messageHandler.sendMessage(message);
        }
        // installApp reloads the fragment for any count other than 1.
        return preAddCount;
    }

    public void setMinifyCallback(MinifyCallback minifyCallback) {
        this.minifyCallback = minifyCallback;
    }

    //============================ 图标开关 ================================

    /**
     * 设置是否显示数据移动图标
     */
    public void showDataMoveIcon(boolean isShowMultiIcon, boolean needUpdateData) {
        DebugLog.log(TAG, "showDataMoveIcon: " + hasHeader + "  isShowMultiIcon   " + isShowMultiIcon);
        if (isShowMultiIcon != hasHeader) {
            hasHeader = isShowMultiIcon;
            if (hasHeader) {
                GaltenorAppInfo info = createDataMoveIconInfo();
                addDataMoveIconToMemory(info);
            } else {
                removeDataMoveIconFromMemory();
            }

            if (needUpdateData) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void showDataMoveIcon(boolean isShowMultiIcon) {
        DebugLog.log(TAG, "showDataMoveIcon: " + isShowMultiIcon);
        showDataMoveIcon(isShowMultiIcon, true);
    }

    /**
     * Removes the tile only if it is at the index where addDataMoveIconToMemory puts it.
     */
    private void removeDataMoveIconFromMemory() {
        DebugLog.log(TAG, "removeDataMoveIconFromMemory: ");
        if (appList != null && appList.size() > 0) {
            if (showPrivacySpace) {
                if (appList != null && appList.size() > 1 && appList.get(1).getUid() == -2147483644) {
                    appList.remove(1);
                }
            } else {
                if (appList.get(0).getUid() == -2147483644) {
                    appList.remove(0);
                }
            }
        }
    }
    /**
     * Popup menu shown on a long press of an app copy's cell.
     */
    CustomPopupWindow actionMenu;//额外添加的info列表
    /**
     * Fragment set by setFragment; used for install-path queries, reloads and the back-intercept
     * app.
     */
    public MainFragment dragHelper;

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
     * Adds or removes the multi tile when show differs from the current flag. With the ext-app
     * feature on, the tile is added only when a package is configured and its switch is 1.
     * refreshAdapter redraws after a change.
     */
    public void updateMultiIcon(boolean show, boolean refreshAdapter) {
        DebugLog.log("OuterGridView", showMultiIcon + "  isShowMultiIcon   " + show);
        if (show != showMultiIcon) {
            this.showMultiIcon = show;
            if (show) {
                if (GlobalConfigManager.isExtAppInfoEnabled(context)) {
                    String multiId = PrefsHelper.getStringPref(context, "ext_app_info", "pkg", "");
                    int showMultiFlag = PrefsHelper.getIntPref(context, "ext_app_info", "switch", -1);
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

    private void removeMultiIconFromMemory() {
        DebugLog.log("OuterGridView", "removeMultiIconFromMemory: ");
        // The tile is looked for after the tiles in front of it: index 2 with both the privacy and
        // data-move tiles, 1 with one of them, 0 with none; it is removed only if it is there.
        if (appList != null && appList.size() > 0) {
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
     * Puts the multi tile after the privacy and data-move tiles: index 2 with both, 1 with one, 0
     * with none.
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
     * Adds or removes the privacy tile at index 0 when the value changes, then redraws.
     */
    public void setPrivacySpaceShown(boolean shown) {
        DebugLog.log("dbg", showPrivacySpace + "  isShowPrivacySpace   " + shown);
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

    private void removeWeChatCleanIconFromMemory() {
        DebugLog.log("OuterGridView", "removeWeChatCleanIconFromMemory: ");
        if (appList != null && appList.size() > 0) {
            for (GaltenorAppInfo info : appList) {
                if (info.getUid() == -2147483643) {
                    // The loop ends right after the removal, so the list's iterator is not
                    // advanced after the change.
                    appList.remove(info);
                    break;
                }
            }
        }
    }

    /**
     * Index after the privacy, data-move and multi tiles; with all three shown the tile goes to
     * index 3.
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
     * The same index that addWeChatCleanIconToMemory uses, or -1 while the tile is not shown.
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

        if (dataMoveAtThird) {
            return pos;
        } else {
            return -1;
        }
    }

    /**
     * Puts, before all of appList, one uid -1 entry per distinct package installed on the device,
     * with the system label and icon. For entries a/0, a/1 and b/0 where only a is installed, the
     * list becomes [a/-1, a/0, a/1, b/0].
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
     * Used when an app is added in swipe style, so its package gets a uid -1 entry if appList has
     * none.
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
            GaltenorAppInfo localInfo = getLocalInfoFromInfo(info);
            // getLocalInfoFromInfo may return null. If it does, null is added as it stands.
            appList.add(localInfo);
        }
    }

    //启动第三方应用
    void startLocalApp(String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
            StatisticsManager2.getInstance().getBuilder().setEventId(118).setValue(1).build().send(context);
        } catch (Exception e) {
            Log.e("OuterGridView", "startLocalApp", e);
        }
    }

    /**
     * Stores the filtered extras, then rebuilds; initData appends extraAppList2 again after
     * clearing appList.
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

        if (extraAppList2 != null){
            extraAppList2.clear();
            extraAppList2.addAll(rlList);
        } else {
            extraAppList2 = rlList;
        }
    }

    /**
     * Builds the data-move tile with uid -2147483644, the value the data-move checks compare with.
     */
    private GaltenorAppInfo createDataMoveIconInfo() {
        String name = context.getResources().getString(R.string.data_move_title);
        Drawable icon = FlavorUtil.getFlavorDrawable(context, "data_move_icon_02");
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.data_move_icon_02_blue),
                "", "1", "6", "1", 0L);
        info.setUid(-2147483644);
        DebugLog.log("OuterGridView", "createDataMoveIconInfo: info = " + info);
        return info;
    }

    /**
     * Builds the multi tile with uid -2147483645.
     */
    private GaltenorAppInfo createMultiIconInfo() {
        String name = context.getResources().getString(R.string.multi_engin_name);
        Drawable icon = context.getResources().getDrawable(R.drawable.multi_icon);
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon,
                String.valueOf(R.drawable.multi_icon), "", "1", "6", "1", 0L);
        info.setUid(-2147483645);
        return info;
    }

    /**
     * Builds the privacy-space tile with uid -2147483647, the value every privacy check compares
     * with.
     */
    private GaltenorAppInfo createPrivacySpaceIconInfo() {
        String name = context.getResources().getString(R.string.priv_sz);
        Drawable icon = context.getResources().getDrawable(R.drawable.icn_sz);
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.icn_sz), "", "1", "6", "1", 0L);
        info.setUid(-2147483647);
        return info;
    }

    /**
     * Builds the clean tile with uid -2147483643.
     */
    private GaltenorAppInfo createWeChatCleanIconInfo() {
        String name = context.getResources().getString(R.string.wechat_clean_title);
        Drawable icon = FlavorUtil.getFlavorDrawable(context, "icon_wechat_clean1");
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.icon_wechat_clean1), "", "1", "6", "1", 0L);
        info.setUid(-2147483643);
        DebugLog.log("OuterGridView", "createWeChatCleanIconInfo: info = " + info);
        return info;
    }

    /**
     * Builds the add tile with uid -2147483641; initData always appends it last.
     */
    private GaltenorAppInfo createAddIconInfo() {
        String name = context.getResources().getString(R.string.add_common);
        Drawable icon = context.getResources().getDrawable(R.drawable.button_add);
        Bitmap rlIcon = AppUtils.renderDrawable(icon);
        GaltenorAppInfo info = new GaltenorAppInfo(context, packageName, name, rlIcon, String.valueOf(R.drawable.button_add), "", "1", "6", "1", 0L);
        info.setUid(-2147483641);
        return info;
    }

    /**
     * Starts an app copy after several gates. It first decides whether the copy needs the arm64
     * helper; such apps need the plugin installed, may be offered a plugin update, and may get a
     * permission reminder. A forced app update shows its dialog and resumes on cancel; otherwise
     * checkUpdateAndLaunch runs on the computation pool.
     */
    @Override
    public void launchApp(final GaltenorAppInfo info, final View v) {
        boolean ralArm64 = resolveArm64Support(info);
        DebugLog.log("OuterGridView", "launchApp: ralArm64 = " + ralArm64);
        info.setRalArm64(ralArm64);
        // The shared flag is also set for custom multi copies.
        AppConfig.ralArm64 = ralArm64 || VersionManager.getInstance().isCustomMulti(context, info.getAppPackageName(), info.getUid());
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
                        // Cancelling the plugin update goes on with the permission reminder and
                        // then the launch.
                        boolean interrupt = checkPermissionBeforeLaunch(info, v, ralArm64);
                        if (!interrupt) {
                            launchAppAfterChecks(info, v, ralArm64);
                        }
                    }
                });
                return;
            } else {
                // When the reminder shows, the launch continues from its confirm button instead.
                boolean interrupt = checkPermissionBeforeLaunch(info, v, ralArm64);
                if (interrupt) {
                    return;
                }
            }
        }
        final AppUpdateInfo upl = UpdateChecker.getInstance(context).getServerConfig();
        DebugLog.log("OuterGridView", "queueIdle: upl = " + upl);
        final UpdateChecker instance = UpdateChecker.getInstance(context);
        // The forced-update dialog appears only for a newer server version not yet checked; its
        // cancel resumes the launch on the pool.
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
                    ToastUtil.showToast(context, R.string.dialog_loading);
                }
            });
            instance.parseServerConfig(context, true);
            // The server config is cleared after use, so the next launch reads it again.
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
     * Shows the start-assistant permission dialog unless the user chose not to be reminded.
     * Returns true when the dialog was shown, which stops the caller; confirming launches through
     * launchAppAfterChecks.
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
     * An app imported from the SD card is judged from its last inner APK when that file exists;
     * other apps ask Arm64Utils whether they need the arm64 install.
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

    /**
     * Runs on a pool thread. After the inner APK update check, a protected copy asks the fragment
     * for its install path; when the path lies outside the copy's expected directory, or no answer
     * comes, the copy is stopped and the launch window started. Either way launchAppAfterChecks
     * follows on the main thread. Other copies go through InstallHandler and a repair check first.
     */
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
                        public void onBundleResult(final Bundle bundle, String method) {
                            DebugLog.log("OuterGridView", "callResult: " + bundle + ", " + method);
                            ThreadPoolManager.executeSerialThenComputation(new Runnable() {
                                @Override
                                public void run() {
                                    if (bundle != null) {
                                        // The bundle keys are built from package and uid.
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
                                    // Result type 1001 shows the install dialog with the status
                                    // text.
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
                                public void onReady() {
                                    DebugLog.log("OuterGridView", "handleLaunch: ");
                                    // When a repair is needed the launch waits for its completion
                                    // callback; otherwise it goes on at once.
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
     * Last step of a launch, only for an activity context; the work lives in the callback passed
     * to HwPowerDialogUtil. In that callback a locked app opens the lock screen; otherwise a
     * speed-mode prompt, a multi dialog or nothing comes first, then the launch window and
     * startApp run on the serial pool.
     */
    private void launchAppAfterChecks(final GaltenorAppInfo info, final View v, final boolean arm64) {
        final boolean ralArm64 = arm64;
        DebugLog.log("OuterGridView", "forStartApp: " + ralArm64 + ", " + info);
        if (context instanceof Activity) {
            HwPowerDialogUtil.Callback callback = new HwPowerDialogUtil.Callback() {
                @Override
                public void onDone() {
                    if (LockAppManager.getInstance().isAppLocked(context, info)) {
                        // The lock screen opens through action show_lock_app, limited to this
                        // package, with the copy's path, package, icon path, uid and both arm64
                        // flags.
                        Intent intent = new Intent("show_lock_app");
                        if (Build.VERSION.SDK_INT >= 4) {
                            intent.setPackage(context.getPackageName());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("path", info.getPath());
                        bundle.putString("packageName", info.getAppPackageName());
                        bundle.putString("iconPath", info.getIconPath());
                        bundle.putInt("uid", info.getUid());
                        bundle.putBoolean("arm64", info.isArm64());
                        bundle.putBoolean("ralArm64", ralArm64);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        boolean isOpenSpeedMode = sp.getBoolean("speed_mode_on", false);
                        boolean speedModeLastTime = sp.getBoolean(info.getAppPackageName() + "_never_remind", false);
                        // The speed-mode prompt is shown only for non-arm64 copies while speed
                        // mode is on, not muted for this package, and checkGmsForApp passes.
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
                            // For an unprotected copy, MultiDialogHandler.startApp returning true
                            // means a dialog is up; its left button launches and its right one
                            // does nothing.
                            MultiDialogHandler mMultiDialogHandler = new MultiDialogHandler();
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
            if (HwPowerDialogUtil.needShowHwPowerDialog((Activity) context, info.getAppPackageName(), callback)) {
                return;
            }
        }
    }
    private Dialog dialogB;
    /**
     * Grid width last measured; key of layoutParamsMap and base of the cell size.
     */
    private int measuredWidth = 0;
    /**
     * While false, startAppTask saves a newly added package at position 0 of the stored order.
     */
    private boolean recommLast = false;
    /**
     * Timeout that closes the launch window; launchAppAnimation replaces it on each launch.
     */
    private Runnable longPressRunnable;

    /**
     * Shows the launch window unless the copy is already running. Custom multi copies on API 21
     * instead start TransparentCompatActivity with the anchor's screen position. Protected copies
     * never use the floating window. A timeout closes the window after 5 minutes for repairable
     * packages and after 100 seconds otherwise.
     */
    private void launchAppAnimation(final GaltenorAppInfo info, View anchor, final boolean showName, final String accountId) {
        DebugLog.debug("OuterGridView", "launchAppAnimation instance = " + AnimationSetUtil.getInstance());
        boolean runningFor = false;
        // A non-arm64 copy counts as running when PlatSdk reports it running and checkLoginSdk
        // does not hold; an arm64 copy asks Arm64Utils.
        if (!info.isArm64() && (!StartCheckUtil.getInstance().checkLoginSdk(context, info) && PlatSdk.getInstance().isRunning(context, info.getAppPackageName(), info.getUid()))) {
            runningFor = true;
        } else if (info.isArm64()) {
            if (Arm64Utils.isRunningFor(context, info.getAppPackageName(), info.getUid())) {
                runningFor = true;
            }
        }
        if (!runningFor) {
            int[] location = new int[2];
            // Without an anchor the location stays (0, 0).
            if (anchor != null) {
                anchor.getLocationOnScreen(location);
            }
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
            // Cancelling the old timeout first leaves only one pending.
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
        initData();
        if (innerCellView != null && groupId >= 0) {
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
        int dragX = p.x + dragImageView.getWidth() / 2;
        int dragY = p.y + dragImageView.getHeight() / 2;
        // The offset runs from the image centre to the target, so it is negative when the target
        // lies left of or above the centre and positive otherwise.
        translationX = x - dragX;
        translationY = y - dragY;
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
                if (dragImageView != null) {
                    dragImageView.setVisibility(View.GONE);
                }
                if (dragApp != null) {
                    MinifyRoofController.getInstance().performAction(context, OuterGridView.this, dragApp, appPosition);
                }
                stopDrag();
            }
        });
        animatorSet.start();
    }

    @Override
    public void onStateChanged(int processResult) {
        DebugLog.debug("OuterGridView", "processResult: " + processResult);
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
        switch (dragEventAction) {
            case InnerCellView.EVENT_REMOVE:
                removeInnerCell();
                break;
            case InnerCellView.EVENT_REFRESH:
                refreshList(true);
                break;
            default:
                break;
        }
    }

    /**
     * Square cell params of width / gridColumns, made once per width; a width of 1080 in 3 columns
     * gives 360 × 360. A width of 0 falls back to getWidth, then to gridHeight.
     */
    private AbsListView.LayoutParams getParams() {
        AbsListView.LayoutParams params;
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

    /**
     * Shows multi dialog type 3, which cannot be cancelled. On a type-A device, back also closes
     * it, stores app_stream_show and broadcasts the stream-ad status; the right button opens the
     * pay page. For com.tencent.mm on compat devices each action is reported under function 137.
     */
    private void showPromptDialog(final GaltenorAppInfo info) {
        MultiDialogHandler mdh = new MultiDialogHandler();
        Map<String, String> params = new HashMap<>();
        params.put("rightButton", "noDissmiss");
        dialogB = mdh.showMultiDialog(context, 3, params);
        if (null != dialogB) {
            dialogB.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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

    /**
     * Empties the shared recommendation list and stores the deleted flag, so getRecomData loads no
     * recommendations afterwards.
     */
    private void deleteRecommIcon() {
        DebugLog.debug("OuterGridView", "deleteRecommIcon: ");
        List<AppItem> recommNum = AppShortcutGridAdapter.recommNum;
        if (recommNum != null && recommNum.size() > 0) {
            recommNum.clear();
            AppShortcutGridAdapter.recommNum = recommNum;
        }
        PrefsHelper.putBoolean(context, "has_delete_recomm_mm", "has_delete_recomm_mm", true);
    }

    /**
     * Adds a package to the multi space on a new thread. With synchronizeCloise it waits for the
     * plugin: while GameUtil.isPtLoaded is false it queues itself again as message 8 after 2.5 s.
     * Apps needing arm64, other than com.tencent.mm, are handed to the helper package; the rest
     * are set up from VersionManager.getLocalPkg and report through message 6.
     */
    private void startAppTask(String packageName, final Context appContext, boolean synchronizeCloise) {
        if (synchronizeCloise) {
            StringBuilder sb = new StringBuilder();
            sb.append(appContext.getApplicationInfo().dataDir);
            sb.append("/");
            sb.append(StringArrayJoiner.getInstance().buildConstantString());
            File file = new File(sb.toString());
            if (!GameUtil.isPtLoaded()) {
                messageHandler.removeMessages(8);
                Message msg = messageHandler.obtainMessage(8);
                msg.obj = packageName;
                messageHandler.sendMessageDelayed(msg, 2500);
                return;
            }
        }

        // Only one task runs at a time.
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
                    // A lock left by an earlier run is released before a new one is taken.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "OuterGridView");
                    wakeLock.acquire();

                    boolean needToInstall = Arm64Utils.needsArm64Install(appContext, packageName) && !TextUtils.equals("com.tencent.mm", packageName);
                    AppItem appItem = null;
                    if (!needToInstall) {
                        appItem = versionManager.getLocalPkg(packageName);
                        // Success means the local package info was found.
                        success = appItem != null;
                    } else {
                        success = true;
                        Intent intent = new Intent();
                        String helperPkg = appContext.getPackageName();
                        // The helper package is this package with .b64 appended, unless the name
                        // already ends that way.
                        if (!helperPkg.endsWith(".b64")) {
                            helperPkg = helperPkg + ".b64";
                        }
                        intent.setComponent(new ComponentName(helperPkg, "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                        intent.setPackage(helperPkg);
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

                        // Marks the arm64 install as pending; setInstallingLastUseItem(false)
                        // later ends it.
                        setInstallingLastUseItem(true);
                        intent.putExtra("user", 0);
                        intent.putExtra("from", 1);
                        AppConfig.isInstallingArm64 = true;
                        final Intent finalIntent = intent;
                        // The helper activity is started from the main thread.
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
                            // Blocked apps are pre-started from the local package path.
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
                                // When the companion app is installed on the device but missing
                                // from the space, message 10 installs it 100 ms later.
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

                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }

                    String item;
                    try {
                        PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
                        // The reported item is "package/versionName" when the package is
                        // installed, else just the package.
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
                        data.putInt("arg2", isLongPressed && GameUtil.isSwipeOn() ? 1 : 0);
                        data.putString("pkg", packageName);
                        msg.setData(data);
                        // The result is delayed so the progress shows for about a second at least:
                        // work of 300 ms gets a 1000 ms delay, work over 1000 ms none.
                        messageHandler.sendMessageDelayed(msg, useTime > 1000 ? 0 : 1000);
                    }
                    GameUtil.saveLocalAppToSP(appContext, packageName);
                    if ("com.tencent.mm".equals(packageName)) {
                        TaskUtils.getInstance(appContext).addToWhiteList(packageName, 0);
                    }
                    // Unless recommLast is set, the package goes to the front of the saved order.
                    if (!recommLast) {
                        saveAppPosition(appContext, packageName + "_0", 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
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

                // Cleared only once the thread is done, which lets the next task start.
                flag = false;
            }
        }.start();
    }

    /**
     * Records whether an arm64 install is pending. Clearing it while pending ends the busy
     * progress: through message 5 when the progress is animating, directly otherwise.
     * progressDialogHelper must exist in that case.
     */
    public void setInstallingLastUseItem(boolean installingLastUseItem) {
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

    /**
     * Hides the icon and plays the add-page and minify animations on addView; a null view does
     * nothing.
     */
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

    /**
     * Called when a new space is ready. On compat devices with the multi tile shown and the switch
     * on, the tile is hidden and its setting stored as -1. The folder of uid leaves state 3, the
     * order is saved, the grid returns to mode 0 with a rebuild, and message 12 scrolls to the
     * last app, since arg2 appList.size() is clamped to the last index.
     */
    public void onVmAdded(int uid) {
        logDebug("addVMSuccess......" + uid);
        FolderInfo folderInfo;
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
        message.arg2 = appList.size();
        messageHandler.sendMessage(message);
    }

    /**
     * Grows the folder cell of groupId horizontally from 0 to full width over 200 ms; nothing
     * happens when that folder has no cell.
     */
    public void showAnimatedView(int groupId) {
        DebugLog.debug("OuterGridView", "meeklyShowView: uid = " + groupId);
        View itemView = getItemView(groupId);
        if (itemView != null) {
            AnimatorSet set = new AnimatorSet();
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
	/**
	 * Horizontal distance from the pressed cell's left edge to the touch point.
	 */
	private int dragOffsetX2;
	/**
	 * Extra amount subtracted from the floating image's y in updateDragImage.
	 */
	private int dragOffsetAdjust;
	/**
	 * Raw y of the press; moves above or below it set moveDirection.
	 */
	private int dragStartY;
	private boolean debugEnabled = true;
	/**
	 * Set when the finger is lifted during a reorder animation; that animation's end then reorders
	 * toward the pressed slot and clears it.
	 */
	private boolean pendingStop;

  	/**
  	 * Cell of the folder with the given uid, found by its adapter position; null when no folder
  	 * has that uid.
  	 */
  	public View getItemView(int id) {
  		if (this.adapter != null) {
	      int i = this.adapter.findPositionById(id);
	      if (i >= 0) {
	        return getChildAt(i);
	      }
    	}
    	return null;
  	}

  	/**
  	 * Closes the inner cell, animated or at once, and tells whether there was one to close.
  	 */
  	public boolean setInnerCellShown(boolean animated) {
  		if (this.innerCellView != null) {
    		if (animated) {
    			this.innerCellView.closeWithAnimation();
    		} else {
        		removeInnerCell();
      		}
      		return true;
    	}
    	return false;	
	}

  	/**
  	 * Hides the inner cell, detaches it from the activity's content frame and forgets it, so later
  	 * calls do nothing; the context must be an Activity.
  	 */
  	private void removeInnerCell()
	{
    if (this.innerCellView != null)
    {
      // android.R.id.content is the activity content frame the inner cell was added to.
      this.innerCellView.setVisibility(View.GONE);
      ViewGroup viewGroup = (ViewGroup)((Activity)this.context).getWindow().getDecorView();
      viewGroup = (ViewGroup)viewGroup.findViewById(android.R.id.content);
      viewGroup.removeView(this.innerCellView);
      this.innerCellView = null;
    }
  }

	/**
	* 取消等待中的拖拽
	*/
  	public void cancelPendingDrag() {
		if (this.messageHandler != null) {
			this.messageHandler.removeCallbacks(this.dropRunnable);
			if (this.dragImageView != null) {
				stopDrag();
			}
		}
  	}

  	/**
  	 * Ends a drag that has not ended yet, then tells the inner cell that dragging finished.
  	 */
  	public void finishDrag() {
    if (this.dragImageView != null && !dragEnded)
    {
      stopDrag();
      this.dragging = false;
    }
    if (this.innerCellView != null) {
      this.innerCellView.onDragFinished();
    }
  }

  	@Override
  	public boolean dispatchTouchEvent(MotionEvent event)
	{
    switch (event.getAction())
    {
    default:
    	break;
    case MotionEvent.ACTION_DOWN:
      onTouchDown();
      this.downX = ((int)event.getX());
      this.downY = ((int)event.getY());
      this.downTouchX = getEventRawX(event);
      this.downTouchY = getEventRawY(event);
      this.dragStartY = this.downTouchY;
      this.pressedPosition = pointToPosition(this.downX, this.downY);

      boolean multi = false;
      GaltenorAppInfo app = null;
	      // app is read only while the data-move or privacy tile is shown; otherwise it stays
	      // null.
	      if (this.hasHeader || this.showPrivacySpace) {
		      if (this.appList.size() > this.pressedPosition && this.pressedPosition >= 0) {
		        app = this.appList.get(this.pressedPosition);
		        // 特殊图标的uid
		        if (app.getUid() == -2147483644 || app.getUid() == -2147483647 || app.getUid() == -2147483643 || app.getUid() == -2147483641) {
		          multi = true;
		        }
      		}
      	}
      boolean isDraggable = isDraggablePosition(this.pressedPosition);

      if ((this.pressedPosition != -1) && (isDraggable || multi)){

        // Children are indexed from the first visible position.
        this.dragSourceView = getChildAt(this.pressedPosition - getFirstVisiblePosition());
        if (this.dragSourceView == null) {
          return super.dispatchTouchEvent(event);
        }
        this.dragApp = null;
        // Reads as (app non-null and uid negative) or the AppConfig mode -2147483640; the long
        // press is posted only in these cases.
        if (app != null && app.getUid() < 0 || AppConfig.currentMode == -2147483640) {
	        this.messageHandler.removeCallbacks(this.dropRunnable);
	        this.messageHandler.postDelayed(this.dropRunnable, this.longPressDelay);
		}
        this.dragWidth = (this.dragSourceView.getRight() - this.dragSourceView.getLeft());
        this.dragHeight = (this.dragSourceView.getBottom() - this.dragSourceView.getTop());
        this.dragOffsetX = (this.downY - this.dragSourceView.getTop());
        this.dragOffsetX2 = (this.downX - this.dragSourceView.getLeft());
        // The cell's drawing cache is rebuilt and copied, so the bitmap outlives disabling the
        // cache right after.
        this.dragSourceView.destroyDrawingCache();
        this.dragSourceView.setDrawingCacheEnabled(true);
        this.dragSourceView.buildDrawingCache();
        this.dragBitmap = Bitmap.createBitmap(this.dragSourceView.getDrawingCache());
        this.dragSourceView.setDrawingCacheEnabled(false);
      }
    	break;
  	    case MotionEvent.ACTION_UP:
  	    case MotionEvent.ACTION_CANCEL:
  	      // A release cancels any long press not yet fired and any pending scroll.
  	      this.messageHandler.removeCallbacks(this.dropRunnable);
  	      this.messageHandler.removeCallbacks(this.autoScrollRunnable);
  	      if (this.dragSourceView == null) {
  	        return super.dispatchTouchEvent(event);
  	      }
  	      // When the roof controller does not take the position, the drag simply stops; when it
  	      // does, the dragged cell reorders toward the pressed slot, either now or after the
  	      // running animation through pendingStop.
  	      if (!MinifyRoofController.getInstance().dispatchPosition(this))
  	      {
  	        stopDrag();
  	      }
  	      else if (isAutoScrolling) {
  	        pendingStop = true;
  	      }else
	      {
	        animateReorder(downX,downY);
	      }

  	      // Lets the parent intercept touches again.
  	      this.gridView.requestDisallowInterceptTouchEvent(false);
  	      // A drag swallows the release, so the cell under it gets no click.
  	      if (this.dragging) {
  	        this.dragging = false; 
  	        return true;
  	      }
    	break;
      case MotionEvent.ACTION_MOVE:
          if (this.dragSourceView == null) {
              return super.dispatchTouchEvent(event);
            }
            this.lastX = ((int)event.getX());
            this.lastY = ((int)event.getY());
            // Leaving the pressed cell before a drag started cancels the long press and lets the
            // move through.
            if (!isPointInView(this.dragSourceView, this.lastX, this.lastY) && !dragging) {
              this.messageHandler.removeCallbacks(this.dropRunnable);
              return super.dispatchTouchEvent(event);
            }
            // With setForceStop on, the first move during a drag ends it.
            if ((this.cancelOnMove) && (this.dragging))
            {
              this.messageHandler.removeCallbacks(this.dropRunnable);
              this.messageHandler.removeCallbacks(this.autoScrollRunnable);
              stopDrag();
            }
            else
            {
              this.dragX = getEventRawX(event);
              this.dragY = getEventRawY(event);
              // Beyond the slop during a drag: set the direction from the press, move the image,
              // and give the roof controller the image's top edge. Returning false keeps the move
              // from the cells.
              if (((Math.abs(this.lastX - this.downX) > this.dragSlop) || (Math.abs(this.lastY - this.downY) > this.dragSlop)) && this.dragging)
              {
                if (this.dragY - this.dragStartY > 0) {
                  this.moveDirection = 1;
                }
                else {
                  this.moveDirection = -1;
                }
                updateDragImage();
                MinifyRoofController.getInstance().handleMove(this.dragX, this.dragY - this.dragOffsetX);
                return false;
              }
            }
          break;
    }
    return super.dispatchTouchEvent(event);
  }

  	/**
  	 * Adds the floating copy as its own window. -3 is PixelFormat.TRANSLUCENT, 51 is Gravity.TOP |
  	 * LEFT so x and y are screen offsets, and 1048 joins FLAG_FULLSCREEN, FLAG_NOT_TOUCHABLE and
  	 * FLAG_NOT_FOCUSABLE so touches keep reaching the grid. A press at (500, 900) that was 60 px
  	 * from the cell's left and 80 px from its top puts the window at (440, 820).
  	 */
  	private void showDragImage(Bitmap bitmap, int x, int y)
	{
		logDebug("bitmap " + bitmap);
		this.dragLayoutParams = null;
		this.dragLayoutParams = new WindowManager.LayoutParams();
		this.dragLayoutParams.format = -3;
		this.dragLayoutParams.gravity = 51;
		this.dragLayoutParams.x = (x - this.dragOffsetX2);
		this.dragLayoutParams.y = (y - this.dragOffsetX);
		this.dragLayoutParams.width = -2;
		this.dragLayoutParams.height = -2;
		this.dragLayoutParams.flags = 1048;
		this.dragImageView = new ImageView(getContext());
		this.dragImageView.setImageBitmap(bitmap);
		// 1024 is SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.
		this.dragImageView.setSystemUiVisibility(1024);
		this.windowManager.addView(this.dragImageView, this.dragLayoutParams);
	}

  	/**
  	 * Takes the floating copy off the window manager and redraws the cells, which resets the
  	 * source cell.
  	 */
  	private void removeDragImage()
  {
    logDebug("removeDragImage  mDragImageView : " + this.dragImageView);
    if (this.dragImageView != null)
    {
      this.windowManager.removeView(this.dragImageView);
      this.dragImageView = null;
      if (this.adapter != null) {
        this.adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * 移动圖片
   */
  	private void updateDragImage()
  {
    if (this.dragImageView == null) {
      return;
    }
    // The window follows the raw finger point minus the grab offsets.
    this.dragLayoutParams.x = (this.dragX - this.dragOffsetX2);
    this.dragLayoutParams.y = (this.dragY - this.dragOffsetX - this.dragOffsetAdjust);
    this.windowManager.updateViewLayout(this.dragImageView, this.dragLayoutParams);

    // A reorder is tried only when none is running; the auto-scroll check is posted on every move.
    if (!isAutoScrolling) {
		animateReorder(lastX, lastY);
	}
	messageHandler.post(autoScrollRunnable);
  }

  	/**
  	 * Shifts every cell between the dragged slot and the slot under (x, y) one place toward the
  	 * dragged slot, then moves the dragged cell into the new slot. TranslateAnimation uses
  	 * RELATIVE_TO_SELF, so 1.0 is one cell. With 3 columns, a drag from 1 to 4 slides cell 2 by
  	 * (-1, 0), cell 3 by (2, -1) to the end of the row above, cell 4 by (-1, 0), and the dragged
  	 * cell by (0, 1).
  	 */
  	private void animateReorder(int x, int y)
  {
    final int i = pointToPosition(x, y);
    //不可拖拽的位置 直接return
    boolean isDraggable = isDraggablePosition(i);

    // Nothing happens over the dragged slot itself, between cells, or over a slot that may not
    // move.
    if ((i == this.dragPosition)||(i == -1) || !isDraggable) {
      return;
    }

    final int tempPosition = this.dragPosition;
    // The slot under the finger becomes the target.
    this.dragFromPosition = i;
    getChildAt(this.dragFromPosition - getFirstVisiblePosition());
    final View itemView = getChildAt(tempPosition - getFirstVisiblePosition());
    int offset = 0;
    float translateX = 0.0f; float translateY = 0.0f;
    float moveToX = 1.0f; float moveToY = 0.0f;

    offset = this.dragFromPosition - tempPosition;
    if (offset == 0) {
      return;
    }

    // Both are 1.0 for a non-zero cell size: one cell in RELATIVE_TO_SELF units.
    float itemWidth = (float)dragWidth / dragWidth;
    float itemHeight = (float)dragHeight / dragHeight;

    for (int j = 1; j <= Math.abs(offset); j++) {
      int step;

      // Moving forward: cells in the dragged slot's row shift left, and a cell at the start of a
      // later row wraps to the end of the row above. moveToX and moveToY track where the dragged
      // cell must go.
      if (offset > 0) {
        if ((tempPosition + j) / this.columnCount == tempPosition / this.columnCount) {
          translateX = -itemWidth;
          if (moveToY != 0.0f) {
            translateY = 0.0f;
          } else {
            moveToX = itemWidth;
            translateY = 0.0f;
            moveToY = 0.0f;
          }
        } else if ((tempPosition + j) % this.columnCount == 0) {
          translateX = itemWidth * (this.columnCount - 1);
          translateY = -itemHeight;
          moveToX = 0.0f;
          moveToY = itemHeight;
        } else {
          translateX = -itemWidth;
          if (moveToY != 0.0f) {
            translateY = 0.0f;
          } else {
            moveToX = itemWidth;
            translateY = 0.0f;
            moveToY = 0.0f;
          }
        }
        // A forward move of exactly two slots gets moveTo (-1, 1).
        if ((j == 2) && (offset == j)) {
          moveToX = -1.0f;
          moveToY = itemHeight;   
        }
        step = j;
      } else {
        step = -j;

        if (tempPosition / this.columnCount == (tempPosition + step) / this.columnCount) {
          if (moveToY != 0.0f) {
            translateX = itemWidth;
            translateY = 0.0f;
          } else {
            moveToX = -itemWidth;
            translateX = itemWidth;
            translateY = 0.0f;
            moveToY = 0.0f;
          }
        } else if ((tempPosition + step + 1) % this.columnCount == 0) {
          translateX = -itemWidth * (this.columnCount - 1);
          moveToY = -itemHeight;
          moveToX = 0.0f;
          translateY = itemHeight;
        } else if (moveToY != 0.0f) {
          translateX = itemWidth;
          translateY = 0.0f;
        } else {
          moveToX = -itemWidth;
          translateX = itemWidth;
          translateY = 0.0f;
          moveToY = 0.0f;
        }

        // A backward move of exactly two slots gets moveTo (1, -1).
        if ((step == -2) && (offset == step)) {
          moveToY = -itemHeight;   
          moveToX = 1.0f;
        }

      }

      // Index of the cell this step shifts; a cell that is not on screen ends the pass.
      int ii = tempPosition + step;
      final ViewGroup targetView = (ViewGroup)getChildAt(ii - getFirstVisiblePosition());
      if (targetView == null) {
        return;
      }
      final ViewGroup dragView = (ViewGroup)getChildAt(tempPosition - getFirstVisiblePosition());

      Animation an = createTranslateAnimation(translateX, translateY);

      // One listener serves every cell of the pass. Each clears its own animation on end, and only
      // the tagged last animation starts the dragged cell's move and commits the swap.
      an.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
          if (targetView == null) {
            return;
          }
          targetView.clearAnimation();

          if (animation.toString().equalsIgnoreCase(animationTag))
          {
            if (dragView != null) {
              dragView.clearAnimation();
            }
            logDebug("tempPosition  " + dragFromPosition + "  mDragPosition  " + tempPosition + "   isMoving:" + isAutoScrolling);
            // moveItem(dest, source) moves the entry from the dragged slot to the target and saves
            // the order.
            adapter.moveItem(dragFromPosition, tempPosition);
            isAutoScrolling = false;
            dragPosition = dragFromPosition;

            if (itemView != null) {
              itemView.setVisibility(View.VISIBLE);
              itemView.setAlpha(1.0F);
            }
            boolean b = dragEnded;
            for (int j = 0; j < getChildCount(); j++) {
              View childAt = getChildAt(j);
              if (childAt != null) {
                childAt.clearAnimation();
              }
            }
            // A release during the animation is finished here with one more reorder toward the
            // pressed slot; that pass redraws when it ends.
            if (pendingStop) {
              animateReorder(downX, downY);
              pendingStop = false;
              return;
            }

            adapter.notifyDataSetChanged();
          }
        }

        public void onAnimationRepeat(Animation animation) {}

        // Marks the reorder as running; the last cell's animation also starts the dragged cell's
        // own move, with this same listener.
        public void onAnimationStart(Animation animation) {
          isAutoScrolling = true;

          if (animation.toString().equalsIgnoreCase(animationTag)) {
            if ((OuterGridView.this.dragAnimation != null) && (dragView != null)) {
              OuterGridView.this.dragAnimation.setAnimationListener(this);
              dragView.startAnimation(OuterGridView.this.dragAnimation);
            }
          }
        } 
      });
      targetView.startAnimation(an);

      // The last shifted cell sits in the target slot: its animation is tagged, and the dragged
      // cell's move is built from moveTo.
      if (ii == this.dragFromPosition) {
        this.animationTag = targetView.getAnimation().toString();
        this.dragAnimation = createTranslateAnimation(moveToX, moveToY);
      }
    }
  }

  	/**
  	 * Slide of 300 ms from the cell's place by the given multiples of its own width and height.
  	 */
  	public Animation createTranslateAnimation(float toXValue, float toYValue)
  {
    // fillAfter keeps each cell at its shifted place until
    // clearAnimation is called in onAnimationEnd.
    TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, toXValue, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, toYValue);
    translate.setFillAfter(true);
    translate.setDuration(300L);
    return translate;
  }

  	/**
  	 * Ends a drag: sets the roof controller to state 4, shows the cell at the target slot fully
  	 * opaque again, removes the floating image and forgets the source cell.
  	 */
  	private void stopDrag()
  {
    DebugLog.log("OuterGridView", "onStopDrag: ");
    MinifyRoofController.getInstance().setState(context, 4);
    View dropTargetView = getChildAt(this.dragFromPosition - getFirstVisiblePosition());
    if (dropTargetView != null)
    {
      dropTargetView.setVisibility(View.VISIBLE);
      dropTargetView.setAlpha(1.0F);
		dragEnded = true;
    }
    removeDragImage();
    this.dragSourceView = null;
  }

  	private boolean isDraggablePosition(int position)
  {
    return isPositionMovable(position, true);
  }

  	/**
  	 * Movable slots lie after the fixed leading slots (header, multi icon and privacy space, one
  	 * each) and, when excludeExtras is set, before the trailing extra apps. For example, with a
  	 * header and privacy space, 10 apps and 2 extras, only positions 2 to 7 are movable.
  	 */
  	private boolean isPositionMovable(int position, boolean excludeExtras)
	{
		if ((this.groupedApps == null) || (this.adapter == null)) {
			return false;
		}
		int appListSize = this.appList.size();

		//排除末尾的额外列表
		if ((this.extraAppList2 != null) && (this.extraAppList2.size() > 0) && excludeExtras) {
			appListSize -= this.extraAppList2.size();
		}
		int rs;
		if (this.hasHeader) {
			rs = 1;
		} else {
			rs = 0;
		}
		if (this.showMultiIcon) {
			rs++;
		}

		if (this.showPrivacySpace) {
			rs++;
		}
		if ((position >= rs) && (position < appListSize)) {
			return true;
		}
		return false;
	}

  	/**
  	 * Hit test in the grid's coordinates, edges included.
  	 */
  	private boolean isPointInView(View view, int x, int y)
	{
		int left = view.getLeft();
		int top = view.getTop();

		if ((x >= left) && (x <= left + view.getWidth()) && (y >= top) && (y <= top + view.getHeight())) {
			return true;
		}
		return false;
	}

	private void logDebug(String str) {
		if (this.debugEnabled) {
			DebugLog.log("OuterGridView", " MSG:  " + str);
		}
	}

  /**
   * 检查AppList是否有改动
   */
	private boolean hasAppListChanged() {
		if (groupedApps.size() != adapterList.size()) {
			return true;
		}
		for (int i = 0; i < adapterList.size(); i++) {
			FolderInfo folder = adapterList.get(i);
			if (folder == null) {
				return true;
			}
			if (groupedApps.get(folder.getUid()) == null) {
				return true;
			}
		}
		return false;
	}

  	/**
  	 * Sets the display mode only; nothing is redrawn.
  	 */
  	public void setPosition(int mode)
  {
    setPositionAnimated(mode, false);
  }

  /**
   * Sets the mode and, with refresh, rebuilds the lists and redraws.
   */
  public void setPositionAnimated(int mode, boolean refresh)
  {
    setPositionWith(mode, refresh, true);
  }

  /**
   * Common path of the mode setters: isInitData chooses between a rebuild and a plain redraw.
   */
  public void setPositionWith(int mode, boolean refresh, boolean isInitData)
  {
    this.displayMode = mode;
    if (refresh) {
      refreshList(isInitData);
    }
  }

	/**
	 *  根據本地保存的順序
	 *  排好Applist 的順序
	 */

	private synchronized void sortAppsBySavedOrder() {
		if (appList.size() == 0) {
			return;
		}

		String orderString = PrefsHelper.getString(context, "app_position", "app_position_string", "");
		if (TextUtils.isEmpty(orderString)) {
			return;
		}
		final List<String> order = Arrays.asList(orderString.split(";"));
		if ((order == null) || (order.size() == 0)) {
			return;
		}

		// 按保存的顺序排序，都未保存的按uid排序
		Collections.sort(appList, new Comparator<Object>() {
			public int compare(Object object1, Object object2) {
				GaltenorAppInfo app1 = (GaltenorAppInfo) object1;
				GaltenorAppInfo app2 = (GaltenorAppInfo) object2;
				// An entry without a package sorts after any entry with one.
				String str2 = app2.getAppPackageName();
				if (str2 == null) {
					return -1;
				}
				String str1 = app1.getAppPackageName();
				if (str1 == null) {
					return 1;
				}

				int i1 = order.indexOf(str1 + "_" + app1.getUid());
				int i2 = order.indexOf(str2 + "_" + app2.getUid());

				if ((i1 == -1) && (i2 == -1)) {
					return Integer.compare(app1.getUid(), app2.getUid());
				}
				if ((i1 != -1) && (i2 == -1)) {
					return -1;
				}

				if ((i1 == -1) && (i2 != -1)) {
					return 1;
				}

				return i1 - i2;
			}
		});
		// Saving at once keeps the stored order in step with the sorted list; the tile flags were
		// reset at the start of initData, so every entry is written.
		saveAppOrder();
	}

	/**
	 * Inserts pakName at index pos of the stored order unless it is already there; saving "c_0" at
	 * 0 into "a_0;b_1" stores "c_0;a_0;b_1". pos must not exceed the number of stored items, as
	 * List.add throws past the end.
	 */
	public static void saveAppPosition(Context context, String pakName, int pos)
	{
		DebugLog.log("OuterGridView", "saveLocalAppToSP " + pos);
		String str= PrefsHelper.getString(context, "app_position", "app_position_string", "");
		DebugLog.log("OuterGridView", "pakNameString=" + str);
		DebugLog.log("OuterGridView", "pgkName=" + pakName);
		String[] splitStr= str.split(";");

		List<String> allPackages= new ArrayList();
		if (splitStr != null) {
			for (int i = 0; i < splitStr.length; i++) {
				allPackages.add(splitStr[i]);
			}
		}

		if (allPackages.contains(pakName)) {
			// exist
		} else {
			DebugLog.log("OuterGridView", "saveLocalAppToSP: position = " + pos + ", pkgName = " + pakName);
			allPackages.add(pos, pakName);

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < allPackages.size(); i++) {
				sb.append(allPackages.get(i));
				if (i < allPackages.size() - 1) {
					sb.append(";");
				}
			}
			DebugLog.log("OuterGridView", "saveLocalAppToSP: sb = " + sb.toString());
			PrefsHelper.putString(context, "app_position", "app_position_string", sb.toString());
		}
	}

	/**
	 * Writes appList as "package_uid" items joined by ';', skipping as many leading entries as
	 * there are data-move, multi and privacy tiles. Entries without a package are left out. With
	 * the privacy tile, a/0 and b/2, the stored string is "a_0;b_2".
	 */
	private void saveAppOrder() {
		StringBuilder sb = new StringBuilder();
		int j = this.hasHeader ? 1 : 0;
		if (this.showMultiIcon) {
			j++;
		}
		if (this.showPrivacySpace) {
			j++;
		}
		for (int i = j; i < this.appList.size(); i++) {
			GaltenorAppInfo localAppInfo = this.appList.get(i);
			String pkgName = localAppInfo.getAppPackageName();
			if (pkgName != null) {
				sb.append(pkgName + "_" + localAppInfo.getUid() + ";");
			}
		}
		if (sb.length() != 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		PrefsHelper.putString(this.context, "app_position", "app_position_string", sb.toString());
	}

	/**
	 * Opens the tab content screen of this app by class name.
	 */
	final void openTabActivity() {
		Intent intent = new Intent();
		intent.setClassName(this.context, "com.galtenor.kxqp.bitmap.ui.imp.TabContentActivityImp");
		this.context.startActivity(intent);
	}

  	/**
  	 * Opens the container screen of this app by class name.
  	 */
  	final void openContainActivity() {
		Intent intent = new Intent();
		intent.setClassName(this.context, "com.galtenor.kxqp.ui.ContainActivity");
		this.context.startActivity(intent);
	}

  	/**
  	 * Opens the entry's URL in AliWebViewActivity.
  	 */
  	private boolean openAppLink(GaltenorAppInfo info) {
		return openAppUrl(info, "");
	}

	/**
	 * Opens the entry's URL in a web screen, the pay screen for type "0". URLs ending in .apk are
	 * marked for the system browser. The icon is recorded as clicked; returns false when the URL
	 * is empty.
	 */
	boolean openAppUrl(GaltenorAppInfo info, String type) {
		Class<?> clz = AliWebViewActivity.class;
		if (TextUtils.equals(type, "0")) {
			clz = PayWebViewActivity.class;
		}
		Intent intent = new Intent(this.context, clz);
		String url= info.getUrl();
		if (!TextUtils.isEmpty(url)) {
			intent.putExtra("click_url", info.getUrl());
			if (url.endsWith(".apk")) {
				intent.putExtra("type", "apk");
				intent.putExtra("browserType", "system");
			}
			this.context.startActivity(intent);
			recordActivityIcon(info.getGameId());
			return true;
		}
		DebugLog.log("OuterGridView", "activity icon url is empty");
		return false;
	}

    private static boolean hasShown;

    /**
     * 处理应用点击事件
     *
     * @param info     应用信息
     * @param isAndMsg 操作类型
     */
    void handleAppAction(final GaltenorAppInfo info, int isAndMsg) {
        if (isAndMsg == 2) {
            try {
                openWxMain(info.getAppName());
                recordActivityIcon(info.getGameId());
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.log("OuterGridView", "跳转到微信助手时发生异常");
                ToastUtil.showToast(context, "应用没有找到");
                return;
            }
            //代表点击了，需要隐藏提示
            PrefsHelper.putBoolean(context, "activity_icon_sp_file", "show_wa_icon_boolean_" + info.getGameId(), false);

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
        // Only one such dialog shows at a time.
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
                downloadOrOpenMarket(info);
                recordActivityIcon(info.getGameId());
            }
        });

        if(alertDialog!=null && !alertDialog.isShowing()){
            alertDialog.show();
        }
    }


    /**
     * 0 when the assistant is not installed; 2 when its version supports the page asked for (13 or
     * later for "1", 14 or later for "2" and "3"); 1 otherwise. Param "2" with version 13 gives 1.
     */
    int getWxJumpType(String param) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.mibelor.wxaid", PackageManager.GET_INTENT_FILTERS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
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

    /**
     * Appends the id to the ';' list of clicked activity icons and redraws, so the cell's new-item
     * dot goes away. An id already present is appended again.
     */
    void recordActivityIcon(String gameId) {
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

    /**
     * True when the id equals one item of the stored list.
     */
    private boolean isActivityIconRecorded(String gameId) {
        String saved = PrefsHelper.getString(context, "activity_icon_sp_file", "activity_icon_string_", "");
        DebugLog.log("OuterGridView", "activityNames = " + saved);
        if (!TextUtils.isEmpty(saved)) {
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
     * Copies the sets into the grid's own list and redraws.
     */
    public void updateSetList(ArrayList<Set> setList) {
        this.setList.clear();
        this.setList.addAll(setList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Entry with uid -1 for an installed package, with the system label and an icon from
     * DeviceViewHelper; null when the package is not installed.
     */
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
        if (appInfo == null) {
            return null;
        }

        Bitmap bitmap = GameUtil.drawableToBitmap(DeviceViewHelper.getAppIcon(info.getAppPackageName(), context));

        GaltenorAppInfo itemBean = new GaltenorAppInfo(context, info.getAppPackageName(),
                pm.getApplicationLabel(appInfo.applicationInfo).toString(),
                bitmap, info.getAppIconPath(), "", "1",
                "6", "1", 0L);
        itemBean.setUid(-1);
        return itemBean;
    }

    /**
     * Entry with uid -1 built from the given one's name and icons, without asking the system.
     */
    private GaltenorAppInfo getLocalInfoFromInfo(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "getLocalInfoFromInfo()");
        GaltenorAppInfo itemBean = new GaltenorAppInfo(context, info.getAppPackageName(),
                info.getAppName(),
                info.getAppIcon(), info.getAppIconPath(), "", "1",
                "6", "1", 0L);
        itemBean.setUid(-1);
        return itemBean;
    }


    /**
     * Starts a copy. For non-arm64 copies with the multi engine on, a toast shows once for the
     * first protected start (stored as 2) and once for an unprotected com.tencent.mm start while
     * nothing was recorded (stored as 1). Protected copies are marked running under "package_uid".
     */
    private void startApp(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "startApp arm64=" + info.isArm64() + ", ralArm64=" + info.isRalArm64());
        // The pause time, the start notice and the launch counts run before the arm64 branch, so
        // both launch paths record them.
        AddAppUseTimeUtil.markPauseTime();
        HomeOrBackNotifier.notifyAppStart(context, info.getAppPackageName(), info.getUid());
        AppUtils.addLaunchCount(info.getAppPackageName(), context);
        AdConfigUtil.recordLaunchCount(context);
        if (info.isArm64()) {
            startApp64(info);
            return;
        }
        if (GameUtil.isMultiEngineOn(context)) {
            int multiEnginStart = PrefsHelper.getInt(context, "ext_app_info", "multi_engin_start", 0);
            if (info.getSafe()) {
                if (multiEnginStart != 2) {
                    ToastUtil.showToastRes(context, R.string.multi_engin_start);
                    PrefsHelper.putInt(context, "ext_app_info", "multi_engin_start", 2);
                }
            } else {
                if (multiEnginStart == 0 && TextUtils.equals("com.tencent.mm", info.getAppPackageName())) {
                    ToastUtil.showToastRes(context, R.string.multi_engin_not_start);
                    PrefsHelper.putInt(context, "ext_app_info", "multi_engin_start", 1);
                }
            }
        }
        PlatSdk.getInstance().startAppByUid(context, info.getPath(), info.getAppPackageName(), info.getUid());
        if (info.getSafe()) {
            PlatSdk.runningMap.put(info.getAppPackageName() + "_" + info.getUid(), true);
        }
    }

    /**
     * arm64 copies record the launch and are started through Arm64Utils.
     */
    private void startApp64(GaltenorAppInfo info) {
        DebugLog.log("OuterGridView", "收缩空间 startActivity64 path=" + info.getPath() + ", pkg=" + info.getAppPackageName() + ", uid=" + info.getUid());
        AddAppUseTimeUtil.setLaunchApp(info.getAppPackageName(), info.getUid());
        Arm64Utils.getInstance().startActivityForType(context, info);
    }


    public MainFragment getFragment() {
        return dragHelper;
    }

    /**
     * Also hands the fragment to the adapter and takes the fragment's scroll view for auto-scroll
     * and checkNeedScroll; dragHelper must not be null.
     */
    public void setFragment(MainFragment dragHelper) {
        this.dragHelper = dragHelper;
        if (adapter != null) {
            adapter.setmFragment(dragHelper);
        }
        scrollView = dragHelper.getMainScrollView();
    }

    /**
     * Only acts once a downloader exists.
     */
    public void updateCellState(Context context, int viewId) {
        if (apkDownloader != null) {
            apkDownloader.updateState(context, viewId);
        }
    }

    /**
     * Refreshes the cell of the downloader's last id; only acts once a downloader exists.
     */
    public void refreshCells(Context context) {
        if (apkDownloader != null) {
            apkDownloader.updateState(context, apkDownloader.getLastId());
        }
    }

    /**
     * 滑动到指定位置所在的行，id 为 0 时平滑滑动
     */
    private void checkNeedScrollAt(int id, int position) {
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
            if (view != null && scrollView.getHeight() == view.getHeight()) {
                //不能滑动
            } else {
                DebugLog.log("OuterGridView", "checkNeedScroll: can scroll");
                if (id == 1) {
                    if (groupedApps != null && groupedApps.size() != 0) {
                        // Positions past the list are clamped to the last index, positions below
                        // -1 to -1.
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
                double allHeight = getParams().height;
                //所在行数
                double linePosition = Math.ceil((position + 1) / 3.0);
                int height = (int) (allHeight * linePosition);
                DebugLog.log("OuterGridView", "checkNeedScroll: height = " + height);

                int[] location = new int[2];
                getLocationOnScreen(location);
                int y = location[1] + height + scrollView.getScrollY() - headerOffset;
                DebugLog.log("OuterGridView", "checkNeedScroll: y = " + y);
                // A negative target becomes 0.
                y = y < 0 ? 0 : y;
                if (smooth) {
                    scrollView.smoothScrollTo(0, y);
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
        if (VipManager.isVipWithRefresh(context)) {
            if (dialogB != null && dialogB.isShowing()) {
                dialogB.dismiss();
            }
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

    }

    /**
     * Any failure, such as a receiver that was never registered, is caught and printed.
     */
    public void unregisterShortcutReceiver(Context context) {
        try {
            context.unregisterReceiver(shortcutAdapter.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setRootBg(final View root) {
        Versioning.setBackgroundDrawable(FlavorUtil.getDrawableId(context, "dr_leftmenu_item"), root, root.getContext());
    }

    /**
     * Starts the uid-0 copy of a package from outside the grid; an arm64 com.tencent.mm copy is
     * not started here.
     */
    private void startByPackage(String pkg) {
        GaltenorAppInfo info = InitialData.getInstance(context).findAppInfo(-1, 0, pkg);
        DebugLog.log("OuterGridView", "toStart: packageName = " + pkg + ", " + info);
        if (info != null) {
            if (TextUtils.equals("com.tencent.mm", pkg) && Arm64Utils.isArm64Type(context, "com.tencent.mm", info.getPath())) {
                DebugLog.log("OuterGridView", "toStart: return");
                return;
            }
            prepareLaunch(info, null);
            startApp(info);
        }
    }
    /**
     * Set during binding when the com.tencent.mm copy's multi state needs a check; getRecomView
     * can clear it again.
     */
    private boolean needsWeChatCheck = false;
    /**
     * App waiting for the multi APK download, set before the install or download starts.
     */
    public static GaltenorAppInfo pendingAppInfo;
    private int currentIndex = 0;
    CustomPopupWindow popupWindow;


    /**
     * Reads the folders and apps again and redraws the grid.
     */
    public void refreshAppList() {
        refreshList(true);
    }

    /**
     * Redraws the grid from the lists it holds (a folder preview lives only there), then scrolls
     * to the given position (id 0: an app of appList, id 1: a folder).
     */
    private void refreshGrid(int id, int position) {
        refreshList(false);
        checkNeedScrollAt(id, position);
    }

    /**
     * After an install ends (on a worker thread): remembers the package as the one added last and
     * redraws the grid on the main thread.
     */
    private void onInstallFinished(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            AddPathRecordUtil.setAddPkg(pkg);
        }
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshList(true);
            }
        });
    }

    /**
     * Drops the folder of the uid from the grid.
     */
    private void removeCell(Integer uid) {
        // Walks backward so that removing an item does not skip the next one.
        if (uid == null || adapterList == null) {
            return;
        }
        for (int i = adapterList.size() - 1; i >= 0; i--) {
            if (adapterList.get(i).getUid() == uid) {
                adapterList.remove(i);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the item as a tap on it would.
     */
    private void handleItemClick(View itemView) {
        if (itemView != null) {
            itemView.performClick();
        }
    }

    /**
     * Launches at once, with the launch window and no further checks.
     */
    private void launchAppDirect(GaltenorAppInfo galtenorInfo, View v) {
        launchAppAnimation(galtenorInfo, v, false, null);
    }

    /**
     * Downloads the WeChat assistant from the address of its entry; false when it has none.
     */
    private boolean downloadAssistant(GaltenorAppInfo info) {
        if (info == null || TextUtils.isEmpty(info.getUrl())) {
            return false;
        }
        // The downloader is made on first use and kept.
        if (apkDownloader == null) {
            apkDownloader = new ApkDownloader();
        }
        apkDownloader.startDownload(context, info.getUrl());
        return true;
    }

    /**
     * Readies the launch window for the app, started from a package name and so from no place on
     * the grid.
     */
    private void prepareLaunch(GaltenorAppInfo info, int[] location) {
        LaunchWindowAnimation.getInstance().setLaunchStatus(true).setAppInfoAndLocation(info, location);
    }

    /**
     * Records whether the tip of the safe mode was shown, and redraws the grid when it changed
     * what a cell shows.
     */
    private void updateSafeTip(boolean shown, boolean refresh) {
        PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", shown);
        if (refresh) {
            refreshList(false);
        }
    }

    /**
     * The popup menu of a cell finished an action, in the states of the roof's actions
     * (onStateChanged): 0 the app was deleted, 1 the delete dialog closed, 2 its icon changed or
     * its shortcut was added.
     */
    private void switchMode(int mode) {
        logDebug("switchMode: " + mode);
        onStateChanged(mode);
    }

    /**
     * Adapter over the grid's own lists: appList in mode 0, adapterList with groupedApps in mode
     * 1. It builds every cell, wires clicks and long presses, and hosts the dialogs and the
     * recommendation flow started from cells.
     */
    public class GridAdapter extends BaseAppAdapter{
        final OuterGridView outerGrid = OuterGridView.this;

        /**
         * Redraws the one cell of the position, if it is on screen.
         */
        private void refreshItem(int position) {
            // getView rebinds the on-screen child in place; positions not on screen are skipped.
            View child = getChildAt(position - getFirstVisiblePosition());
            if (child != null) {
                getView(position, child, OuterGridView.this);
            }
        }

        /**
         * Puts a cell that was dragged or pressed back to its plain look.
         */
        private void clearPendingView(View itemView) {
            if (itemView != null) {
                itemView.clearAnimation();
                itemView.setAlpha(1f);
                itemView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A user without VIP is sent to the pay page.
         */
        private void requestVip(GaltenorAppInfo info) {
            if (context instanceof Activity) {
                AppUtils.openPayMore((Activity) context);
            }
        }

        /**
         * With lastConvertView and lastClickTime, lets getView skip rebinding position 0 when
         * asked for it again with the same view within 500 ms.
         */
        private int lastPosition;
        private View lastConvertView;
        private long lastClickTime;
        /**
         * Times of the last two taps on a recommended cell; a tap within 300 ms of the previous
         * one is ignored.
         */
        private long[] clickTimes = new long[2];

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            DebugLog.log("OuterGridView", "notifyDataSetChanged: " +appList.size());
        }

        @Override
        public int getCount() {
            // Folders in mode 1, entries of appList otherwise.
            if (displayMode == 1) {
                return adapterList.size();
            }
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the app list of the folder at that position.
            if (adapterList.size() > position || position < 0) {
                FolderInfo info = adapterList.get(position);
                if (info == null) {
                    return null;
                }
                int uId = info.getUid();
                return groupedApps.get(uId);

            }
            return null;
        }

        /**
         * Adapter position of the folder with uid id, or -1.
         */
        public int findPositionById(int id) {
            if (adapterList != null && adapterList.size() > 0) {
                for (int i = 0; i < adapterList.size(); i++) {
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View layout = null;
            if (parent != null) {
                // measuredWidth follows the parent's measured width, or its width when not yet
                // measured, so getParams sizes the cells for the current grid.
                if (measuredWidth != parent.getWidth() && parent.getWidth() > 0
                                || parent.getMeasuredWidth() != 0) {
                    measuredWidth = parent.getMeasuredWidth() != 0 ? parent.getMeasuredWidth() : parent.getWidth();
                }
            }
            // A repeat request for position 0 with the same view within 500 ms returns the view
            // unchanged.
            if (lastPosition == 0 && position == lastPosition
                    && lastConvertView != null && lastConvertView == convertView
                    && (Math.abs(System.currentTimeMillis() - lastClickTime) <= 500)) {
                return convertView;
            }
            // A recycled view is kept only for the position that returned it last; any other is
            // dropped and a new one inflated.
            if (convertView != null && ((viewMap.size() > 0 && viewMap.get(position) != null && viewMap.get(position) != convertView)
                    || viewMap.size() == 0 || viewMap.get(position) == null)) {
                DebugLog.logInfo("OuterGridView", "viewMap getView: " + position + "," + viewMap.get(position) + ", " + " \n " + convertView);
                convertView = null;
            }
            lastPosition = position;
            lastConvertView = convertView;
            lastClickTime = System.currentTimeMillis();
            switch (displayMode) {
                case 0: {
                    if (appList.size() <= position) {
                        return convertView;
                    }
                    final String infoType = appList.get(position).getType();
                    final GaltenorAppInfo info = appList.get(position);
                    int extraSize = extraAppList2.size();
                    int index = appList.size();
                    // The slot at size − extras − 1 always gets a new view; with 10 entries and 2
                    // extras that is position 7.
                    if (index >= extraSize && position == index - extraSize - 1 && convertView != null) {
                        convertView = null;
                    }
                    // the plain guard badge unless a flavour drawable is picked below
                    int guardRes = R.drawable.guard_safe;
                    // Inflates when there is no view, it is not a preview cell, or the entry has a
                    // type; typed entries then keep a view that already holds a FolderViewHolder.
                    if (convertView == null
                            || convertView.getTag() == null || !(convertView.getTag() instanceof PreviewViewHolder)
                            || !TextUtils.isEmpty(infoType)) {

                        if (TextUtils.isEmpty(infoType)) {
                            //如果是蓝色版、使用蓝色版的布局
                            if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_blue, null);
                            } else {
                                convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_purple, null);
                            }
                            PreviewViewHolder preVhf = new PreviewViewHolder();
                            convertView.setLayoutParams(getParams());
                            preVhf.root = (RelativeLayout) convertView.findViewById(R.id.icon_category_type_use_outer);
                            preVhf.badgeIcon = (ImageView) convertView.findViewById(R.id.hint_point);
                            preVhf.frame = (FrameLayout) convertView.findViewById(R.id.item_icon_framelayout);
                            preVhf.titleText = (TextView) convertView.findViewById(R.id.item_app_name);
                            preVhf.previewImage = (PreviewImageView) convertView.findViewById(R.id.item_app_icon);
                            //----------- 游险卫士 -----------
                            preVhf.badgeView = (ImageView) convertView.findViewById(R.id.iv_guard_Safe);
                            preVhf.subtitleText = (TextView) convertView.findViewById(R.id.tv_item_count);
                            preVhf.cornerIcon = (ImageView) convertView.findViewById(R.id.item_front);

                            setRootBg(preVhf.root);
                            convertView.setTag(preVhf);
                        } else {
                            //当是蓝色版时候布局用蓝色版的
                            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof FolderViewHolder)) {
                                if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                    convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_function_outer_blue, null);
                                } else {
                                    convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_function_outer_purple, null);
                                }
                                //其他功能(数据搬家等)
                                FolderViewHolder fdFht = new FolderViewHolder();
                                convertView.setLayoutParams(getParams());
                                fdFht.rootLayout = (LinearLayout) convertView.findViewById(R.id.icon_category_type_function_outer);
                                fdFht.flagIcon = (ImageView) convertView.findViewById(R.id.hint_point);
                                fdFht.flagIcon.setVisibility(View.GONE);
                                fdFht.frame = (FrameLayout) convertView.findViewById(R.id.item_icon_framelayout);
                                fdFht.deleteIcon = (ImageView) convertView.findViewById(R.id.item_front);
                                fdFht.deleteIcon.setVisibility(View.GONE);
                                fdFht.appName = (TextView) convertView.findViewById(R.id.item_app_name);
                                fdFht.appIcon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                                setRootBg(fdFht.rootLayout);
                                convertView.setTag(fdFht);
                            }

                        }
                    }
                    if (convertView != null) {
                        convertView.clearAnimation();
                        // Binding clears the cell's animation, so the reorder flag is cleared with
                        // it.
                        isAutoScrolling = false;
                        final GaltenorAppInfo galtenorAppInfo = appList.get(position);
                        final int uid = galtenorAppInfo.getUid();
                        if (TextUtils.isEmpty(infoType)) {
                            PreviewViewHolder vHt = (PreviewViewHolder) convertView.getTag();
                            layout = vHt.root;
                            TextView title = vHt.titleText;
                            FrameLayout stubFrame = vHt.frame;
                            PreviewImageView iconView = vHt.previewImage;
                            ImageView cornerIcon = vHt.cornerIcon;
                            iconView.setTag(uid);
                            List<GaltenorAppInfo> iconList = new ArrayList<>();
                            iconList.add(galtenorAppInfo);
                            boolean smalllCornerShown = false;
                            // The small corner mark needs an app copy (none of the tile or local
                            // uids) whose package is in setList at its uid.
                            if (uid != -2147483647
                                    && uid != -1
                                    && uid != -2147483645
                                    && uid != -2147483644
                                    && uid != -2147483643
                                    && uid != -2147483641) {
                                smalllCornerShown = true;
                            }
                            if (smalllCornerShown && setList.size() > uid && setList.get(uid).contains(galtenorAppInfo.getAppPackageName())) {
                                smalllCornerShown = true;
                            } else {
                                smalllCornerShown = false;

                            }
                            // The corner icon ends up shown only for the data-move and clean
                            // tiles; other cells hide it and lose its background.
                            vHt.cornerIcon.setVisibility(View.VISIBLE);
                            VmCapFlagBase.applyStyledIcon(vHt.cornerIcon, FlavorUtil.getDrawableByName(context, "br_icon_freedom_superscript"), "item_front");
                            GaltenorAppInfo info1 = appList.get(position);
                            if (uid == -2147483644 || uid == -2147483643) {
                                vHt.cornerIcon.setVisibility(View.VISIBLE);
                                VmCapFlagBase.applyStyledIcon(vHt.cornerIcon, FlavorUtil.getDrawableByName(context, "br_icon_freedom_superscript"), "item_front");
                            } else {
                                vHt.cornerIcon.setVisibility(View.GONE);
                                if (Build.VERSION.SDK_INT >= 16) {
                                    cornerIcon.setBackground(null);
                                }
                            }
                            //-------- 游险卫士 ---------
                            boolean isMulti = VersionManager.getInstance().isCustomMulti(context, info1.getAppPackageName(), info1.getUid());
                            // An entry already protected stays so; any other takes isMulti. The
                            // badge below uses the old value or isMulti.
                            boolean oldSafe = info1.getSafe();
                            if (!oldSafe) {
                                info1.setSafe(isMulti);
                            }
                            if (vHt.subtitleText != null) {
                                int count = info1.count;
                                // Counts of 100 or more use the smaller text size.
                                if (count > 0) {
                                    vHt.subtitleText.setVisibility(View.VISIBLE);
                                    vHt.subtitleText.setText(count + "");
                                    if (count >= 100) {
                                        vHt.subtitleText.setTextSize(8);
                                    } else {
                                        vHt.subtitleText.setTextSize(10);
                                    }
                                } else {
                                    vHt.subtitleText.setVisibility(View.GONE);
                                }
                            }

                            if (vHt.badgeView != null) {
                                // Protected copies, custom multi copies and the multi tile get the
                                // guard badge in the flavour's drawable.
                                if (oldSafe || isMulti || info1.getUid() == -2147483645) {
                                    // The "_blue" and "_purple" flavours replace the plain badge.
                                    int src = guardRes;
                                    if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                        src = R.drawable.guard_safe_blue;
                                    } else if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_purple")) {
                                        src = R.drawable.guard_safe_purple;
                                    }
                                    vHt.badgeView.setBackgroundResource(src);
                                } else {
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        if (vHt.badgeView != null)
                                            vHt.badgeView.setBackground(null);
                                    }
                                }

                                if (AppUtils.isDeviceTypeZ(context)
                                        && "com.tencent.mm".equals(info1.getAppPackageName())
                                        && info1.getUid() == 0 && AppUtils.isCompatDevice(context)) {
                                    needsWeChatCheck = true;
                                }
                            }

                            // Mode 0 shows one icon per cell; the last argument turns the corner
                            // mark on.
                            iconView.setStatusAndRun(iconList, 0, smalllCornerShown ? 1 : 0);
                            title.setText(galtenorAppInfo.getAppName());
                        } else {
                            final FolderViewHolder vHf = (FolderViewHolder) convertView.getTag();
                            layout = (LinearLayout) vHf.rootLayout;
                            TextView title = vHf.appName;
                            FrameLayout stub = vHf.frame;
                            switch (infoType) {
                                case "5"://数据搬家
                                    title.setText(R.string.data_move_title);
                                    // The icon comes from the flavour.
                                    int recId = FlavorUtil.getDrawableResId(context, "data_move_icon_02");
                                    vHf.appIcon.setImageResource(recId);

                                    //强制换标 -----------------------
                                    vHf.deleteIcon.setVisibility(View.VISIBLE);
                                    VmCapFlagBase.applyStyledIcon(vHf.deleteIcon, FlavorUtil.getDrawableByName(context, "br_icon_freedom_superscript"), "item_front");

                                    break;
                                case "4":
                                case "3":
                                case "0":
                                case "10":
                                case "6":
                                    // Activity icons: http icon paths are loaded by ImageLoader,
                                    // and the red new dot shows until the icon is recorded as
                                    // clicked; for type "10" the dot follows AdAwardUtil instead.
                                    title.setText(galtenorAppInfo.getAppName());
                                    String path2 = galtenorAppInfo.getIconPath();
                                    if (path2 != null && path2.toLowerCase().startsWith("http")) {
                                        ImageLoader.getInstance().load(context, path2, vHf.appIcon, true, false);
                                    }
                                    //添加新增标记
                                    int tagRes1 = R.drawable.point_new_red;
                                    vHf.flagIcon.setBackgroundResource(tagRes1);


                                    //-------- 强制换标 -------------
                                    vHf.deleteIcon.setVisibility(View.VISIBLE);
                                    VmCapFlagBase.applyStyledIcon(vHf.deleteIcon, FlavorUtil.getDrawableByName(context, "br_icon_activity_foot"), "item_front");

                                    boolean isClick = isActivityIconRecorded(galtenorAppInfo.getGameId());
                                    if (isClick) {
                                        vHf.flagIcon.setVisibility(View.GONE);
                                    } else {
                                        vHf.flagIcon.setVisibility(View.VISIBLE);
                                    }
                                    if ("10".equals(infoType)) {
                                        if (AdAwardUtil.shouldShowAd(context)) {
                                            vHf.flagIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            vHf.flagIcon.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                case "2":
                                    //增加推荐盒子
                                    if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                        // Recommended cells are inflated on every bind and filled
                                        // by getRecomView, which also sets their click handling.
                                        convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_recomm_outer_blue, null);

                                    } else {
                                        convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_recomm_outer_purple, null);
                                    }
                                    AppViewHolder vh = new AppViewHolder();
                                    vh.clickArea = (RelativeLayout) convertView.findViewById(R.id.root_relative);
                                    convertView.setLayoutParams(getParams());
                                    // With a flavour suffix the plain background is hidden.
                                    if (FlavorUtil.getFlavorSuffix() != "") {
                                        View bgColor = convertView.findViewById(R.id.bg_app);
                                        if (bgColor != null) {
                                            bgColor.setVisibility(View.GONE);
                                        }
                                    }
                                    vh.cornerIcon = (ImageView) convertView.findViewById(R.id.item_front);
                                    int front_id = FlavorUtil.getDrawableId(context, "icon_front");
                                    // A flavour front drawable replaces the corner icon, which
                                    // still starts hidden.
                                    if (front_id != 0) {
                                        vh.cornerIcon.setImageDrawable(context.getResources().getDrawable(front_id));
                                    }
                                    vh.cornerIcon.setVisibility(View.GONE);
                                    vh.nameText = (TextView) convertView.findViewById(R.id.item_app_name);
                                    vh.appIcon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                                    vh.freeGuardFlash = (ImageView) convertView.findViewById(R.id.free_guard_flash);
                                    vh.arrowView = (ImageView) convertView.findViewById(R.id.hint_point);
                                    vh.arrowView.setVisibility(View.GONE);
                                    vh.badgeImage = (ImageView) convertView.findViewById(R.id.delete_item);
                                    vh.guardFree = (ImageView) convertView.findViewById(R.id.guard_free);
                                    vh.guardFree.setVisibility(View.GONE);
                                    setRootBg(vh.clickArea);
                                    convertView.setTag(vh);
                                    getRecomView((AppViewHolder) convertView.getTag(), position, convertView);

                                    break;
                            }
                        }

                        layout.setLongClickable(false);
                        // The cell's click runs the checks and the dispatch of GridCellClickListener,
                        // keyed by the entry's uid (the tiles: privacy space, add, data move, ...) and its
                        // tile type (null for an app).
                        layout.setOnClickListener(new GridCellClickListener(this, uid, infoType, position, galtenorAppInfo));
                        DebugLog.logInfo("OuterGridView", "getView: infoType = " + infoType + ", " + info.canLongClickRemove() + ", " + galtenorAppInfo.getUid() + ", " + galtenorAppInfo.getAppName());
                        // Typed entries that allow it offer removal on a long press; copies with
                        // uid 0 or above get the action menu instead.
                        if (infoType != null && info.canLongClickRemove()) {
                            layout.setLongClickable(true);
                            layout.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    if (StoreUtil.isBusy(context)) {
                                        return false;
                                    }
                                    String content = context.getString(R.string.custom_dialog_message_del);
                                    String del = context.getString(R.string.dele);
                                    String cancel = context.getString(R.string.dialog_cancel);
                                    Dialog delDialog = NoticeDialogUtil.createSimpleNoticeDialog(context, content, false, del, cancel, new NoticeDialogUtil.DialogClickListener() {
                                        @Override
                                        public void onClickRight(Dialog dialog) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onClickLeft(Dialog dialog) {
                                            // Removal is in memory plus the fragment's record of
                                            // the activity icon; the context must be the
                                            // MainActivity.
                                            appList.remove(info);
                                            extraAppList2.remove(info);
                                            ((MainFragment) ((MainActivity) context).getMainFragment()).removeActivityIcon(info.getGameId());
                                            GridAdapter.this.notifyDataSetChanged();
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                    if (delDialog != null && !delDialog.isShowing()) {
                                        delDialog.setCanceledOnTouchOutside(false);
                                        delDialog.show();
                                    }
                                    // Returning false leaves the long press unconsumed.
                                    return false;
                                }
                            });
                        } else if (uid >= 0) {
                            // In lock state -2147483640 no menu is offered; the state is checked
                            // again when the press happens.
                            if (AppConfig.lockState == -2147483640) {
                                layout.setOnLongClickListener(null);
                            } else {
                                final View cellView = layout;
                                layout.setOnLongClickListener(new OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        DebugLog.logInfo("OuterGridView", "onLongClick: " + AppConfig.lockState);
                                        if (AppConfig.lockState == -2147483640) {
                                            cellView.setOnLongClickListener(null);
                                            return false;
                                        }
                                        // Menu results map onto the states of onStateChanged:
                                        // primary op 2 to 0, any secondary to 1, tertiary op 2 to
                                        // 2.
                                        MinifyActionListener listener = new MinifyActionListener() {
                                            @Override
                                            public void onPrimaryAction(int op) {
                                                if (op == 2) {
                                                    switchMode(0);
                                                }
                                            }

                                            @Override
                                            public void onSecondaryAction(int op) {
                                                switchMode(1);
                                            }

                                            @Override
                                            public void onTertiaryAction(int op) {
                                                if (op == 2) {
                                                    switchMode(2);
                                                }
                                            }
                                        };
                                        actionMenu.showPopup(context, v, position, galtenorAppInfo, adapter);
                                        actionMenu.setCallback(listener);
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    // The last folder always gets a new view.
                    if (position == adapterList.size() - 1 && convertView != null) {
                        convertView = null;
                    }
                    // the plain guard badge unless a flavour drawable is picked below
                    int guardRes = R.drawable.guard_safe;
                    if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof CompactViewHolder) {
                        convertView.clearAnimation();
                    } else {
                        if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_blue, null);
                        } else {
                            convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_purple, null);
                        }
                        CompactViewHolder vH = new CompactViewHolder();
                        convertView.setLayoutParams(getParams());
                        vH.itemLayout = (RelativeLayout) convertView.findViewById(R.id.icon_category_type_use_outer);
                        vH.hintPoint = (ImageView) convertView.findViewById(R.id.hint_point);
                        vH.hintPoint.setVisibility(View.GONE);
                        vH.titleText = (TextView) convertView.findViewById(R.id.item_app_name);
                        vH.previewImage = (PreviewImageView) convertView.findViewById(R.id.item_app_icon);
                        vH.badgeImage = (ImageView) convertView.findViewById(R.id.iv_guard_Safe);
                        convertView.setTag(vH);
                    }


                    if (convertView != null) {
                        convertView.clearAnimation();
                        CompactViewHolder vH = (CompactViewHolder) convertView.getTag();
                        final FolderInfo folder = adapterList.get(position);
                        final int uid = folder.getUid();
                        int status = folder.getStatus();
                        // This local appList is the folder's group and hides the grid's field
                        // within this case; the grid's list is reached as
                        // OuterGridView.this.appList.
                        final List<GaltenorAppInfo> appList = groupedApps.get(uid, new ArrayList<GaltenorAppInfo>());
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (vH.badgeImage != null)
                                vH.badgeImage.setBackground(null);
                        }
                        // The guard badge follows the first app of the folder.
                        if (appList != null && appList.size() > 0 && appList.get(0) != null) {
                            GaltenorAppInfo info = appList.get(0);
                            boolean isMulti = VersionManager.getInstance().isCustomMulti(context, info.getAppPackageName(), info.getUid());
                            int src = guardRes;
                            if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                src = R.drawable.guard_safe_blue;
                            } else if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_purple")) {
                                src = R.drawable.guard_safe_purple;
                            }
                            if (vH.badgeImage != null) {
                                if (isMulti) {
                                    vH.badgeImage.setBackgroundResource(src);
                                } else {
                                    if (Build.VERSION.SDK_INT >= 16)
                                        vH.badgeImage.setBackground(null);
                                }
                            }
                        }
                        RelativeLayout root = vH.itemLayout;
                        final TextView title = vH.titleText;
                        PreviewImageView iconView = vH.previewImage;
                        iconView.setTag(uid);
                        title.setText(folder.getName());

                        int iconViewShowingStatus = 0;
                        // Folder status 2 (refused) shows icon state 2, status 1 (allowed) state
                        // 3, anything else 0.
                        switch (status) {
                            case 2:
                                iconViewShowingStatus = 2;

                                break;
                            case 1:
                                iconViewShowingStatus = 3;

                                break;
                        }

                        DebugLog.logInfo("OuterGridView", "getView: status = " + status + ", " + "updateStatus = " + iconViewShowingStatus + ", outerStatus = " + outerStatus);
                        iconView.setStatus(appList, iconViewShowingStatus);
                        root.setLongClickable(false);
                        root.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onDebouncedClick(View v, boolean again) {
                                // A second tap caught by the debounce is ignored.
                                if (again) {
                                    return;
                                }
                                // Only an open preview with an allowed folder adds the app; other
                                // folders explain the refusal by toast.
                                if (outerStatus == 1) {

                                    int status = folder.getStatus();
                                    if (status == 1 && currentApp != null && minifyCallback != null) {

                                        final GaltenorAppInfo info = currentApp;
                                        // State 3 blocks further taps until onVmAdded.
                                        folder.setStatus(3);
                                        outerStatus = 3;
                                        info.setUid(uid);
                                        ArrayList<GaltenorAppInfo> infos = InitialData.getInstance(context).getAppList(-1, uid);
                                        if (infos == null || infos.size() == 0) {
                                            // An empty space is named after the app.
                                            folder.setName(info.getAppName());
                                        }
                                        // Goes into the folder's group, then into the grid's list
                                        // before the extras, which are moved back to the end.
                                        appList.add(info);
                                        if (extraAppList2 != null && extraAppList2.size() > 0) {
                                            for (int i = 0; i < extraAppList2.size(); i++) {
                                                OuterGridView.this.appList.remove(extraAppList2.get(i));
                                            }
                                        }
                                        if (isSwipeStyle) {
                                            addAppIfAbsent(info);
                                        }
                                        OuterGridView.this.appList.add(info);
                                        if (extraAppList2 != null && extraAppList2.size() > 0) {
                                            OuterGridView.this.appList.addAll(extraAppList2);
                                        }
                                        List<Integer> changedList = removePreview(uid);

                                        GridAdapter.this.onItemsChanged(changedList, v);


                                        minifyCallback.onAppAdded(info);
                                    } else {
                                        boolean tipFFh = false;
                                        boolean isContrain = false;
                                        ArrayList<GaltenorAppInfo> infos = InitialData.getInstance(context).getAppList(-1, uid);
                                        if (infos != null && infos.size() > 0) {
                                            for (GaltenorAppInfo info : infos) {
                                                // Toast 2 when the package is already in this space,
                                                // else toast 3 when an app here belongs to an
                                                // overdue multi package.
                                                if ((TextUtils.equals(info.getAppPackageName(), currentApp.getAppPackageName()))) {
                                                    isContrain = true;
                                                }
                                                if (!TextUtils.isEmpty(info.getBelongFfhPkg())) {
                                                    tipFFh = MultiPayUtil.isMultiOverdue(context, info.getBelongFfhPkg());
                                                }
                                            }

                                        }
                                        if (isContrain) {
                                            com.galtenor.kxqp.ui.ToastUtil.showToastByType(context, 2);
                                        } else {
                                            if (tipFFh) {
                                                com.galtenor.kxqp.ui.ToastUtil.showToastByType(context, 3);
                                            }

                                        }
                                    }
                                } else if (outerStatus == 3) {
                                    com.galtenor.kxqp.ui.ToastUtil.showToastByType(context, 1);
                                }

                            }
                        });
                    }
                    break;
                }
            }
            viewMap.put(position, convertView);
            return convertView;
        }

        /**
         * Overdue notice: the cancel button and back are both reported when logged in; renew opens
         * the multi pay screen when logged in, else the login screen.
         */
        void showRenewDialog(String message) {
            NoticeDialogUtil.showOverdueDialog(OuterGridView.this.context, message, new NoticeDialogUtil.DialogClickListener() {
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
                        MultiPayUtil.startMultiPayActivity(OuterGridView.this.context, "", message, 1);
                    } else {
                        AppUtils.startLogin((Activity) OuterGridView.this.context);
                    }
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // 4 is KEYCODE_BACK and 0 ACTION_DOWN, so one report per press.
                    if (keyCode == 4 && event.getAction() == 0) {
                        DebugLog.d("OuterGridView", "onKey: KEYCODE_BACK");
                        if (VipManager.isLoggedIn(OuterGridView.this.context, false)) {
                            StatisticsManager2.getInstance().builder().setDescription("ffh\u4f1a\u5458\u8fc7\u671f,\u53d6\u6d88\u7eed\u8d39")
                                    .setPriKey(54000).setSecKey(12).build().send(OuterGridView.this.context);
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Identified apps show the protection dialog unless the app is not limited, its pay key
         * was bought, the hint was shown, or its launch count reached the limit; every other case
         * launches at once.
         */
        void judgeIdentifyPkgNeedShowDialogMulti(GaltenorAppInfo info, View view) {
            DebugLog.d("OuterGridView", "judgeIdentifyPkgNeedShowDialogMulti: ");
            String appPackageName = info.getAppPackageName();
            if (OuterGridView.this.isIdentifiedApp(appPackageName)) {
                boolean hinted = PrefsHelper.getBoolean(OuterGridView.this.context, "about_fake_device",
                        appPackageName + "_" + info.getUid() + "_hint", false);
                int hintLimit = AppUtils.getHintLimit(OuterGridView.this.context);
                String payKey = AppUtils.getPayKey(OuterGridView.this.context, appPackageName, true);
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
                // The size preference must parse as a float.
                showDialogUpdateMulti(Float.valueOf(PrefsHelper.getString(OuterGridView.this.context, "ext_app_info", "size", "0"))
                        .floatValue(), 0, 1, info, view);
            } else {
                OuterGridView.this.launchApp(info, view);
            }
        }

        /**
         * Builds the protection dialog. An identified app with anti-ban support gets the
         * must-update layout, others the multi layout. tag 1 means a single got-it button without
         * the left one.
         */
        private void showDialogUpdateMulti(float size, int tag, int type, GaltenorAppInfo appInfo, View view) {
            DebugLog.d("OuterGridView", "showDialogUpdateMulti: type = " + type + ", tag = " + tag);
            ViewGroup group = (ViewGroup) LayoutInflater.from(OuterGridView.this.context)
                    .inflate(R.layout.dialog_multi, null);
            if (group == null) {
                return;
            }
            if (!VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName())) {
                StatisticsManager2.getInstance().builder()
                        .setDescription("\u88ab\u8bc6\u522b\u7684\u5e94\u7528\u89e6\u53d1\u9632\u5c01\u53f7\u5f15\u64ce").setPriKey(17000)
                        .setSecKey(4).build().post(OuterGridView.this.context);
            }
            boolean identified = OuterGridView.this.isIdentifiedApp(appInfo.getAppPackageName());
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
                        && VipManager.hasVip(OuterGridView.this.context)) {
                    gotItMode = 1;
                } else {
                    gotItMode = 0;
                }
                // Got-it is used only when anti-ban is unsupported and gotItMode is 1.
                if ((VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName()) ? 0 : gotItMode) != 0) {
                    enable_now = R.string.got_it;
                    tag = 1;
                } else {
                    enable_now = R.string.enable_now;
                    pause_use = R.string.pause_use;
                    tag = 0;
                }
            }
            String rightText = OuterGridView.this.context.getString(enable_now);
            String leftText = OuterGridView.this.context.getString(pause_use);
            Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(OuterGridView.this.context, group, tag == 1, tag == 1 ? null : leftText, rightText, new NoticeDialogUtil.DialogClickListener() {
                @Override
                public void onClickLeft(Dialog dialog1) {
                    // The left button marks the dialog as seen and launches.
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
                        MainFragment.currentDialogId = 0;
                        StatisticsManager2.getInstance().builder().setDialogId(134, true).setPriKey(3).build().post(OuterGridView.this.context);
                    }
                    if (VipManager.isLoggedIn(OuterGridView.this.context, true)) {
                        PrefsHelper.putBoolean(OuterGridView.this.context, "has_pop_safe_dialog", "has_pop_safe",
                                true);
                        OuterGridView.popDialogShown = true;
                        int uid = MinifyUtil.getUid(OuterGridView.this.context, appInfo.getAppPackageName());
                        String fakePkg = AppUtils.getFakePackage(OuterGridView.this.context, appInfo.getAppPackageName(), uid);
                        // With a fake package set, the multi APK is installed only if that package
                        // is missing; with none set, the install path is always taken.
                        if (!TextUtils.isEmpty(fakePkg) ? !AppUtils.isInstalled(OuterGridView.this.context, fakePkg) : !fakePkgMissing) {
                            PrefsHelper.putString(OuterGridView.this.context, "about_fake_device",
                                    "multi_first_pkg", appInfo.getAppPackageName());
                            OuterGridView.pendingAppInfo = appInfo;
                            String apkPath = PrefsHelper.getString(OuterGridView.this.context, "ext_app_info", "path",
                                    "");
                            if (OuterGridView.this.apkDownloader == null) {
                                OuterGridView.this.apkDownloader = new ApkDownloader();
                            }
                            OuterGridView.this.apkDownloader.install(OuterGridView.this.context, apkPath);
                        } else {
                            PrefsHelper.putInt(OuterGridView.this.context, "ext_app_info", "enabled", 1);
                            PrefsHelper.putInt(OuterGridView.this.context, "ext_app_info",
                                    appInfo.getAppPackageName() + "_enabled", 1);
                            if (appInfo != null) {
                                PrefsHelper.putBoolean(OuterGridView.this.context, "ext_app_info",
                                        appInfo.getAppPackageName() + "_" + appInfo.getUid() + "_ignore", true);
                                // With anti-ban support the fake package is opened with the app
                                // and uid, and the main screen is told to finish; on failure the
                                // copy is started directly.
                                if (VersionManager.getInstance().isAntiBanSupported(OuterGridView.this.context, appInfo.getAppPackageName()) && identified) {
                                    try {
                                        Intent launchIntentForPackage = OuterGridView.this.context.getPackageManager()
                                                .getLaunchIntentForPackage(fakePkg);
                                        if (launchIntentForPackage != null) {
                                            launchIntentForPackage.putExtra("appPkg", appInfo.getAppPackageName());
                                            launchIntentForPackage.putExtra("uid", uid);
                                        }
                                        OuterGridView.this.context.startActivity(launchIntentForPackage);
                                        MultiContentProvider.sEnabled = true;
                                        OuterGridView.this.context.sendBroadcast(new Intent(OuterGridView.this.context.getPackageName()
                                                + ".action.finsih.main"));
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                appInfo.setUid(uid);
                                OuterGridView.this.startApp(appInfo);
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
                        if (keyCode != 4) {
                            return false;
                        }
                        if (AppUtils.needReport(OuterGridView.this.context)) {
                            StatisticsManager2.getInstance().builder().setDialogId(134, true).setPriKey(4).build().post(OuterGridView.this.context);
                            MultiDialogHandler.DismissListener callback = MultiDialogHandler.getInstance().getListener();
                            if (callback != null) {
                                callback.onDismiss();
                            }
                        }
                        return false;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Clears the shared dialog record whichever way the dialog closes.
                        AddAppUseTimeUtil.setDialogShowing(false);
                        AddAppUseTimeUtil.setDialog((Dialog) null);
                    }
                });
            }
            MainFragment.currentDialogId = 134;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Shown only while the activity is alive.
            if (dialog != null && OuterGridView.this.context instanceof Activity
                    && !((Activity) OuterGridView.this.context).isFinishing()) {
                dialog.setCancelable(false);
                dialog.show();
                AddAppUseTimeUtil.setDialog(dialog);
                AddAppUseTimeUtil.setDialogShowing(true);
            }
        }

        /**
         * Must-update dialog: the left button launches the copy, the right one sends action
         * "<package>.action.fake.device" to the copy's multi package, or to the configured one
         * when it has none.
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
            Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(OuterGridView.this.context, group, false, leftText, rightText, new NoticeDialogUtil.DialogClickListener() {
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
                    String ffhPkg = TextUtils.isEmpty(belongFfhPkg)
                            ? PrefsHelper.getString(OuterGridView.this.context, "ext_app_info", "pkg", "")
                            : belongFfhPkg;
                    try {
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

         /*推荐区域格子的数据绑定*/
        private void getRecomView(AppViewHolder viewHolder, int position, View convertView) {
            DebugLog.debug(TAG, "getRecomView: " + position + ", recommNum " + recommendList);
            if (recommendList != null && recommendList.size() != 0) {
                GaltenorAppInfo galtenorAppInfo = appList.get(position);
                DebugLog.debug(TAG, "getRecomView: galtenorAppInfo=" + galtenorAppInfo.getAppPackageName());
                boolean isMaxJoin = TextUtils.equals(galtenorAppInfo.getType(), "2");
                int recommPos = 0;
                if (isMaxJoin) {
                    for (int i = 0; i < recommendList.size(); i++) {
                        if (TextUtils.equals(recommendList.get(i).packageName, galtenorAppInfo.getAppPackageName())) {
                            position = i;
                            recommPos = i;
                            break;
                        }
                    }
                }
                // Keeps the index inside recommendList.
                if (recommPos >= recommendList.size()) {
                    recommPos = recommendList.size() - 1;
                }
                String appName = recommendList.get(recommPos).appName;
                int recomImageId = R.drawable.point_new;
                Drawable recommIconDraw = recommendList.get(recommPos).icon;
                ImageView imageView = viewHolder.arrowView;
                ImageView middleTV = viewHolder.appIcon;
                if (convertView != null) {
                    anchorView = convertView;
                }
                if (imageView != null) {
                    contentImageView = imageView;
                }
                if (middleTV != null) {
                    dragMiddleView = middleTV;
                }
                TextView textView = viewHolder.nameText;
                ImageView cornerMarkIV = viewHolder.cornerIcon;
                ImageView guardFreeTV = viewHolder.guardFree;
                ImageView guardFlashIV = viewHolder.freeGuardFlash;
                String path = recommendList.get(recommPos).getPackageName();

                // On type-Z devices the free label flashes when com.tencent.mm lacks VIP and needs
                // no dialog, or a multi dialog was flagged; needsWeChatCheck follows it.
                if (AppUtils.isDeviceTypeZ(context)) {
                    int nextUid = MinifyUtil.getNextUid(context, path);
                    int showDialog = MultiDialogHandler.getMultiDialogType(context, path, nextUid);
                    Boolean hasAppDialog = PrefsHelper.getBoolean(context, "app_use_time_file", "app_dialog_for_multi", false);
                    //若有微信双开框闪烁，显示免费文字
                    if (("com.tencent.mm".equals(path) && !VipManager.checkVip(context, true) && showDialog == 0 || hasAppDialog)) {
                        // 保存微信是否处于多开未启用的状态
                        needsWeChatCheck = true;
                        guardFlashIV.setVisibility(View.VISIBLE);
                        guardFreeTV.setVisibility(View.VISIBLE);
                    } else {
                        needsWeChatCheck = false;
                        guardFreeTV.setVisibility(View.GONE);
                        guardFlashIV.setVisibility(View.GONE);
                    }
                }
                //新功能显示
                imageView.setImageDrawable(context.getResources().getDrawable(recomImageId));
                imageView.setVisibility(View.VISIBLE);
                cornerMarkIV.setVisibility(View.GONE);
                String keyCustomizedPkg = PrefsHelper.getString(context, "firstStart", "customized_apk_pkg", "");
                // A customized package not yet installed shows the stored name and icon instead of
                // loading them.
                if (TextUtils.equals(keyCustomizedPkg, path) && !AppUtils.isAppInstalled(context, keyCustomizedPkg)) {
                    String customizedApkName = PrefsHelper.getString(context, "firstStart", "customized_apk_name", "");
                    String customizedApkIcon = PrefsHelper.getString(context, "firstStart", "customized_apk_icon", "");
                    DebugLog.debug(TAG, "setAppIcon: iconUrl=" + customizedApkIcon + ", setAppName=" + customizedApkName);
                    if (!TextUtils.isEmpty(customizedApkName)) {
                        textView.setText(customizedApkName);
                    }
                    if (!TextUtils.isEmpty(customizedApkIcon)) {
                        CustomizedApkUtil.loadCustomIcon(context, middleTV, customizedApkIcon);
                    }
                } else {
                    loadAppIcon(middleTV, path, recommendList.get(recommPos));
                    loadAppLabel(textView, path);
                }

                int deleteImage = FlavorUtil.getDrawableId(context, "icon_dele");
                // In delete mode the icon and delete mark shake; otherwise both stop.
                if (inDeleteMode) {
                    ImageView delIv = viewHolder.badgeImage;
                    delIv.setImageDrawable(context.getResources().getDrawable(deleteImage));
                    delIv.setVisibility(View.VISIBLE);
                    int shakeAnim = R.anim.shake;
                    middleTV.startAnimation(AnimationUtils.loadAnimation(context, shakeAnim));
                    delIv.startAnimation(AnimationUtils.loadAnimation(context, shakeAnim));
                } else {
                    ImageView delIv = viewHolder.badgeImage;
                    if (delIv != null) {
                        delIv.setImageDrawable(context.getResources().getDrawable(deleteImage));
                        delIv.setVisibility(View.GONE);
                        delIv.clearAnimation();
                    }
                    if (middleTV != null) {
                        middleTV.clearAnimation();
                    }
                }
                final String pkgName = recommendList.get(recommPos).packageName;
                // 创建ExcellianceAppInfo
                GaltenorAppInfo galtenorAppInfo1 = new GaltenorAppInfo(context,
                        pkgName, appName,
                        null, "",
                        AppUtils.getInstance().getInstalledApkPath(pkgName),
                        "0", String.valueOf(5), (appName + pkgName).hashCode() + "", 0);
                galtenorAppInfo1.setDownloadStatus(1);
                galtenorAppInfo1.cid = -0;
                RelativeLayout clickableItemRl = viewHolder.clickArea;
                final int finalPosition = position;
                clickableItemRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        clickTimes[0] = clickTimes[1];
                        clickTimes[1] = System.currentTimeMillis();
                        if (clickTimes[1] - clickTimes[0] < 300) {
                            DebugLog.debug(TAG, "onClick: -------getRecomView------");
                            return;
                        }
                        // The flash stops at the first accepted tap.
                        guardFlashIV.setVisibility(View.GONE);
                        if (StoreUtil.isBusy(context)) {
                            return;
                        }
                        // On compat devices, VIP users with the use-time switch go straight to
                        // install; otherwise a multi dialog comes first when one is due and the
                        // multi tile is hidden.
                        if (AppUtils.isCompatDevice(context)) {
                            //检查免封号应用是否禁用
                            AppUtils.getInstance().checkEnabledState(context);
                            //检查是否开启使用时长
                            boolean isUseTime =
                                    PrefsHelper.getInt(context, "ext_app_info",
                                            "enabled", -1) == 1;
                            //已开启使用时长
                            if (isUseTime && VipManager.isVipWithRefresh(context)) {
                                ignoreAndInstall(galtenorAppInfo1);
                                return;
                            }
                            int nextUid = MinifyUtil.getNextUid(context, galtenorAppInfo1.getAppPackageName());
                            int showDialog = MultiDialogHandler.getMultiDialogType(context, galtenorAppInfo1.getAppPackageName(), nextUid);
                            DebugLog.debug(TAG, "onClick: nextUid = " + nextUid + ", showMulti = " + showDialog + ", =" + showMultiIcon);
                            if (showDialog > 0 && !showMultiIcon) {
                                if(galtenorAppInfo1 != null && galtenorAppInfo1.getAppPackageName().equals("com.tencent.mm")) {
                                    PurchaseDialogController.setHasUsed(true);
                                    StatisticsManager2.getInstance().builder().setDescription("点击首个微信触发防封号引擎提示").setEventKey(17000).setEventValue(1).build().send(context);
                                }
                                showMultiDialog(v, imageView, textView, finalPosition, cornerMarkIV, convertView, middleTV, galtenorAppInfo1, showDialog);
                            } else {
                                onRecommendClick(v, imageView, textView, finalPosition, cornerMarkIV, convertView, middleTV);
                            }
                        } else {
                            onRecommendClick(v, imageView, textView, finalPosition, cornerMarkIV, convertView, middleTV);
                        }

                    }
                });
                clickableItemRl.setLongClickable(false);
                return;
            }
        }

        /**
         * 加载应用名称
         *
         * @param textView
         * @param path
         */
        private void loadAppLabel(final TextView textView, final String path) {
            String appLabel = appLabelCache.get(path);
            if (TextUtils.isEmpty(appLabel)) {
                ThreadPoolManager.executeComputation(new Runnable() {
                    @Override
                    public void run() {
                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = pm.getApplicationInfo(path, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            Log.e(TAG, "AppShortcutGridAdapter/getRecomView run:" + e.toString());
                        }
                        final String label = applicationInfo != null ? applicationInfo.loadLabel(pm).toString() : null;
                        appLabelCache.put(path, label);
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (label != null) {
                                    if (AppUtils.isDeviceTypeY(context)) {
                                        // On type-Y devices the label gets the recommend_rename
                                        // prefix.
                                        textView.setText(context.getString(R.string.recommend_rename) + label);
                                    } else {
                                        textView.setText(label);
                                    }
                                } else {
                                    textView.setText("");
                                }
                            }
                        });
                    }
                });
            } else {
                if (appLabel != null) {
                    textView.setText(appLabel);
                } else {
                    textView.setText("");
                }
            }
        }

        /**
         * 加载应用图标
         *
         * @param view
         * @param path
         * @param appItem
         */
        private void loadAppIcon(final ImageView view, final String path, final AppItem appItem) {
            final String iconPath = VersionManager.getInstance().getHiddenResDir() + "game_res/3rd/icon/"
                    + path + ".png";
            String icon = appItem.getIconKey();
            Bitmap bitmap = MemoryCacheRepository.getInstance(context).getBitmap(icon);
            DebugLog.debug(TAG, "setAppIcon: bitmap = " + bitmap + ", " +
                    iconPath + ", " + new File(iconPath).exists() + ", icon = " + icon);
            if (bitmap != null) {
                appItem.icon = new BitmapDrawable(bitmap);
                view.setBackgroundDrawable(appItem.icon);
                return;
            }
            ThreadPoolManager.executeComputation(new Runnable() {
                @Override
                public void run() {
                    Bitmap loadBitmap = BitmapFactory.decodeFile(iconPath);
                    if (loadBitmap == null) {
                        loadBitmap = AppUtils.getAppIconBitmap(context, appItem.packageName);
                    }
                    MemoryCacheRepository.getInstance(context).putBitmap(appItem.getIconKey(), loadBitmap);
                    final Drawable drawable = new BitmapDrawable(loadBitmap);
                    appItem.icon = drawable;
                    final Bitmap finalLoadBitmap = loadBitmap;
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.debug(TAG, "setAppIcon: setBackgroundDrawable = " + finalLoadBitmap + ", " + drawable);
                            view.setBackgroundDrawable(drawable);
                        }
                    });
                }
            });
        }

         /*弹出多开提示弹窗*/
        void showMultiDialog(
                final View v,
                final ImageView imageView,
                final TextView text,
                final int position,
                final ImageView imageView1,
                final View paramView,
                final View view,
                final GaltenorAppInfo galtenorAppInfo, int showMulti) {
            DebugLog.debug(TAG, "showDialogUpdateMulti: v = " + v + ", imageView = " + imageView
                    + ", text = " + text + ", paramView = " + paramView + ", view = " + view);
            final ViewGroup viewLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_multi, null);
            if (viewLayout == null) {
                return;
            }
            String needUpdatePkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            if (!TextUtils.isEmpty(needUpdatePkg) && showMulti == 1) {
                if (AppUtils.isAppInstalled(context, needUpdatePkg)) {
                    showMulti = 3;
                }
            }
            if (AppUtils.isCompatDevice(context)) {
                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(1).build().send(context);
            }
            String size1 = PrefsHelper.getString(context, "ext_app_info", "size", "0");
            String flag = PrefsHelper.getString(context, "ext_app_info", "flag", "0");

            try {
                if (Integer.parseInt(flag) == 1) {
                    int enabled = PrefsHelper.getInt(context, "ext_app_info",
                            "enabled", -1);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The size preference must parse as a float.
            float size = Float.valueOf(size1);
            NoticeDialogUtil.fillMultiUpdateView(context, size, viewLayout, showMulti, false, galtenorAppInfo);
            String btnText1 = context.getString(R.string.enable_now);

            String btnText2 = context.getString(R.string.pause_use);
            // An array, so the click handler can update the type.
            final int[] finalShowMulti = {showMulti};
            Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(
                    context,
                    viewLayout,
                    false,
                    btnText2, btnText1, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (v != null && imageView != null) {
                                confirmSafeDialog(v, imageView, text, position, imageView1, paramView, view);
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            //跳转携带的的参数（用户是否使用）
                            PurchaseDialogController.setHasUsed(false);
                            if (AppUtils.isCompatDevice(context)) {
                                MainFragment.dialogRequestCode = 0;
                                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(3).build().send(context);
                            }
                            boolean isVip = VipManager.isVipWithRefresh(context);
                            if (!isVip) {
                                requestVip(galtenorAppInfo);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialogShowing = false;
                                return;
                            }

                            String needUpdatePkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
                            if (!TextUtils.isEmpty(needUpdatePkg) && finalShowMulti[0] == 1) {
                                if (AppUtils.isAppInstalled(context, needUpdatePkg)) {
                                    finalShowMulti[0] = 3;
                                }
                            }
                            // When the multi APK cannot be downloaded, the toast shows and the
                            // dialog stays open.
                            if (!PhoneInfoUser.canDownloadMulti(context) && finalShowMulti[0] == 1) {
                                ToastUtil.showToast(context, R.string.can_not_download_multi);
                            } else {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialogShowing = false;
                                }
                                launchWithSafeCheck(galtenorAppInfo, finalShowMulti[0], v, imageView, text, position, imageView1, paramView, view);
                            }
                        }
                    }
            );
            if (dialog != null) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (AppUtils.isCompatDevice(context)) {
                                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(4).build().send(context);
                                if (v == null || imageView == null) {
                                    return false;
                                }
                                MultiDialogHandler.DismissListener listener = MultiDialogHandler.getInstance().getListener();
                                if (listener != null) {
                                    listener.onDismiss();
                                }
                                confirmSafeDialog(v, imageView, text, position, imageView1, paramView, view);
                            }
                        }
                        return false;
                    }
                });
            }
            MainFragment.dialogRequestCode = 134;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null
                    && context instanceof Activity
                    && !((Activity) context).isFinishing()) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                        PurchaseDialogController.setDialog(null);
                        PurchaseDialogController.setDialogShown(false);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                PurchaseDialogController.setDialog(dialog);
                PurchaseDialogController.setDialogShown(true);

                dialogShowing = true;
                DebugLog.debug(TAG, "showDialogUpdateMulti: recommNum = " + recommendList);
                // After showing, the first recommendation is handed to the fragment as the
                // back-intercept app; a missing package is only printed.
                if (recommendList == null || recommendList.size() == 0 || recommendList.get(0) == null) {
                    DebugLog.debug(TAG, "showDialogUpdateMulti: .......");
                    return;
                }
                try {
                    PackageManager pm = context.getPackageManager();
                    String packageName = recommendList.get(0).packageName;
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    String packageName_zs = packageInfo.applicationInfo.loadLabel(pm)
                            .toString();
                    String path = AppUtils.getInstance().getInstalledApkPath(packageName);
                    GaltenorAppInfo app = new GaltenorAppInfo(context);
                    app.setUid(0);
                    //设置app名字
                    app.setAppName(packageName_zs);
                    app.setAppPackageName(packageName);
                    app.setPath(path);
                    Drawable drawable = null;
                    VersionManager versionManager = VersionManager.getInstance();
                    versionManager.init(context);
                    String inPath = versionManager.getHiddenResDir()
                            + "game_res/3rd/icon/" + packageName + ".png";
                    File file1 = new File(inPath);
                    // The installed icon is used only when the hidden resource file is missing.
                    if (!file1.exists()) {
                        drawable = packageInfo.applicationInfo.loadIcon(pm);
                        if (drawable != null) {
                            Bitmap bitmap = AppUtils.renderDrawable(drawable);
                            if (bitmap != null) {
                                app.setIcon(bitmap);
                            }
                        }
                    }
                    app.setIconPath(inPath);
                    MainFragment fragment = OuterGridView.this.getFragment();
                    if (fragment != null) {
                        fragment.setBackInterceptAppInfo(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 确认是否弹出防封号引擎弹框
         *
         * @param v
         * @param imageView
         * @param text
         * @param position
         * @param imageView1
         * @param paramView
         * @param view
         */
        private void confirmSafeDialog(View v, ImageView imageView, TextView text, int position,
                                       ImageView imageView1, View paramView, View view) {
            dialogShowing = false;
            PurchaseDialogController.setHasUsed(false);
            if (AppUtils.isCompatDevice(context)) {
                MainFragment.dialogRequestCode = 0;
                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(2).build().send(context);
            }
            PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", true);
            if (AppUtils.isCompatDevice(context)) {
                boolean isUseTime = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1) == 1;
                if (!isUseTime) {
                    SpAesUtil.getInstance().setMultiIconOpen(context, 1);
                    //新功能第一次弹出时，设置为显示
                    setMultiIconShown(true);
                    if (anchorView != null) {
                        anchorView.post(new Runnable() {
                            @Override
                            public void run() {
                                onRecommendClick(v, imageView, text, position, imageView1, paramView, view);
                            }
                        });
                    }
                } else {
                    onRecommendClick(v, imageView, text, position, imageView1, paramView, view);
                }
            } else {
                onRecommendClick(v, imageView, text, position, imageView1, paramView, view);
            }
        }

        @Override
        public void notifyData() {
            DebugLog.d("OuterGridView", "notifyData: ");
            notifyDataSetChanged();
            if (getCount() == 0) {
                final Intent intent = new Intent(packageName + ".action.switch.button");
                intent.putExtra("behavior", 4);
                intent.putExtra("view_gone_visible", 0);
                context.sendBroadcast(intent);
            }
        }

        /** A space's apps changed (a rename, a new icon): the grid reloads them. */
        @Override
        public void addList(List<GaltenorAppInfo> list) {
            // the lists are read through the repository's cache, which the edit left as it was
            com.galtenor.kxqp.repository.AppRepository.getInstance(context).refresh();
            refreshList(true);
        }

        @Override
        public void uninstallApp(GaltenorAppInfo info) {
            AppUninstaller appUninstaller = new AppUninstaller();
            appUninstaller.init(context, this, appList, null);
            appUninstaller.requestDelete(info);
        }

        /**
         * Moves the entry at desc to dest and saves the order: [A, B, C, D] with moveItem(3, 1)
         * becomes [A, C, D, B], and moveItem(0, 2) becomes [C, A, B, D]. Out-of-range sources are
         * ignored.
         */
        public void moveItem(int dest, int desc) {
            if (appList == null) {
                return;
            }
            if (desc < 0 || desc >= appList.size()) {
                return;
            }

            GaltenorAppInfo info;
            info = appList.get(desc);
            if (desc < dest) {
                appList.add(dest + 1, info);
                appList.remove(desc);
            } else {
                appList.add(dest, info);
                appList.remove(desc + 1);
            }

            //保存调整结果
            saveAppOrder();
        }

        /** changed holds the uids of the folders that removePreview reset. */
        public void onItemsChanged(List<Integer> changed, View itemView) {
            notifyDataSetChanged(); //更新ui显示
            if (changed != null && changed.size() > 0) {
                for (int uid : changed) {
                    // Uids no longer in adapterList give -1 and no child, so nothing is redrawn
                    // for them.
                    refreshItem(findPositionById(uid));
                }
            }
            clearPendingView(itemView);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Only infos and isPackageType matter here. Type 1 downloads the multi APK from the stored
         * path; every other type turns the switch on and installs the app directly. Both record
         * that the protection dialogs were seen.
         */
        private void launchWithSafeCheck(
                final GaltenorAppInfo infos,
                int isPackageType, View launcherEmpty,
                ImageView gameTypLoadImg, final TextView appName, int typeImg,
                final ImageView iconSmallFlag, View launcherHasDown, View mpb) {

            if (GameUtil.isCompatDevice(context)) {
                // On compat devices type 1 becomes 3 when the multi package is installed.
                String pkg = PrefsHelper.load(context, "ext_app_info", "pkg", "");
                if (!TextUtils.isEmpty(pkg) && isPackageType == 1 && GameUtil.isAppInstalled(context, pkg)) {
                    isPackageType = 3;
                }
            }
            PrefsHelper.save(context, "has_pop_safe_dialog", "has_pop_safe", true);
            popDialogShown = true;
            PrefsHelper.save(context, "has_pop_dialog", "pop_dialog", true);

            if (isPackageType == 1) {
                String path = PrefsHelper.load(context, "ext_app_info", "path", "");
                pendingAppInfo = infos;
                if (apkDownloader == null) {
                    apkDownloader = new ApkDownloader();
                }
                //// 手机端没有对应的apk，告知一下用户
                if (TextUtils.isEmpty(path)) {
                    // The listener is set only for an empty stored path; a failed download then
                    // shows a toast and clears the first-package record.
                    apkDownloader.setResultListener(new ApkDownloader.DownloadResultListener() {
                        @Override
                        public void onResult(boolean complete) {
                            if (!complete) {
                                ToastUtil.showToast(context, R.string.multi_engin_empty);
                                PrefsHelper.save(context, "has_pop_safe_dialog", "has_pop_safe", true);
                                PrefsHelper.remove(OuterGridView.this.getContext(), "about_fake_device", "multi_first_pkg");
                                if (launcherEmpty != null) {
                                    ImageView view = gameTypLoadImg;
                                }
                            }
                        }
                    });
                }
                PrefsHelper.save(context, "about_fake_device", "multi_first_pkg", infos.getAppPackageName());

                apkDownloader.startDownload(context, path);
            } else {
                PrefsHelper.save(context, "ext_app_info", "enabled", 1);
                //直接安装
                ignoreAndInstall(infos);
            }

        }

        /**
         * Marks the copy to skip the protection check, moves a VIP user's uid-0 com.tencent.mm to
         * uid 1, reloads the list for that package, and installs.
         */
        private void ignoreAndInstall(final GaltenorAppInfo infos) {
            if (infos != null) {
                AddAppUseTimeUtil.markStartTime();
                PrefsHelper.save(context, "ext_app_info", infos.getAppPackageName() + "_" + infos.getUid() + "_ignore", true);

                if ("com.tencent.mm".equals(infos.getAppPackageName()) && infos.getUid() == 0) {
                    if (VipManager.isVipWithRefresh(context)) {
                        infos.setUid(1);
                    }
                }

                if ("com.tencent.mm".equals(infos.getAppPackageName())) {
                    refreshAppList();
                }
                installApp(infos);
            }
        }

        /**
         * An installed recommendation is reported, recorded as the added package with path 2, the
         * list reloaded, and the package passed to the adapter's fragment; a missing one shows the
         * uninstall toast.
         */
        private void onRecommendClick(View imgStartRocket,
                                      ImageView launcherEmpty,
                                      TextView gameTypLoadImg,
                                      final int position, ImageView iconSmallFlag,
                                      View launcherHasDown, View mpb) {
            DebugLog.d("OuterGridView", "clickRecomm: position = " + position + ", " + recommendList + ", " + (recommendList != null ? recommendList.size() : 0));
            if(StoreUtil.isBusy(context)){
                return;
            }
            // A position outside recommendList is ignored in the same way as an empty list.
            if (recommendList == null || recommendList.size() == 0 || position < 0
                    || position >= recommendList.size() || recommendList.get(position) == null) {
                DebugLog.d("OuterGridView", "clickRecomm: return");
                return;
            }

            boolean exists;
            String launcherSelfProgassageName = recommendList.get(position).packageName;
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(launcherSelfProgassageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            exists = info != null;

            DebugLog.d("OuterGridView", "clickRecomm: exists = " + exists);
            if (exists) {
                AddAppUseTimeUtil.markStartTime();
                DataWatcher.StatisticUtil.reportMainRecommendClick(context, launcherSelfProgassageName, 0);
                //直接添加进多开环境
                AddPathRecordUtil.setDefaultPath(2);
                AddPathRecordUtil.setAddPkg(launcherSelfProgassageName);

                refreshAppList();

                List<String> list = new ArrayList<>();
                list.add(launcherSelfProgassageName);
                mFragment.addPackages(list, 2);

            } else {
                final int uninstallStrId = R.string.uninstall;
                if (uninstallStrId > 0) {
                    Toast.makeText(context, uninstallStrId, Toast.LENGTH_SHORT).show();
                }
            }

        }

        /**
         * Adds the copy through addPreview, taking a missing path from the installed APK. The
         * fragment reloads unless exactly one folder accepted the app.
         */
        private void installApp(GaltenorAppInfo info) {
            if (info == null) {
                return;
            }

            String[] infos = new String[2];
            infos[0] = info.getPath();
            DebugLog.d("OuterGridView", "installApp: infos[0] = " + infos[0]);
            //路径为空时按已安装的包补齐
            if (infos[0] == null) {
                infos[0] = GameUtil.resolveInstalledApk(context, info.getAppPackageName());
                info.setPath(infos[0]);
            }
            infos[1] = info.getAppPackageName();
            int mode = addPreview(info, info.getUid());
            if (mode != 1) {
                if (getFragment() != null) {
                    getFragment().reloadFragment(context);
                }
            }
        }
    }
}
