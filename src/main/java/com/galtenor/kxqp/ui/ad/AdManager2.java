/*
 * Chooses and shows the main screen's banner carousel ads and picks splash ads, driven by
 * configuration stored in two SharedPreferences files. initShareElement reads the slot count, and
 * initFactory turns each configured slot into a CarouselElement with an ad factory or, for source
 * 3, a bitmap banner. fetchBannerAds then asks each factory for a native ad, whose MainFragment
 * callback fills the carousel. initBanner wires the carousel views, the page-change listener and
 * the share page, and page selection drives showAdContent and reportBannerShow. Splash ads follow
 * their own path: initSplashFactories orders up to three factories, getSplashAd rotates among them
 * with a persisted counter, and getTimeIsOk gates splash display on stored timestamps. destroyAll
 * and releaseAds tear the ads down; destroyAll also drops the singleton.
 */
package com.galtenor.kxqp.ui.ad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.SharePreferredActivity;
import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.FactoryData;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.avds.NativeAvd;
import com.galtenor.kxqp.avds.NativeAvdChild;
import com.galtenor.kxqp.avds.NativeListAvd;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.intercept.AdInterceptor;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.share.ShareForPay;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.userguide.UserGuideEntryActivity;
import com.galtenor.kxqp.ui.view.CarouselBanner;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.bumptech.glide.Glide;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.SplashTimeUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VersionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 根据策略进行广告展示
 */
public class AdManager2 {

    private static final String TAG = "AdManagerOfMain";
    /**
     * Lazily created by getInstance and set back to null by destroyAll, so the next getInstance
     * builds a fresh manager that rereads the preferences.
     */
    private static AdManager2 instance = null;

    /**
     * Ad configuration keyed by a slot prefix from InitFactory.getPref plus a suffix such as
     * "con", "con2", "con3", "flag", "bid", "pos", "time" or "failedcount", plus a few global keys
     * such as "b_total" and "splashRequestCount".
     */
    private SharedPreferences adSwitcherPrefs;
    /**
     * Timestamps only: "BannerLastTime" after a banner request, "lasttime" for splash timing, and
     * "shortcut_splash_lasttime", which getTimeIsOk reads.
     */
    private SharedPreferences adSwitcherTimePrefs;

    /**
     * Factory made by the latest fetchIconAd call; each call replaces it, and destroyAll and
     * releaseAds destroy it.
     */
    AvdsFactory iconFactory;

    private TextView titleView;
    private TextView downloadButton;

    private ImageView adLogo;

    private TextView littleTitle;
    private TextView littleDesc;
    private View littleContent;

    /**
     * Carousel page that carries no ad; initShareElement places it at position b_total + 1, after
     * the numbered ad slots.
     */
    CarouselElement shareElement;
    private static ImageView missionImage;
    private RelativeLayout bannerLayout;
    private View titleLayout;
    private ImageView shareBannerImage;
    /**
     * Tag key under which each page view stores its NativeAdView; refreshShareBannerImage reads
     * the share page's NativeAdView back through it.
     */
    int viewholderId;
    private String packageName;
    private TextView adButton;
    public CarouselBanner carouselBanner;
    public NativeListAvd nativeListAd;
    /**
     * Tracks whether the user is dragging the carousel; the page listener only updates it when the
     * carousel has more than one page.
     */
    private boolean carouselScrolling;
    /**
     * Time of the last accepted click, used by isClickThrottled.
     */
    private long lastClickTime;
    /**
     * switchSlogan calls showAdContent for a "tx_ad" page only while this is zero, so that happens
     * once per manager instance.
     */
    private int sloganShownCount;

    /**
     * Bound to the main looper and adds no handling of its own; destroyAll and releaseAds clear
     * its queue.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Keyed by slot prefix. initFactory reuses an existing entry instead of replacing it, so an
     * element keeps its identity across repeated calls.
     */
    Map<String, CarouselElement> carouselElements = new HashMap<>();

    /**
     * Bitmap banners for slots configured with source 3; initFactory rebuilds this list and
     * showHtcBanners puts it into the carousel.
     */
    ArrayList<CarouselElement> htcBanners = new ArrayList<>();

    /**
     * Positions, stored as strings, whose show was already handled, so reportBannerShow uploads at
     * most once per position until resetShowFlags clears the set.
     */
    private HashSet<String> shownPositions = new HashSet<>();
    /**
     * When true, initBanner skips looking up the title and button views and page changes leave
     * them untouched.
     */
    private boolean bannerDisabled = false;

    /**
     * Ordered, de-duplicated splash factories built by initSplashFactories; getSplashAd only ever
     * picks from the first three.
     */
    private ArrayList<AvdsFactory> splashFactories = new ArrayList<>();


    /**
     * Reads the preferences through GlobalConfigManager.getAppContext rather than any caller's
     * context.
     */
    private AdManager2() {
        initPrefs(GlobalConfigManager.getAppContext());
    }

    /**
     * Also records the package name. Both files use MODE_PRIVATE, so only this app reads them.
     */
    private void initPrefs(Context context) {
        packageName = context.getPackageName();

        adSwitcherPrefs = context.getSharedPreferences("adSwitcher", Activity.MODE_PRIVATE);
        adSwitcherTimePrefs = context.getSharedPreferences("adSwitcherTime", Activity.MODE_PRIVATE);
    }

    /**
     * The lock is only taken while no instance exists; later calls return the field directly.
     */
    public static AdManager2 getInstance() {
        if(instance == null) {
            synchronized (AdManager2.class) {
                if(instance == null) {
                    instance = new AdManager2();
                }
            }
        }

        return instance;
    }

    /**
     * Passes no fragment, so a platform-34 slot reaches BannerAdLoader with a null MainFragment.
     */
    public void fetchBannerAd(Context context, CarouselElement cb,
                              MainFragment.BannerCallBack callBack) {
        fetchBannerAdWithCallback(context, cb, callBack, null);
    }

