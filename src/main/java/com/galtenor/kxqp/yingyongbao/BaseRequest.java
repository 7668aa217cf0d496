/*
 * Builds, signs and posts the JSON requests and event reports that go to a remote app API through
 * a relay server. A call to post or sendReport goes through sendRequest, which wraps a head from
 * buildHead (business id, nonce, timestamp, client IP and device identifiers) and a body into one
 * object. It then signs that object's serialized text with MD5 and a key, and builds the target
 * URL from getKey and a path value. The URL is URL-encoded into the relay address, and the same
 * JSON text is posted there. Subclasses supply buildBody, getKey and getValue, and the
 * create*Report methods pass those strings to report objects.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.NetUtils;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest implements ReportKeys {

    //下一页标记
    public int hasNext;
    //签名
    public String signature = "";
    //请求数据中的 contextData
    public JSONArray contextData = new JSONArray();
    //请求数据中的 pageContext
    public JSONArray pageContext = new JSONArray();

    /**
     * 是否有下一页
     *
     * @return
     */
    public boolean hasNextPage() {
        // Only the exact value 1 means another page exists; 0 or any other value reads as no next
        // page.
        return hasNext == 1;
    }

    /**
     * 创建请求头
     *
     * @param context
     * @param type
     * @return
     */
    public JSONObject buildHead(Context context, int type) {
        JSONObject head = new JSONObject();
        try {
            // Type 1 picks the second business id here and the matching second sign key in
            // sendRequest; every other type uses the default pair.
            head.put("businessId", type == 1 ? "YOUR_BUSINESS_ID_2" : "YOUR_BUSINESS_ID");
            head.put("callbackPara", "callbackPara");
            //时间戳
            long timestamp = System.currentTimeMillis() / 1000;
            head.put("nonce", new SecureRandom().nextInt() & 0xffffffff);
            head.put("timestamp", timestamp);
            // getClientIp makes a network fetch each time a head is built and yields an empty
            // string when that fetch or its parsing fails.
            head.put("client_ip", getClientIp());

            JSONObject jsonObject = new JSONObject();
            // The terminal block carries the device identifiers and build info that the server
            // receives with every request.
            jsonObject.put("androidId", PhoneInfoUser.getAndroidId(context));
            jsonObject.put("imei", PhoneInfoUser.getImei(context));
            jsonObject.put("imsi", PhoneInfoUser.getImsi(context));
            jsonObject.put("macAddress", getMacAddress());
            jsonObject.put("manufacture", Build.MANUFACTURER);
            jsonObject.put("mode", Build.MODEL);
            head.put("terminal", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return head;
    }

    /**
     * 获取MAc地址
     *
     * @return
     */
    public static String getMacAddress() {
        String macAddress = null;
        StringBuffer buf = new StringBuffer();
        NetworkInterface networkInterface = null;
        try {
            // Only the interface named wlan0, in any letter case, is used. Any exception,
            // including a null interface list reaching Collections.list, ends with a null return.
            for (NetworkInterface networkInterfaceItr : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterfaceItr.getName().equalsIgnoreCase("wlan0")) {
                    networkInterface = networkInterfaceItr;
                    break;
                }
            }
            if (networkInterface == null) {
                return null;
            }
            byte[] addr = networkInterface.getHardwareAddress();
            if (addr == null) {
                return null;
            }
            for (byte b : addr) {
                // Formats each byte as two uppercase hex digits plus a colon; a byte of -1 becomes
                // "FF:" and 2 becomes "02:".
                buf.append(String.format("%02X:", b));
            }
            // Drops the trailing colon, so six bytes give a 17-character address like
            // "02:00:00:00:00:00".
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            macAddress = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     * 获取ip
     *
     * @return
     */
    public static String getClientIp() {
        String jsonData = NetUtils.getWithDefaults(CommonData.URl_GET_IP);
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // optString yields an empty string when the response has no ip field.
                return jsonObject.optString("ip");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 编码成md5
     *
     * @param text
     * @return
     */
    public static String md5(String text) {
        String last = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on that encoding
            // for non-ASCII text.
            digest.update(text.getBytes());
            StringBuffer hex = new StringBuffer();
            byte[] bytes = digest.digest();
            for (int i = 0; i < bytes.length; i++) {
                // Java bytes are signed, so adding 256 maps -1 to 255 and keeps each value in
                // 0..255.
                int q = bytes[i];
                if (q < 0) {
                    q += 256;
                }
                // Pads single hex digits, so 10 becomes "0a" and every byte adds exactly two
                // characters; a digest gives 32 characters.
                if (q < 16) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(q));
            }
            last = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return last;
    }

    /**
     * 发送请求
     *
     * @param context
     * @param type    类型
     */
    public String post(Context context, int type) {
        // The subclass body is built first, then sent to the path getKey()/getValue().
        return send(context, buildBody(context), type);
    }

    /**
     * 构造body
     *
     * @param context
     * @return
     */
    public abstract JSONObject buildBody(Context context);

    /**
     * 获取发送请求的缓存key
     *
     * @return
     */
    public String getCacheKey() {
        // By default the cache key equals the request value; createRequest overrides it with its
        // own argument.
        return getValue();
    }

    private String send(Context context, JSONObject body, int type) {
        final String value = getValue();
        return sendRequest(context, body, value, type);
    }

    String sendRequest(Context context, JSONObject body, String value, int type) {
        final JSONObject params = new JSONObject();
        try {
            params.put("head", buildHead(context, type));
            params.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body2 = params.toString();
        signature = md5(body2 + (type == 1 ? "YOUR_SIGN_KEY_2" : "YOUR_SIGN_KEY"));
        // The path is getKey() followed by the value (getValue() for post, the action name for
        // reports), with the signature passed as a query parameter.
        String requestData = "http://maapi.3g.qq.com:8080/" + getKey() + "/" + value + "?output=json&signature=" + signature;
        Log.d("RequestBean", "requestData: " + requestData);
        // The real target URL travels URL-encoded as the relay's url parameter, and the signed
        // JSON is the POST body.
        String result = NetUtils.postJson(CommonData.ICON_APISERVER_URL + "?url=" + urlEncode(requestData), params.toString());

        return result;
    }

    public static String urlEncode(String data) {
        try {
            // URLEncoder writes spaces as "+", so they are replaced with "%20"; "a b" becomes
            // "a%20b", while a literal "+" is already "%2B" and stays unchanged.
            return URLEncoder.encode(data, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /* -------------------------------------------------------------------上报 START -------------------------------------------------------------------*/

    /**
     * 发送请求
     *
     * @param context    context
     * @param report     构造body数据的回调
     * @param appList        key
     * @param type       类型
     */
    public String sendReport(Context context, ReportBean report, JSONArray appList, int type) {
        // The report builds its own body from the app list, and its action name replaces getValue
        // as the last path segment.
        JSONObject params = report.buildParams(context, appList);
        String value = report.getActionName();
        return sendRequest(context, params, value, type);
    }

    /**
     * 获取曝光上报
     *
     * @return
     */
    public ReportBean createExposeReport() {
        // The report receives this request's key as its version, its value as its method name and
        // its cache key as its interface key. ClickReport writes that interface key into each
        // entry's interfaceName.
        return new ReportExposure(getKey(), getValue(), getCacheKey());
    }

    /**
     * 获取点击上报
     *
     * @return
     */
    public ReportBean createClickReport() {
        return new ClickReport(getKey(), getValue(), getCacheKey());
    }

    /**
     * 获取安装上报
     *
     * @return
     */
    public ReportBean createInstallReport() {
        return new ReportInstall(getKey(), getValue(), getCacheKey());
    }

    /**
     * 获取下载上报
     *
     * @return
     */
    public ReportBean createDownloadReport() {
        return new ReportDownload(getKey(), getValue(), getCacheKey());
    }

    /**
     * The returned request fixes key, value and cache key to the arguments, and its buildBody
     * returns null.
     */
    public static BaseRequest createRequest(String key, String value, String cacheKey) {
        return new BaseRequest() {
            @Override
            public JSONObject buildBody(Context context) {
                return null;
            }

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getCacheKey() {
                return cacheKey;
            }
        };
    }

    /* -------------------------------------------------------------------上报 END-------------------------------------------------------------------*/
}
