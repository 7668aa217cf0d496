/*
 * Lazily created singleton that decides when an interstitial may appear, owns the
 * InsertParallelStrategy that loads and shows it, and records display times in preferences.
 * initStrategy builds the strategy and starts loading. showInterstitial shows a loaded ad at once,
 * or sets pendingShow so the strategy's ready runnable shows it later. When a show event (1004)
 * arrives, the display time is saved and a main-thread message closes the ad after a configured
 * delay; a dismissal cancels that message. isInsertTimeOk and isTimeReady gate the next show using
 * the times in adSwitcherTime and the settings in adSwitcher. VIP or paid users are turned away in
 * the check and show paths.
 */
package com.galtenor.kxqp.avds.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.avds.AdParallelStrategy;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.avds.InterstitialAvd;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.splash.bean.ParallelStrategyBean;
import com.galtenor.kxqp.swipe.ActivityTracker;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DebugLog;

import java.util.Map;

/**
 * description 封装插屏时间策略等
 */
public class InterstitialAdManager {

    private static InterstitialAdManager instance;
    /**
     * Set when a show is asked for before loading finishes. It is cleared after a show, for VIP or
     * paid users, and on re-initialisation.
     */
    private boolean pendingShow = false;
    /**
     * Null until initStrategy runs and again after destroy.
     */
    InsertParallelStrategy insertStrategy;

    private InterstitialAdManager() {
    }

