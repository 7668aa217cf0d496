package com.galtenor.kxqp.avds;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adsdk.standin.AdSdk;

/**
 * 一个广告平台的广告工厂，按类型生成广告：1 原生、2 插屏、3/6 原生列表、4 开屏、8 激励视频。
 * 广告由广告平台的 SDK 拉取（见 stubs/adsdk/standin/AdSdk）。
 */
public class AvdsFactory extends BaseAvd {

    private final Context context;
    private final int plat;
    private int adPosition;
    private AvdsFactory nextFactory;

    public AvdsFactory(Context context, int plat) {
        this.context = context;
        this.plat = plat;
        setAd_source(plat);
    }

    public <A> A getAD(int type) {
        return getAD(type, null);
    }

    /**
     * @param params 可带 "adId"
     */
    @SuppressWarnings("unchecked")
    public <A> A getAD(int type, Map<String, Object> params) {
        String adId = params != null && params.get("adId") != null ? String.valueOf(params.get("adId")) : null;
        Object ad;
        switch (type) {
            case 1:
                ad = new SdkNativeAvd(this, adId);
                break;
            case 2:
                ad = new SdkInterstitialAvd(plat);
                ((InterstitialAvd) ad).rootFactory = this;
                break;
            case 3:
            case 6:
                ad = new SdkNativeListAvd(this, adId);
                break;
            case 4:
                ad = new SdkSplashAvd(plat);
                break;
            case 8:
                ad = new SdkRewardAvd(plat);
                break;
            default:
                return null;
        }
        ((BaseAvd) ad).cloneBaseData(this);
        return (A) ad;
    }

    public void setAdPosition(Context context, int position) {
        adPosition = position;
    }

    public int getAdPosition() {
        return adPosition;
    }

    /**
     * 失败时接着尝试的工厂，没有则为 null
     */
    public AvdsFactory getNextFactory() {
        return nextFactory;
    }

    public int getAdPlatId() {
        return plat;
    }

    public String getJarVersion() {
        return AdSdk.VERSION;
    }

    public void resumAd() {
    }

    public void destory() {
    }

    private static Map<String, Object> errorInfo(int plat, String adId, int code, String msg) {
        Map<String, Object> info = new HashMap<>();
        info.put("tongji_data", new Avds_TongjiData(String.valueOf(plat), adId));
        info.put("ad_id", adId);
        info.put("ERROR_CODE", code);
        info.put("ERROR_MSG", msg);
        return info;
    }

    /**
     * 原生广告：请求时回调 100，无广告时回调 105 和 onError
     */
    static void loadNative(final NativeAvd ad, Context context, final AvdCallBack callBack, final String adId) {
        final int plat = ad.getAd_source();
        ad.request_start_time = System.currentTimeMillis();
        AdSdk.load(context, plat, 1, adId, new AdSdk.AdListener() {
            @Override
            public void onRequest() {
                if (callBack != null) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("tongji_data", new Avds_TongjiData(String.valueOf(plat), adId));
                    info.put("ad_id", adId);
                    callBack.onHandle(100, info);
                }
            }

            @Override
            public void onNoAd(int code, String message) {
                if (callBack != null) {
                    callBack.onHandle(105, errorInfo(plat, adId, code, message));
                    callBack.onError(message, code);
                }
            }
        });
    }

    static class SdkNativeAvd extends NativeAvd {
        private final String adId;

        SdkNativeAvd(AvdsFactory factory, String adId) {
            super(factory);
            this.adId = adId;
        }

        @Override
        public void setPlaceId(int place) {
        }

        @Override
        public boolean isValidOfNative() {
            return false;
        }

        @Override
        public void registerForViewInteraction(View contentView, List<View> clickableViews) {
        }

        @Override
        public void unRegisterForViewInteraction(View contentView, List<View> clickableViews) {
        }

        @Override
        public void applyNativeAd(Context context, AvdCallBack callBack) {
            loadNative(this, context, callBack, adId);
        }

        @Override
        public void destroy() {
        }
    }

    static class SdkNativeListAvd extends NativeListAvd {
        private final String adId;

        SdkNativeListAvd(AvdsFactory factory, String adId) {
            super(factory);
            this.adId = adId;
        }

        @Override
        public void setPlaceId(int place) {
        }

        @Override
        public boolean isValidOfNative() {
            return false;
        }

        @Override
        public void registerForViewInteraction(View contentView, List<View> clickableViews) {
        }

        @Override
        public void unRegisterForViewInteraction(View contentView, List<View> clickableViews) {
        }

        @Override
        public void applyNativeAd(Context context, AvdCallBack callBack) {
            loadNative(this, context, callBack, adId);
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * 开屏和插屏：请求时 onAdHandle(1000)，无广告时 onAdHandle(1002)
     */
    static void loadFullScreen(Context context, final int plat, int type, final AvdSplashCallBackImp callBack,
                               final Map<String, Object> info) {
        final Map<String, Object> adInfo = info != null ? info : new HashMap<String, Object>();
        if (!adInfo.containsKey("adPlat")) {
            adInfo.put("adPlat", plat);
        }
        final String adId = adInfo.get("adId") != null ? String.valueOf(adInfo.get("adId")) : null;
        AdSdk.load(context, plat, type, adId, new AdSdk.AdListener() {
            @Override
            public void onRequest() {
                if (callBack != null) {
                    callBack.onAdHandle(1000, adInfo);
                }
            }

            @Override
            public void onNoAd(int code, String message) {
                if (callBack != null) {
                    Map<String, Object> failInfo = new HashMap<>(adInfo);
                    failInfo.putAll(errorInfo(plat, adId, code, message));
                    callBack.onAdHandle(1002, failInfo);
                    callBack.onError(message, code);
                }
            }
        });
    }

    static class SdkSplashAvd extends SplashAvd {
        private final int plat;

        SdkSplashAvd(int plat) {
            this.plat = plat;
        }

        @Override
        public void applySplashAd(Context context, AvdSplashCallBackImp callBack, ViewGroup container,
                                  Map<String, Object> info) {
            loadFullScreen(context, plat, 4, callBack, info);
        }

        @Override
        public void showAd(ViewGroup container) {
        }

        @Override
        public void destory() {
        }
    }

    static class SdkInterstitialAvd extends InterstitialAvd {
        private final int plat;

        SdkInterstitialAvd(int plat) {
            this.plat = plat;
        }

        @Override
        public void applyInterstitialAvd(Context context, AvdParallelCallBack callBack, ViewGroup parent,
                                         Map<String, Object> info) {
            loadFullScreen(context, plat, 2, callBack, info);
        }

        @Override
        public void showAd(ViewGroup parent) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean closeAd() {
            return false;
        }
    }

    static class SdkRewardAvd extends RewardAvd {
        private final int plat;

        SdkRewardAvd(int plat) {
            this.plat = plat;
        }

        @Override
        public void applyReward(Activity activity, Prams prams, final AvdRewardCallBack callBack) {
            AdSdk.load(activity, plat, 8, String.valueOf(prams.getPositionId()), new AdSdk.AdListener() {
                @Override
                public void onRequest() {
                }

                @Override
                public void onNoAd(int code, String message) {
                    if (callBack != null) {
                        callBack.onError(new Avds_TongjiData(String.valueOf(plat), null), message, code);
                    }
                }
            });
        }
    }
}
