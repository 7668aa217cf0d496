package com.galtenor.kxqp.avds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adsdk.standin.AdSdk;

/**
 * 一个广告平台的广告工厂，按类型生成广告：1 原生、2 插屏、3/6 原生列表、4 开屏、8 激励视频。
 * 广告由广告平台的 SDK 拉取（见 stubs/adsdk/standin/AdSdk）。
 */
public class AvdsFactory extends BaseAvd {

    private final int plat;

    public AvdsFactory(int plat) {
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

    /**
     * 广告位的位置；平台 SDK 不按位置区分广告
     */
    public void setAdPosition(Context context, int position) {
    }

    /**
     * 失败时接着尝试的工厂；每个平台各自一个工厂，没有后续工厂
     */
    public AvdsFactory getNextFactory() {
        return null;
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

            @Override
            public void onAd(int price) {
                // 有广告：占位广告的标题是 "AD"，点击时回调 onAdclick
                final Avds_TongjiData data = new Avds_TongjiData(String.valueOf(plat), adId);
                ad.ad_title = "AD";
                FrameLayout root = new FrameLayout(ad.context != null ? ad.context : context);
                TextView view = new TextView(root.getContext());
                view.setText(ad.ad_title);
                root.addView(view);
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callBack != null) {
                            callBack.onAdclick(data);
                        }
                    }
                });
                if (callBack != null) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("tongji_data", data);
                    info.put("ad_id", adId);
                    info.put("price", price);
                    callBack.onHandle(101, info);
                    callBack.onAdLoaded(root, data);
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
     * 开屏和插屏：请求时 onAdHandle(1000)，无广告时 onAdHandle(1002)，有广告时 onAdHandle(1001，带 price)；
     * 展示的是占位广告，展示时 onAdHandle(1004)，点击后 onAdHandle(1005) 并关闭
     */
    static class FullScreenAd {
        private final int plat;
        private Context context;
        private AvdSplashCallBackImp callBack;
        private Map<String, Object> adInfo;
        private boolean filled;
        private View placeholder;
        private Dialog dialog;

        FullScreenAd(int plat) {
            this.plat = plat;
        }

        void load(Context context, int type, AvdSplashCallBackImp callBack, Map<String, Object> info) {
            this.context = context;
            this.callBack = callBack;
            adInfo = info != null ? info : new HashMap<String, Object>();
            if (!adInfo.containsKey("adPlat")) {
                adInfo.put("adPlat", plat);
            }
            final String adId = adInfo.get("adId") != null ? String.valueOf(adInfo.get("adId")) : null;
            AdSdk.load(context, plat, type, adId, new AdSdk.AdListener() {
                @Override
                public void onRequest() {
                    handle(1000, adInfo);
                }

                @Override
                public void onNoAd(int code, String message) {
                    Map<String, Object> failInfo = new HashMap<>(adInfo);
                    failInfo.putAll(errorInfo(plat, adId, code, message));
                    handle(1002, failInfo);
                    if (FullScreenAd.this.callBack != null) {
                        FullScreenAd.this.callBack.onError(message, code);
                    }
                }

                @Override
                public void onAd(int price) {
                    filled = true;
                    Map<String, Object> fillInfo = new HashMap<>(adInfo);
                    fillInfo.put("price", price);
                    handle(1001, fillInfo);
                }
            });
        }

        private void handle(int action, Map<String, Object> info) {
            if (callBack != null) {
                callBack.onAdHandle(action, info);
            }
        }

        /**
         * 占位广告放进 container；没有 container 时用对话框展示
         */
        void show(ViewGroup container) {
            if (!filled || placeholder != null) {
                return;
            }
            Context viewContext = container != null ? container.getContext() : context;
            TextView view = new TextView(viewContext);
            view.setText("AD");
            view.setTextColor(Color.WHITE);
            view.setTextSize(32);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.parseColor("#1E88E5"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handle(1005, adInfo);
                    close();
                }
            });
            placeholder = view;
            if (container != null) {
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (viewContext instanceof Activity) {
                dialog = new Dialog(viewContext);
                dialog.setContentView(view);
                dialog.show();
            }
            handle(1004, adInfo);
        }

        boolean close() {
            if (placeholder == null) {
                return false;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            } else if (placeholder.getParent() instanceof ViewGroup) {
                ((ViewGroup) placeholder.getParent()).removeView(placeholder);
            }
            placeholder = null;
            filled = false;
            if (callBack != null) {
                callBack.onAdDismissed();
            }
            return true;
        }
    }

    static class SdkSplashAvd extends SplashAvd {
        private final FullScreenAd ad;

        SdkSplashAvd(int plat) {
            ad = new FullScreenAd(plat);
        }

        @Override
        public void applySplashAd(Context context, AvdSplashCallBackImp callBack, ViewGroup container,
                                  Map<String, Object> info) {
            ad.load(context, 4, callBack, info);
        }

        @Override
        public void showAd(ViewGroup container) {
            ad.show(container);
        }

        @Override
        public void destory() {
        }
    }

    static class SdkInterstitialAvd extends InterstitialAvd {
        private final FullScreenAd ad;

        SdkInterstitialAvd(int plat) {
            ad = new FullScreenAd(plat);
        }

        @Override
        public void applyInterstitialAvd(Context context, AvdParallelCallBack callBack, ViewGroup parent,
                                         Map<String, Object> info) {
            ad.load(context, 2, callBack, info);
        }

        @Override
        public void showAd(ViewGroup parent) {
            ad.show(parent);
        }

        @Override
        public void destroy() {
        }

        @Override
        public boolean closeAd() {
            return ad.close();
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

                /** A filled request plays the placeholder video to its end, then closes. */
                @Override
                public void onAd(int price) {
                    if (callBack != null) {
                        callBack.onAdLoaded(null, new Avds_TongjiData(String.valueOf(plat), null));
                        callBack.onAdShow();
                        callBack.onComplete();
                        callBack.onAdClose();
                    }
                }
            });
        }
    }
}
