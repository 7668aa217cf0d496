package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppRecord;
import com.galtenor.app.GameUtil;
import com.galtenor.app.IMultiSyncComp;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.avds.AvdCallBack;
import com.galtenor.kxqp.avds.Avds_TongjiData;
import com.galtenor.kxqp.avds.NativeListAvd;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.multi.MultiInfoBean;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.ad.AdManager2;
import com.galtenor.kxqp.ui.ad.CarouselElement;
import com.galtenor.kxqp.ui.minify.listener.MinifyCallback;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.minify.view.OuterGridView;
import com.galtenor.kxqp.ui.multiple.CustomGridView;
import com.galtenor.kxqp.ui.multiple.GridviewContainerLayout;
import com.galtenor.kxqp.user.UserCenterActivity;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen inside MainActivity: the apps added to the first space (OuterGridView) and the
 * further spaces (GridviewContainerLayout) in one MainScrollView. It installs the apps other
 * screens hand to it, refreshes the grids when the app list changes, and talks to the multi-sync
 * service of the packages that own "safe" apps.
 */
public class MainFragment extends Fragment implements DataChangeListener, MinifyCallback {

    private static final String TAG = "MainFragment";

    /** Raised while an apk download started from the home screen runs. */
    public static boolean activeFlag = false;
    /** Request code of the dialog the grid has open (0: none). */
    public static int dialogRequestCode = 0;
    /** Id of the dialog the grid has open (0: none). */
    public static int currentDialogId = 0;
    public static boolean engineDownloadStarted = false;
    public static boolean engineOpenRequested = false;
    public static boolean returnFromVipDialog = false;
    /** The scroll view of the home screen shown last, read by the grids while dragging. */
    public static MainScrollView mainScrollView;

    /** Connection to the 64-bit helper, when the grid has one; Arm64Utils falls back without it. */
    public Connect64Helper appHelper;
    public final PermissionCallback mPermissionCallback = new PermissionCallback();
    /** Kept across the fragment being rebuilt by MainActivity. */
    public boolean retainedFlag;
    /** Item view and safe flag of the app being opened from the first-space grid. */
    public View contentView;
    public boolean isSafeMode;
    /** Set while the pager page is new, so the WeChat clean icon is reported once. */
    public boolean mIsPagerActive = true;

    private Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;
    private MainScrollView scrollView;
    private OuterGridView outerGridView;
    private GridviewContainerLayout gridContainer;
    private View cleanMask;
    private MainPresenter presenter;
    private ProgressDialog loadingDialog;
    private boolean destroyed;
    private ScrollCallback scrollCallback;
    private boolean streamAdShowing;
    private boolean ksIconShown;
    private int titleBarState;
    private int currentPage;
    private GaltenorAppInfo backInterceptAppInfo;
    private BroadcastReceiver appListReceiver;
    private final HashMap<String, IMultiSyncComp> multiSyncComps = new HashMap<>();
    private final HashMap<String, ServiceConnection> multiSyncConnections = new HashMap<>();

    /**
     * Result of a call to a multi-sync service; the bundle is null when the call failed.
     */
    public interface BundleCallback {
        void onBundleResult(Bundle bundle, String method);
    }

    public interface ScrollCallback {
        void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    /**
     * Split-screen state of the home screen, set by MainActivity when the window is split.
     */
    public static class PermissionCallback {
        private boolean splitScreen;

        public void setSplitScreen(boolean splitScreen) {
            this.splitScreen = splitScreen;
        }
    }

    /**
     * Banner ad of one carousel slot: the loaded view is kept on the element.
     */
    public class BannerCallBack extends AvdCallBack {
        private final CarouselElement element;

        public BannerCallBack(CarouselElement element) {
            this.element = element;
        }

        @Override
        public void onAdLoaded(ViewGroup root, Avds_TongjiData data) {
            if (element != null) {
                element.view = root;
                element.isUpdated = true;
                // the carousel's slogan: the ad's title, and the ad label that marks an ad's page
                element.values.put(0, element.nativeAd != null ? element.nativeAd.ad_title : null);
                element.values.put(1, appContext.getString(R.string.tx_ad));
                AdManager2 adManager = AdManager2.getInstance();
                if (adManager.carouselBanner == null && rootView != null && getActivity() != null) {
                    adManager.initBanner(getActivity(), (ViewGroup) rootView.findViewById(R.id.rl_banner),
                            !PhoneInfoUser.isDomesticDevice(appContext), GameUtil.isSwipeOn());
                }
                if (adManager.carouselBanner != null) {
                    adManager.carouselBanner.addItem(element);
                }
            }
        }

