package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.res.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The long-press menu's "add icon" pins a desktop shortcut of the clone, once while it is pinned; the shortcut starts the clone,
 * and a copy's shortcut offers a user who is not VIP the VIP at the served daily price.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pinnedShortcutStartsItsClone() {
        Activity home = Host.launch("com.example.notes,com.example.mail");
        addIcon(home, "mail");
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("mail", pinned.getShortLabel().toString());
        // the launcher answers through the callback that ShortCutReceiver waits for
        Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".action_add_shortcut", answer.getAction());
        assertEquals("com.example.mail", answer.getStringExtra("pkg"));

        addIcon(home, "mail");
        assertEquals("Shortcut exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        ShadowShortcutManager.reset(); // the user removes it from the launcher: "add icon" pins it again
        addIcon(home, "mail");
        assertEquals(1, shortcuts.getPinnedShortcuts().size());

        // the launcher starts the shortcut's intent
        Host.start(pinned.getIntent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", started.getComponent().getPackageName());
        assertTrue(PlatSdk.getInstance().isRunning(app, "com.example.mail", 0));
    }

    @Test
    public void aCopysShortcutOffersANonVipTheVipAtTheServedDailyPrice() {
        Host.install("com.example.notes");
        Activity home = Host.launch(null);
        Host.openAddScreen(); // notes twice at once, through the add tile: copies in spaces of their own
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "notes"));
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "increase");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "batch_add_app_add_btn");
        Host.follow();
        ViewGroup grid = home.findViewById(app.getResources().getIdentifier("outer_grid_view", "id", app.getPackageName()));
        View copy = null;
        for (int i = 0; i < grid.getChildCount(); i++) if (Host.screen(grid.getChildAt(i)).contains("notes")) copy = grid.getChildAt(i);
        Host.longPressText(copy, "notes");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop add icon");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
        for (ShortcutInfo pinned : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if ("notes".contentEquals(pinned.getShortLabel())) Host.start(pinned.getIntent());
        }
        String line = app.getString(R.string.svip_rights) + "\n" + app.getString(R.string.vip_daily_price, "0.27 yuan");
        for (int i = 0; i < 20 && !Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(line); i++) Host.idle(); // the price comes from the server
        List<String> offer = Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(offer.toString(), offer.contains(line));
    }

    private void addIcon(Activity home, String app) {
        Host.longPressText(home.getWindow().getDecorView(), app);
        Host.tapText(shadowOf(this.app).getLatestPopupWindow().getContentView(), "Pop add icon");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
    }
}
