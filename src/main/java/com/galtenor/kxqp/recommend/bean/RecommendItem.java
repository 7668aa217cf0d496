/*
 * Builds a recommended-app item from one JSON object of the recommend list and turns it back into
 * JSON. The item keeps the raw text in ownJson. toString overlays the changeable state (download
 * status, position, source and request identity) on that text, so its output parses back into an
 * equal item.
 */
package com.galtenor.kxqp.recommend.bean;

import android.content.Context;
import android.util.Log;

import com.galtenor.app.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐应用（来源 2）
 */
public class RecommendItem extends BaseBean {

    public String requestVer;

    public String requestCmd;

    public String reportInterfaceName;

    public RecommendItem() {
        // Every item made here, including those from parse, is marked as coming from source 2.
        source = 2;
    }

    /**
     * 解析推荐列表中的一项（RecommendResponse2 的格式）或 toString 的结果，格式不对时返回 null
     */
    @Override
    public RecommendItem parse(Context context, String json) {
        try {
            // The opt* reads below give "" or 0 for a missing key, so only text that is not a JSON
            // object fails here.
            JSONObject obj = new JSONObject(json);
            RecommendItem item = new RecommendItem();
            // Kept so that toString can rebuild the item from the same object.
            item.ownJson = json;
            item.name = obj.optString("name");
            item.desc = obj.optString("desc");
            item.icon = obj.optString("icon");
            // The list names the download address "addr"; it is stored as downloadUrl.
            item.downloadUrl = obj.optString("addr");
            item.packageName = obj.optString("pkg");
            item.bytes = obj.optLong("size");
            item.versionCode = obj.optInt("ver");
            item.versionName = obj.optString("vn");
            item.data = obj.optJSONObject("data");
            item.downloadStatus = obj.optInt("downloadStatus");
            item.pos = obj.optInt("pos");
            item.requestVer = obj.optString("requestVer");
            item.requestCmd = obj.optString("requestCmd");
            item.reportInterfaceName = obj.optString("reportInterfaceName");
            return item;
        } catch (JSONException e) {
            Log.e("RecommendItem", "parse: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        try {
            // If ownJson is not JSON this throws and the method returns "". A null request field
            // is removed by put, so it parses back as "".
            JSONObject object = new JSONObject(ownJson);
            object.put("downloadStatus", downloadStatus);
            object.put("pos", pos);
            object.put("source", source);
            object.put("requestVer", requestVer);
            object.put("requestCmd", requestCmd);
            object.put("reportInterfaceName", reportInterfaceName);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
