/*
 * One request: url, method, headers and an optional body, put together by HttpRequestBuilder. When
 * no method is set, the method is chosen at build time from whether a body is present.
 */
package com.galtenor.kxqp.net.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: url, method, headers and an optional body. A request with a body and no method is
 * a POST, one without a body a GET.
 */
public class HttpRequest {
    public enum Method {
        GET, POST
    }

    private final String url;
    private final Method method;
    private final Map<String, String> headers;
    private final RequestBody body;

    private HttpRequest(HttpRequestBuilder builder) {
        url = builder.url;
        body = builder.body;
        // An explicit method wins. Example: body(b) alone gives POST, but method(GET, b) gives
        // GET, and HttpConfig never writes a body for a GET.
        method = builder.method != null ? builder.method : (body != null ? Method.POST : Method.GET);
        // Shares the builder's own LinkedHashMap rather than copying it, so headers added to the
        // builder after build also show up in this request, in the order they were added.
        headers = builder.headers;
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestBody getBody() {
        return body;
    }

    public static class HttpRequestBuilder {
        private String url;
        private Method method;
        private RequestBody body;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder setUrl(String url) {
            return url(url);
        }

        public HttpRequestBuilder body(RequestBody body) {
            this.body = body;
            return this;
        }

        public HttpRequestBuilder setBody(RequestBody body) {
            return body(body);
        }

        /**
         * Replaces any body set earlier, with null too.
         */
        public HttpRequestBuilder method(Method method, RequestBody body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public HttpRequestBuilder header(String key, String value) {
            // Putting a key that is already present replaces its earlier value.
            headers.put(key, value);
            return this;
        }

        public HttpRequestBuilder addHeader(String key, String value) {
            return header(key, value);
        }

        /**
         * Does not check the url; a missing or malformed one fails only when the request is sent.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
