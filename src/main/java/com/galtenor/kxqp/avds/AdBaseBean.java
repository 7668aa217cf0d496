/*
 * Keeps an ad-sourced download record that round-trips through JSON: parse builds a fresh bean
 * from a stored string and toString writes the same keys back. The constructor sets source to 3.
 * parse creates its result with new and never reads source from the JSON, so a parsed bean is
 * source 3 even though toString writes source out.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.util.Log;

import com.galtenor.app.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告推广的下载应用（来源 3），保存在下载记录中用于上报
 */
public class AdBaseBean extends BaseBean {

    /**
     * 广告类型
     */
    public String adt;

    /**
     * 广告位置
     */
    public String adp;

    public AdBaseBean() {
        source = 3;
    }

    /**
     * 解析下载记录，格式不对时返回 null
     */
    @Override
    public AdBaseBean parse(Context context, String json) {
        try {
            // Only a malformed string throws here. Missing keys fall back to an empty string from
            // optString and 0 from optInt and optLong, so a record without adt or adp still
            // parses.
            JSONObject obj = new JSONObject(json);
            AdBaseBean bean = new AdBaseBean();
            // The raw string and the parsed object are kept on the bean alongside the copied
            // fields.
            bean.ownJson = json;
            bean.data = obj;
            bean.name = obj.optString("name");
            bean.desc = obj.optString("desc");
            bean.icon = obj.optString("icon");
            bean.downloadUrl = obj.optString("downloadUrl");
            bean.packageName = obj.optString("packageName");
            bean.versionCode = obj.optInt("versionCode");
            bean.versionName = obj.optString("versionName");
            bean.bytes = obj.optLong("bytes");
            bean.downloadStatus = obj.optInt("downloadStatus");
            bean.pos = obj.optInt("pos");
            bean.adt = obj.optString("adt");
            bean.adp = obj.optString("adp");
            return bean;
        } catch (JSONException e) {
            Log.e("AdBaseBean", "parse: " + e.getMessage());
        }
        return null;
    }

    /**
     * 与 parse 对应的 json
     */
    @Override
    public String toString() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", name);
            obj.put("desc", desc);
            obj.put("icon", icon);
            obj.put("downloadUrl", downloadUrl);
            obj.put("packageName", packageName);
            obj.put("versionCode", versionCode);
            obj.put("versionName", versionName);
            obj.put("bytes", bytes);
            obj.put("downloadStatus", downloadStatus);
            obj.put("source", source);
            obj.put("pos", pos);
            obj.put("adt", adt);
            obj.put("adp", adp);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Callers get an empty string, not null, when building the JSON fails.
        return "";
    }
}
