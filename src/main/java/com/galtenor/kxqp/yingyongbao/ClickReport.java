/*
 * Builds the body of a click report, one entry per app in the given list. Each entry joins device
 * identifiers and the current time with fields copied from the app's JSON object, plus this
 * report's interface key. The action name "reportClick" becomes the path segment when
 * BaseRequest.sendReport sends the body.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;

import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用宝点击上报
 */
public class ClickReport extends ReportBean {

    /**
     * JSON field name for the click type, read from each app object and written into its report
     * entry.
     */
    public static String KEY_CLICK_TYPE = "clickType";

    public ClickReport(String key, String value, String cache) {
        super(key, value, cache);
    }

    /**
     * Builds one click entry per app in appList, adding device ids and a time in seconds. A null
     * list yields an empty appList array.
     */
    @Override
    public JSONObject buildParams(Context context, JSONArray appList) {
        JSONObject body = new JSONObject();
        JSONArray arrays = new JSONArray();
        if (appList != null) {
            for (int i = 0; i < appList.length(); i++) {
                JSONObject params = new JSONObject();
                try {
                    // The device identifiers and the MAC lookup are fetched again for every app in
                    // the list.
                    params.put(imei, PhoneInfoUser.getImei(context));
                    params.put(imsi, PhoneInfoUser.getImsi(context));
                    params.put(macAddr, BaseRequest.getMacAddress());
                    JSONObject appInfo = appList.optJSONObject(i);
                    // optLong writes 0 for a missing or non-numeric appId or apkId instead of
                    // leaving the field out.
                    params.put(appId, appInfo.optLong(appId));
                    params.put(apkId, appInfo.optLong(apkId));
                    // opt returns null for a missing field, and putting a null value removes that
                    // key, so absent package names are simply left out of the entry.
                    params.put(KEY_PACKAGE_NAME, appInfo.opt(KEY_PACKAGE_NAME));
                    params.put(versionCode, appInfo.opt(versionCode));
                    // The interface name is the cache key given to the constructor, not a value
                    // from the app object.
                    params.put(KEY_INTERFACE_NAME, getInterfaceKey());
                    params.put(operateTime, System.currentTimeMillis() / 1000);
                    params.put(recommendId, appInfo.opt(recommendId));
                    params.put(source, appInfo.opt(source));
                    params.put(channelId, appInfo.opt(channelId));
                    // optString turns a missing dataAnalysisId into an empty string.
                    params.put(dataAnalysisId, appInfo.optString(dataAnalysisId));
                    params.put(KEY_HOST_VERSION_CODE, DualaidApkInfoUser.getApkVersion(context));
                    params.put(lastInterfaceName, "");
                    // A missing clickType becomes 0 through optInt.
                    params.put(KEY_CLICK_TYPE, appInfo.optInt(KEY_CLICK_TYPE));
                    arrays.put(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            body.put("appList", arrays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public String getActionName() {
        // Used by sendReport as the last segment of the request path.
        return "reportClick";
    }

}
