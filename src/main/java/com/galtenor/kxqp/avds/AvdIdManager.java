/*
 * Reads a platform's stream ad id from a JSON string kept in shared preferences.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 服务端下发的广告位 id（"baidu" 中的 idJsonNew）
 */
public class AvdIdManager {

    /** 激励视频位置的个数 */
    public static final int POSITION_MAX = 2;

    /**
     * 某平台信息流的广告 id，未配置时为 -1
     */
    public static int getStreamId(Context context, int plat) {
        String idJson = context.getSharedPreferences("baidu", Context.MODE_MULTI_PROCESS).getString("idJsonNew", null);
        if (TextUtils.isEmpty(idJson)) {
            return -1;
        }
        try {
            // For plat 5 the key is stream_5; a missing key, an unparsable string or no stored
            // string all give -1.
            return new JSONObject(idJson).optInt("stream_" + plat, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