        @Override
        public void onAdclick(Avds_TongjiData data) {
        }

        @Override
        public void onError(String msg, int code) {
            Log.d(TAG, "banner error: " + code + ", " + msg);
            if (element != null) {
                element.view = null;
            }
        }

        @Override
        public void onHandle(int action, Map<String, Object> adInfo) {
            // 105: every source failed, the slot stays empty.
            if (action == 105 && element != null) {
                element.view = null;
            }
        }
    }

    /**
     * Ad shown as an app icon on the grid: the grid is redrawn once it has loaded.
     */
    public class IconCallBack extends AvdCallBack {
        private final NativeListAvd ad;
        private final GaltenorAppInfo appInfo;

        public IconCallBack(NativeListAvd ad, GaltenorAppInfo appInfo) {
            this.ad = ad;
            this.appInfo = appInfo;
        }

        @Override
        public void onAdLoaded(ViewGroup root, Avds_TongjiData data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshActivityIcons();
                }
            });
        }

        @Override
        public void onAdclick(Avds_TongjiData data) {
        }

        @Override
        public void onError(String msg, int code) {
            Log.d(TAG, "icon ad error: " + code + ", " + msg + ", " + appInfo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        presenter = new MainPresenter(this, appContext);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFragmentCallback(new ActionCallback() {
                @Override
                public void onDone() {
                    requestRefresh();
                }

                @Override
                public void onFocusChanged() {
                    mainScrollView = scrollView;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ly_mainfragment, container, false);
        scrollView = (MainScrollView) rootView.findViewById(R.id.main_scroller);
        mainScrollView = scrollView;
        outerGridView = (OuterGridView) rootView.findViewById(R.id.outer_grid_view);
        gridContainer = (GridviewContainerLayout) rootView.findViewById(R.id.grid_container);
        cleanMask = rootView.findViewById(R.id.clean_mask);
        // On a phone the user centre is not beside the grid (MainActivity's other_page): it opens on its own.
        rootView.findViewById(R.id.iv_user_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserCenterActivity.class));
            }
        });
        if (scrollView != null) {
            scrollView.scrollListener = new MainScrollView.ScrollListener() {
                @Override
                public void onScrollChanged(ScrollView view, int l, int t, int oldl, int oldt) {
                    if (scrollCallback != null) {
                        scrollCallback.onScrollChanged(view, l, t, oldl, oldt);
                    }
                }
            };
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first-space grid loads its own apps once the main queue is idle.
        if (outerGridView != null) {
            outerGridView.setFragment(this);
            outerGridView.setMinifyCallback(this);
        }
        if (gridContainer != null) {
            gridContainer.setFragment(this);
            gridContainer.reload();
        }
        registerAppListReceiver();
        // The banner place asks for an ad for each slot of the ads config; it shows once one has loaded.
        AdManager2 adManager = AdManager2.getInstance();
        adManager.initShareElement();
        adManager.initFactory(getActivity());
        adManager.fetchBannerAds(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainScrollView = scrollView;
        presenter.checkSpaceAndFileAsync(destroyed);
    }

    @Override
    public void onDestroyView() {
        unregisterAppListReceiver();
        hideLoadingDialog();
        if (mainScrollView == scrollView) {
            mainScrollView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        releaseMultiHelper();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Listens for apps added on other screens (AddGameActivity, FindActivity) and for changes of
     * the app lists (added, removed, refreshed).
     */
    private void registerAppListReceiver() {
        if (appListReceiver != null) {
            return;
        }
        final String pkg = appContext.getPackageName();
        appListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                int type = intent.getIntExtra("type", 0);
                if (TextUtils.equals(action, pkg + ".action.switch.button")) {
                    onSwitchButton(intent);
                    return;
                }
                if (TextUtils.equals(action, pkg + ".download.progress")) { // the extension's download: the grids' downloaders show it
                    String fileName = intent.getStringExtra("filename");
                    String extPkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
                    if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(extPkg) || !fileName.startsWith(extPkg)) return;
                    if (outerGridView != null) outerGridView.updateCellState(outerGridView.getContext(), intent.getIntExtra("progress", 0));
                    if (gridContainer != null) for (CustomGridView grid : gridContainer.getGridViewList()) grid.setFakeDeviceState(grid.getContext(), intent.getIntExtra("progress", 0));
                    return;
                }
                // FindActivity's add comes as the list action with an install type, as AddGameActivity's add
                boolean listAdd = TextUtils.equals(action, pkg + VersionManager.dlistActionSuffix)
                        && (type == VersionManager.STATE_INSTALLING || type == VersionManager.MODE_FAILED);
                if (TextUtils.equals(action, pkg + VersionManager.ACTION_ADD_GAME) || listAdd) {
                    String addedPkg = intent.getStringExtra("pkg");
                    // Batch adds already wrote and installed a copy per space: the grids redraw
                    // once the repository's cache is reloaded, off the main thread.
                    if (type == VersionManager.STATE_CANCELLED || TextUtils.isEmpty(addedPkg)) {
                        ThreadPoolManager.executeIo(new Runnable() {
                            @Override
                            public void run() {
                                AppRepository.getInstance(appContext).refresh();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestRefresh();
                                    }
                                });
                            }
                        });
                    } else if (type == VersionManager.MODE_FAILED && outerGridView != null) {
                        // The minify grid shows the spaces as folders: the app goes into the one
                        // it is put in (onPreviewAdded, onAppAdded), as the grid's own installApp
                        AppRecord game = (AppRecord) intent.getSerializableExtra("game");
                        GaltenorAppInfo info = new GaltenorAppInfo(context);
                        info.setAppPackageName(addedPkg);
                        info.setAppName(game != null ? game.gameName : addedPkg);
                        // A repeat add is offered the package's next free space, a first add the space it always took
                        outerGridView.addPreview(info, VersionManager.getInstance().isInstalled(context, addedPkg)
                                ? MinifyUtil.getNextUid(context, addedPkg) : info.getUid());
                    } else {
                        addPackages(Collections.singletonList(addedPkg), type);
                    }
                } else if (intent.getIntExtra("type", VersionManager.REFRESH_TYPE) != VersionManager.DEFAULT_APP_STATUS) {
                    // Status-only notices (an app was started) leave the lists as they are.
                    if (intent.getBooleanExtra("refreshRecomm", false) && outerGridView != null) {
                        outerGridView.getRecomData(getActivity(), false);
                    }
                    requestRefresh();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(pkg + VersionManager.ACTION_ADD_GAME);
        filter.addAction(pkg + VersionManager.ACTION_SUFFIX);
        filter.addAction(pkg + VersionManager.dlistActionSuffix);
        filter.addAction(pkg + ".action.switch.button");
        filter.addAction(pkg + ".download.progress");
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(appListReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(appListReceiver, filter);
        }
    }

    /**
     * A switch of the home changed (".action.switch.button"), by its behavior: 3 the private
     * space's switch (MoreSettingActivity), 1 the clone of the uid is to be moved (its menu's
     * "move"), 4 the grid became empty.
     */
    private void onSwitchButton(Intent intent) {
        switch (intent.getIntExtra("behavior", 0)) {
            case 3: // the grid's initData shows the private tile by the switch
                requestRefresh();
                break;
            case 1: // the grids' touch handling drags in that mode and for that uid
                AppConfig.currentMode = AppConfig.dragUid;
                AppConfig.currentUid = intent.getIntExtra("uid", -1);
                break;
            case 4:
                if (outerGridView != null) {
                    outerGridView.setVisibility(intent.getIntExtra("view_gone_visible", View.VISIBLE));
                }
                break;
        }
    }

    private void unregisterAppListReceiver() {
        if (appListReceiver != null) {
            try {
                appContext.unregisterReceiver(appListReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            appListReceiver = null;
        }
    }

    public MainScrollView getMainScrollView() {
        return scrollView;
    }

    /**
     * MainActivity attaches the fragment at once; nothing has to be waited for.
     */
    public boolean shouldDelayAttach(MainActivity activity) {
        return false;
    }

    public void showLoadingDialog() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || destroyed) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws both grids from the saved app lists.
     */
    public void requestRefresh() {
        if (destroyed || rootView == null) {
            return;
        }
        if (outerGridView != null) {
            outerGridView.refreshAppList();
        }
        if (gridContainer != null) {
            gridContainer.reload();
        }
    }

    public void reloadFragment(Context context) {
        requestRefresh();
    }

    /**
     * A space grid's adapter changed: the grids' heights may have changed with it.
     */
    @Override
    public void onDataChanged() {
        if (gridContainer != null) {
            gridContainer.requestLayout();
        }
    }

    @Override
    public void onDataRefreshed() {
        if (outerGridView != null) {
            outerGridView.refreshAppList();
        }
    }

    public void refreshData() {
        requestRefresh();
    }

    /**
     * VIP decides how many spaces the grid shows (non-VIP users get folded spaces).
     */
    public void updateVipUi() {
        if (gridContainer != null && !destroyed) {
            gridContainer.reload();
        }
    }

    /**
     * Downloads and installs the multi engine package described by info, with the download dialog.
     */
    public void downloadMultiEngine(MultiInfoBean info, ApkDownloader.DownloadListener2 listener) {
        Activity activity = getActivity();
        if (activity == null || info == null) {
            return;
        }
        engineDownloadStarted = true;
        ApkDownloader.isMultiPayMode = true;
        ApkDownloader downloader = new ApkDownloader();
        downloader.setMultiPayInfo(info);
        if (listener != null) {
            downloader.setFinishListener(listener);
        }
        downloader.showDownloadProgress(activity, info.getDurl());
    }

    public void onFreePayEnabled() {
        requestRefresh();
    }

    public void onFreePayDisabled() {
        requestRefresh();
    }

    public void onPayStatusChanged() {
        requestRefresh();
    }

    public void refreshActivityIcons() {
        requestRefresh();
    }

    public void removeActivityIcon(String gameId) {
        Log.d(TAG, "removeActivityIcon: " + gameId);
        requestRefresh();
    }

    public void refreshStreamAd() {
        requestRefresh();
    }

    /**
     * Adds the installed packages to the first space.
     */
    public void addPackages(List<String> packages, int type) {
        createListForInstall(packages, type, 0);
    }

    /**
     * Enters each package in the app list of space uid and installs the phone's copy of it into
     * that space, then redraws the grids.
     */
    public void createListForInstall(List<String> packages, final int type, final int uid) {
        if (packages == null || packages.isEmpty()) {
            return;
        }
        Log.d(TAG, "createListForInstall: " + packages + ", type = " + type + ", uid = " + uid);
        final List<String> apps = new ArrayList<>(packages);
        showLoadingDialog();
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                VersionManager versionManager = VersionManager.getInstance();
                versionManager.init(appContext);
                for (String pkg : apps) {
                    String path = GameUtil.resolveInstalledApk(appContext, pkg);
                    if (!TextUtils.isEmpty(path)) {
                        versionManager.addLocalPkg(pkg, uid, false, false);
                        PlatSdk.getInstance().installApp(appContext, path, pkg, uid);
                    }
                }
                // The grids read the lists through the repository's cache: reload it, then tell
                // every home screen (a new MainActivity may already be showing).
                AppRepository.getInstance(appContext).refresh();
                for (String pkg : apps) {
                    versionManager.notifyAppStatus(pkg, VersionManager.STATE_ADDED);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        requestRefresh();
                        if (type == VersionManager.MODE_FAILED && outerGridView != null) {
                            outerGridView.onVmAdded(uid);
                        }
                    }
                });
            }
        });
    }

    /**
     * The minify grid put the app into the folder of its uid, by itself or where the user dropped
     * it: it is installed into that space, and the grid leaves the folders.
     */
    @Override
    public void onPreviewAdded(GaltenorAppInfo appInfo) {
        createListForInstall(Collections.singletonList(appInfo.getAppPackageName()), VersionManager.MODE_FAILED, appInfo.getUid());
    }

    @Override
    public void onAppAdded(GaltenorAppInfo appInfo) {
        onPreviewAdded(appInfo);
    }

    /**
     * Installs one more copy of the app into its space.
     */
    public void installAppMulti(final GaltenorAppInfo info) {
        if (info == null) {
            return;
        }
        showLoadingDialog();
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                String path = info.getPath();
                if (TextUtils.isEmpty(path)) {
                    path = GameUtil.resolveInstalledApk(appContext, info.getAppPackageName());
                }
                if (!TextUtils.isEmpty(path)) {
                    VersionManager versionManager = VersionManager.getInstance();
                    versionManager.init(appContext);
                    versionManager.addLocalPkg(info.getAppPackageName(), info.getUid(), false, false);
                    PlatSdk.getInstance().installApp(appContext, path, info.getAppPackageName(), info.getUid());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        requestRefresh();
                    }
                });
            }
        });
    }

    public void setBackInterceptAppInfo(GaltenorAppInfo info) {
        backInterceptAppInfo = info;
    }

    /**
     * Back leaves the grid's spaces preview, or closes the news stream, before it leaves the home screen.
     *
     * @return true when the press was used here
     */
    public boolean handleBackPressed() {
        if (outerGridView != null && outerGridView.getOuterStatus() == 1) {
            outerGridView.clearPreview();
            return true;
        }
        if (streamAdShowing) {
            closeStreamAdFragment();
            return true;
        }
        return false;
    }

    public boolean isStreamAdShowing() {
        return streamAdShowing;
    }

    public void closeStreamAdFragment() {
        streamAdShowing = false;
        resetTitleBar(1);
        scrollToTop();
        switchPageDefault(0);
    }

    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.fullScroll(View.FOCUS_UP);
        }
    }

    public void setScrollListener(ScrollCallback callback) {
        scrollCallback = callback;
    }

    public void setCleanMaskVisible(boolean visible) {
        if (cleanMask != null) {
            cleanMask.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void resetTitleBar(int state) {
        titleBarState = state;
    }

    /**
     * Page 0 is the app grid, page 1 the news stream below it.
     */
    public void switchPageDefault(int page) {
        currentPage = page;
        streamAdShowing = page == 1;
        if (page == 0) {
            mIsPagerActive = true;
        }
    }

    public void checkKsIconStatus(boolean shown) {
        ksIconShown = shown;
    }

    public void stopPulseAnimation() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
    }

    // ---- multi-sync services of the packages that own "safe" apps ----

    /**
     * The bound multi-sync services, by owning package.
     */
    public HashMap<String, IMultiSyncComp> dispatchVisible() {
        synchronized (multiSyncComps) {
            return new HashMap<>(multiSyncComps);
        }
    }

    public void bindMultiSyncService(String ffhPkg, Context context) {
        bindMultiSyncService(ffhPkg, context, null);
    }

    private void bindMultiSyncService(final String ffhPkg, Context context, final Runnable onBound) {
        if (TextUtils.isEmpty(ffhPkg) || context == null) {
            if (onBound != null) {
                onBound.run();
            }
            return;
        }
        synchronized (multiSyncComps) {
            if (multiSyncComps.containsKey(ffhPkg)) {
                if (onBound != null) {
                    onBound.run();
                }
                return;
            }
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (multiSyncComps) {
                    multiSyncComps.put(ffhPkg, IMultiSyncComp.Stub.asInterface(service));
                }
                if (onBound != null) {
                    ThreadPoolManager.executeIo(onBound);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (multiSyncComps) {
                    multiSyncComps.remove(ffhPkg);
                }
            }
        };
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(ffhPkg, "com.galtenor.app.MultiSyncService"));
        boolean bound = false;
        try {
            bound = context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bound) {
            synchronized (multiSyncComps) {
                multiSyncConnections.put(ffhPkg, connection);
            }
        } else if (onBound != null) {
            onBound.run();
        }
    }

    public void unbindMultiSyncService(Context context) {
        releaseMultiHelper();
    }

    /**
     * Unbinds every multi-sync service.
     */
    public void releaseMultiHelper() {
        synchronized (multiSyncComps) {
            Context context = appContext;
            for (ServiceConnection connection : multiSyncConnections.values()) {
                try {
                    if (context != null) {
                        context.unbindService(connection);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            multiSyncConnections.clear();
            multiSyncComps.clear();
        }
    }

    /**
     * Asks the multi-sync service of ffhPkg (binding it first if needed) to run method for the
     * copy pkg in space uid; the answer comes back on a worker thread.
     */
    public void getInfoFromMulti(final BundleCallback callback, final String method, final String ffhPkg,
                                 final String pkg, final int uid, Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        bindMultiSyncService(ffhPkg, context, new Runnable() {
            @Override
            public void run() {
                Bundle result = null;
                IMultiSyncComp comp;
                synchronized (multiSyncComps) {
                    comp = multiSyncComps.get(ffhPkg);
                }
                if (comp != null) {
                    Bundle arg = new Bundle();
                    arg.putString("method", method);
                    arg.putString("ffh_pkg", ffhPkg);
                    arg.putString("pkg", pkg);
                    arg.putInt("uid", uid);
                    try {
                        result = comp.runCall(arg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onBundleResult(result, method);
                }
            }
        });
    }

    public void queryMultiApps(BundleCallback callback, String method, String ffhPkg, String pkg, int uid) {
        getInfoFromMulti(callback, method, ffhPkg, pkg, uid, appContext != null ? appContext : getActivity());
    }
}
