/*
 * Tests SignInUtils.addCoins against a local HttpServer that stands in for the coins endpoint.
 * setUp points CommonData.COINS_ADD_COINS_URL at the server and tearDown puts the old value back,
 * because the field is static and shared by everything in the run. The handler stores each request
 * body and answers with whatever reply holds at that moment, so a test sets reply before each
 * sign-in.
 */
package com.galtenor.kxqp.points;

import static org.junit.Assert.assertEquals;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInUtilsTest {

    private HttpServer server;
    private String savedUrl;
    private volatile String reply;
    /**
     * Locked on itself because the handler adds to it on the server thread.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // AppUtils is given the application context before any sign-in runs.
        AppUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/coins/addCoins.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            synchronized (requests) {
                requests.add(body.toString("UTF-8"));
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Saves the old URL so tearDown can restore it.
        savedUrl = CommonData.COINS_ADD_COINS_URL;
        CommonData.COINS_ADD_COINS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/coins/addCoins.php";
    }

    @After
    public void stopServer() {
        CommonData.COINS_ADD_COINS_URL = savedUrl;
        server.stop(0);
    }

    private String signIn() throws Exception {
        final String[] outcome = new String[1];
        SignInUtils.addCoins(RuntimeEnvironment.getApplication(), 4, "sign-7", new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                outcome[0] = "ok";
            }

            @Override
            public void onFailure(String errorMsg) {
                outcome[0] = errorMsg;
            }
        });
        // Polls at most 100 times, 50 ms each, which is about five seconds, and idles the main
        // looper each round so callbacks posted there can run; if no callback arrives, null is
        // returned.
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return outcome[0];
    }

    @Test
    public void signInTaskIsSentAndTheServerCodeDecides() throws Exception {
        reply = "{\"code\":1,\"msg\":\"\"}";
        // Code 1 reaches onSuccess.
        assertEquals("ok", signIn());
        // The body is XOR-encoded; decoding it with the same key and charset gives JSON holding
        // the task type and id that were passed in.
        JSONObject sent = new JSONObject(PayUtil.xorDecode(requests.get(0), "YOUR_ENCRYPTION_KEY", "utf-8"));
        assertEquals(4, sent.getInt("taskType"));
        assertEquals("sign-7", sent.getString("taskId"));

        reply = "{\"code\":0,\"msg\":\"signed\"}";
        // Code 0 reaches onFailure with the code and the message joined by an underscore.
        assertEquals("0_signed", signIn());
    }
}
