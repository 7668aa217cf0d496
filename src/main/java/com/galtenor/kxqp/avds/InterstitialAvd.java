/*
 * Declares the interstitial ad steps: applyInterstitialAvd starts a load with a callback and info
 * map, showAd displays the ad in a parent view, closeAd removes it and destroy ends it.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 插屏广告
 */
public abstract class InterstitialAvd extends BaseAvd {

    /**
     * 生成此广告的工厂
     */
    public AvdsFactory rootFactory;

    /**
     * The parent passed here may differ from the one given to showAd; the factory's implementation
     * uses only the latter.
     */
    public abstract void applyInterstitialAvd(Context context, AvdParallelCallBack callBack, ViewGroup parent,
                                              Map<String, Object> info);

    public abstract void showAd(ViewGroup parent);

    public abstract void destroy();

    /**
     * 关闭正在展示的广告，关闭了返回 true
     */
    public abstract boolean closeAd();
}
