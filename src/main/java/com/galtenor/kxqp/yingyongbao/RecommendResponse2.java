/*
 * Same mapping as AppListResponse, but it reads the appList array of a recommendation body and
 * fills desc from shortDesc. Each entry becomes a short-keyed item, with the raw entry kept under
 * data for reports.
 */
package com.galtenor.kxqp.yingyongbao;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendResponse2 extends BaseResponse {

    public JSONArray items;

    @Override
    public void parseData(JSONObject bodyData) {
        JSONArray items = new JSONArray();
        Log.d("RecommResponse", "parseData: " + bodyData);
        JSONArray appInfoList = bodyData.optJSONArray("appList");
        // Hook for subclasses, called with the raw array before mapping. The array may be null,
        // and its entries lack packageName until the loop adds it.
        onItemsParsed(appInfoList);
        // When the array is missing or empty, or every entry fails, items keeps its previous
        // value, which is null on a new object.
        if (appInfoList != null) {
            for (int i = 0; i < appInfoList.length(); i++) {
                try {
                    JSONObject appInfo = appInfoList.getJSONObject(i);
                    JSONObject data = new JSONObject();
                    data.put("pkg", appInfo.opt("pkgName"));
                    data.put("name", appInfo.opt("appName"));
                    data.put("ver", appInfo.opt("versionCode"));
                    data.put("vn", appInfo.opt("versionName"));
                    data.put("addr", appInfo.opt("apkUrl"));
                    data.put("totalDownloadTimes", appInfo.opt("totalDownloadTimes"));
                    data.put("size", appInfo.opt("fileSize"));
                    data.put("icon", appInfo.opt("iconUrl"));
                    data.put("desc", appInfo.opt("shortDesc"));
                    data.put("addr", appInfo.opt("apkUrl"));
                    // The raw entry gains packageName so that ClickReport can read it from the
                    // data object.
                    appInfo.put(ReportBean.KEY_PACKAGE_NAME, appInfo.opt("pkgName"));
                    data.put("data", appInfo);
                    items.put(data);
                    // Reassigned to the same array on each successful entry, so after the loop it
                    // holds every mapped item.
                    this.items = items;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public JSONArray getItems() {
        return items;
    }

    public void onItemsParsed(JSONArray appInfoList) {

    }
}
