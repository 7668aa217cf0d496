/*
 * Returns a "freeTop" price string to a callback, reusing a server response cached in the
 * "user_phone_info" preferences for up to one hour. fetchVipDailyPrice checks the stored
 * timestamp. When the cache is fresh and yields a non-empty price it answers at once; otherwise
 * fetchVipDailyPriceFromServer requests a URL that buildSignedUrl fills with app and device
 * parameters. Both paths pass the text through parseFreeTopPrice, and only a successful response
 * refreshes the stored body and timestamp.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.ServerConfigSync;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.net.http.UrlBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VipDailyPriceUtils {

    public static void fetchVipDailyPrice(Context context, VipDailyPriceCallback callback) {
        Log.d("VipDailyPriceUtils", "fetchVipDailyPrice: vipDailyPriceCallBack = " + callback);

        // A missing timestamp reads as 0, which fails the lastFetchTimestamp > 0 test below and
        // forces a server request.
        long lastFetchTimestamp = PrefsHelper.getLong(context,
                "user_phone_info",
                "vip_daily_price_pull_from_server_timestamp",
                0L);
        
        long timeInterval = System.currentTimeMillis() - lastFetchTimestamp;
        //判断是否大于1小时
        if (lastFetchTimestamp > 0 && timeInterval <= TimeUnit.HOURS.toMillis(1)) {
            String vipDailyPrice = PrefsHelper.getString(context,
                    "user_phone_info", 
                    "vip_daily_price", 
                    "");
            // The raw response body is what is cached, so the price is parsed again on each cache
            // hit. A body that cannot be parsed or holds no price falls through to a server fetch.
            vipDailyPrice = parseFreeTopPrice(vipDailyPrice);
            if (TextUtils.isEmpty(vipDailyPrice)) {
                fetchVipDailyPriceFromServer(context, callback);
            } else if (callback != null) {
                callback.onPriceReceived(vipDailyPrice);
            }
        } else {
            fetchVipDailyPriceFromServer(context, callback);
        }
    }

    private static void fetchVipDailyPriceFromServer(Context context, VipDailyPriceCallback callback) {
        Log.d("VipDailyPriceUtils", "fetchVipDailyPriceFromServer: ");
        String url = buildSignedUrl(context, CommonData.VIP_RIGHTS_DIALOG_URL);

        HttpRequestHelper.getInstance().fetch(url, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // The callback is notified before the body and timestamp are stored.
                dispatchPriceResult(response, callback);
                Log.d("VipDailyPriceUtils", "fetchVipDailyPriceFromServer: "
                        + "onSuccess: response=" + response);
                // The raw body is stored, not the parsed price, so a success whose body has no
                // price is still cached with a new timestamp. The next call within the hour then
                // parses "" and fetches from the server again.
                PrefsHelper.putString(context,
                        "user_phone_info",
                        "vip_daily_price",
                        response);
                PrefsHelper.putLong(context,
                        "user_phone_info",
                        "vip_daily_price_pull_from_server_timestamp",
                        System.currentTimeMillis());
            }

            @Override
            public void onFailure(String data) {
                Log.d("VipDailyPriceUtils", "fetchVipDailyPriceFromServer: onFailed: ");
                // Failure data goes through the same parser, so the callback usually gets an empty
                // string. The cached body and timestamp are left untouched.
                dispatchPriceResult(data, callback);
            }
        });
    }

    private static void dispatchPriceResult(String response, VipDailyPriceCallback callback) {
        String vipDailyPrice = parseFreeTopPrice(response);
        if (callback != null) {
            callback.onPriceReceived(vipDailyPrice);
        }
    }

    /**
     * Reads data.freeTop from a JSON body. Null or empty input, malformed JSON, a missing "data"
     * object or a missing key all yield "", because optString returns "" for absent keys.
     */
    private static String parseFreeTopPrice(String response) {
        String freeTopPrice = "";
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject != null) {
                    freeTopPrice = dataObject.optString("freeTop");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return freeTopPrice;
    }

    private static String buildSignedUrl(Context context, String baseUrl) {
        SpAesUtil aesUtil = SpAesUtil.getInstance();
        String rid = aesUtil.getUserId(context);

        // LinkedHashMap keeps insertion order, so the query parameters appear in the order they
        // are put here, with whatever ServerConfigSync appends following "vn".
        Map<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("sdkver", "" + DualaidApkInfoUser.getOTAVersion(context));
        paramMap.put("vc", "" + DualaidApkInfoUser.getApkVersion(context));
        paramMap.put("vn", DualaidApkInfoUser.getApkVersionName(context));
        ServerConfigSync.appendCommonParams(context, paramMap);
        paramMap.put("aid", PhoneInfoUser.getAndroidId(context));
        // "rid" is left out entirely when no user id is known, whereas a null IMEI or IMSI is sent
        // as an empty value.
        if (rid != null) {
            paramMap.put("rid", rid);
        }
        String phoneImei = PhoneInfoUser.getImei(context);
        paramMap.put("imei", phoneImei != null ? phoneImei : "");
        String phoneImsi = PhoneInfoUser.getImsi(context);
        paramMap.put("imsi", phoneImsi != null ? phoneImsi : "");
        paramMap.put("pkg", context.getPackageName());

        String url = UrlBuilder.buildUrl(baseUrl, paramMap);
        return url;
    }

    @FunctionalInterface
    public interface VipDailyPriceCallback {
        void onPriceReceived(String price);
    }

}
