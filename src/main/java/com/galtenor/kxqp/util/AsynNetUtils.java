/*
 * Wraps asynchronous HTTP calls. get, post and postJson each build a fresh client configuration
 * with a 5-second connect and 10-second read timeout, enqueue one request, and report through the
 * single-method Callback. Success delivers the response body as a string and any failure delivers
 * null, so callers must treat null as an error rather than as an empty reply. The instance holds
 * no fields, and getSslSocketFactory only returns the factory built by TlsTrustManager.
 */
package com.galtenor.kxqp.util;

import android.util.Log;

import com.galtenor.kxqp.net.http.HttpCallback;
import com.galtenor.kxqp.net.http.HttpConfig;
import com.galtenor.kxqp.net.http.HttpRequest;
import com.galtenor.kxqp.net.http.HttpResponse;
import com.galtenor.kxqp.net.http.RequestBody;
import com.galtenor.kxqp.ssl.TlsTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

public class AsynNetUtils {

    public static String TAG = "AsynNetUtils";
    private static AsynNetUtils mAsynNetUtils = null;


    /**
     * Uses double-checked lazy creation; because the object carries no state, every instance would
     * behave the same way.
     */
    public static AsynNetUtils getInstance() {
        Log.d(TAG, "getInstance start");
        if (mAsynNetUtils == null) {
            synchronized (AsynNetUtils.class) {
                if (mAsynNetUtils == null) {
                    mAsynNetUtils = new AsynNetUtils();
                }
            }
        }
        return mAsynNetUtils;
    }

    public interface Callback {
        void onResponse(String s);
    }


    /**
     * Sets no body and no extra header; only the URL and the timeouts are configured.
     */
    public void get(String url, final Callback callback) {
        new HttpConfig.HttpConfigBuilder()
                .setConnectTimeout(5000)
                .setReadTimeout(10000)
                .build()
                .newCall(new HttpRequest.HttpRequestBuilder()
                        .url(url)
                        .build()).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                // The body is read fully into a string here, before the callback sees it.
                callback.onResponse(httpResponse.getBody().string());
            }

            @Override
            public void onFail(HttpRequest httpRequest, Exception e) {
                callback.onResponse(null);
            }
        });
    }

    /**
     * Sends params as the raw body without setting a content type; postJson is the same call plus
     * an application/json header.
     */
    public void post(String url, String params, final Callback callback) {
        new HttpConfig.HttpConfigBuilder()
                .setConnectTimeout(5000)
                .setReadTimeout(10000)
                .build()
                .newCall(new HttpRequest.HttpRequestBuilder()
                        .url(url)
                        .body(new RequestBody.RequestBodyBuilder().content(params).build())
                        .build()).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                callback.onResponse(httpResponse.getBody().string());
            }

            @Override
            public void onFail(HttpRequest httpRequest, Exception e) {
                // The exception is dropped, so the caller cannot tell a timeout from any other
                // failure; both arrive as null.
                callback.onResponse(null);
            }
        });
    }

    public void postJson(String url, String params, final Callback callback) {
        new HttpConfig.HttpConfigBuilder()
                .setConnectTimeout(5000)
                .setReadTimeout(10000)
                .build()
                .newCall(new HttpRequest.HttpRequestBuilder()
                        .url(url)
                        .body(new RequestBody.RequestBodyBuilder().content(params).build())
                        .header("Content-Type", "application/json")
                        .build()).enqueue(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                callback.onResponse(httpResponse.getBody().string());
            }

            @Override
            public void onFail(HttpRequest httpRequest, Exception e) {
                callback.onResponse(null);
            }
        });

    }

    public static SSLSocketFactory getSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        return TlsTrustManager.createSocketFactory();
    }
}
