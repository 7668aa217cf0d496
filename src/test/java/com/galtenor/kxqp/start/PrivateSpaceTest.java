package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.ui.PrivActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grid's private space tile, its password and its add. */
@RunWith(RobolectricTestRunner.class)
public class PrivateSpaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void privateSpaceOpensBehindItsPasswordAndAddsAnApp() {
        VipManager.saveVipStatus(app, 1); // the private space is a VIP right: the test begins behind it
        Host.install("com.example.mail");
        Activity home = Host.launch("com.example.notes");
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "Priv sz"));
        Host.follow();
        for (String digit : "12341234".split("")) Host.tapText(Host.top().getWindow().getDecorView(), digit); // set, then repeat
        Host.follow();
        assertEquals(PrivActivity.class, Host.top().getClass());
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "priv_add"));
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "notes")); // a home app, added here too
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "mail"));
        Host.back();
        assertEquals(PrivActivity.class, Host.top().getClass());
        List<String> lines = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("  mail") && lines.contains("  notes"));
        Host.back();
        lines = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("  notes") && !lines.contains("  mail")); // the home leaves it out
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Priv sz")); // reopened
        Host.follow();
        for (String digit : "1234".split("")) Host.tapText(Host.top().getWindow().getDecorView(), digit);
        Host.follow();
        lines = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("  mail") && lines.contains("  notes"));
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "priv_add"));
        Host.follow();
        lines = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(lines.toString(), !lines.contains("  mail") && !lines.contains("  notes")); // added ones are not offered again
    }
}
