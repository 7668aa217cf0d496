package com.galtenor.kxqp.recommend.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.app.BaseBean;
import com.galtenor.app.ReportUtil;
import com.galtenor.app.RequestManager;
import com.galtenor.kxqp.recommend.bean.RecommendItem;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The app-store relay is the app's servers' stand-in, with the ranking list of its data file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecommendProviderTest {

    private String server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @Test
    public void recommendedAppsAreListedAndAClickIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        List<BaseBean> apps = RequestManager.queryAppInfoList(context, 2, 4, "", 10, true);

        assertEquals(3, apps.size());
        RecommendItem first = (RecommendItem) apps.get(0);
        assertEquals("com.example.chat", first.packageName);
        assertEquals("Chat", first.name);
        assertEquals(server + "apk/com.example.chat.apk", first.downloadUrl);
        assertEquals(2, first.source);
        assertEquals(4, first.pos);

        ReportUtil.report(context, 1, first);

        StandInServer.Request click = null;
        for (int i = 0; i < 200 && click == null; i++) {
            Thread.sleep(50);
            for (StandInServer.Request r : StandInServer.received) if (r.params.getOrDefault("url", "").contains("/reportClick")) click = r;
        }
        assertTrue(click != null && click.body.contains("\"packageName\":\"com.example.chat\""));
    }
}
