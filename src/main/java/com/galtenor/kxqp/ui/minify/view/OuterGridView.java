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
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.PayUtil;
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
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.listener.MinifyCallback;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlagFileUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProcessUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener,
        MinifyRoofController.RoofListener {

    private interface ViewClickCallback {
        void onViewClick(View view);
    }

    private class AppViewHolder {
        ImageView freeGuardFlash;
        RelativeLayout clickArea;
        ImageView badgeImage;
        ImageView appIcon;
        ImageView arrowView;
        TextView nameText;
        ImageView cornerIcon;
        ImageView guardFree;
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
        ImageView hintPoint;
        ImageView badgeImage;
    }

    public static boolean isDragging;
    public static boolean popDialogShown;
    public static GaltenorAppInfo clickedAppInfo;
    private static boolean flag;
    public static List<AppItem> recommApps = new ArrayList<>();
    private InnerCellView innerCellView;
    private MinifyCallback minifyCallback;
    private GaltenorAppInfo currentApp;
    private InstallProgressHelper progressDialogHelper;
    private AppShortcutGridAdapter shortcutAdapter;
    private ApkDownloader apkDownloader;
    private View anchorView;
    private View contentImageView;
    private View dragMiddleView;
    private int dragPosition;
    private int dragFromPosition;
    private int dragToPosition;
    private ImageView dragImageView;
    private WindowManager.LayoutParams dragLayoutParams;
    private Bitmap dragBitmap;
    private int dragOffsetX;
    private int dragOffsetY;
    private int dragWidth;
    private int dragHeight;
    private String animationTag;
    private Animation dragAnimation;
    private int dropPosition;
    private Runnable dropRunnable;
    private ViewClickCallback dragListener;
    int outerStatus;
    private Dialog alertDialog;
    private Dialog tipDialog;
    private boolean hasMoved;
    private boolean cancelOnMove;
    private int downX;
    private int downY;
    private int downTouchX;
    private int downTouchY;
    private int lastX;
    private int lastY;
    private int dragX;
    private int dragY;
    private int pressedPosition;
    private Dialog noticeDialog;
    public boolean dialogShowing;
    public OuterGridListener outerGridListener;
    private PowerManager.WakeLock wakeLock = null;
    public boolean isDeleteMode = false;
    public boolean inDeleteMode = false;
    private boolean isLongPressed = false;
    private Map<Integer, View> viewMap = new HashMap<>();
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    private ArrayList<Set> setList = new ArrayList<>();
    private String packageName = null;
    private int headerOffset = 0;
    private int gridHeight = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private boolean enableDrag = true;
    private int column = 3;
    private int dragSlop = 0;
    private int dragThreshold = 0;
    private float strokeWidth = 5.0F;
    private boolean hasHeader = false;
    private GridView gridView = null;
    private ArrayList<GaltenorAppInfo> recommAppList = new ArrayList<>();
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            DebugLog.d("OuterGridView", "dispatchMessage: what=" + message.what);
            int what = message.what;
            int result = 0;
            // Message codes 6, 8 and 12 are handled first, with 0 and 1 in the switch below. Codes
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
                                            // Only one pending install retry is kept. Earlier
                                            // copies of message 0 are dropped before the new one
                                            // is queued, so repeated busy checks never stack up.
                                            OuterGridView.this.messageHandler.removeMessages(0);
                                            Message retryMessage = OuterGridView.this.messageHandler.obtainMessage(0);
                                            retryMessage.obj = appInfo;
                                            // The install is checked again every 2.5 seconds until
                                            // AppUtils reports the path is no longer installing.
                                            // Only then does PlatSdk.installApp run.
                                            OuterGridView.this.messageHandler.sendMessageDelayed(retryMessage, 2500L);
                                            return;
                                        }
                                        PlatSdk.getInstance()
                                                .installApp(OuterGridView.this.context, appInfo.getPath(),
                                                        appInfo.getAppPackageName(), appInfo.getUid());
                                    }
                                    return;
                                }
                            case 1:
                                OuterGridView.this.gridPaint.setStrokeWidth(OuterGridView.this.strokeWidth);
                                OuterGridView.this.invalidate();
                                return;
                            default:
                                return;
                        }
                    }
                } else {
                    try {
                        // The flag file is deleted before the added package is processed. Any
                        // failure is ignored, so a missing or locked file does not stop the
                        // refresh.
                        File file = new File(OuterGridView.this.context.getApplicationInfo().dataDir + "/"
                                + FlagFileUtil.getInstance().getFileName());
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {}
                    String addedPackage = (String) message.obj;
                    // A null or empty package string skips addPackage, but the grid is still
                    // refreshed.
                    if (addedPackage != null && addedPackage.length() > 0) {
                        OuterGridView.this.addPackage(addedPackage, OuterGridView.this.context, false);
                    }
                }
                OuterGridView.this.refreshGrid(message.arg1, message.arg2);
            } else if (OuterGridView.this.progressDialogHelper != null) {
                OuterGridView.this.progressDialogHelper.reset();
                Bundle data = message.getData();
                int refreshFlag;
                String pkg;
                // Without a data bundle, result stays 0 and pkg becomes the empty string, so the
                // install is treated as successful.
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
                    // For WeChat only, new users without VIP get the first copy launched
                    // automatically. The 200 ms delay lets the result dialog show first.
                    if (AppUtils.isNewUser(OuterGridView.this.context) && !PayUtil.isVip(OuterGridView.this.context)
                            && "com.tencent.mm".equals(pkg)) {
                        OuterGridView.this.messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OuterGridView.this.getFirstMmAndStart();
                            }
                        }, 200L);
                    }
                    OuterGridView.this.progressDialogHelper.showResult();
                    // Only refreshFlag 1 broadcasts a refresh of the recommended list, and only
                    // while a context is present.
                    if (refreshFlag == 1 && OuterGridView.this.context != null) {
                        Intent intent = new Intent(OuterGridView.this.context.getPackageName() + VersionManager.ACTION_SUFFIX);
                        intent.putExtra("type", VersionManager.REFRESH_TYPE);
                        intent.putExtra("refreshRecomm", true);
                        OuterGridView.this.context.sendBroadcast(intent);
                    }
                } else {
                    OuterGridView.this.progressDialogHelper.setResult(-1);
                    OuterGridView.this.progressDialogHelper.showResult();
                }
                // A local copy is needed because the anonymous Runnable can only capture an
                // effectively final variable.
                String installedPkg = pkg;
                // onInstallFinished runs on the thread pool, off the main looper this handler
                // uses.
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
    private boolean showPrivacySpace = false;
    private boolean showMultiIcon = false;
    private boolean showExtraIcon = false;
    private boolean hasFunctionIcon = false;
    public int displayMode = 0;
    List<GaltenorAppInfo> appList = new ArrayList<>();
    private ArrayList<GaltenorAppInfo> functionIconList = new ArrayList<>();
    private Map<String, String> appLabelCache = new HashMap<>();
    HashMap<Integer, AbsListView.LayoutParams> layoutParamsMap = new HashMap<>();
    private long longPressDelay = 800L;
    private boolean dragging = false;
    private View dragSourceView = null;
    private GaltenorAppInfo dragApp = null;
    private boolean isAutoScrolling = false;
    private int moveDirection = 0;
    private boolean dragEnded = false;
    private float smallSpacing = 2.0F;
    private float largeSpacing = 8.0F;
    private float borderSpacing = 2.0F;
    /**
     * Runs after a long press. It either opens the remove/hide dialog for function icons, or
     * starts a drag of the pressed item. In display mode 1 it only shows a toast.
     */
    private Runnable dragRunnable = new Runnable() {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            if (OuterGridView.this.displayMode == 1) {
                ToastUtil.showToastByType(OuterGridView.this.context, 1);
                return;
            }
            OuterGridView.this.dragEnded = false;
            OuterGridView.this.dragPosition = OuterGridView.this.pressedPosition;
            OuterGridView.this.dragToPosition = OuterGridView.this.dragPosition;
            OuterGridView.this.dragFromPosition = OuterGridView.this.dragPosition;
            // A pressed position outside appList leaves dragApp as it was. A stale value from an
            // earlier drag can therefore still be used below.
            if (OuterGridView.this.dragPosition >= 0 && OuterGridView.this.dragPosition < OuterGridView.this.appList.size()) {
                OuterGridView.this.dragApp = (GaltenorAppInfo) OuterGridView.this.appList.get(OuterGridView.this.dragPosition);
            }
            // Items with uid -2147483646 are never dragged; that uid is what getRecomData gives
            // recommended entries. Items with uid -2147483641 are never dragged either.
            if (OuterGridView.this.dragApp != null && OuterGridView.this.dragApp.getUid() != -2147483646
                    && OuterGridView.this.dragApp.getUid() != -2147483641) {
                // These three uids are function icons. Instead of dragging, they get a confirm
                // dialog that removes the icon. Nothing happens while StoreUtil reports busy.
                if (OuterGridView.this.dragApp != null && (OuterGridView.this.dragApp.getUid() == -2147483644
                        || OuterGridView.this.dragApp.getUid() == -2147483647
                        || OuterGridView.this.dragApp.getUid() == -2147483643)) {
                    if (StoreUtil.isBusy(context)) {
                        return;
                    }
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
                                    // Each icon kind keeps its removal in a different store: a
                                    // multi-process "hello" preference, the sundry_config prefs,
                                    // or the private toggle in SpAesUtil. This lets the hidden
                                    // state survive a reload.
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
                                    // The icon is removed from both appList and functionIconList
                                    // so the grid and the function-icon getter stay consistent.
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
                    // Touching outside does not close the dialog, so a choice must be made.
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    return;
                }
                OuterGridView.this.vibrator.vibrate(50L);
                // The floating image is shown only when a source view and bitmap exist. Otherwise
                // dragging is still set to true, with no image.
                if (OuterGridView.this.dragSourceView != null && OuterGridView.this.dragBitmap != null) {
                    OuterGridView.this.dragSourceView.setVisibility(View.VISIBLE);
                    OuterGridView.this.dragSourceView.setAlpha(0.3f);
                    OuterGridView.this.showDragImage(OuterGridView.this.dragBitmap, OuterGridView.this.downTouchX, OuterGridView.this.downTouchY);
                    // Uid -1 clears dragApp after the image is shown, so the drag has no app
                    // attached.
                    if (OuterGridView.this.dragApp.getUid() == -1) {
                        OuterGridView.this.dragApp = null;
                    }
                }
                OuterGridView.this.dragging = true;
                // Keeps parent views from taking over the touch stream once the drag has started.
                OuterGridView.this.gridView.requestDisallowInterceptTouchEvent(true);
                return;
            }
        }
    };
    /**
     * Scrolls only when the drag point is in the top quarter while moving up, or in the bottom
     * quarter while moving down. Each run moves by scrollStep, which is 5 dp.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (OuterGridView.this.scrollView == null) return;
            if (((OuterGridView.this.dragY > OuterGridView.this.scrollTopThreshold) || OuterGridView.this.moveDirection != -1) &&
                    ((OuterGridView.this.dragY < OuterGridView.this.scrollBottomThreshold) || OuterGridView.this.moveDirection != 1)) {
                return;
            }
            if (OuterGridView.this.moveDirection == 1) {
                OuterGridView.this.scrollView.smoothScrollBy(0, OuterGridView.this.scrollStep);
            } else {
                OuterGridView.this.scrollView.smoothScrollBy(0, -OuterGridView.this.scrollStep);
            }
            // Items are reordered after a scroll step only when no auto-scroll is already flagged.
            if (!OuterGridView.this.isAutoScrolling) {
                OuterGridView.this.animateReorder(OuterGridView.this.lastX, OuterGridView.this.lastY);
            }
        }
    };
    private final String wxAidPackage;
    private final String wxMainActivity;
    Context context;
    private Paint paint;
    private Paint gridPaint;
    private int currentColumns;
    private int scrollStep;
    private SharedPreferences prefs;
    private GridAdapter adapter;
    ItemViewHelper itemViewHelper;
    private Vibrator vibrator;
    private WindowManager windowManager;
    private int statusBarHeight;
    private MainScrollView scrollView;
    private int scrollBottomThreshold;
    private int scrollTopThreshold;

    public OuterGridView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        wxAidPackage = "com.mibelor.wxaid";
        wxMainActivity = "com.galtenor.kxqp.wechat.main.WXMainActivity";
        DebugLog.d("OuterGridView", "OuterGridView: init start");
        this.context = context;
        gridView = this;
        packageName = context.getPackageName();
        smallSpacing = DensityUtil.dip2px(context, smallSpacing);
        borderSpacing = DensityUtil.dip2px(context, borderSpacing);
        largeSpacing = DensityUtil.dip2px(context, largeSpacing);
        paint = new Paint();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        gridPaint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        currentColumns = column;
        setNumColumns(column);
        // 393216 is FOCUS_BLOCK_DESCENDANTS, so the grid keeps focus instead of its child cells.
        setDescendantFocusability(393216);
        // Touch slop is capped at 6 px. For example, a device slop of 16 gives 6, and a slop of 4
        // stays 4.
        dragSlop = ViewConfiguration.get(context).getScaledTouchSlop() <= 6 ? ViewConfiguration.get(context).getScaledTouchSlop() : 6;
        scrollStep = DensityUtil.dip2px(context, 5.0F);
        prefs = context.getSharedPreferences("deleRomm", 0);
        adapter = new GridAdapter();
        itemViewHelper = new ItemViewHelper();
        setAdapter(adapter);
        vibrator = (Vibrator) context.getSystemService("vibrator");
        windowManager = (WindowManager) context.getSystemService("window");
        try {
            statusBarHeight = DensityUtil.getStatusBarHeight(context);
            // getScreenResolution returns "width,height". If parsing fails, both sizes stay 0, and
            // so do the scroll thresholds derived from them.
            screenHeight = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[1]);
            screenWidth = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            log("e" + e);
        }
        // Only one pointer drives the grid. A second finger cannot split touches between items
        // during a drag.
        setMotionEventSplittingEnabled(false);
        int mainScroller = R.id.main_scroller;
        if (mainScroller > 0) {
            // This cast assumes the context is an Activity. It runs only when the main_scroller id
            // resolves to a positive value.
            scrollView = (MainScrollView) ((Activity) context).findViewById(mainScroller);
            // With a 2000 px screen, scrolling down starts below 1500 and scrolling up starts
            // above 500.
            scrollBottomThreshold = screenHeight * 3 / 4;
            scrollTopThreshold = screenHeight / 4;
        }
        // Data loads on the first idle moment of the main queue, after construction. Returning
        // false runs it once.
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
                // Only the first WeChat copy that is not already running is started. If every copy
                // is running, nothing is launched.
                if ("com.tencent.mm".equals(appPackageName) && !ProcessUtil.isAppRunning(context, appPackageName, path)) {
                    GaltenorAppInfo mmInfo = list.get(index);
                    if (mmInfo != null) {
                        startApp(mmInfo, (View) null);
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

    public ArrayList<GaltenorAppInfo> getFuctionIconList() {
        return functionIconList;
    }

    public OuterGridView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public OuterGridView(Context context) {
        this(context, null);
    }

    public void initData(Context context) {
        getRecomData(context, false);
        refreshAppList();
    }

    public void getRecomData(Context context, boolean addWx) {
        if (shortcutAdapter == null) {
            shortcutAdapter = new AppShortcutGridAdapter(context);
        }
        // Recommendations are cleared when hidden or when the WeChat recommendation was deleted.
        // Clearing happens in place because recommApps is static and shared.
        if (!SpAesUtil.getInstance().isRecommHidden(context)
                && !PrefsHelper.getBoolean(context, "has_delete_recomm_mm", "has_delete_recomm_mm", false)) {
            recommApps = RecommendUtil.loadRecommApps(context);
        } else if (recommApps != null) {
            recommApps.clear();
        }
        DebugLog.d("OuterGridView", "getRecomData: checkCustomAppAdded=" + CustomizedApkUtil.checkCustomAppAdded(context, recommApps));
        shortcutAdapter.setRecommNum(recommApps);
        progressDialogHelper = new InstallProgressHelper(context, shortcutAdapter);
        // recommAppList is built only once. Later calls refresh recommApps and the adapter but do
        // not add duplicate entries.
        if (recommAppList.size() == 0) {
            if (addWx) {
                getWxData(context);
            }
            for (int index = 0; index < recommApps.size(); index++) {
                // Each entry's id is the hash of appName followed by packageName. Type "2" and uid
                // -2147483646 mark it as a recommendation, which blocks dragging.
                GaltenorAppInfo info = new GaltenorAppInfo(context, recommApps.get(index).packageName,
                        recommApps.get(index).appName, null, "",
                        AppUtils.getInstance().getApkPath(recommApps.get(index).packageName), "0", String.valueOf(5),
                        "" + (recommApps.get(index).appName + recommApps.get(index).packageName).hashCode(), 0L);
                info.setType("2");
                info.setUid(-2147483646);
                recommAppList.add(info);
            }
        }
    }

    private void getWxData(Context context) {
        // A WeChat entry is added only when no other recommendations exist, WeChat is installed on
        // the device, and no copy is in the app list yet.
        if (recommApps.size() == 0 && AppUtils.isAppInstalled(context, "com.tencent.mm")) {
            ArrayList<GaltenorAppInfo> list = InitialData.getInstance(context).getAppList(-1, 0);
            int index = 0;
            int found;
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
                AppItem wxApp = new AppItem("" + "\u5fae\u4fe1com.tencent.mm".hashCode(), null, "0", "\u5fae\u4fe1", "com.tencent.mm",
                        5, 1, 0, 1);
                if (wxApp.apkPath == null) {
                    wxApp.apkPath = AppUtils.getInstance().getApkPath(wxApp.packageName);
                }
                if (TextUtils.isEmpty(wxApp.iconUrl)) {
                    wxApp.iconUrl = VersionManager.getInstance().getBasePath() + "game_res/3rd/icon/" + wxApp.packageName + ".png";
                }
                if (wxApp.iconDrawable == null) {
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(wxApp.packageName, 0);
                        if (packageInfo != null) {
                            // Only the icon and versionCode are taken from the installed package.
                            // If the lookup fails, the entry keeps its icon URL.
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
}
