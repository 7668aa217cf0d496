/*
 * Builds an AES-encrypted JSON snapshot of device, system and channel identifiers, plus optional
 * user ids and a payment amount. It posts payloads to a register endpoint and a pay endpoint on an
 * IO thread. Both posts go out only when isPushEnabled finds the main channel id equal to 10158.
 * Otherwise they return without invoking the callback. getMacAddress supplies the Wi-Fi MAC in a
 * normalized form for the payload.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.NetInfo;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;

import org.json.JSONException;
import org.json.JSONObject;

public class TouTiaoApiUtil {

    public static String getParams(Context context) {
        return getParams(context, null);
    }

    /**
     * Lookups that may throw (imei, imeis, mac) each have their own try, so a failure drops only
     * that key. Any other exception stops the remaining puts, but the partial JSON is still
     * encrypted and returned. A null or empty money adds no pay_amount.
     */
    public static String getParams(Context context, String money) {
        SpAesUtil aesUtil = SpAesUtil.getInstance();
        // rid comes from SpAesUtil, while uid comes from the plain "userInfo" preferences; the two
        // are read from separate stores.
        String rid = aesUtil.getUserId(context);
        SharedPreferences userInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String uid = userInfo.getString("uid", null);

        JSONObject jsonObject = new JSONObject();
        try {
            // 手机系统相关信息
            jsonObject.put("androidId", PhoneInfoUser.getAndroidId(context));
            try {
                jsonObject.put("imei", 	PhoneInfoUser.getImei(context));
            } catch (Exception e) {
                Log.e("TouTiaoApiUtil", "getParams: " + e.getMessage());
            }
            try {
                jsonObject.put("imeis", PhoneInfoUser.getImeis(context));
            } catch (Exception e) {
                Log.e("TouTiaoApiUtil", "getParams: " + e.getMessage());
            }
            try {
                jsonObject.put("mac", getMacAddress(context));
            } catch (Exception e) {
                Log.e("TouTiaoApiUtil", "getParams: " + e.getMessage());
            }
            jsonObject.put("os", "0");

            // Millisecond timestamp taken at build time, so two calls never yield the same
            // payload.
            jsonObject.put("timestamp", System.currentTimeMillis());
            // org.json removes the key when the value is null, so ua is absent if the http.agent
            // property is unset.
            jsonObject.put("ua", getUserAgent());

            jsonObject.put("brand", PhoneInfoUser.getBrand());
            jsonObject.put("model", PhoneInfoUser.getModel());
            jsonObject.put("apiLevel", Build.VERSION.SDK_INT);
            jsonObject.put("release", Build.VERSION.RELEASE);

            // 游戏端自定义参数
            jsonObject.put("mainChId", DualaidApkInfoUser.getMainChId(context));
            jsonObject.put("subChId", DualaidApkInfoUser.getSubChId(context));
            jsonObject.put("oaid", DualaidApkInfoUser.getOAID(context));
            jsonObject.put("uqid", NetInfo.getUqID(context));
            if (!TextUtils.isEmpty(rid)) {
                jsonObject.put("rid", rid);
            }
            if (!TextUtils.isEmpty(uid)) {
                jsonObject.put("uid", uid);
            }
            if (!TextUtils.isEmpty(money)) {
                jsonObject.put("pay_amount", money);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Encryption runs on whatever JSON was built, even if an exception cut the puts short.
        String result = AesUtils.encryptWithDefaultKey(jsonObject.toString());
        DebugLog.log("TouTiaoApiUtil", "getParams: " + jsonObject.toString() + ", " + result);
        return result;
    }

    /**
     * When disabled, this returns without a request and without calling back. Otherwise the
     * callback runs on the IO thread with whatever postWithDefaults returned.
     */
    public static void pushRegist(Context context, final String param, final ResultCallback callback) {
        Log.d("TouTiaoApiUtil", "pushRegist: " + param);
        if (!isPushEnabled(context)) {
            return;
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                String result = NetUtils.postWithDefaults(CommonData.REGISTER_URL, param);
                Log.d("TouTiaoApiUtil", "pushRegist: result = " + result);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    public static boolean isPushEnabled(Context context) {
        Log.d("TouTiaoApiUtil", "checkNeedPush: ");
        int mainChId = DualaidApkInfoUser.getMainChId(context);
        DualaidApkInfoUser.getSubChId(context);
        // This channel id is the only value that enables the posts.
        if (mainChId == 10158) {
            Log.d("TouTiaoApiUtil", "checkNeedPush: true");
            return true;
        }
        return false;
    }

    /**
     * Same flow as pushRegist but posts to PAY_URL, and it logs no result.
     */
    public static void pushPay(Context context, final String param, final ResultCallback callback) {
        Log.d("TouTiaoApiUtil", "pushRegist: " + param);
        if (!isPushEnabled(context)) {
            return;
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                String result = NetUtils.postWithDefaults(CommonData.PAY_URL, param);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * Any exception, including a null manager or connection info, returns "". Colons are stripped
     * and the rest is uppercased, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". A null or empty
     * MAC also returns "".
     */
    public static String getMacAddress(Context context) {
        String mac = "";

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        String result = "";
        if (!TextUtils.isEmpty(mac)) {
            String[] split = mac.split(":");
            StringBuilder sb = new StringBuilder();
            for (String s : split) {
                sb.append(s);
            }
            result = sb.toString().toUpperCase();
        }
        return result;
    }

    /**
     * Receives the raw response string from a post, on the IO thread.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Alias for getParams without a payment amount.
     */
    public static String getParam(Context context) {
        return getParams(context);
    }
}
