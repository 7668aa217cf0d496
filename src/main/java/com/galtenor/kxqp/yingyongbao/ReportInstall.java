/*
 * Turns a batch of install records into a request body whose "appList" holds one JSON entry per
 * record, using literal key names for the device identifiers, the host version and the values
 * copied from each record. buildParams builds the body, and getActionName names the action
 * "reportInstall". With a null or empty record array the body still holds an empty "appList".
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportInstall extends ReportBean {

    /**
     * The constructor forwards the three keys to ReportBean unchanged.
     */
    public ReportInstall(String interfaceKey, String operatTimeKey, String operateTimeMillsKey) {
        super(interfaceKey, operatTimeKey, operateTimeMillsKey);
    }

    @Override
    public JSONObject buildParams(Context context, JSONArray operateRecord) {
        JSONObject body = new JSONObject();

        JSONArray appList = new JSONArray();
        // Null input skips the loop, so the list stays empty.
        if (operateRecord != null) {
            for (int i = 0; i < operateRecord.length(); i++) {
                JSONObject peer = new JSONObject();
                try {
                    // imei, imsi and MAC address are looked up again on every pass of the loop.
                    peer.put("imei", PhoneInfoUser.getImei(context));
                    peer.put("imsi", PhoneInfoUser.getImsi(context));
                    peer.put("macAddr", BaseRequest.getMacAddress());
                    JSONObject currEle = operateRecord.optJSONObject(i);
                    // Ids read with optLong default to 0; the opt copies below keep values as
                    // stored, and a missing one is left out of the entry.
                    peer.put("appId", currEle.optLong("appId"));
                    peer.put("apkId", currEle.optLong("apkId"));
                    peer.put("packageName", currEle.opt("packageName"));
                    peer.put("versionCode", currEle.opt("versionCode"));
                    peer.put("interfaceName", getInterfaceKey());
                    // Build-time seconds, e.g. 12,345 ms gives 12, independent of the record.
                    peer.put("operateTime", System.currentTimeMillis() / 1000);
                    peer.put("recommendId", currEle.opt("recommendId"));
                    peer.put("source", currEle.opt("source"));
                    peer.put("channelId", currEle.opt("channelId"));
                    // A record without this key contributes "" instead of leaving it out.
                    peer.put("dataAnalysisId", currEle.optString("dataAnalysisId"));
                    peer.put("hostVersionCode", DualaidApkInfoUser.getApkVersion(context));
                    peer.put("lastInterfaceName", "");

                    appList.put(peer);
                } catch (JSONException e) {
                    // A JSON error skips just this entry, and the rest of the batch continues.
                    Log.e("ReportInstall", "getBody: " + e);
                }
            }
        }
        try {
            // The array is attached whether or not any entries were built.
            body.put("appList", appList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public String getActionName() {
        return "reportInstall";
    }

}
