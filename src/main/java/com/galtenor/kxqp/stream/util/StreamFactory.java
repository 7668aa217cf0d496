/*
 * Lookup point for platforms that supply whole content pages; both methods return null, so callers
 * get neither a stream nor a fragment.
 */
package com.galtenor.kxqp.stream.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.galtenor.kxqp.stream.impl.StreamAd;

/**
 * 以整页提供内容的信息流平台（平台 4）
 */
public class StreamFactory {

    /**
     * 平台 SDK 的内容页；所用 SDK（stubs/adsdk/standin）不提供内容页，因此为 null，频道不显示
     */
    public static StreamAd getStreamAd(Context context, int plat) {
        return null;
    }

    public static Fragment getStreamFragment(StreamAd streamAd) {
        return null;
    }
}
