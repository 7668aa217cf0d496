/*
 * Turns a batch of exposure records into a request body whose "appList" holds one JSON entry per
 * record, built from device identifiers, the host version and values copied from the record.
 * buildParams fills that body, and getActionName supplies "reportExposure" as the action. A null
 * or empty input still produces a body with an empty list.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportExposure extends ReportBean {

    /**
     * The keys are passed to ReportBean as given, and this class does not read them itself.
     */
    public ReportExposure(String interfaceKey, String operatTimeKey, String operateTimeMillsKey) {
        super(interfaceKey, operatTimeKey, operateTimeMillsKey);
    }

    @Override
    public JSONObject buildParams(Context context, JSONArray operateRecord) {
        JSONObject body = new JSONObject();

        JSONArray appList = new JSONArray();
        // A null record array leaves appList empty instead of failing.
        if (operateRecord != null) {
            for (int i = 0; i < operateRecord.length(); i++) {
                JSONObject peer = new JSONObject();
                try {
                    // Identifiers are re-read for each record rather than once per batch.
                    peer.put(imei, PhoneInfoUser.getImei(context));
                    peer.put(imsi, PhoneInfoUser.getImsi(context));
                    peer.put(macAddr, BaseRequest.getMacAddress());
                    JSONObject currEle = operateRecord.optJSONObject(i);
                    // Numeric ids fall back to 0 through optLong; the opt calls copy values
                    // unchanged and leave the key out when it is absent.
                    peer.put(appId, currEle.optLong(appId));
                    peer.put(apkId, currEle.optLong(apkId));
                    peer.put(KEY_PACKAGE_NAME, currEle.opt(KEY_PACKAGE_NAME));
                    peer.put(versionCode, currEle.opt(versionCode));
                    peer.put(KEY_INTERFACE_NAME, getInterfaceKey());
                    // Seconds since the epoch at build time, for example 12,345 ms becomes 12; the
                    // record's own time is not used.
                    peer.put(operateTime, System.currentTimeMillis() / 1000);
                    peer.put(recommendId, currEle.opt(recommendId));
                    peer.put(source, currEle.opt(source));
                    peer.put(channelId, currEle.opt(channelId));
                    // A missing value becomes "", so the key is always written.
                    peer.put(dataAnalysisId, currEle.optString(dataAnalysisId));
                    peer.put(KEY_HOST_VERSION_CODE, DualaidApkInfoUser.getApkVersion(context));
                    peer.put(lastInterfaceName, "");

                    appList.put(peer);
                } catch (JSONException e) {
                    // Only the entry being built is lost on a JSON error; the remaining records
                    // are still processed.
                    Log.e("ReportExposure", "getBody: " + e);
                }
            }
        }
        try {
            // "appList" is always set, even to an empty array.
            body.put("appList", appList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public String getActionName() {
        return "reportExposure";
    }
}
