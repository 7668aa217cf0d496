package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ranking lists the store's apps; a tap downloads one, the finished download is reported, and a tap installs it. */
@RunWith(RobolectricTestRunner.class)
public class RankingDownloadTest {

    @Test
    public void aRankingAppDownloadsAndItsDownloadIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        // the ranking, as the home grid's entry opens it
        Host.start(new Intent().setClassName(app, "com.galtenor.kxqp.ui.ContainActivity"));
        ListView list = null;
        for (int i = 0; i < 20 && (list == null || list.getChildCount() < 3); i++) {
            Host.idle();
            list = shownList(Host.top().getWindow().getDecorView());
        }
        assertEquals(3, list.getChildCount());
        View chat = list.getChildAt(0);
        assertEquals("Chat", ((TextView) chat.findViewById(com.galtenor.kxqp.res.R.id.tv_name)).getText().toString());
        assertEquals("Show download count 900", ((TextView) chat.findViewById(com.galtenor.kxqp.res.R.id.tv_stars)).getText().toString()); // its served count

        Host.tap(chat, "bt_switch");
        Host.services("com.android.ggapsvc.LBService");
        List<String> calls = new ArrayList<>();
        for (StandInServer.Request r : StandInServer.received) calls.add(r.path + " " + r.params.getOrDefault("url", ""));
        assertTrue(calls.toString(), calls.contains("apk/com.example.chat.apk "));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("icon_apiserver.php") && c.contains("/reportDownload")));

        // the downloaded app's button installs it: the system's installer gets the apk (the phone's shared storage is not mounted)
        Host.tap(shownList(Host.top().getWindow().getDecorView()).getChildAt(0), "bt_switch");
        Host.follow();
        Intent install = Host.outside.get(Host.outside.size() - 1);
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private static ListView shownList(View v) {
        if (v instanceof ListView && v.isShown()) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView list = shownList(((ViewGroup) v).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
