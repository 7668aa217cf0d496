/*
 * Starts a channel request by building a new StreamAd for each call and loading it, so each
 * request keeps its own channel and callback state.
 */
package com.galtenor.kxqp.stream.util;

import android.content.Context;

import com.galtenor.kxqp.stream.impl.NewsCallBackChild;
import com.galtenor.kxqp.stream.impl.StreamAd;

import java.util.Map;

/**
 * 按平台拉取频道的资讯
 */
public class StreamManagerNew {

    public void getStreamList(Context context, int plat, int channelId, NewsCallBackChild callBack) {
        new StreamAd(context, plat).load(channelId, callBack);
    }

    /**
     * @param params channelId，锁屏时另有 request_type
     */
    public void getStreamList(Context context, int plat, Map<String, Integer> params, NewsCallBackChild callBack) {
        Integer channelId = params.get("channelId");
        // A missing "channelId" entry becomes channel 0 instead of unboxing null.
        getStreamList(context, plat, channelId == null ? 0 : channelId, callBack);
    }
}
