/*
 * Runs the ranking fragment against a local HTTP server and checks that it lists the two apps the
 * server returns. One handler answers every path. The IP endpoint gets a fixed address, requests
 * whose query names getAppList get the two-app ranking, and all others get an empty success body.
 * CommonData's URLs are pointed at the server before GlobalConfigManager.init, and the test then
 * polls the main looper until the list fills.
 */
package com.galtenor.kxqp.yingyongbao.ui.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.CommonData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** The app-store relay server runs on 127.0.0.1; the app reaches it through CommonData's URL settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RankingGroupFragmentTest {

    /**
     * A successful reply with two apps and hasNext 0, so one page is the whole list.
     */
    private static final String RANKING = "{\"head\":{\"ret\":0},\"body\":{\"hasNext\":0,\"appInfoList\":["
            + "{\"pkgName\":\"com.example.one\",\"appName\":\"One\",\"versionCode\":3,\"apkUrl\":\"http://127.0.0.1/one.apk\",\"fileSize\":1000},"
            + "{\"pkgName\":\"com.example.two\",\"appName\":\"Two\",\"versionCode\":5,\"apkUrl\":\"http://127.0.0.1/two.apk\",\"fileSize\":2000}]}}";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so the branches below choose the reply.
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing query into "null", which keeps contains() from
            // throwing.
            String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8");
            String answer;
            if (exchange.getRequestURI().getPath().endsWith("get_ip.php")) {
                answer = "{\"ip\":\"127.0.0.1\"}";
            } else if (query.contains("/getAppList")) {
                answer = RANKING;
            } else {
                answer = "{\"head\":{\"ret\":0},\"body\":{\"hasNext\":0}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URLs are set before init, so anything init requests already goes to this server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        CommonData.ICON_APISERVER_URL = base + "icon_apiserver.php";
        CommonData.URl_GET_IP = base + "get_ip.php";
        GlobalConfigManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stops the server only; these URLs are left pointing at it after the test.
        server.stop(0);
    }

    /**
     * Depth-first search that returns the first ListView found under the view, or null if there is
     * none.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void rankingPageListsTheAppsOfTheServer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RankingGroupFragment fragment = new RankingGroupFragment();
        // commitNow attaches the fragment at once, so its view exists before the polling starts.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = null;
        // Up to 250 × 20 ms, about 5 s, idling the main looper each time so network results posted
        // to it can reach the adapter.
        for (int i = 0; i < 250 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = firstList(fragment.getView());
        }

        assertTrue(list != null && list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is built with the list as parent, and its name field shows the first app from the
        // server reply.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("One", ((TextView) row.findViewById(com.galtenor.kxqp.res.R.id.tv_name)).getText().toString());
    }
}
