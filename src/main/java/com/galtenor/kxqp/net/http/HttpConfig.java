package com.galtenor.kxqp.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Timeouts and buffer size shared by the calls made from it; newCall runs a request over
 * HttpURLConnection, at once (execute) or on a worker thread (enqueue), answering on the main thread.
 */
public class HttpConfig {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final int connectTimeout;
    private final int readTimeout;
    private final boolean useSmallBuffer;

    private HttpConfig(HttpConfigBuilder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        useSmallBuffer = builder.useSmallBuffer;
    }

    public Call newCall(HttpRequest request) {
        return new Call(request);
    }

    public class Call {
        private final HttpRequest request;

        Call(HttpRequest request) {
            this.request = request;
        }

        public HttpResponse execute() {
            try {
                return perform();
            } catch (IOException e) {
                return new HttpResponse(-1, "");
            }
        }

        /** Runs the request on a worker thread and answers the callback on the main thread, where its callers touch views. */
        public void enqueue(final HttpCallback callback) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    HttpResponse response;
                    try {
                        response = perform();
                    } catch (final Exception e) {
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(request, e);
                            }
                        });
                        return;
                    }
                    final HttpResponse answer = response;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(answer);
                        }
                    });
                }
            });
        }

        private HttpResponse perform() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            try {
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setRequestMethod(request.getMethod().name());
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                RequestBody body = request.getBody();
                if (request.getMethod() == HttpRequest.Method.POST) {
                    conn.setDoOutput(true);
                    byte[] bytes = body == null || body.getContent() == null
                            ? new byte[0] : body.getContent().getBytes("UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();
                }
                int code = conn.getResponseCode();
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[useSmallBuffer ? 512 : 8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        content.write(buffer, 0, n);
                    }
                    in.close();
                }
                return new HttpResponse(code, content.toString("UTF-8"));
            } finally {
                conn.disconnect();
            }
        }
    }

    public static class HttpConfigBuilder {
        private int connectTimeout = 10000;
        private int readTimeout = 10000;
        private boolean useSmallBuffer;

        public HttpConfigBuilder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public HttpConfigBuilder setConnectTimeout(int connectTimeout) {
            return connectTimeout(connectTimeout);
        }

        public HttpConfigBuilder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public HttpConfigBuilder setReadTimeout(int readTimeout) {
            return readTimeout(readTimeout);
        }

        public HttpConfigBuilder useSmallBuffer(boolean useSmallBuffer) {
            this.useSmallBuffer = useSmallBuffer;
            return this;
        }

        public HttpConfig build() {
            return new HttpConfig(this);
        }
    }
}