    /**
     * Loads one banner slot through one of two paths. A slot with no factory and platform 34 is
     * handed to BannerAdLoader. A slot with a factory gets a native ad from getAD(1) and fills it
     * through applyNativeAd with the callback. Throwables from getAD and applyNativeAd are caught
     * and printed, so one broken slot does not stop the loop in fetchBannerAds. Nothing is loaded
     * for non-VIP users on their first entry during the due-free-pay period, or when AdInterceptor
     * intercepts.
     */
    public void fetchBannerAdWithCallback(Context context, CarouselElement cb,
                              MainFragment.BannerCallBack callBack, MainFragment mainFragment) {

        DebugLog.debug(TAG, "fetBannerAd: bannerUpgrade27");
        if (!VipManager.hasVip(context) && VipManager.isFirstEnterDueFreePay(context)) {
            DebugLog.debug(TAG, "fetBannerAd: .......checkIsFirstEnterInDueFreePay");
            return;
        }

        DebugLog.debug(TAG, "fetBannerAd: bannerUpgrade28");
        // The interceptor gets no argument here; a true result skips this slot entirely.
        Boolean intercept = new AdInterceptor(context).intercept(null);
        DebugLog.debug(TAG, "bannerUpgrade29 fetBannerAd: intercept = " + intercept);
        if(intercept) {
            return;
        }

        if(cb != null) {
            DebugLog.debug(TAG, "bannerUpgrade30 fetBannerAd: adPlat = " + cb.adPlat);
        }
        DebugLog.debug(TAG, "fetBannerAd: bannerUpgrade31");
        // initFactory stores platform-34 slots without a factory, so they reach this branch. The
        // request time is recorded as soon as the loader has been started.
        if (cb.adsFactory == null && cb != null && cb.adPlat == 34) {
            BannerAdLoader loader = new BannerAdLoader();
            loader.getBannerAd(context, callBack, cb, mainFragment);
            adSwitcherTimePrefs.edit().putLong("BannerLastTime", System.currentTimeMillis()).apply();
            return;
        }

        DebugLog.debug(TAG, "fetBannerAd: bannerUpgrade32");

        // A slot with neither a factory nor platform 34 falls through both branches and loads
        // nothing.
        if (cb.adsFactory != null) {
            try {
                cb.nativeAd = (NativeAvd) cb.adsFactory.getAD(1);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (cb.nativeAd != null) {
                int ad_source = logAdSource(cb.getAd_source(), cb);
                DebugLog.debug(TAG, "fetBannerAd: " + cb.position + "," + ad_source + ", " + cb.requestOrder);
                // Ads that support the new callback skip this request record; reportBannerShow
                // uploads their detailed record when the page is shown.
                if(!cb.nativeAd.isSupportNewCallBack) {
                    StatisticsManager2.getInstance().builder().setPriKey1(164).setPriKey2(ad_source)
                            .setIntKey0(cb.requestOrder).build().upload(context);
                }
                try {
                    DebugLog.debug(TAG, "fetBannerAd: bannerUpgrade31");
                    cb.nativeAd.applyNativeAd(context, callBack);
                    DebugLog.debug(TAG, "fetBannerAd: bannerUpgrade32");
                    // BannerLastTime is only written when applyNativeAd returns without throwing.
                    adSwitcherTimePrefs.edit().putLong("BannerLastTime", System.currentTimeMillis()).apply();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                Log.e(TAG, "adsFactory have not native ad!!");
            }
        }
    }

    /**
     * 添加第三方html广告
     */
    public void addHtcBanner(Context context, HtcBanner others) {
        DebugLog.e(TAG, "addHtcBanner: " + others);
        // The duplicate check scans only htcBanners, the list initFactory fills. Elements added
        // here go straight into the carousel and are not recorded in that list.
        for (int i = 0; i < htcBanners.size(); i++) {
            if (htcBanners.get(i).position == others.getPos()) {
                DebugLog.e(TAG, "addHtcBanner: " + others.getPos() + " alreay exist!");
                return;
            }
        }
        // Returns null when the banner has no bitmap. The element is also dropped when initBanner
        // has not yet set carouselBanner.
        CarouselElement carouselElement = createBannerElement(context, others);
        DebugLog.e(TAG, "carouselement==null :" + (carouselElement == null));
        if (carouselElement != null && carouselBanner != null) {
            carouselElement.cloneBaseData(others);
            carouselBanner.addItem(carouselElement);
            DebugLog.e(TAG, "addHtcBanner:" + carouselElement.name);
        }
    }

    /**
     * 获取后备广告类型
     */
    public ArrayList<Integer> getBackupAdTypes(int pos) {
        // Returns both backup types for the slot or none at all. For example, con2 = 5 with con3 =
        // -1 yields an empty list, because either value being -1 means no usable backups.
        ArrayList<Integer> ad_sources = new ArrayList<>();
        String bl = InitFactory.getPref("bl", pos);
        int con2 = adSwitcherPrefs.getInt(bl + "con2", -1);
        int con3 = adSwitcherPrefs.getInt(bl + "con3", -1);
        if(con2 == -1 || con3 == -1) {
            return ad_sources;
        }
        ad_sources.add(con2);
        ad_sources.add(con3);
        return ad_sources;
    }

    /**
     * 初始化banner广告位
     */
    public void initFactory(Context context) {
        // Builds or refreshes one CarouselElement per configured slot. Source 3 slots become
        // bitmap banners in htcBanners; every other slot gets a factory from InitFactory, trying
        // the backup types when the primary one yields none. Only elements with a factory, or
        // platform-34 elements, are put into carouselElements, and fetchBannerAds later loads
        // exactly those entries. It returns early, building nothing, for first-entry non-VIP users
        // in the due-free-pay period and whenever shouldShowInstallDialog is false.
        if (!VipManager.hasVip(context) && VipManager.isFirstEnterDueFreePay(context)) {
            DebugLog.debug(TAG, "initFactory: .......checkIsFirstEnterInDueFreePay");
            return;
        }

        if(!ShareUtil.getInstance().shouldShowInstallDialog(context)) {
            return;
        }

        // Rebuilt on every call so bitmap banners are not duplicated; carouselElements is kept and
        // updated instead.
        htcBanners.clear();

        // Slots run from 1 to b_total inclusive; initShareElement loads b_total from the "b_total"
        // preference.
        for (int i = 1; i <= InitFactory.b_total; i++) {
            String bl = InitFactory.getPref("bl", i);
            int con = adSwitcherPrefs.getInt(bl + "con", -1);
            int ad_flag_upload = adSwitcherPrefs.getInt(bl + "flag", 0);
            String ad_bid = adSwitcherPrefs.getString(bl + "bid", null);
            DebugLog.e(TAG, "type:" + con + "  flag:" + ad_flag_upload + "  bid:" + ad_bid + " pref:" + bl);
            // Kept only when createBannerElement finds a bitmap on the HtcBanner; otherwise the
            // slot is silently skipped.
            if (con == 3) {
                HtcBanner htcBanner = new HtcBanner(context);
                htcBanner.setPref(bl);
                htcBanner.setAd_source(con);
                htcBanner.setAd_flag_upload(ad_flag_upload);
                htcBanner.setAd_bid(ad_bid);
                htcBanner.getPos();
                CarouselElement carouselElement = createBannerElement(context, htcBanner);
                DebugLog.e(TAG, "carouselement==null :" + (carouselElement == null));
                if (carouselElement != null) {
                    carouselElement.cloneBaseData(htcBanner);
                    htcBanners.add(carouselElement);
                }
            } else {
                CarouselElement carouselElement = null;
                // Reuses the element from an earlier call so fields such as nativeAd and view
                // carry over. A new element takes its position from the slot's "pos" value,
                // defaulting to the slot index.
                if (carouselElements.containsKey(bl)) {
                    carouselElement = carouselElements.get(bl);
                }

                DebugLog.debug(TAG, "initFactory: cbMap=" + carouselElements + ", " + bl + ", type = " + con);
                if (carouselElement == null) {
                    carouselElement = new CarouselElement(adSwitcherPrefs.getInt(bl + "pos", i));
                }
                // Replaces any factory from an earlier call; a null result here starts the backup
                // search below.
                carouselElement.adsFactory = InitFactory.initAdFactory(context, con);

                // 备用
                if(carouselElement.adsFactory == null && con != 34) {
                    ArrayList<Integer> backupAdTypes = getBackupAdTypes(i);
                    for(int j = 0; j < backupAdTypes.size(); j++) {
                        con = backupAdTypes.get(j);
                        carouselElement.adsFactory = InitFactory.initAdFactory(context, con);
                        Log.d(TAG, "initFactory: type = " + con);
                        if(carouselElement.adsFactory != null) {
                            break;
                        }
                    }
                }

                // These fields are set even when no factory was found; whether the element is
                // stored is decided below.
                carouselElement.name = bl;
                carouselElement.adPlat = con;
                carouselElement.requestOrder = 1;
                DebugLog.debug(TAG, "initFactory: " + carouselElement.adPlat);
                // The factory gets the slot index i, not the stored "pos", together with the
                // slot's source, upload flag and bid. cloneBaseData then copies the factory's base
                // data into the element.
                if (carouselElement.adsFactory != null) {
                    carouselElement.adsFactory.setAdPosition(context, i);
                    carouselElement.adsFactory.setAd_source(con);
                    carouselElement.adsFactory.setAd_flag_upload(ad_flag_upload);
                    carouselElement.adsFactory.setAd_bid(ad_bid);
                    carouselElement.cloneBaseData(carouselElement.adsFactory);

                    carouselElements.put(bl, carouselElement);
                } else {
                    // Kept without a factory so fetchBannerAd routes it to BannerAdLoader. An
                    // element already in the map from an earlier call stays there with a null
                    // factory, and fetchBannerAd then loads nothing for it.
                    if(con == 34) {
                        carouselElement.setAd_source(con);
                        carouselElements.put(bl, carouselElement);
                    }
                }
            }
        }

        DebugLog.debug(TAG, "initFactory: cbMap = " + carouselElements.size());
    }

    /**
     * 加载闪屏广告
     */
    public void initSplashFactories(Context context) {
        // Builds the splash factory list from the first splash slot. The order is con1 followed by
        // con2 and con3 when both backups exist; otherwise it is con1 followed by FactoryData's
        // ordered list. Duplicate types are skipped, and types whose factory is null are dropped.
        // For example, con1 = 5, con2 = 8 and con3 = 5 give factories for 5 and 8 only.
        splashFactories.clear();
        final String bl =  InitFactory.getPref("sl", 1);
        int con1 = adSwitcherPrefs.getInt(bl + "con", -1);
        int con2 = adSwitcherPrefs.getInt(bl + "con2", -1);
        int con3 = adSwitcherPrefs.getInt(bl + "con3", -1);
        ArrayList<Integer> usedPlats = new ArrayList<>();
        ArrayList<Integer> orderAdsFactory;
        if(con2 == -1 || con3 == -1) {
            orderAdsFactory = FactoryData
                    .getOrderAdsFactory(false, context, 4);
            if(orderAdsFactory == null) {
                orderAdsFactory = new ArrayList<>();
            }
            // The primary type always goes first, so a configured con1 is tried before the
            // FactoryData order.
            orderAdsFactory.add(0, con1);
        } else {
            orderAdsFactory = new ArrayList<>();
            // Inserting at index 0 in reverse order leaves the list as con1, con2, con3.
            orderAdsFactory.add(0, con3);
            orderAdsFactory.add(0, con2);
            orderAdsFactory.add(0, con1);
        }

        // A missing primary type (-1) leaves splashFactories empty, so getSplashAd then returns
        // null.
        if (con1!=-1 && orderAdsFactory!=null){
            for (Integer con:orderAdsFactory){
                if (!usedPlats.contains(con)){
                    usedPlats.add(con);
                    AvdsFactory adsFactory = InitFactory.initAdFactory(context, con);
                    if (adsFactory!=null){
                        adsFactory.setAd_source(con);
                        splashFactories.add(adsFactory);
                    }
                }
            }
        }

        DebugLog.e(TAG, "integers_sp:" + usedPlats.toString());
    }

    /**
     * 获取闪屏广告
     */
    public AvdsFactory getSplashAd(Context context) {
        final String bl =  InitFactory.getPref("sl", 1);
        // Picks the splash factory for this request and may return null to skip the splash. It
        // keeps a persisted counter per slot, changes it under one of two strategies, then maps
        // counter % 3 onto the first three factories. The counter rises by one on each call below
        // the maximum, whatever happens to the ad afterwards.
        int failed_count = adSwitcherPrefs.getInt(bl+"failedcount", 0);

        int splashRequestCount = adSwitcherPrefs.getInt("splashRequestCount", 0);
        // A positive "splashRequestCount" overrides the static InitFactory.failedMaxCount for this
        // and every later read.
        if (splashRequestCount > 0) {
            InitFactory.failedMaxCount = splashRequestCount;
        }

        //策略 0:切换索引 1：等待时间加倍
        int swtrategy = adSwitcherPrefs.getInt("splashOldFailedStrategy", 0);
        DebugLog.e(TAG, "fetSplashAd splashOldFailedStrategy>>>" + swtrategy);
        if (swtrategy==0) {
            // Strategy 0: once the counter reaches the maximum, the counter and both "lasttime"
            // copies are reset. The call returns null while the configured "time" in hours has not
            // passed, or when no "time" is configured. Example: maximum 3 and time 2, so three
            // calls raise the counter to 3; a fourth call one hour after lasttime resets it to 0
            // and returns null.
            if (failed_count>=InitFactory.failedMaxCount) {
                long lasttime = adSwitcherTimePrefs.getLong("lasttime", 0);
                if (lasttime!=0){
                    long difftime = System.currentTimeMillis() - lasttime;
                    int prefsint = adSwitcherPrefs.getInt(bl+"time", -1);
                    if (prefsint<=0 || difftime<= prefsint*60*60*1000L) {
                        adSwitcherPrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                        adSwitcherTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                        adSwitcherPrefs.edit().putInt(bl+"failedcount", 0).apply();
                        DebugLog.e(TAG, "failed to:" + failed_count);
                        return null;
                    }
                    // The wait is over: timestamps and stored counter are reset, but the local
                    // counter keeps its value for the factory choice below.
                    adSwitcherPrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                    adSwitcherTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                    adSwitcherPrefs.edit().putInt(bl+"failedcount", 0).apply();
                }
            } else {
                // Below the maximum the counter is simply incremented. When lasttime is 0 at the
                // maximum, nothing changes.
                adSwitcherPrefs.edit().putInt(bl+"failedcount", ++failed_count).apply();
            }
        } else if (swtrategy==1){
            // Strategy 1 works like strategy 0 but waits twice the configured hours. A missing
            // lasttime or time also returns null at the maximum.
            long lasttime = adSwitcherTimePrefs.getLong("lasttime", 0);
            long difftime = System.currentTimeMillis() - lasttime;
            int prefsint = adSwitcherPrefs.getInt(bl+"time", -1);
            if (failed_count>=InitFactory.failedMaxCount) {
                long time = adSwitcherPrefs.getLong("lasttime", 0);
                if (lasttime==0 || prefsint<=0 || difftime<= prefsint*2*60*60*1000L) {
                    adSwitcherPrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                    adSwitcherTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                    adSwitcherPrefs.edit().putInt(bl+"failedcount", 0).apply();
                    DebugLog.e(TAG, "failed to:" + failed_count);
                    return null;
                } else {
                    //等待超过2 倍
                    adSwitcherPrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                    adSwitcherTimePrefs.edit().putLong("lasttime", System.currentTimeMillis()).apply();
                    // The doubled wait is over, so the counter restarts at 1, which selects the
                    // first factory.
                    adSwitcherPrefs.edit().putInt(bl+"failedcount", 1).apply();
                    failed_count=1;
                }
            } else {
                // Below the maximum, a wait longer than double the window restarts the counter at
                // 1. It also backdates lasttime by one window so the next check sees that much
                // elapsed time.
                if (lasttime!=0 && prefsint>0 && difftime> prefsint*2*60*60*1000L) {
                    //等待超过倍数。归零
                    adSwitcherTimePrefs.edit().putLong("lasttime",  System.currentTimeMillis() - prefsint * 60 * 60 * 1000L).apply();
                    adSwitcherPrefs.edit().putInt(bl+"failedcount", 1).apply();
                    failed_count=1;
                } else {
                    DebugLog.e(TAG, "failed to:" + failed_count);
                    adSwitcherPrefs.edit().putInt(bl+"failedcount", ++failed_count).apply();
                }
            }
        }
        DebugLog.e(TAG, "fetSplashAd failed_count:" + failed_count);
        // splashFactories is assigned when the manager is built and is only cleared, so this
        // branch always runs.
        boolean showBySplash = splashFactories != null;

        if (showBySplash) {
            // Counter to factory: 1 gives the first; 2 gives the second, or the first if only one
            // exists; 0 gives the third, or the first. For example, counter 4 gives index 1 and
            // the first factory. An empty list gives null.
            int index = failed_count % 3;
            if (index == 1) {
                if (splashFactories.size() > 0) {
                    return splashFactories.get(0);
                }
            } else if (index == 2) {
                if (splashFactories.size() > 1) {
                    return splashFactories.get(1);
                } else {
                    if (splashFactories.size() > 0) {
                        return splashFactories.get(0);
                    }
                }
            } else if (index == 0) {
                if (splashFactories.size() > 2) {
                    return splashFactories.get(2);
                } else {
                    if (splashFactories.size() > 0) {
                        return splashFactories.get(0);
                    }
                }
            }
        }

        return null;
    }

    /**
     * 初始化分享位对象
     */
    public void initShareElement() {
        // Loads the slot count into the static InitFactory.b_total, which initFactory and
        // onePageBannerWhenShow read, so this must run before them.
        InitFactory.b_total = adSwitcherPrefs.getInt("b_total", 0);
        DebugLog.e(TAG, "initShare InitFactory.b_total:" + InitFactory.b_total);
        // For example, b_total 3 puts the share page at position 4. An existing element only gets
        // its position updated, so its view survives.
        int sharePosition = InitFactory.b_total + 1;
        if (shareElement == null) {
            shareElement = new CarouselElement(sharePosition);
        } else {
            shareElement.position = sharePosition;
        }
    }

    /**
     * banner广告加载。
     */
    public void fetchBannerAds(Context context, final MainFragment mainFragment) {
        // Requests a native ad for every stored element through fetchBannerAd, each with its own
        // MainFragment.BannerCallBack. mainFragment must not be null because the callback is
        // created from it.
        Set<Map.Entry<String, CarouselElement>> entries = carouselElements.entrySet();
        DebugLog.e(TAG, "bannerUpgrade25 fetBannerAd of banner " + entries.size());
        for (Map.Entry<String, CarouselElement> entry : entries) {
            DebugLog.debug(TAG, "bannerUpgrade26 fetBannerAd iterator");
            final CarouselElement carouselElement = entry.getValue();
            // Source 52 slots are skipped once the main scroll view is scrolled past a quarter of
            // 185dp. If dpToPx gives 555 px, integer division sets the threshold to 138.
            if (carouselElement.getAd_source() == 52) {
                MainScrollView mainScrollView = mainFragment.getMainScrollView();
                if (mainScrollView != null) {
                    int scrollY = mainScrollView.getScrollY();
                    int bHeight = DisplayUtil.dpToPx(context, 185.0F) / 4;
                    DebugLog.debug(TAG, "fetBannerAd: scrollY=" + scrollY + ", " + bHeight);
                    if (scrollY > bHeight) {
                        continue;
                    }
                }
            }

            fetchBannerAd(context, carouselElement, mainFragment.new BannerCallBack(carouselElement));
        }
    }


    /**
     * Calls resumAd on every element's factory; null elements and elements without a factory are
     * skipped.
     */
    public void resumeBannerAds() {
        DebugLog.e(TAG, "fetchAd of banner");
        Iterator<Map.Entry<String, CarouselElement>> iterator = carouselElements.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CarouselElement> entry = iterator.next();
            CarouselElement carouselElement = entry.getValue();
            if (carouselElement != null) {
                if (carouselElement.adsFactory != null) {
                    carouselElement.adsFactory.resumAd();
                }
            }
        }
    }

    /**
     * Loads the list-style ad described by galtenorAppInfo and hands it to
     * MainFragment.IconCallBack. A non-numeric adt becomes -1 and is passed to initAdFactory like
     * any other type. Types 11 and 19 use getAD(6); every other type uses getAD(3). The result is
     * cast to NativeListAvd and kept in nativeListAd, replacing the previous one.
     */
    public void fetchIconAd(Context context, MainFragment mainFragment,  GaltenorAppInfo galtenorAppInfo) {
        DebugLog.debug(TAG, "fetchIconAd: con:" + galtenorAppInfo.getAdt() + " adp :" + galtenorAppInfo.getAdp());

        int adType;
        if (TextUtils.isDigitsOnly(galtenorAppInfo.getAdt())) {
            adType = Integer.parseInt(galtenorAppInfo.getAdt());
        } else {
            adType = -1;
        }
        iconFactory = InitFactory.initAdFactory(context, adType);
        if (iconFactory != null) {
            final boolean isList;
            if (adType == 11 || adType == 19) {
                isList = true;
            } else {
                isList = false;
            }

            if (isList) {
                nativeListAd = (NativeListAvd) iconFactory.getAD(6);
            } else {
                nativeListAd = (NativeListAvd) iconFactory.getAD(3);
            }
            if (nativeListAd != null) {
                nativeListAd.setAd_source(adType);
                nativeListAd.applyNativeAd(context, mainFragment.new IconCallBack(nativeListAd, galtenorAppInfo));
            } else {
                DebugLog.debug(TAG, "fetchIconAd: adsFactory have not nativeList ad!");
            }
        } else {
            Log.e(TAG, "fetchIconAd: iconFactory == null!!!");
        }
    }

    /**
     * 初始化广告
     */
    public void initBanner(final Context context, ViewGroup bannerContent, boolean isOverSea, boolean swipeOpen) {
        // Wires the carousel inside bannerContent. The view-holder id is set first because
        // initShareBanner tags the share page with it. The title and button views are found unless
        // banners are disabled. The carousel is then shown only when the share image loaded
        // before, or the device allows banners, and the user has no VIP or payment. Finally the
        // update and page listeners are attached and the share page is added. adButton must have
        // been found, since the click listener is set on it unconditionally.
        if (bannerContent == null) {
            return;
        }

        viewholderId = R.id.viewholder;
        initShareBanner(context, isOverSea, swipeOpen);
        DebugLog.debug(TAG, "initAdvNew");
        if (!bannerDisabled) {
            findBannerViews(context, bannerContent);
        }
        carouselBanner = (CarouselBanner) bannerContent.findViewById(R.id.cb);
        titleLayout = bannerContent.findViewById(R.id.adv_title_fl);
        bannerLayout = bannerContent.findViewById(R.id.rl_banner);
        missionImage = bannerContent.findViewById(R.id.iv_mission);

        if (carouselBanner != null) {
            try{
                boolean hasLoadedMissionImg = PrefsHelper.getBoolean(context, "user_phone_info", "has_load_banner_img", false);
                // "has_load_banner_img" is set by loadShareBannerImage after Glide delivers the
                // image, so one successful load keeps the banner visible on later starts.
                if ((hasLoadedMissionImg || VersionInfo.DeviceInfo.canShowBanner(context)) && !(VipManager.hasVip(context) || PayUtil.isPaid(context) || VipManager.hasAnyVip(context) || PayUtil.isPaid(context))) {
                    carouselBanner.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.VISIBLE);
                    bannerLayout.setVisibility(View.VISIBLE);
                } else {
                    carouselBanner.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    bannerLayout.setVisibility(View.GONE);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            carouselBanner.updateListener = updateListener;
            // Forwards the ad button tap to the current page's own view, so the share page or
            // bitmap banner click handler runs.
            adButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carouselBanner.getItem(carouselBanner.getCurrentItem(), false).view.performClick();
                }
            });
            carouselBanner.setPagerChangeListener(new ViewPager.OnPageChangeListener() {

                // The element from the previous selection. whenShow and the debug toast only fire
                // when the selection moves to a different element.
                CarouselElement lastElement = null;

                @Override
                public void onPageSelected(final int position) {
                    final CarouselElement delegate = carouselBanner.getItem(position, true);
                    if (delegate != null) {
                        if (!bannerDisabled) {
                            // Source 3 pages hide the ad button; showAdContent below applies the
                            // same rule again.
                            if (delegate.getAd_source() == 3) {
                                adButton.setVisibility(View.GONE);
                            } else {
                                adButton.setVisibility(View.VISIBLE);
                            }
                            showAdContent(context, delegate);
                        }
                        if(lastElement == delegate) {
                            DebugLog.e(TAG, "repeat carouslement:" + delegate.position);
                        } else {
                            lastElement = delegate;
                            if (delegate.nativeAd != null) {
                                delegate.nativeAd.whenShow();
                                if (PrefsHelper.getBoolean(context, "user_phone_info", "ad_debug", false)) {
                                    try {
                                        ToastUtil.show(context, "平台:" + delegate.nativeAd.getAd_source() + ", 页数:" + delegate.position + ", Id:" + delegate.adId);
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                                DebugLog.e(TAG, "current carouslement postion:" + delegate.position);
                            }
                        }
                        // Called on every selection, including repeats; shownPositions stops
                        // duplicate uploads.
                        reportBannerShow(context, delegate);

                        // resetShowFlags reads this index to re-mark the current page.
                        realPosition = position;//记录当前位置用于重置广告标识
                        DebugLog.e(TAG, "realPosition:" + position + "  pos:" + delegate.position + "  con(ad source):" + delegate.getAd_source()
                                + "  bid:" + delegate.getAd_bid() + " flag:" + delegate.getAd_flag_upload());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int position) {
                    switch (position) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            // With one page the ViewPager reports states that do not count as user
                            // scrolling, so the flag is left alone.
                            if (carouselBanner.getCount() > 1) {//仅当有两张以上广告的时候才当作正在滚动
                                carouselScrolling = false;
                            }

                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            if (carouselBanner.getCount() > 1) {
                                carouselScrolling = true;
                            }
                            break;
                        case ViewPager.SCROLL_STATE_SETTLING:
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
            });
            if (carouselBanner != null) {
                // Adds the share page now that initShareBanner has built its view.
                checkRemoveShare(context);
            }

        }

        // Runs even when the carousel is missing, because titleLayout is looked up separately.
        updateTitleVisibility(context);
    }

    /**
     * 当开启新手专区时，非VIP新用户不显示广告标题和指示器
     */
    private void updateTitleVisibility(final Context context) {
        // Only acts when the user guide is enabled and isNotVipAndNewUser is true; it then hides
        // the title bar and, if present, the indicator.
        if (GlobalConfigManager.isUserGuideEnabled(context)) {
            if (!isNotVipAndNewUser(context)) {
                return;
            }

            titleLayout.setVisibility(View.GONE);
            if (carouselBanner == null) {
                return;
            }
            View indicatorContainer = carouselBanner.getIndicatorContainer();
            if (indicatorContainer != null) {
                indicatorContainer.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNotVipAndNewUser(Context context) {
        // True when the user has no VIP of any kind and shouldShowInstallDialog is false.
        return !VipManager.hasAnyVip(context)
                && !ShareUtil.getInstance().shouldShowInstallDialog(context);
    }

    private void showAdContent(final Context context, final CarouselElement delegate) {
        // Fills the title bar from the element's values: index 0 is the title, index 1 the button
        // text and index 2 an optional description. An ad that asks to hide the title bar gets the
        // title bar and button hidden and a plain indicator, and the method returns.
        if (delegate.nativeAd != null && delegate.nativeAd.isHideTitleBar()) {
            DebugLog.debug(TAG, "showAdContent: ishide");
            titleLayout.setVisibility(View.GONE);
            if (carouselBanner != null) {
                carouselBanner.setIndicatorBackground(false);
            }
            if (adButton != null) {
                adButton.setVisibility(View.GONE);
            }
            return;
        } else {
            if (carouselBanner != null) {
                carouselBanner.setIndicatorBackground(true);
            }

            if (adButton != null) {
                adButton.setVisibility(View.VISIBLE);
            }
        }

        titleLayout.setVisibility(View.VISIBLE);

        // Source 3 pages, the bitmap banners, never show the ad button.
        if (delegate.getAd_source() == 3 && adButton != null) {
            adButton.setVisibility(View.GONE);
        }

        // Pages with a native ad show the platform logo when one exists and a download or view
        // label depending on isApp. Pages without one, such as the share page, get the share text
        // and no download button.
        if (delegate.nativeAd != null) {
            if (adLogo != null && delegate.nativeAd.getAdLogo() != null) {
                adLogo.setImageBitmap(delegate.nativeAd.getAdLogo());
                adLogo.setVisibility(View.VISIBLE);
            } else {
                adLogo.setVisibility(View.GONE);
            }

            adButton.setText((String) delegate.values.get(1));
            downloadButton.setVisibility(View.VISIBLE);

            if (delegate.nativeAd != null && delegate.nativeAd.isApp) {
                downloadButton.setText(context.getResources().getString(R.string.ad_click_download));
            } else {
                downloadButton.setText(context.getResources().getString(R.string.ad_click_see));
            }
        } else {
            downloadButton.setVisibility(View.GONE);
            adButton.setText(context.getResources().getString(R.string.ic_share));
        }

        if (delegate.values.size() > 2) {
            // String.valueOf turns a null entry into "null", hence the string check. For example,
            // values {0: "Foo", 1: "Ad", 2: null} show "Foo" in the plain title view.
            String title = String.valueOf(delegate.values.get(2));
            if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
                if (littleContent != null) {
                    littleContent.setVisibility(View.VISIBLE);
                }
                titleView.setVisibility(View.GONE);

                if (littleTitle != null) {
                    littleTitle.setText((String) delegate.values.get(0));
                }
                if (littleDesc != null) {
                    littleDesc.setText(title);
                }
            } else {
                titleView.setVisibility(View.VISIBLE);
                if (littleContent != null) {
                    littleContent.setVisibility(View.GONE);
                }
                titleView.setText((String) delegate.values.get(0));
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            if (littleContent != null) {
                littleContent.setVisibility(View.GONE);
            }
            titleView.setText((String) delegate.values.get(0));
        }
    }

    /**
     * 展示other 广告
     */
    public void showHtcBanners() {
        // Adds every element in htcBanners with no check against pages already in the carousel;
        // needs initBanner to have set carouselBanner.
        DebugLog.e(TAG, "htcbanners.size():" + htcBanners.size());
        if (carouselBanner != null && htcBanners.size() > 0) {
            for (CarouselElement ce : htcBanners) {
                carouselBanner.addItem(ce);
            }
        }
    }

    /**
     * 检查客户端显示分享位
     */
    public void checkRemoveShare(final Context context) {
        DebugLog.debug(TAG, "checkRemoveShare: ");

        // Only adds the share page once initShareBanner has built its view. The carousel util flag
        // is set when shouldShowInstallDialog is true, when the config code is 89, or when
        // one-page mode is on with at least one slot.
        if (shareElement != null && shareElement.view != null) {
            carouselBanner.addItem(shareElement);
            boolean isOldMan = ShareUtil.getInstance().shouldShowInstallDialog(context);
            boolean isOnePageAdEnable = GlobalConfigManager.isOnePageAdEnabled(context) && adSwitcherPrefs.getInt("b_total", 0) > 0;
            if (isOldMan || GlobalConfigManager.getConfigCode(context) == 89 || isOnePageAdEnable) {
                carouselBanner.getCarouseUtil().flag = true;
            }
        }
    }

    /**
     * 初始化控件
     */
    private void findBannerViews(Context context, ViewGroup bannerContent) {
        // Looks up the title-bar views. setButtonBackground runs after downloadButton is assigned,
        // because it skips a null button.
        if (bannerContent == null) {
            return;
        }
        titleView = (TextView) bannerContent.findViewById(R.id.adv_title);
        adButton = (TextView) bannerContent.findViewById(R.id.adv_but);
        downloadButton = (TextView) bannerContent.findViewById(R.id.tv_button);
        setButtonBackground(context);
        downloadButton.setVisibility(View.GONE);
        littleContent = bannerContent.findViewById(R.id.rl_little_content);
        littleTitle = (TextView) bannerContent.findViewById(R.id.adv_title_little);
        littleDesc = (TextView) bannerContent.findViewById(R.id.adv_dec_little);
        adLogo = (ImageView) bannerContent.findViewById(R.id.iv_ad_logo);
    }

    /**
     * 设置动态设置button的背景图片
     */
    public void setButtonBackground(Context context) {
        try{
            // View.setBackground(Drawable) exists from API 16; any exception from loading the
            // drawable is printed and ignored.
            if(downloadButton != null && context != null && Build.VERSION.SDK_INT >= 16) {
                downloadButton.setBackground(FlavorUtil.getDrawable(context, "bg_for_ad_button"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Runs from updateListener whenever the carousel reports an update, and adjusts the title bar
     * for the current page. The share page is recognised by its title equal to the share string;
     * bitmap banners by button text equal to "tx_ad". adButton must exist, because its context is
     * used for the string lookups.
     */
    public void switchSlogan() {
        if (bannerDisabled) {
            return;
        }
        final int currentItem = carouselBanner.getCurrentItem();
        CarouselElement carouselElement = carouselBanner.getItem(currentItem, false);
        if (carouselElement == null) {
            return;
        }
        int ad_source = carouselBanner.getItem(currentItem, false).getAd_source();
        DebugLog.debug(TAG, "switchSlogan: currentItem = " + currentItem + ", " + ad_source);
        if (ad_source == 3) {
            adButton.setVisibility(View.GONE);
        } else {
            adButton.setVisibility(View.VISIBLE);
        }
        DebugLog.debug(TAG, "switchSlogan: visible ");

        String title = (String) carouselElement.values.get(0);
        String bid = (String) carouselElement.values.get(1);
        bid = (String) carouselElement.values.get(1);

        DebugLog.debug(TAG, "switchSlogan: text = " + title + ", " + bid + ", initValue = " + sloganShownCount);

        final Context context = adButton.getContext();

        // Share page: hides the ad button, download button and description. For a new user with
        // the newbie URL enabled it also hides the title bar and uses a plain indicator.
        if (TextUtils.equals(title, context.getResources().getString(R.string.ic_share))) {
            adButton.setText(bid);
            titleView.setText(title);

            if (adButton != null) {
                adButton.setVisibility(View.GONE);
            }
            if (carouselBanner != null) {
                if (GlobalConfigManager.isNewbieUrlEnabled(context) && !ShareUtil.getInstance().shouldShowInstallDialog(context)) {
                    titleLayout.setVisibility(View.GONE);
                    carouselBanner.setIndicatorBackground(false);
                } else {
                    carouselBanner.setIndicatorBackground(true);
                }
            }
            if (downloadButton != null) {
                downloadButton.setVisibility(View.GONE);
            }
            if (littleContent != null) {
                littleContent.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals(bid, context.getResources().getString(R.string.tx_ad)) && sloganShownCount == 0) {
            sloganShownCount++;
            showAdContent(context, carouselElement);
        }
    }

    public void initShareBanner(final Context context, boolean isOverSea, boolean swipeOpen) {
        // Builds the share page's view once; later calls leave the existing view and click handler
        // as they are. initShareElement must have run, or this returns at once.
        if (shareElement == null) {
            return;
        }
        DebugLog.e(TAG, "clSharebanner.i:" + shareElement.position);
        if (shareElement.view == null) {
            final NativeAdView nativeAdView = new NativeAdView(context);
            nativeAdView.actionButton.setVisibility(View.GONE);
            shareElement.isUpdated = false;

            int ic_share = R.string.ic_share;
            shareElement.view = nativeAdView.adContainer;
            shareBannerImage = nativeAdView.mediaView;
            shareElement.view.setTag(viewholderId, nativeAdView);
            // The image choice depends on not being overseas, swipe being open and
            // shouldShowInstallDialog being true.
            boolean test = !isOverSea && swipeOpen && ShareUtil.getInstance().shouldShowInstallDialog(context);
            loadShareBannerImage(context, nativeAdView, test);
            if (ic_share != 0) {
                String content = context.getResources().getString(ic_share);
                // Both values hold the share string; switchSlogan checks index 0 against it to
                // recognise this page.
                shareElement.values.append(0, content);
                shareElement.values.append(1, content);
            }
            shareElement.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click uploads a statistic for new non-VIP users. With the user guide
                    // enabled, such a user goes to the guide, subject to the shared 500 ms
                    // throttle and StoreUtil.isBlocked. Otherwise a new user with the newbie URL
                    // enabled gets a web page, and everyone else gets the share page.
                    boolean notVipAndNewUser = isNotVipAndNewUser(context);
                    if (notVipAndNewUser) {
                        StatisticsManager2.getInstance().builder().setDescription("双开秘籍-主界面 Banner 点击")
                                .setPriKey2(113000).setIntKey0(1).build().upload(context);
                    }
                    if (GlobalConfigManager.isUserGuideEnabled(context) && notVipAndNewUser) {
                        // 每 0.5s 最多只能点击一次
                        if (isClickThrottled()) {
                            return;
                        }

                        if (StoreUtil.isBlocked(context)) {
                            return;
                        }

                        showUserGuide(context);
                    } else {
                        if (GlobalConfigManager.isNewbieUrlEnabled(context) && !ShareUtil.getInstance().shouldShowInstallDialog(context)) {
                            Intent intent = new Intent(context, AliWebViewActivity.class);
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("click_url", CommonData.NEWBIE_URL);
                            context.startActivity(intent);
                        } else {
                            openSharePage(context);
                        }
                    }
                }
            });
        }
    }

    public void showUserGuide(Context context) {
        // context must be an Activity because of the cast needed for the slide transition; any
        // other context throws ClassCastException.
        Intent intent = new Intent(context, UserGuideEntryActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    private void loadShareBannerImage(final Context context, NativeAdView nativeAdView, boolean test) {
        String s;
        // The starting image depends on the test flag. It is replaced when the user guide is
        // enabled for a new non-VIP user, and replaced again when the alternate guide image is
        // configured.
        if (test) {
            s = "https://images.example/app_img/22/1587459308937075.jpg";
        } else {
            s = "https://images.example/app_img/27/1590666006789376.jpg";
        }

        boolean notVipAndNewUser = isNotVipAndNewUser(context);
        if (GlobalConfigManager.isUserGuideEnabled(context) && notVipAndNewUser) {
            s = "https://images.example/app_img/40/1601364128157986.png";
            if(GlobalConfigManager.useAlternateGuideImage(context)) {
                s = "https://images.example/app_img/70/1606212431303412.png";
            }
        }
        final String imageUrl = s;


        DebugLog.debug(TAG, "initShowShareBanner: notVipAndNewUser=" + notVipAndNewUser);

        if (notVipAndNewUser) {
            StatisticsManager2.getInstance().builder().setDescription("双开秘籍-主界面 Banner 展示")
                    .setPriKey2(113000).setIntKey0(5).build().upload(context);
        }

        // Both listener methods return false, so Glide still puts the result into mediaView.
        // Success also records "has_load_banner_img", which initBanner checks.
        Glide.with(context).asBitmap().load(imageUrl).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                DebugLog.debug(TAG, "onLoadFailed: " + e.getMessage() + ", " + isFirstResource);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                DebugLog.debug(TAG, "onResourceReady: " + resource + ", "  + imageUrl + ", " + target + ", " + dataSource + ", " + isFirstResource);
                if(resource != null) {
                    PrefsHelper.putBoolean(context, "user_phone_info", "has_load_banner_img", true);
                }
                return false;
            }
        }).into(nativeAdView.mediaView);
    }

    public void refreshShareBannerImage(Context context) {
        // Reloads the same image the test flag selects, for users without VIP where payment is
        // supported and shouldShowInstallDialog is true. It needs the NativeAdView tagged by
        // initShareBanner.
        if (shareElement != null && shareElement.view != null) {
            boolean isVip = VipManager.hasVip(context) || PayUtil.isPaid(context) || VipManager.hasAnyVip(context);
            if (!isVip && PayUtil.isSupported(context) && ShareUtil.getInstance().shouldShowInstallDialog(context)) {
                NativeAdView nativeAdView = (NativeAdView) shareElement.view.getTag(viewholderId);
                Glide.with(context).asBitmap().load("https://images.example/app_img/22/1587459308937075.jpg")
                        .into(nativeAdView.mediaView);
            }
        }
    }

    /**
     * 获取带有本地响应的banner view
     */
    private CarouselElement createBannerElement(Context context, final HtcBanner handleListener) {
        // Returns null when the banner has no bitmap; otherwise it returns a page that shows the
        // bitmap and calls openBanner on tap. viewholderId is set here too, because initFactory
        // can run before initBanner.
        if (viewholderId == 0) {
            viewholderId = R.id.viewholder;
        }
        CarouselElement carouselElement = null;
        DebugLog.e(TAG, "otherbannerID:" + handleListener.getPos());
        if (handleListener.bannerBitmap != null) {
            carouselElement = new CarouselElement(handleListener.getPos());
            final NativeAdView nativeAdView = new NativeAdView(context);
            carouselElement.isUpdated = false;

            int ad_str_sponsored = R.string.tx_ad;
            String content = context.getResources().getString(ad_str_sponsored);
            // The title falls back to the "tx_ad" text when the banner has no name; index 1 always
            // holds that text, which switchSlogan matches.
            carouselElement.values.append(0, (handleListener.isNotEmpty(handleListener.getName()) ? handleListener.getName() : content));
            carouselElement.values.append(1, content);
            carouselElement.view = nativeAdView.adContainer;
            carouselElement.view.setTag(viewholderId, nativeAdView);
            nativeAdView.mediaView.setImageBitmap(handleListener.bannerBitmap);
            nativeAdView.adContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleListener.openBanner();
                }
            });

            nativeAdView.actionButton.setVisibility(View.GONE);
        }
        return carouselElement;
    }

    /**
     * 重置显示标志
     */
    public void resetShowFlags() {
        // Clears shownPositions so pages report their shows again, but only when the set is
        // non-empty. The page at realPosition is then re-marked if its source is 3; a page of
        // another source stays unmarked, so its next selection uploads a new record.
        // carouselBanner must be set when the set is non-empty.
        DebugLog.debug(TAG, "resetShowFlags: " + (shownPositions != null ? shownPositions.size() : ""));
        if(shownPositions != null && shownPositions.size() > 0) {
            synchronized (shownPositions) {
                shownPositions.clear();
            }
            DebugLog.debug(TAG, "mRealPosition = " + realPosition);
            if(realPosition >= 0) {
                CarouselElement item = carouselBanner.getItem(realPosition, true);
                if(item != null) {
                    DebugLog.debug(TAG, "resetShowFlags: " + item.position);
                    if(item.getAd_source() == 3) {
                        if (item != null && !shownPositions.contains(String.valueOf(item.position))) {
                            shownPositions.add(String.valueOf(item.position));
                        }
                    } else {
                        item.getAd_source();
                    }
                }
            }
        }
    }

    /**
     * 恢复Banner广告
     */
    public void resumeNativeAds() {
        // Only native ads that are NativeAvdChild get onResume. One exception ends the loop for
        // the remaining elements.
        if (carouselElements == null) {
            return;
        }

        final Iterator<Map.Entry<String, CarouselElement>> iterator = carouselElements.entrySet().iterator();
        try{
            while (iterator.hasNext()) {
                final Map.Entry<String, CarouselElement> entry = iterator.next();
                final CarouselElement carouselElement = entry.getValue();
                if(carouselElement.nativeAd != null) {
                    if(carouselElement.nativeAd instanceof NativeAvdChild) {
                        ((NativeAvdChild) carouselElement.nativeAd).onResume();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 销毁行为
     */
    public void destroyAll() {
        // Stops everything: queued handler work, AdPolicyRegistry, each element's ad and factory,
        // the icon list ad, and the icon and splash factories. It then empties the element map,
        // releases the carousel and drops the singleton. splashFactories keeps the destroyed
        // factories until initSplashFactories clears it.
        handler.removeCallbacksAndMessages(null);
        AdPolicyRegistry.getInstance().destroyAll();

        Iterator<Map.Entry<String, CarouselElement>> iterator = carouselElements.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CarouselElement> entry = iterator.next();
            CarouselElement carouselElement = entry.getValue();
            {
                if (carouselElement.nativeAd != null) {
                    carouselElement.nativeAd.destroy();
                }
                if (carouselElement.adsFactory != null) {
                    carouselElement.adsFactory.destory();
                }
            }
        }

        ArrayList<Object> listAds = new ArrayList<>();

        listAds.add(nativeListAd);
        for (int i = 0; i < listAds.size(); i++) {
            if (listAds.get(i) != null) {
                ((NativeAvd) listAds.get(i)).destroy();
            }
        }
        listAds.clear();

        ArrayList<AvdsFactory> adsFactories = new ArrayList<>();
        adsFactories.add(iconFactory);
        adsFactories.addAll(splashFactories);

        for (int i = 0; i < adsFactories.size(); i++) {
            if (adsFactories.get(i) != null) {
                adsFactories.get(i).destory();
            }
        }
        carouselElements.clear();
        if (carouselBanner != null) {
            carouselBanner.release();
            carouselBanner.clearItems();
        }

        // The next getInstance builds a new manager; callers still holding this one see an empty
        // element map.
        instance = null;

    }

    public void releaseAds() {
        // Same teardown as destroyAll except that nativeListAd is left alone, the carousel is
        // paused and emptied rather than released, and the singleton is kept.
        handler.removeCallbacksAndMessages(null);
        AdPolicyRegistry.getInstance().destroyAll();

        Iterator<Map.Entry<String, CarouselElement>> iterator = carouselElements.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CarouselElement> entry = iterator.next();
            CarouselElement carouselElement = entry.getValue();
            {
                if (carouselElement.nativeAd != null) {
                    carouselElement.nativeAd.destroy();
                }
                if (carouselElement.adsFactory != null) {
                    carouselElement.adsFactory.destory();
                }
            }
        }


        ArrayList<AvdsFactory> adsFactories = new ArrayList<>();
        adsFactories.add(iconFactory);
        adsFactories.addAll(splashFactories);
        for (int i = 0; i < adsFactories.size(); i++) {
            if (adsFactories.get(i) != null) {
                adsFactories.get(i).destory();
            }
        }

        if (carouselBanner != null) {
            carouselBanner.pauseAutoScroll();
            carouselBanner.clearItems();
        }
        carouselElements.clear();
    }

    public void openSharePage(Context mainActivity) {
        // Shares the 500 ms throttle with the user-guide click path, then checks
        // StoreUtil.isBlocked before uploading statistics and reporting the page.
        if (isClickThrottled()) {
            return;
        }

        if (StoreUtil.isBlocked(mainActivity)) {
            return;
        }

        StatisticsManager2.getInstance().builder().setDescription("点击banner分享页").setPriKey2(38000)
                .setIntKey0(1).build().uploadNow(mainActivity);

        PageMonitor.report(mainActivity, 1);

        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        //VIP 逻辑
        boolean vip_enable = false;
        if (VipManager.hasVip(mainActivity) || PayUtil.isPaid(mainActivity) || VipManager.hasAnyVip(mainActivity)) {
            vip_enable = true;
        }
        // Users with no VIP or payment and shouldShowInstallDialog true go to ShareForPay;
        // everyone else goes to SharePreferredActivity. Start failures are caught and printed.
        if (!vip_enable && ShareUtil.getInstance().shouldShowInstallDialog(mainActivity)) {
            intent.setComponent(new ComponentName(mainActivity.getPackageName(), ShareForPay.class.getName()));
        } else {
            intent.setComponent(new ComponentName(mainActivity.getPackageName(), SharePreferredActivity.class.getName()));
        }

        try {
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * initBanner assigns this to the carousel, so every carousel update runs switchSlogan.
     */
    public CarouselBanner.UpdateListener updateListener = new CarouselBanner.UpdateListener() {
        @Override
        public void update() {
            switchSlogan();
        }
    };
    /**
     * Index of the last selected carousel page; 0 until a page is selected.
     */
    private int realPosition = 0;
    private static final int INTERVAL_FOR_CLICK = 500;

    /**
     * Accepts a click only when 500 ms have passed since the last accepted one. Clicks at 1000,
     * 1300 and 1600 ms give accept, reject, accept, since the rejected click does not move
     * lastClickTime.
     */
    private boolean isClickThrottled() {
        long timeStamp = System.currentTimeMillis();
        if(timeStamp - lastClickTime < INTERVAL_FOR_CLICK) {
            return true;
        }
        lastClickTime = timeStamp;
        return false;
    }

    /**
     * Logs the source and returns it unchanged.
     */
    private static int logAdSource(int ad_source, CarouselElement delegate) {
        DebugLog.debug(TAG, "ad_source = " + ad_source);

        return ad_source;
    }

    public void hideBannersIfVip(Context context) {
        // Hides the banner views when the user has any VIP or has paid.
        if (VipManager.hasVip(context) || PayUtil.isPaid(context) || VipManager.hasAnyVip(context) || PayUtil.isPaid(context)) {
            hideBanners();
        }
    }

    /**
     * Only changes visibility; each view may be null if initBanner has not run.
     */
    public void hideBanners() {
        if (carouselBanner != null) {
            carouselBanner.setVisibility(View.GONE);
        }

        if (titleLayout != null) {
            titleLayout.setVisibility(View.GONE);
        }
        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 只有一个广告的时候
     */
    public void onePageBannerWhenShow(final Context context, CarouselElement element) {
        // Only acts in one-page mode with exactly one slot. It then does the show steps of
        // onPageSelected for the element: whenShow, showAdContent and the debug toast. Unlike the
        // page listener, it has no same-element check, so every call fires whenShow.
        // reportBannerShow still dedupes the upload.
        DebugLog.debug(TAG, "onePageBannerWhenShow: "+InitFactory.b_total);
        boolean max_one_page = GlobalConfigManager.isOnePageAdEnabled(context);
        if (!max_one_page) {
            return;
        }

        if (InitFactory.b_total != 1) {
            return;
        }

        if(element != null) {
            DebugLog.debug(TAG, "onePageBannerWhenShow: " + element.nativeAd);
            if(element.nativeAd != null)  {
                element.nativeAd.whenShow();
                showAdContent(context, element);
                if (PrefsHelper.getBoolean(context, "user_phone_info", "ad_debug", false)) {
                    try {
                        ToastUtil.show(context, "平台:" + element.nativeAd.getAd_source() + ", 页数:" + element.position + ", Id:" + element.adId);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                DebugLog.e(TAG, "current carouselement postion:" + element.position);
            }
            reportBannerShow(context, element);
        }
    }

    private void reportBannerShow(Context context, CarouselElement element) {
        // Source 3 pages are only marked as shown and never uploaded. Other sources of 1 and above
        // upload once per position, using realAdPlat in place of source 34. Sources below 1 are
        // neither marked nor uploaded. For uploaded sources nativeAd must be non-null, since its
        // callback support picks the record format.
        DebugLog.debug(TAG, "bannerStatistic: " + element.getAd_source() + ", " + shownPositions.size());
        if(element.getAd_source() == 3) {
            if (element != null && !shownPositions.contains(String.valueOf(element.position))) {
                DebugLog.e(TAG, " other to show " + element.position + ", fg = " + element.getAd_flag_upload());
                shownPositions.add(String.valueOf(element.position));
            }
        } else if(element.getAd_source() >= 1){
            if (element != null && !shownPositions.contains(String.valueOf(element.position))) {
                DebugLog.e(TAG, " bd to show " + element.position + ", fg = " + element.getAd_flag_upload());
                shownPositions.add(String.valueOf(element.position));
                int adSource = element.getAd_source();
                int ad_source = logAdSource(adSource == 34 ? element.realAdPlat : adSource, element);
                // Old-callback ads upload one record through buildOnce. New-callback ads upload a
                // generic record, a detailed record whose JSON holds apkVer, order, page and adId,
                // and an extra record when the source is 1012.
                if(!element.nativeAd.isSupportNewCallBack) {
                    StatisticsManager2.getInstance().builder().setPriKey1(164).setPriKey2(ad_source)
                            .setIntKey0(element.requestOrder).buildOnce().upload(context);
                } else {
                    StatisticsManager2.getInstance().builder().setPriKey2(64000).setIntKey0(7).build().upload(context);
                    String dataJson = JsonBuilder.getInstance().newBuilder().put("apkVer",
                            VersionInfo.ChannelInfo.getApkVersion(context)).put("order",
                            element.requestOrder).put("page", element.position)
                            .put("adId", element.adId).build();
                    DebugLog.debug(TAG, ad_source + ", 102, onHandle: dataJson = " + dataJson);
                    StatisticsManager2.getInstance().builder().setPriKey1(164).setPriKey2(ad_source).setIntKey1(102)
                            .setStringKey0(dataJson).upload(context);
                    if (ad_source == 1012) {
                        StatisticsManager2.getInstance().builder().setPriKey2(64000).setIntKey0(14).build().upload(context);
                    }
                }
            }
        }
    }


    public boolean getTimeIsOk(Context context) {
        // Decides whether a splash may be shown now. It migrates the global "minInterTime" and
        // "splashStartMinute" keys to per-slot keys, with -2 meaning unset. It returns false on
        // the first run while recording the time, and otherwise checks elapsed time or
        // SplashTimeUtil's schedule. The result is forced to false when shouldShowInstallDialog is
        // false. Finally it requires at least minInterTime minutes since
        // "shortcut_splash_lasttime".
        DebugLog.debug(TAG, "getTimeIsOk: start");
        String bl = InitFactory.getPref("sl", 1);

        int prefsint = adSwitcherPrefs.getInt(bl+"time", -1);
        int minInterTime = adSwitcherPrefs.getInt(bl+"minInterTime", 0);//最小广告间隔时间
        int splashStartMinute = adSwitcherPrefs.getInt(bl+"splashStartMinute", -2);

        //兼容之前下发的配置信息
        int globalMinInterTime = adSwitcherPrefs.getInt("minInterTime", 0);
        // Global values are moved only when the slot has none; the global key is then removed so
        // the move happens once.
        if(minInterTime == 0 && globalMinInterTime > 0) {
            adSwitcherPrefs.edit().putInt(bl+"minInterTime", globalMinInterTime).apply();
            adSwitcherPrefs.edit().remove("minInterTime").apply();
        }
        int globalSplashStartMinute = adSwitcherPrefs.getInt("splashStartMinute", -2);
        if(splashStartMinute == -2 && globalSplashStartMinute != -2) {
            adSwitcherPrefs.edit().putInt(bl+"splashStartMinute", globalSplashStartMinute).apply();
            adSwitcherPrefs.edit().remove("splashStartMinute").apply();
        }

        minInterTime = adSwitcherPrefs.getInt(bl+"minInterTime", 0);
        splashStartMinute = adSwitcherPrefs.getInt(bl+"splashStartMinute", -2);

        long lasttime = adSwitcherPrefs.getLong("lasttime", 0);
        long currentTimeMillis = System.currentTimeMillis();
        // The absolute value keeps the difference positive even when a stored time lies ahead of
        // the clock.
        long difftime =  Math.abs(currentTimeMillis - lasttime);
        long lasttime2 = adSwitcherTimePrefs.getLong("lasttime", 0);
        // Copies lasttime into the time-only file when only the main file has it, so both readers
        // agree.
        if(lasttime2 == 0 && lasttime != 0) {
            adSwitcherTimePrefs.edit().putLong("lasttime", lasttime).apply();
            lasttime2 = lasttime;
        }
        long difftime2 =  Math.abs(currentTimeMillis - lasttime2);
        DebugLog.debug(TAG, "sp1 time:" + prefsint + "  difftime:" + difftime + "  lasttime:" + lasttime+", " +
                "context" +
                " = "+context);
        DebugLog.debug(TAG, "sp1 time:" + prefsint + "  2 difftime:" + difftime2 + "  2 lasttime:" + lasttime2);


        boolean isTimeOk = false;
        // The first call only records the current time and reports false, so no splash is shown on
        // the first run.
        if (lasttime2 == 0) {//之前没有开屏的时候
            adSwitcherPrefs.edit().putLong("lasttime", currentTimeMillis).apply();
            adSwitcherTimePrefs.edit().putLong("lasttime", currentTimeMillis).apply();
        } else if(splashStartMinute == -1 || splashStartMinute == -2) {
            // Here "time" is counted in minutes. For example, time 30 with the last splash 45
            // minutes ago gives 2,700,000 > 1,800,000 ms, so the check passes; time 0 or unset
            // never passes.
            if (prefsint > 0 && difftime2 > prefsint * 60 * 1000L) {
                isTimeOk = true;
            }
        } else {
            // For any other start minute, SplashTimeUtil parses it and decides using the interval,
            // lasttime and minimum gap.
            SplashTimeUtil.parseStartTime(context, splashStartMinute);
            isTimeOk = SplashTimeUtil.isInSplashTime(context, prefsint, lasttime2, minInterTime);
        }

        // 如果新用户标识没有开启的话，直接将标志位变为false
        boolean checkOldMan = ShareUtil.getInstance().shouldShowInstallDialog(context);
        Log.d(TAG, "getTimeIsOk: checkOldMan = " + checkOldMan);

        if(!checkOldMan) {
            isTimeOk = false;
        }

        long ms = 0;
        if(isTimeOk) {
            long h5SplashInterTime = adSwitcherTimePrefs.getLong("shortcut_splash_lasttime", 0);
            DebugLog.debug(TAG, "shortcutSplashLastTime = " + h5SplashInterTime);
            ms = Math.abs(System.currentTimeMillis() - h5SplashInterTime);
            // For example, minInterTime 10 with the shortcut splash 4 minutes ago blocks the
            // splash; minInterTime 0 never blocks.
            if(ms < minInterTime * 60 * 1000) {
                isTimeOk = false;
            }
        }

        DebugLog.debug(TAG, "ms diffTime = " + ms / (1000) / 60 + ", timeIsOk = " + isTimeOk + ", miniTime = " + minInterTime);

        DebugLog.debug(TAG, "getTimeIsOk: end timeIsOk = " + isTimeOk);


        return isTimeOk;
    }
}
