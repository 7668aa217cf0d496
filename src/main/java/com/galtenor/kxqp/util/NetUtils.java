package com.galtenor.kxqp.util;

import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.net.http.HttpConfig;
import com.galtenor.kxqp.net.http.HttpRequest;
import com.galtenor.kxqp.net.http.HttpResponse;
import com.galtenor.kxqp.net.http.RequestBody;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 网络请求工具类
 */
public class NetUtils {
    public static String TAG = "NetUtils";

    /**
     * 默认的post请求 包含了 标头
     * @param url 请求的地址
     * @param data 请求参数 json
     * @return 返回json 字符串
     */
    public static String postJson(String url, String data) {
        // JSON POST with a 5 s connect and 10 s read timeout; unlike post(), it does not use the
        // small buffer.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        return postWithHeaders(url, data, 5 * 1000, 10 * 1000, header, false);
    }

    /**
     * get请求 返回json
     * @param url 请求的地址
     * @param connectTimeout 连接超时
     * @param readTimeout 读取超时
     * @return 返回json 字符串
     */
    public static String getJson(String url, int connectTimeout, int readTimeout) {
        HttpResponse response = new HttpConfig.HttpConfigBuilder()
            .readTimeout(readTimeout)
            .connectTimeout(connectTimeout)
            .build()
            .newCall(
                new HttpRequest.HttpRequestBuilder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .build()
            ).execute();
        // Only HTTP 200 returns a body. Any other status, including other 2xx codes, returns null.
        if (response.code() == 200) {
            return response.body().string();
        }
        return null;
    }

    /**
     * post请求
     * @param url 地址
     * @param data 请求的json 参数
     * @param connectTimeout 连接超时时间
     * @param readTimeout 读取超时
     * @return 请求的结果(json)
     */
    public static String post(String url, String data, int connectTimeout, int readTimeout) {
        return postWithHeaders(url, data, connectTimeout, readTimeout, null, true);
    }

    /**
     * post请求比上面的多了头部
     * @param url 地址
     * @param data 请求的参数
     * @param connectTimeout 连接超时时间
     * @param readTimeout 读取超时
     * @param header 如果需要放到post 请求头部带的数据，传到这里
     * @param useSmallBuff 是否使用小缓冲区
     * @return 请求成功时的结果，否则为 null
     */
    public static String postWithHeaders(String url, String data, int connectTimeout, int readTimeout, Map<String, String> header,
                                         boolean useSmallBuff) {
        HttpConfig config = new HttpConfig.HttpConfigBuilder()
            .readTimeout(readTimeout)
            .connectTimeout(connectTimeout)
            .useSmallBuffer(useSmallBuff)
            .build();
        // Builds the POST request first so the headers below can be added before build().
        HttpRequest.HttpRequestBuilder requestBuilder = new HttpRequest.HttpRequestBuilder()
            .url(url)
            .method(HttpRequest.Method.POST, new RequestBody.RequestBodyBuilder()
                .content(data)
                .build()
            );
        if (header != null && !header.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = header.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    requestBuilder.addHeader(key, value);
                } else {
                    Log.e(TAG, "post: header error " + key + "\t" + value);
                }
            }
        }
        HttpResponse response = config.newCall(requestBuilder.build()).execute();
        if (response.code() == 200) {
            return response.body().string();
        }
        return null;
    }

    /**
     * 默认的post请求
     * @param url 地址
     * @param data 请求的参数
     * @return 请求成功时的结果，否则为 null
     */
    public static String postWithDefaults(String url, String data) {
        return post(url, data, 5 * 1000, 10 * 1000);
    }

    /**
     * 普通的get请求
     * @param url 地址
     * @param connectTimeout 连接超时时间
     * @param readTimeout 读取超时
     * @return 请求成功时的结果，否则为 null
     */
    public static String get(String url, int connectTimeout, int readTimeout) {
        // Same as getJson but without the Content-Type header.
        HttpResponse response = new HttpConfig.HttpConfigBuilder()
            .readTimeout(readTimeout)
            .connectTimeout(connectTimeout)
            .build()
            .newCall(
                new HttpRequest.HttpRequestBuilder()
                    .url(url)
                    .build()
            ).execute();
        if (response.code() == 200) {
            return response.body().string();
        }
        return null;
    }

    /**
     * 默认的get请求
     * @param url 地址
     * @return 请求成功时的结果，否则为 null
     */
    public static String getWithDefaults(String url) {
        return get(url, 5 * 1000, 10 * 1000);
    }

}
