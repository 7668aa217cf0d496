/*
 * Fetches a channel's stream from one platform through AdSdk and passes each outcome on to a
 * NewsCallBackChild. load must run first: it stores the channel id and callback that loadMoreInfo,
 * expouseView and clickView use, and those three do nothing while the callback is null. Both loads
 * ask the SDK for 5 entries, keyed by the channel id as a string.
 */
package com.galtenor.kxqp.stream.impl;

import android.content.Context;
import android.view.View;

import adsdk.standin.AdSdk;

/**
 * 一个平台的信息流：资讯与广告由平台 SDK 提供（见 stubs/adsdk/standin/AdSdk）
 */
public class StreamAd {

    /** 信息流平台 */
    public int plat;
    private final Context context;
    private int channelId;
    private NewsCallBackChild callBack;

    public StreamAd(Context context, int plat) {
        this.context = context;
        this.plat = plat;
    }

    /**
     * 拉取频道的第一页
     */
    public void load(int channelId, NewsCallBackChild callBack) {
        this.channelId = channelId;
        this.callBack = callBack;
        callBack.onStreamRequest(plat, channelId);
        AdSdk.load(context, plat, 5, String.valueOf(channelId), new AdSdk.AdListener() {
            @Override
            public void onRequest() {
                // Reads the callBack field rather than the load parameter, so a later load with
                // another callback also redirects reports from this listener.
                StreamAd.this.callBack.onGet(StreamAd.this, plat);
            }

            @Override
            public void onNoAd(int code, String message) {
                // Sends the raw code and message first, so code 3 with message "empty" gives
                // "3:empty", and then signals "no content" through onError.
                StreamAd.this.callBack.onErrorCode(code + ":" + message);
                StreamAd.this.callBack.onError(StreamAd.this, "1");
            }
        });
    }

    /**
     * 拉取下一页
     */
    public void loadMoreInfo() {
        if (callBack == null) {
            return;
        }
        AdSdk.load(context, plat, 5, String.valueOf(channelId), new AdSdk.AdListener() {
            @Override
            public void onRequest() {
            }

            @Override
            public void onNoAd(int code, String message) {
                // A failed next page only calls onLoadMoreFailed; the first-page error calls are
                // not made here.
                callBack.onLoadMoreFailed();
            }
        });
    }

    /**
     * 第 position 条是否为广告；平台 SDK 没有送来任何条目，所以都不是
     */
    public boolean isAd(int position) {
        return false;
    }

    /**
     * 第 position 条已曝光
     */
    public void expouseView(View view, int position) {
        if (callBack != null) {
            callBack.onExposure(isAd(position));
        }
    }

    /**
     * 第 position 条被点击
     */
    public void clickView(View view, int position) {
        if (callBack != null) {
            // Reports the ad flag and then this platform's click, in that order.
            callBack.onClick(isAd(position));
            callBack.onClick(this, plat);
        }
    }
}
