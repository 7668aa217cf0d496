/*
 * Request for the recommendation list at scene 2 and 20 items per page. The pageContext from the
 * previous parse is added once it is a non-empty array.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListRequest extends BaseRequest {
    @Override
    public JSONObject buildBody(Context context) {
        final JSONObject params = new JSONObject();
        try {
            //请求下一页数据时【有】
            if (pageContext != null && pageContext.length() > 0) {
                params.put("pageContext", pageContext);
            }
            //场景ID
            params.put("sceneId", 2);
            //每次请求数据数量
            params.put("pageSize", 20);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    @Override
    public String getKey() {
        return "v1";
    }

    /**
     * With no cache key override, reports created from this request use getRecommendList as their
     * interface key.
     */
    @Override
    public String getValue() {
        return "getRecommendList";
    }
}