    /**
     * Bound to the main looper so closing the ad runs on the UI thread. Message 1 is posted by
     * scheduleNextShow and removed in onAdDismiss.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                closeBestAd(getInsertStrategy());
            }
        }
    };

    /**
     * Creates the instance on first use, checking again inside the class lock so two threads
     * cannot both construct one.
     */
    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }

    public InsertParallelStrategy getInsertStrategy() {
        return insertStrategy;
    }

    public boolean isPendingShow() {
        return pendingShow;
    }

    public void setPendingShow(boolean pendingShow) {
        this.pendingShow = pendingShow;
    }

    /**
     * 判断插屏条件
     *
     * @return true 表示显示插屏
     */
    public boolean isInsertTimeOk(Context context) {
        return isInsertTimeOk(context, 1);
    }

    /**
     * Type 1 is the default; types 2 and 3 also need the app or shortX entry in the insert config.
     * The check runs in order: user status, period readiness through isTimeReady, then a minimum
     * gap against the other types.
     */
    public boolean isInsertTimeOk(Context context, int type) {
        DebugLog.log("InterstitialAdManager", "getInsertTimeIsOk: start=" + type);
        // A null context falls back to the global context, so callers may pass null.
        if (context == null) context = GlobalConfigManager.getContext();
        if (VipManager.isVipWithRefresh(context)
                || PayUtil.isPaid(context)
                || VipManager.isVipWithSubscription(context)) {
            return false;
        }
        //新用户不展示
        boolean checkOldMan = ShareUtil.getInstance().shouldShowInstallDialog(context);
        Log.d("InterstitialAdManager", "getInsertTimeIsOk: checkOldMan = " + checkOldMan);
        // Users for whom shouldShowInstallDialog returns false get no interstitial.
        if (!checkOldMan) {
            return false;
        }
        switch (type) {
            case 2:
                boolean hasInsertApp = hasInsertApp(context);
                if (!hasInsertApp) {
                    return false;
                }
                break;
            case 3:
                boolean hasInsertShortcut = hasInsertShortcut(context);
                if (!hasInsertShortcut) {
                    return false;
                }
                break;
        }

        SharedPreferences adSwitcher = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        SharedPreferences adSwitcherTime = context.getSharedPreferences("adSwitcherTime", Context.MODE_PRIVATE);
        // Each type reads its settings under its own prefix. time (default -1) is the period in
        // minutes and minInterTime (default 0) is the minimum gap in minutes; splashStartMinute is
        // only logged.
        String pref = InitFactory.getPref("interstitial", type);
        int time = adSwitcher.getInt(pref + "time", -1);
        int miniTime = adSwitcher.getInt(pref + "minInterTime", 0);
        int splashStartMinute = adSwitcher.getInt(pref + "splashStartMinute", -2);
        long nowTime = System.currentTimeMillis();
        // Type 1 uses the plain key and other types add a _type suffix, the same scheme
        // rememberInterstitialTime writes with.
        long sp2 = adSwitcherTime.getLong(type != 1 ? "last_interstitial_time" + "_" + type : "last_interstitial_time", 0);
        long difftime = Math.abs(nowTime - sp2);
        DebugLog.log("InterstitialAdManager", "sp1 time:" + time + "  2 difftime:" + difftime + "  2 lasttime:" + sp2 + ", splashStartMinute = " + splashStartMinute);
        boolean timeIsOk = false;
        // A type that has never been shown (stored time 0) skips the period check, but the minimum
        // gap below still applies.
        if (sp2 == 0) {
            timeIsOk = true;
        } else {
            timeIsOk = isTimeReady(context, time, sp2, miniTime, type);
        }

        Log.d("InterstitialAdManager", "getInsertTimeIsOk: timeIsOk=" + timeIsOk);
        long gapTime = 0;

        // Type 1 is compared with the closer of the last type-3 and type-2 shows; types 2 and 3
        // are compared with the last type-1 show. Any other type leaves gapTime at 0, so any
        // positive miniTime blocks it.
        switch (type) {
            case 1:
                long shortcutInterstitialLastTime = adSwitcherTime.getLong("last_interstitial_time" + "_" + 3, 0);
                gapTime = nowTime - shortcutInterstitialLastTime;
                long appInterstitialLastTime = adSwitcherTime.getLong("last_interstitial_time" + "_" + 2, 0);
                long gapTimeApp = nowTime - appInterstitialLastTime;
                Log.d("InterstitialAdManager", "shortcutInterstitialLastTime = " + shortcutInterstitialLastTime
                        + " appInterstitialLastTime = " + appInterstitialLastTime);
                gapTime = Math.min(Math.abs(gapTime), Math.abs(gapTimeApp));
                break;
            case 2:
            case 3:
                long interstitialLastTime = adSwitcherTime.getLong("last_interstitial_time", 0);
                Log.d("InterstitialAdManager", "getInsertTimeIsOk: interstitialLastTime=" + interstitialLastTime);
                gapTime = Math.abs(System.currentTimeMillis() - interstitialLastTime);
                break;
        }
        // Example: miniTime 3 and a type-2 show 2 minutes ago gives a gap of 120,000 ms, below
        // 180,000, so a type-1 show is refused.
        if (gapTime < miniTime * 60 * 1000) {
            timeIsOk = false;
        }

        DebugLog.log("InterstitialAdManager", "end getInsertTimeIsOk = " + timeIsOk + ", miniTime = " + miniTime + ", " + gapTime + ", " + nowTime);
        return timeIsOk;
    }

    /**
     * 展示插屏广告，未加载完成时标记待展示
     */
    public void showInterstitial(Context context) {
        // If insertStrategy is null, nothing happens and pendingShow keeps its value.
        if (VipManager.isVipWithRefresh(context)
                || PayUtil.isPaid(context)
                || VipManager.isVipWithSubscription(context)) {
            pendingShow = false;
            return;
        }
        Log.d("InterstitialAdManager", "showInterstitialAd: " + insertStrategy);
        if (insertStrategy != null) {
            boolean parallelAdSuccess = insertStrategy.isParallelAdSuccess();
            DebugLog.log("InterstitialAdManager", "showInterstitialAd: parallelAdSuccess=" + parallelAdSuccess);
            if (parallelAdSuccess) {
                insertStrategy.showAd(null);
                pendingShow = false;
            } else {
                pendingShow = true;
            }
        }
    }

    /**
     * 初始化策略
     */
    public void initStrategy(Context context) {
        pendingShow = false;
        // A new strategy replaces the field; the previous one is not destroyed here.
        insertStrategy = new InsertParallelStrategy();
        // The runnable is called by the strategy. It shows the ad only if a show is pending, the
        // user is still eligible and the strategy reports success.
        boolean init = insertStrategy.init(context, 1,
                new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log("InterstitialAdManager", "run: showInterstitialAd " + pendingShow);
                        // The cast requires initStrategy to receive an Activity.
                        if (((Activity) context).isFinishing()) return;
                        if (VipManager.isVipWithRefresh(context)
                                || PayUtil.isPaid(context)
                                || VipManager.isVipWithSubscription(context)) {
                            pendingShow = false;
                            return;
                        }
                        if (insertStrategy != null && pendingShow) {
                            if (insertStrategy.isParallelAdSuccess()) {
                                boolean show = insertStrategy.showAd(null);
                                pendingShow = false;
                                DebugLog.log("InterstitialAdManager", "run: showAd=" + show);
                            }
                        }
                    }
                });
        DebugLog.log("InterstitialAdManager", "onCreate: init = " + init);
        // Callbacks and loading are attached only when init succeeds; otherwise the strategy just
        // sits in the field.
        if (init) {
            insertStrategy.setCallBackForAdAction(new AdParallelStrategy.CallBackForAdAction() {
                @Override
                public void onAdDismiss() {
                    /*广告关闭时移除倒计时*/
                    handler.removeMessages(1);
                }

                @Override
                public void onHandle(int what, Map<String, Object> objMap) {
                    // A show event (1004) starts the auto-close countdown and records the type-1
                    // show time for later gap checks.
                    if (what == 1004) {
                        scheduleNextShow();
                        onRemember();
                    }
                }

                @Override
                public void onRemember() {
                    rememberInterstitialTime(1);
                }
            });
            // Starts loading the parallel candidates with no parent container.
            insertStrategy.loadMultiAd(context, null);
        }
    }

    /**
     * 倒计时结束后关闭插屏广告
     */
    public void scheduleNextShow() {
        String pref = InitFactory.getPref("interstitial", 1);
        SharedPreferences adSwitcher = GlobalConfigManager.getApplication().getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        // The setting is in seconds under the type-1 prefix, with a default of 5, giving 5,000 ms;
        // a value of 0 turns off auto-close.
        int interval = adSwitcher.getInt(pref + "interstitial_jump_time", 5) * 1000;
        if (interval != 0) {
            handler.sendEmptyMessageDelayed(1, interval);
        }
    }

    /**
     * 记录显示广告的时间戳
     *
     * @param type 插屏的类型
     */
    public void rememberInterstitialTime(int type) {
        DebugLog.log("InterstitialAdManager", "rememberInterstitialTime: " + type);
        SharedPreferences global = GlobalConfigManager.getContext().getSharedPreferences("adSwitcherTime", Context.MODE_PRIVATE);
        long was = System.currentTimeMillis();
        // The key matches the one isInsertTimeOk reads for the same type.
        String key = type != 1 ? "last_interstitial_time" + "_" + type : "last_interstitial_time";
        global.edit().putLong(key, was).apply();
    }

    /**
     * pendingShow is left as it is; initStrategy resets it.
     */
    public void destroy() {
        Log.d("InterstitialAdManager", "destroy: ");
        if (insertStrategy != null) {
            insertStrategy.destroy();
            insertStrategy = null;
        }
    }

    /**
     * 判断启动app后插屏能否弹出
     *
     * @param context     全局的上下文
     * @param interTime   隔几分钟弹出一次
     * @param interLaunch 上次弹出广告的时间戳
     * @param miniTime    距离上次展示之后至少多久可以弹窗
     * @param type        插屏的类型
     */
    public static boolean isTimeReady(Context context, int interTime, long interLaunch, int miniTime, int type) {
        DebugLog.log("InterstitialAdManager", "isReady: " + interTime + ", " + interLaunch + ", " + miniTime);
        boolean result = false; // 默认不展示
        // With a period of 0, the stored anchor is bypassed and every call succeeds.
        if (interTime == 0) { // 为0表示每次都展示
            Log.d("InterstitialAdManager", "isReady: every time show interstitial");
            return true;
        } else {
            SharedPreferences sp = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
            String startKey = "interstitial_start_time";
            String lastKey = "interstitial_last_period";
            String isUseKey = "is_interstitial_used";
            // Each type other than 1 keeps its own anchor, period and first-use flag under
            // suffixed keys.
            if (type != 1) {
                startKey = "interstitial_start_time" + "_" + type;
                lastKey = "interstitial_last_period" + "_" + type;
                isUseKey = "is_interstitial_used" + "_" + type;
            }
            // On the first call for a type, the current time becomes the period anchor.
            boolean isUse = sp.getBoolean(isUseKey, false);
            if (!isUse) {
                sp.edit().putBoolean(isUseKey, true)
                        .putLong(startKey, System.currentTimeMillis())
                        .apply();
            }
            // apply() updates the in-memory preferences at once, so this read sees an anchor
            // written just above.
            long startTime = sp.getLong(startKey, 0);
            // lastPeriod is the period saved by the previous call, and this call uses it. Example:
            // it was 30 and interTime is now 60, so this call uses 30 and the next uses 60.
            int lastPeriod = sp.getInt(lastKey, 0);
            if (lastPeriod != interTime) {
                sp.edit().putInt(lastKey, interTime).apply();
            }
            if (lastPeriod == 0) {
                lastPeriod = interTime;
            }
            long now = System.currentTimeMillis();
            Log.v("InterstitialAdManager", "cur minus start>>>>" + ((now - startTime) / (60 * 1000)));
            Log.d("InterstitialAdManager", "isReady: " + now + ", " + interLaunch + ", " + startTime + ", " + (60 * 1000));
            // An anchor of 0 leaves result false.
            if (startTime > 0) {
                // Last show before the anchor: normally ready once now has reached the anchor and
                // miniTime has passed since that show.
                if (interLaunch < startTime) {
                    boolean towardReadyRealize = now >= startTime && now - interLaunch >= miniTime * 60 * 1000;
                    // The else branch covers a last show at least miniTime in the future, as after
                    // the clock goes back. It moves the anchor back by whole periods and returns
                    // true.
                    if (now >= interLaunch || interLaunch - now < miniTime * 60 * 1000) {
                        result = towardReadyRealize;
                    } else {
                        long diffToStart = startTime - now;
                        // Example: anchor 90 minutes ahead with a 60-minute period: 5,400,000 /
                        // 3,600,000 = 1, plus 1 gives 2 periods, so the anchor moves back 120
                        // minutes to 30 minutes before now.
                        startTime = startTime - (diffToStart / (lastPeriod * 60 * 1000) + 1) * lastPeriod * 60 * 1000;
                        sp.edit().putLong(startKey, startTime).apply();
                        result = true;
                    }
                } else if (now < interLaunch && interLaunch - now >= miniTime * 60 * 1000) {
                    if (now < startTime) {
                        long diffToStart = startTime - now;
                        startTime = startTime - (diffToStart / (lastPeriod * 60 * 1000) + 1) * lastPeriod * 60 * 1000;
                        sp.edit().putLong(startKey, startTime).apply();
                    }
                    result = true;
                } else {
                    // Usual case: the anchor moves to the first period boundary after the last
                    // show. Example: anchor 0, 30-minute period, last show at 40 minutes: 40/30 =
                    // 1, plus 1 gives 2, so the new anchor is 60 minutes.
                    long diffFromStart = interLaunch - startTime;
                    startTime = startTime + (diffFromStart / (lastPeriod * 60 * 1000) + 1) * lastPeriod * 60 * 1000;

                    Log.v("InterstitialAdManager", "nearest minus last>>>>" + ((startTime - interLaunch) / (60 * 1000)));
                    sp.edit().putLong(startKey, startTime).apply();
                    // Continuing the example: now at 55 minutes is not ready; now at 61 minutes is
                    // ready if miniTime is at most 21.
                    boolean towardReady = now > startTime && now - interLaunch >= miniTime * 60 * 1000;
                    if (towardReady) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * 关闭最好的广告
     */
    public boolean closeBestAd(InsertParallelStrategy strategy) {
        // Returns true only if something was actually closed.
        if (strategy == null) return false;
        InterstitialAvd ad = (InterstitialAvd) strategy.getBestSplash();
        if (ad == null) return false;
        int adPlatId = ad.rootFactory.getAdPlatId();
        switch (adPlatId) {
            // Platform 31 is closed by finishing every tracked activity whose class name matches
            // the fixed stub activity name; true if at least one was finished.
            case 31:
                boolean res = false;
                for (Activity activity : ActivityTracker.getActivityStack()) {
                    String name = activity.getComponentName().getClassName();
                    Log.d("InterstitialAdManager", "handleMessage: activity=" + name + ", " + activity);
                    if (TextUtils.equals("com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity", name)) {
                        activity.finish();
                        res = true;
                    }
                }
                return res;
            // Platform 17 closes through the ad's own closeAd; other platforms are not closed
            // here.
            case 17:
                return ad.closeAd();
            default:
                break;
        }
        return false;
    }

    /**
     * 插屏策略中是否配置了应用类型
     */
    public static boolean hasInsertApp(Context context) {
        // False when no strategy config is stored; isInsertTimeOk needs true here for type 2.
        ParallelStrategyBean parallelStrategyBean = AdConfigUtil.getInstance().getParallelStrategyBean(context);
        return parallelStrategyBean != null && parallelStrategyBean.getInsert() != null && parallelStrategyBean.getInsert().getApp() != null;
    }

    /**
     * 插屏策略中是否配置了快捷方式类型
     */
    public static boolean hasInsertShortcut(Context context) {
        ParallelStrategyBean parallelStrategyBean = AdConfigUtil.getInstance().getParallelStrategyBean(context);
        return parallelStrategyBean != null && parallelStrategyBean.getInsert() != null && parallelStrategyBean.getInsert().getShortX() != null;
    }

}
