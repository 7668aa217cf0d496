/*
 * Adapts the generic parallel ad strategy to splash ads. Each untyped ad object the base class
 * passes in is cast to SplashAvd and then loaded, queried, shown or destroyed. Before loading,
 * applySplash stores the ParallelAdBean under "ad_info_key" in the ad's info map, and getAdInfo
 * reads it back from that key, so the bean travels with the ad. Load callbacks are forwarded to
 * the caller's callback, configuration comes from the splash part of AdConfigUtil's parallel bean,
 * and statistics go to SplashManager.
 */
package com.galtenor.kxqp.splash;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.avds.AdParallelStrategy;
import com.galtenor.kxqp.avds.AvdParallelCallBack;
import com.galtenor.kxqp.avds.AvdSplashCallBackImp;
import com.galtenor.kxqp.avds.SplashAvd;
import com.galtenor.kxqp.splash.bean.ParallelAdBean;
import com.galtenor.kxqp.splash.bean.ParallelStrategyBean;
import com.galtenor.kxqp.util.DebugLog;

import java.util.Map;

public class SplashParallelStrategy extends AdParallelStrategy {

    @Override
    protected void applyAvd(Context context, AvdParallelCallBack callBack, ViewGroup viewGroup,
                            Map infoMap, Object o, ParallelAdBean parallelAdBean) {
        // The cast throws ClassCastException for anything but a SplashAvd, and the same holds in
        // the other overrides.
        SplashAvd splashAvd = (SplashAvd) o;
        applySplash(context, callBack, viewGroup, infoMap, splashAvd, parallelAdBean);
    }

    @Override
    protected Object getValueFromInfoMap(Object o) {
        SplashAvd splashAvd = (SplashAvd) o;
        // This returns the ParallelAdBean that applySplash stored before loading.
        return getAdInfo(splashAvd);
    }

    @Override
    protected void destroyAd(Object o) {
        SplashAvd splashAvd = (SplashAvd) o;
        destroySplash(splashAvd);
    }

    @Override
    protected ParallelStrategyBean.ParallelBean getParallelBean(Context context) {
        ParallelStrategyBean parallelStrategyBean = AdConfigUtil.getInstance().getParallelStrategyBean(context);
        // A missing or disabled configuration returns null instead of the splash bean.
        if (parallelStrategyBean == null || !parallelStrategyBean.isEnable()) {
            Log.e("SplashAdParallel", "init: error");
            return null;
        }
        return parallelStrategyBean.getSplash();
    }

    @Override
    protected int getAdType() {
        // This strategy reports the fixed type code 4 to the base class.
        return 4;
    }


    @Override
    public boolean showAd(ViewGroup parentContainer) {
        DebugLog.log("SplashAdParallel", "showSplash: " + parentContainer + ", " + bestParallelAd);
        // With no best ad chosen, nothing is shown and the result is false.
        if (bestParallelAd != null) {
            SplashAvd splashAvd = (SplashAvd) bestParallelAd;
            splashAvd.showAd(parentContainer);
            // The ad is shown either way, but the result is false only when the best bean's
            // platform is 50. A null bean gives true.
            return mBestParallelBean == null || mBestParallelBean.getAdPlat() != 50;
        }

        return false;
    }

    protected Object getAdInfo(SplashAvd splashAvd) {
        return splashAvd.getValueFromInfoMap("ad_info_key");
    }

    protected void applySplash(Context context, final AvdParallelCallBack callBack, ViewGroup parentContainer,
                               Map<String, Object> infoMap,
                               SplashAvd splashAvd, ParallelAdBean parallelAdBean) {
        // The bean is stored before applySplashAd so that getAdInfo finds it during and after the
        // load.
        splashAvd.putInfoMap("ad_info_key", parallelAdBean);
        splashAvd.applySplashAd(context, new AvdSplashCallBackImp() {
            @Override
            public void onAdHandle(int id, Map<String, Object> map) {
                // The callback may be null. Only onAdHandle and onAdDismissed are forwarded, and
                // other callbacks keep the AvdSplashCallBackImp defaults.
                if (callBack != null) {
                    callBack.onAdHandle(id, map);
                }
            }

            @Override
            public void onAdDismissed() {
                if (callBack != null) {
                    callBack.onAdDismissed();
                }
            }
        }, parentContainer, infoMap);
    }


    //处理单个开屏广告的统计
    @Override
    public void handleParallelAdStatistic(Context context, int pos, Map params, int type,
                                          boolean isImm) {
        // All arguments pass unchanged to the SplashManager singleton.
        SplashManager.getInstance().recordStatistic(context, pos, params, type, isImm);
    }


    protected void destroySplash(SplashAvd splashAvd) {
        // A null ad is ignored.
        if (splashAvd != null) {
            splashAvd.destory();
        }
    }


}
