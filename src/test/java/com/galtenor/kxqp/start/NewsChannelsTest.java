package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galtenor.kxqp.stream.JrttChannelActivity;
import com.galtenor.kxqp.ui.CpuAdDetailActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.util.CommonData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The news channels pulled at the start fill the news screen's tabs and the channel picker; back leads home. */
@RunWith(RobolectricTestRunner.class)
public class NewsChannelsTest {

    @Test
    public void theServersChannelsFillTheNewsTabsAndThePicker() {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService");

        // the news screen, as a news push or the information centre opens it
        Host.start(new Intent().setClassName(app, "com.galtenor.kxqp.stream.JrttContentActivity"));
        List<String> screen = new ArrayList<>();
        Host.walk(Host.top().getWindow().getDecorView(), "", screen);
        assertTrue(screen.toString(), screen.containsAll(List.of("Recommended", "News", "Tech", "Games")));

        Host.tap(Host.top().getWindow().getDecorView(), "rl_add");
        Host.follow();
        assertEquals(JrttChannelActivity.class, Host.top().getClass());
        screen.clear();
        Host.walk(Host.top().getWindow().getDecorView(), "", screen);
        screen.replaceAll(String::trim); // the picker's grid items
        assertTrue(screen.toString(), screen.containsAll(List.of("Recommended", "News", "Tech", "Games")));

        // back from the picker and from the feed: the home
        Host.back();
        Host.back();
        assertEquals(MainActivity.class, Host.top().getClass());
    }

    @Test
    public void aChannelPickedWhileShownDoesNotUndoALaterTab() {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService");
        Host.start(new Intent().setClassName(app, "com.galtenor.kxqp.stream.JrttContentActivity"));

        // the picker's first channel, the page already shown
        Host.tap(Host.top().getWindow().getDecorView(), "rl_add");
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Recommended"));
        Host.follow();
        // then the Tech tab, and the picker opened and left again
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Tech"));
        Host.tap(Host.top().getWindow().getDecorView(), "rl_add");
        Host.follow();
        Host.back();

        assertEquals(2, ((androidx.viewpager.widget.ViewPager) Host.view("view_pager")).getCurrentItem());
    }

    @Test
    public void anArticlesPageGetsNoBridgeToTheUserThatTheAppsOwnPageGets() {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        // a link tapped in the feed opens its page, as the feed starts it
        Host.start(new Intent(app, CpuAdDetailActivity.class).putExtra("detail_url", "http://news.example/tips.html"));
        assertNull(shadowOf((WebView) ((ViewGroup) Host.view("webViewContainer")).getChildAt(0)).getJavascriptInterface("android"));
        Host.start(new Intent(app, CpuAdDetailActivity.class).putExtra("detail_url", CommonData.h5ServerHostUrl + "activity.html"));
        assertNotNull(shadowOf((WebView) ((ViewGroup) Host.view("webViewContainer")).getChildAt(0)).getJavascriptInterface("android"));
    }
}
