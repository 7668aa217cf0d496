/*
 * Sends a request to a URL, with or without a string body, through a lazily created singleton and
 * reports the outcome through ResultCallback. Each call builds its own HttpConfig and HttpRequest,
 * hands the call to enqueue, and turns the client's HttpCallback into onSuccess with the body text
 * or onFailure with a message. No request state is kept between calls.
 */
package com.galtenor.kxqp.util;

import com.galtenor.kxqp.net.http.HttpCallback;
import com.galtenor.kxqp.net.http.HttpConfig;
import com.galtenor.kxqp.net.http.HttpRequest;
import com.galtenor.kxqp.net.http.HttpResponse;
import com.galtenor.kxqp.net.http.RequestBody;

import java.net.HttpURLConnection;

public class HttpRequestHelper {

    private static HttpRequestHelper instance;

    private HttpRequestHelper() {
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static HttpRequestHelper getInstance() {
        if (instance == null) {
            synchronized (HttpRequestHelper.class) {
                if (instance == null) {
                    instance = new HttpRequestHelper();
                }
            }
        }

        return instance;
    }

    /**
     * 发送带请求体的请求，获取返回内容
     * @param apiUrl
     * @param postBodyParam
     */
    public void fetchWithParams(String apiUrl, String postBodyParam, final ResultCallback callback) {
        // Both timeouts are 30 * 1000 = 30000. A fresh config is built per call, so changing these
        // values affects only later requests.
        int connectTimeout = 30 * 1000;
        int readTimeout = 30 * 1000;
        HttpConfig config = new HttpConfig
                .HttpConfigBuilder()
                .setConnectTimeout(connectTimeout)
                .setReadTimeout(readTimeout)
                .build();

        HttpRequest request = new HttpRequest
                .HttpRequestBuilder()
                .setUrl(apiUrl)
                .setBody(new RequestBody.RequestBodyBuilder()
                        .setContent(postBodyParam)
                        .build())
                .build();

        config.newCall(request).enqueue(new HttpCallback() {

            @Override
            public void onResponse(HttpResponse response) {
                // Only status 200 counts as success; any other code, such as 204 or 404, goes to
                // onFailure with a fixed message, and the body is not read.
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess(response.getBody().getContent());
                } else {
                    callback.onFailure("info is null");
                }
            }

            @Override
            public void onFail(HttpRequest request, Exception e) {
                // Only the exception's message reaches the caller, not the exception itself; a
                // null message yields the text "Find exception null".
                callback.onFailure("Find exception " + e.getMessage());
            }
        });
    }

    /**
     * 发送请求，获取返回内容
     * @param apiUrl
     */
    public void fetch(String apiUrl, final ResultCallback callback) {
        int connectTimeout = 30 * 1000;
        int readTimeout = 30 * 1000;
        HttpConfig config = new HttpConfig
                .HttpConfigBuilder()
                .setConnectTimeout(connectTimeout)
                .setReadTimeout(readTimeout)
                .build();

        // Same flow as fetchWithParams, except that no body is set on the request.
        HttpRequest request = new HttpRequest
                .HttpRequestBuilder()
                .setUrl(apiUrl)
                .build();

        config.newCall(request).enqueue(new HttpCallback() {

            @Override
            public void onResponse(HttpResponse response) {
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess(response.getBody().getContent());
                } else {
                    callback.onFailure("info is null");
                }
            }

            @Override
            public void onFail(HttpRequest request, Exception e) {
                callback.onFailure("Find exception " + e.getMessage());
            }
        });
    }

    /**
     * Result contract for both fetch methods: onSuccess gets the response body text on status 200,
     * and onFailure gets a readable message otherwise.
     */
    public interface ResultCallback {
        void onSuccess(String result);
        void onFailure(String errorMsg);
    }

    /**
     * Overload that lets callers use the name fetch for requests with a body; it forwards its
     * arguments unchanged to fetchWithParams.
     */
    public void fetch(String apiUrl, String postBodyParam, final ResultCallback callback) {
        fetchWithParams(apiUrl, postBodyParam, callback);
    }
}
