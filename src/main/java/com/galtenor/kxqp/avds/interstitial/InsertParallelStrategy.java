/*
 * Adapts the generic AdParallelStrategy to interstitial ads by casting each candidate to
 * InterstitialAvd, so the base class's apply, destroy, show and info hooks all go to that type.
 * Before an ad loads, its ParallelAdBean is stored under ad_info_key, and getValueFromInfoMap
 * reads it back later. Configuration comes from the insert section of the parallel strategy.
 * Statistics events are built as type 178 records and stop being sent once one click has been
 * counted.
 */
package com.galtenor.kxqp.avds.interstitial;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.avds.AdParallelStrategy;
import com.galtenor.kxqp.avds.AvdParallelCallBack;
import com.galtenor.kxqp.avds.InterstitialAvd;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.splash.bean.ParallelAdBean;
import com.galtenor.kxqp.splash.bean.ParallelStrategyBean;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.ToastUtil;

import java.util.Map;

/**
 * description 插屏广告的方案
 */
public class InsertParallelStrategy extends AdParallelStrategy<Object> {

    private final int mode = 1;
    /**
     * Counts click events (action 1005). Once it reaches 1, this instance sends no further
     * statistics.
     */
    private int clickCount = 0;

    @Override
    protected void applyAvd(Context context, final AvdParallelCallBack listener, final ViewGroup parent,
                            Map<String, Object> map, Object imp, ParallelAdBean bean) {
        // The cast means only InterstitialAvd candidates can pass through this strategy.
        applyInterstitialAd(context, listener, parent, map, (InterstitialAvd) imp, bean);
    }

    @Override
    protected void destroyAd(Object splashAvd) {
        destroyInterstitialAd((InterstitialAvd) splashAvd);
    }


    @Override
    protected Object getValueFromInfoMap(Object splashAvd) {
        return getAdInfo((InterstitialAvd) splashAvd);
    }

    @Override
    protected ParallelStrategyBean.ParallelBean getParallelBean(Context context) {
        // A null return means the config is missing or disabled, and the base class gets nothing
        // to load.
        ParallelStrategyBean parallelStrategyBean = AdConfigUtil.getInstance().getParallelStrategyBean(context);
        if (parallelStrategyBean == null || !parallelStrategyBean.isEnable()) {
            Log.e("InsertParallelStrategy", "init: error");
            return null;
        }
        return parallelStrategyBean.getInsert();
    }

    @Override
    public boolean showAd(ViewGroup parent) {
        // The manager calls this with a null parent, so the InterstitialAvd must be able to show
        // itself without a container.
        DebugLog.log("InsertParallelStrategy", "showSplash: " + parent + ", " + bestParallelAd);

        // bestParallelAd is chosen by the base class; false means no candidate has won yet.
        if (this.bestParallelAd != null) {
            ((InterstitialAvd) bestParallelAd).showAd(parent);
            return true;
        }
        return false;
    }

    /**
     * 获取当前广告信息
     */
    protected Object getAdInfo(InterstitialAvd splashAvd) {
        // Returns the ParallelAdBean that applyInterstitialAd stored under the same key.
        return splashAvd.getValueFromInfoMap("ad_info_key");
    }

    /**
     * 加载广告
     *
     * @param listener    广告监听器
     * @param parent  广告容器
     */
    protected void applyInterstitialAd(final Context context, AvdParallelCallBack listener, final ViewGroup parent,
                                       Map<String, Object> map, InterstitialAvd interstitialAvd, final ParallelAdBean adBean) {
        // Storing the bean before the load starts makes it available to any callback that fires
        // during loading.
        interstitialAvd.putInfoMap("ad_info_key", adBean);
        interstitialAvd.applyInterstitialAvd(context, listener, parent, map);
    }

    @Override
    public void handleParallelAdStatistic(Context context, int action, Map<String, Object> adIdsMap, int pos, boolean isRealTime) {
        if (adIdsMap == null) {
            Log.e("InsertParallelStrategy", "handleParallelAdStatistic: map is null");
            return;
        }
        // After one counted click, every later call returns here, so no later request, show or
        // exposure events are reported.
        if (clickCount >= 1) return;
        // adPlat must be present and numeric: String.valueOf turns a missing value into "null",
        // which Integer.valueOf rejects with NumberFormatException.
        int adPlatId = Integer.valueOf(String.valueOf(adIdsMap.get("adPlat")));
        String adId = String.valueOf(adIdsMap.get("adId"));
        String operate = null;
        StatisticsManager2 statisticsManager2 = StatisticsManager2.getInstance().create()
                .setType(178)
                .setPlatform(adPlatId) // 平台ID
                .setPosition(pos) //位置 1：主界面
                .setExtra(JsonBuilder.getInstance()
                        .create()
                        .put("adId", adId)
                        .put("action", action)
                        .build());
        // The record already carries the raw action in its extra JSON; this switch only picks a
        // log label, plus the side effects for 1004 and 1005.
        switch (action) {
            case 1000: //请求
                operate = "请求";
                break;
            case 1001: //请求成功
                operate = "请求成功";
                break;
            case 1002://请求失败
                operate = "请求失败";
                break;
            case 1003://请求超时
                operate = "请求超时";
                break;
            case 1004: //展示
                operate = "展示";
                // When the ad_debug flag is set, each show pops a toast with the platform and ad
                // id.
                if (PrefsHelper.getBoolean(GlobalConfigManager.getContext(), "user_phone_info", "ad_debug", false)){
                    ToastUtil.showToast(context, "插屏-平台:" + adPlatId + ", Id:" + adId);
                }
                break;
            case 1005://点击
                // The click that raises the count is still sent below; only later calls are cut
                // off.
                clickCount ++;
                operate = "点击";
                break;
            case 1006://曝光
                operate = "曝光";
                break;
        }

        // Only position 1 gets a label, and only for the log line.
        String positionName = pos == 1 ? "主界面" : "";
        DebugLog.log("InsertParallelStrategy", "handleParallelAdStatistic: "
                + "\t" + adPlatId
                + ", \t" + adId
                + ", \t\t" + action + ":" + operate
                + ", \t\t" + pos + ":" + positionName
                + ", \t\t" + (isRealTime ? "实时" : "非实时"));
        // Real-time events go out at once and others through the normal send; both use the
        // application context.
        if (statisticsManager2 != null) {
            if (isRealTime) {
                statisticsManager2.sendRealTime(context.getApplicationContext());
            } else {
                statisticsManager2.send(context.getApplicationContext());
            }
        }
    }

    /**
     * 注销插屏广告
     */
    protected void destroyInterstitialAd(InterstitialAvd interstitialAvd) {
        if (interstitialAvd != null) {
            interstitialAvd.destroy();
        }
    }

    /**
     * 返回广告类型
     */
    @Override
    protected int getAdType() {
        // Ad type code 2 tells the base class this strategy handles interstitials.
        return 2;
    }


}
