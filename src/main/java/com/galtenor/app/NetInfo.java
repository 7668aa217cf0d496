package com.galtenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galtenor.kxqp.util.CommonData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetInfo {
    // 获取当前网络ip
    public static String getIp() {
        // All failures, including a non-200 status, empty body or bad JSON, return an empty string
        // and never null. Each timeout is 5 s.
        try {
            String strUrl = CommonData.URl_GET_IP;
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in));
                StringBuffer strBuf = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strBuf.append(line);
                }
                String result = strBuf.toString();
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jObj = new JSONObject(result);
                    // optString returns an empty string if there is no "ip" key.
                    return jObj.optString("ip");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 获取uqid */
    public static String getUqID(Context mContext) {
        // From Honeycomb on, MODE_PRIVATE is combined with flag value 4 when opening the prefs
        // file. Returns an empty string when no uqid has been stored.
        SharedPreferences sp = mContext.getSharedPreferences("hello",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                        : Context.MODE_PRIVATE | 4);
        return sp.getString("statistics_uqid", "");
    }

}
