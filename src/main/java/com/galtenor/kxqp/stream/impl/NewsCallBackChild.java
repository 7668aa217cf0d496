/*
 * Callback that a stream request reports to. StreamAd calls onStreamRequest before loading, onGet
 * when the SDK request goes out, and onErrorCode then onError with "1" when nothing comes back. It
 * calls onLoadMoreFailed when a next page fails, and the exposure and click methods when an entry
 * is shown or tapped.
 */
package com.galtenor.kxqp.stream.impl;

import android.view.View;

import java.util.List;

/**
 * 信息流请求的回调
 */
public abstract class NewsCallBackChild {

    /** 请求到资讯和广告 */
    public abstract void onGetNews(List<?> data, StreamAd streamAd);

    public abstract void onLoadMore(List<?> data);

    public abstract void onLoadMoreFailed();

    /**
     * @param exception "1" 无内容，"2" 出错
     */
    public abstract void onError(StreamAd streamAd, String exception);

    public abstract void onError(String msg);

    public abstract void onErrorCode(String errorMsg);

    public abstract void onStreamRequest(int plat, int channelId);

    public abstract void onExposure(boolean isAD);

    public abstract void onExposure(boolean isAD, View view, int position);

    public abstract void onClick(boolean isAd);

    public abstract void onGet(StreamAd streamAd, int plat);

    public abstract void onGetSuccess(StreamAd streamAd, int plat);

    public abstract void onUseCache(StreamAd ad, int plat);

    public abstract void onFailAndUseCache(StreamAd ad);

    public abstract void onClick(StreamAd streamAd, int plat);
}
