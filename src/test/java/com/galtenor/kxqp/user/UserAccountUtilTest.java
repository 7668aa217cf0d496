/*
 * Tests UserAccountUtil against a local HTTP server that stands in for the verification-code
 * endpoint. It also checks the phone number and username rules, which need no network. The server
 * keeps the raw request body and answers with plain text. The test then decrypts the stored body
 * with the default AES key to check the JSON fields. CommonData.INDENTIFY_URL is redirected before
 * each test and restored after it.
 */
package com.galtenor.kxqp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserAccountUtilTest {

    private HttpServer server;
    private String savedUrl;
    private volatile String receivedBody;

    @Before
    public void startServer() throws Exception {
        // The application sets this context at start.
        AppUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Port 0 picks a free port, and the URL below is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; a request to any other path would not reach this handler.
        server.createContext("/sendmsgnew.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            receivedBody = body.toString("UTF-8");
            // The reply is not JSON, which shows the callback is handed the response text as it
            // comes.
            byte[] reply = "code-reply".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The static URL is saved so stopServer can restore it for later tests.
        savedUrl = CommonData.INDENTIFY_URL;
        CommonData.INDENTIFY_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/sendmsgnew.php";
    }

    @After
    public void stopServer() {
        CommonData.INDENTIFY_URL = savedUrl;
        server.stop(0);
    }

    @Test
    public void codeRequestSendsTheEncryptedPhoneAndReturnsTheReply() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] reply = new String[1];
        // Asks for a code for the phone with position 2; the answer comes back on the callback
        // from another thread.
        UserAccountUtil.getInstance().requestIdentify("13800000000", 2, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
                done.countDown();
            }

            @Override
            public void onFailed(String info) {
                // onFailed also releases the latch so a failed request ends the wait at once;
                // reply[0] then stays null and the equality check fails.
                done.countDown();
            }
        }, RuntimeEnvironment.getApplication());

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("code-reply", reply[0]);
        // The request body is the JSON encrypted with the default key, so AesUtils decrypts it
        // back before the fields are read.
        JSONObject sent = new JSONObject(AesUtils.decryptWithDefaultKey(receivedBody));
        assertEquals("13800000000", sent.getString("phoneNum"));
        assertEquals(2, sent.getInt("position"));
        // Not logged in, so no user id goes with the request.
        assertFalse(sent.has("rid"));
    }

    @Test
    public void phoneAndPasswordRules() {
        UserAccountUtil util = UserAccountUtil.getInstance();
        // The 11-digit number is accepted and the same number with one digit dropped is rejected.
        assertTrue(util.isPhoneNumber("13800000000"));
        assertFalse(util.isPhoneNumber("1380000000"));
        // A six-character letters-and-digits name passes; the five-character one and the one with
        // a space fail.
        assertTrue(util.isValidUsername("abc123"));
        assertFalse(util.isValidUsername("abc12"));
        assertFalse(util.isValidUsername("abc 123"));
    }
}
