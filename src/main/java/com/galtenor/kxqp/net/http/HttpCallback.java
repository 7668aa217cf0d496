package com.galtenor.kxqp.net.http;

/**
 * Result of an asynchronous call: onResponse for any answer from the server (whatever its code),
 * onFail when no answer could be read.
 */
public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFail(HttpRequest request, Exception e);
}
