package com.galtenor.kxqp.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NetUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpConfigTest {
    private HttpServer server;
    private String base;
    private volatile String receivedMethod;
    private volatile String receivedBody;
    private volatile String receivedType;
    private volatile String receivedQuery;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            receivedMethod = exchange.getRequestMethod();
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            receivedQuery = exchange.getRequestURI().getQuery();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            receivedBody = body.toString("UTF-8");
            byte[] answer = ("got:" + receivedBody).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getReturnsBodyOnlyFor200() {
        assertEquals("got:", NetUtils.getWithDefaults(base + "/echo"));
        assertEquals("GET", receivedMethod);
        assertNull(NetUtils.getWithDefaults(base + "/missing"));
        assertNull(NetUtils.getWithDefaults("http://127.0.0.1:1/unreachable"));
    }

    @Test
    public void asyncFetchReportsSuccessAndNon200() throws Exception {
        final String[] results = new String[2];
        final CountDownLatch latch = new CountDownLatch(2);
        HttpRequestHelper.getInstance().fetchWithParams(base + "/echo", "k=v", new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                results[0] = result;
                latch.countDown();
            }

            @Override
            public void onFailure(String errorMsg) {
                results[0] = "failed " + errorMsg;
                latch.countDown();
            }
        });
        HttpRequestHelper.getInstance().fetch(base + "/missing", new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                results[1] = result;
                latch.countDown();
            }

            @Override
            public void onFailure(String errorMsg) {
                results[1] = errorMsg;
                latch.countDown();
            }
        });
        // the answers come on the main thread
        for (int i = 0; i < 200 && latch.getCount() > 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("got:k=v", results[0]);
        assertEquals("info is null", results[1]);
    }
}
