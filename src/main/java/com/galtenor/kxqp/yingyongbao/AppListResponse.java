/*
 * Turns the appInfoList of a response body into the item shape the list UI uses. Each entry
 * becomes an object with short keys such as pkg, name, ver, addr and icon. The raw entry is kept
 * under data, which is what the report builders later read. Subclasses see the raw list first
 * through onItemsParsed.
 */
package com.galtenor.kxqp.yingyongbao;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListResponse extends BaseResponse {

    public JSONArray items;

    @Override
    public void parseData(JSONObject bodyData) {
        JSONArray items = new JSONArray();
        Log.d("NecessResponse", "parseData: " + bodyData);
        JSONArray appInfoList = bodyData.optJSONArray("appInfoList");
        // Runs before the mapping loop, so the entries seen here do not yet carry packageName; the
        // list may be null.
        onItemsParsed(appInfoList);
        // When the list is missing or empty, or every entry fails, items keeps its earlier value,
        // which is null on a new object.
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
                    data.put("desc", "");
                    // Copies pkgName under the key that ClickReport reads from this raw object.
                    appInfo.put(ReportBean.KEY_PACKAGE_NAME, appInfo.opt("pkgName"));
                    data.put("data", appInfo);
                    items.put(data);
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
