package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.splash.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adsdk.standin.AdSdk;

/** The background service pulls the ads config; the next starts show a splash and a home banner that the ad network fills. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    @Test
    public void theAdsConfigIsPulledAndTheNextStartsShowTheOfferedSplashAndBanner() {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService");
        List<String> paths = new ArrayList<>();
        for (StandInServer.Request r : StandInServer.received) paths.add(r.path);
        assertTrue(paths.toString(), paths.contains("nadcontrollernew.php") && paths.contains("nadList.php"));
        assertEquals("the splash place of the config", 17, app.getSharedPreferences("adSwitcher", 0).getInt("sl1con", -1));

        // the next start: the home's banner place asks the network of its slot, which has no ad
        Host.launch(null);
        assertFalse(Host.view("rl_banner").isShown());

        // the network of the splash strategy and of the banner slot has an ad; the user starts the app again
        AdSdk.offer(17, 100);
        Activity splash = Host.launch(null);
        assertEquals(SplashActivity.class, splash.getClass());
        ViewGroup container = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("AD", ((TextView) container.getChildAt(0)).getText().toString());
        container.getChildAt(0).performClick();
        assertTrue(splash.isFinishing());
        Host.follow();
        assertTrue(Host.view("rl_banner").isShown());
        assertEquals("AD", Host.screen(Host.view("rl_banner")).get(0));
    }
}
