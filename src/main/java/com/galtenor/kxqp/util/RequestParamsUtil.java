package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galtenor.kxqp.info.DualaidApkInfoUser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RequestParamsUtil {

    public static Map<String, Object> buildCommonParams(Context context) {
        ParamsBuilder builder = new ParamsBuilder().put("aid", com.galtenor.kxqp.info.PhoneInfoUser.getAid(context))
                .put("imei", com.galtenor.kxqp.info.PhoneInfoUser.getImei(context))
                .put("imsi", com.galtenor.kxqp.info.PhoneInfoUser.getImsi(context))
                .put("pkgName", context.getPackageName())
                .put("model", com.galtenor.kxqp.info.PhoneInfoUser.getModel())
                .put("screen", com.galtenor.kxqp.info.PhoneInfoUser.getScreenSize(context))
                .put("compVer", DualaidApkInfoUser.getCompVersion(context))
                .put("mainVer", DualaidApkInfoUser.getMainVersion(context))
                .put("otaVer", DualaidApkInfoUser.getOTAVersion(context))
                .put("chid", DualaidApkInfoUser.getApkMainCh(context))
                .put("subchid", DualaidApkInfoUser.getApkSubCh(context))
                .put("apiLevel", Build.VERSION.SDK_INT)
                .put("targetSdkVer", DualaidApkInfoUser.getTargetSdkVersion(context))
                .put("targetSdkVer", DualaidApkInfoUser.getTargetSdkVersion(context))
                .put("vercode", DualaidApkInfoUser.getApkVersion(context))
                .put("vername", DualaidApkInfoUser.getApkVersionName(context));
        // The preference mode 0 is MODE_PRIVATE; the uid is added only when it is non-empty.
        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (!TextUtils.isEmpty(uid)) {
            builder.put("uid", uid);
        }

        return builder.build();
    }

    public static StringBuilder appendParams(String baseUrl, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(baseUrl);
        if (params != null) {
            // The query always starts with "?&", because each parameter, the first included, is
            // prefixed with "&". A non-null empty map still adds "?".
            sb.append("?");
            Set<String> keys = params.keySet();
            for (String k : keys) {
                if (TextUtils.isEmpty(k)) {
                    continue;
                }
                Object value = params.get(k);
                if (value == null || String.valueOf(value).length() == 0) {
                    continue;
                }
                sb.append("&");
                sb.append(k);
                sb.append("=");
                // Values are appended without URL encoding, so any value with '&', '=' or spaces
                // changes the query.
                sb.append(value);
            }
        }
        return sb;
    }

    public static String buildUrl(Context context, String base) {
        Map<String, Object> params = buildCommonParams(context);
        return appendParams(base, params).toString();
    }

    static class ParamsBuilder {
        /**
         * LinkedHashMap keeps insertion order, which fixes the order of parameters in the URL. A
         * duplicate key overwrites the earlier value in its original position.
         */
        private Map<String, Object> params = new LinkedHashMap<>();

        public ParamsBuilder() {

        }

        public ParamsBuilder put(String key, Object value) {
            // String.valueOf(null) is "null", so null values pass this check and are dropped later
            // in appendParams instead.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(String.valueOf(value))) {
                params.put(key, value);
            }
            return this;
        }

        public Map<String, Object> build() {
            return params;
        }
    }
}
