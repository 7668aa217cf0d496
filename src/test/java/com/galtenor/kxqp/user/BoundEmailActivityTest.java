/*
 * Checks the email-binding screen end to end against a local HTTP server. The server answers every
 * request with code 1 and stores the body. The test points CommonData's bind URL at it and
 * restores the URL afterwards, so other tests see the usual value. An invalid address must not
 * reach the server. A valid one must be posted, and after the reply the screen must close and
 * store the address in the USERINFO preferences.
 */
package com.galtenor.kxqp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.SpAesUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BoundEmailActivityTest {

    /**
     * Created in startServer and stopped in stopServer, so each test gets its own server on a free
     * port.
     */
    private HttpServer server;
    private String savedUrl;
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String receivedBody;
    /**
     * Counts down once the reply is written, so the test can wait for the round trip without
     * polling.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bindEmailPhone.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read() returns -1 at end of stream; zero is treated the same way, so the
            // loop also stops on an empty read.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            receivedBody = body.toString("UTF-8");
            // The screen treats this JSON as success; the length is sent first because
            // sendResponseHeaders needs the exact byte count.
            byte[] reply = "{\"code\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
            answered.countDown();
        });
        server.start();
        // The old URL is saved before the static field is changed, so stopServer can put it back.
        savedUrl = CommonData.BIND_EMAIL_PHONE_URL;
        CommonData.BIND_EMAIL_PHONE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/bindEmailPhone.php";
    }

    @After
    public void stopServer() {
        CommonData.BIND_EMAIL_PHONE_URL = savedUrl;
        server.stop(0);
    }

    @Test
    public void boundEmailIsSentAndSavedOnlyWhenValid() throws Exception {
        BoundEmailActivity activity = Robolectric.buildActivity(BoundEmailActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.bound_email_input);

        input.setText("not-an-email");
        activity.findViewById(R.id.bound_submit).performClick();
        // Gives any wrongly started request 200 ms to arrive before the body is checked to still
        // be null.
        Thread.sleep(200);
        assertNull(receivedBody);

        input.setText("someone@example.com");
        activity.findViewById(R.id.bound_submit).performClick();
        // await returns false after 10 seconds, so a request that never comes fails the test
        // instead of hanging it.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The body names the binding kind as "email" in its bz field, as well as carrying the
        // address.
        assertTrue(receivedBody.contains("\"bz\":\"email\""));
        assertTrue(receivedBody.contains("someone@example.com"));
        // Waits up to 50 × 100 ms = 5 s, idling the main looper each turn so the work queued after
        // the reply can run and finish the screen.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        // The address is read back through SpAesUtil.getString2 from the USERINFO preferences
        // under CommonData.USER_EMAIL.
        assertEquals("someone@example.com", SpAesUtil.getInstance().getString2(
                activity.getSharedPreferences("USERINFO", Context.MODE_PRIVATE), CommonData.USER_EMAIL));
    }
}
