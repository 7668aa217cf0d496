package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.galtenor.app.PlatSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

/** The long-press menu's "add icon" pins a desktop shortcut of the clone, once while it is pinned; the shortcut starts the clone. */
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

    private void addIcon(Activity home, String app) {
        Host.longPressText(home.getWindow().getDecorView(), app);
        Host.tapText(shadowOf(this.app).getLatestPopupWindow().getContentView(), "Pop add icon");
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Pop add icon")); // the dialog's title
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
    }
}
