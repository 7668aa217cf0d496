/*
 * Request for the paged app list. The body asks for list type 13 at 20 items per page and sends
 * back the contextData that the previous parse stored. The cache key appends the same list type to
 * the method name.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListRequest extends BaseRequest {
    @Override
    public JSONObject buildBody(Context context) {
        final JSONObject params = new JSONObject();
        try {
            //列表类型
            params.put("listType", 13);
            //每次请求数据数量
            params.put("pageSize", 20);
            //请求下一页数据时【有】
            params.put("contextData", contextData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public String getKey() {
        return "v1";
    }

    @Override
    public String getValue() {
        return "getAppList";
    }

    @Override
    public String getCacheKey() {
        return getValue()+"_13";
    }
}
