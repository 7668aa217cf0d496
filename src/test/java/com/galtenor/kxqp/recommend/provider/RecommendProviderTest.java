/*
 * Runs RequestManager.queryAppInfoList and ReportUtil.report against a local HttpServer whose
 * single handler answers every path. The handler counts list requests, serving one page that says
 * more follows and then an empty last page, and records the click report body before counting down
 * a latch. Because the report is sent off the test thread, the test waits on that latch before it
 * checks the body.
 */
package com.galtenor.kxqp.recommend.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.app.BaseBean;
import com.galtenor.app.ReportUtil;
import com.galtenor.app.RequestManager;
import com.galtenor.kxqp.recommend.bean.RecommendItem;
import com.galtenor.kxqp.util.CommonData;
import com.sun.net.httpserver.HttpServer;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app-store relay server runs on 127.0.0.1; the app reaches it through CommonData's URL settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecommendProviderTest {

    /**
     * The first page sets hasNext to 1, gives page context p2 and lists two apps.
     */
    private static final String PAGE = "{\"head\":{\"ret\":0},\"body\":{\"hasNext\":1,\"pageContext\":[\"p2\"],\"appList\":["
            + "{\"pkgName\":\"com.example.one\",\"appName\":\"One\",\"versionCode\":3,\"apkUrl\":\"http://127.0.0.1/one.apk\",\"fileSize\":1000},"
            + "{\"pkgName\":\"com.example.two\",\"appName\":\"Two\",\"versionCode\":5,\"apkUrl\":\"http://127.0.0.1/two.apk\",\"fileSize\":2000}]}}";
    /**
     * hasNext 0 with an empty list ends the paging.
     */
    private static final String LAST_PAGE = "{\"head\":{\"ret\":0},\"body\":{\"hasNext\":0,\"appList\":[]}}";

    private HttpServer server;
    /**
     * Counts list requests; the first request gets PAGE and every later one gets LAST_PAGE.
     */
    private int listRequests;
    private String clickBody;
    private final CountDownLatch clicked = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Requests are told apart by the decoded query text; String.valueOf turns a missing
            // query into "null", so contains never sees null.
            String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8");
            String body = read(exchange.getRequestBody());
            String answer;
            if (exchange.getRequestURI().getPath().endsWith("get_ip.php")) {
                answer = "{\"ip\":\"127.0.0.1\"}";
            } else if (query.contains("/getRecommendList")) {
                answer = listRequests++ == 0 ? PAGE : LAST_PAGE;
            } else if (query.contains("/reportClick")) {
                clickBody = body;
                answer = "{\"ret\":0}";
                clicked.countDown();
            } else {
                // Any other request gets ret 1.
                answer = "{\"ret\":1}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // These static URLs are redirected to the local server and stay that way after the test.
        CommonData.ICON_APISERVER_URL = base + "icon_apiserver.php";
        CommonData.URl_GET_IP = base + "get_ip.php";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void recommendedAppsArePagedInAndAClickIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The 2 and 4 passed here come back on each item as source and pos.
        List<BaseBean> apps = RequestManager.queryAppInfoList(context, 2, 4, "", 10, true);

        // Two requests: the first page asked for more and the second ended paging.
        assertEquals(2, listRequests);
        // Only the two apps of the first page arrive; the last page adds none.
        assertEquals(2, apps.size());
        RecommendItem first = (RecommendItem) apps.get(0);
        assertEquals("com.example.one", first.packageName);
        assertEquals("One", first.name);
        assertEquals("http://127.0.0.1/one.apk", first.downloadUrl);
        assertEquals(2, first.source);
        assertEquals(4, first.pos);

        ReportUtil.report(context, 1, first);

        // The report is sent on another thread, so the test waits up to ten seconds for the
        // handler to receive it.
        assertTrue(clicked.await(10, TimeUnit.SECONDS));
        // On failure the message shows the body that was received.
        assertTrue(clickBody, clickBody.contains("\"packageName\":\"com.example.one\""));
    }
}
