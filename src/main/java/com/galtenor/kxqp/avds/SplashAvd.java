/*
 * Declares the splash ad steps: applySplashAd starts a load with a callback and info map, showAd
 * then puts the ad into a container, and destory ends it.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 开屏广告
 */
public abstract class SplashAvd extends BaseAvd {

    public abstract void applySplashAd(Context context, AvdSplashCallBackImp callBack, ViewGroup container,
                                       Map<String, Object> info);

    public abstract void showAd(ViewGroup container);

    public abstract void destory();
}
