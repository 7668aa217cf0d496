package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.galtenor.kxqp.ui.ChangeAppIconActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowShortcutManager;

/**
 * The calculator launcher icon: the launcher then starts the app through it, and the desktop
 * shortcuts that an updated app had made come back.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherIconTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void calculatorIconKeepsTheAppStartable() {
        // an app updated from an older version (the first one it was installed at)
        for (String prefs : new String[] {"hello", "main_process"}) app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putInt("new_user_version", 400).commit();
        Activity home = Host.launch("com.example.notes,com.example.mail");
        Host.longPressText(home.getWindow().getDecorView(), "notes");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop add icon");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");

        // the settings' "change icon" screen
        Host.start(new Intent(app, ChangeAppIconActivity.class));
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Calculator"));
        Host.tap(Host.top().getWindow().getDecorView(), "sure_commit");
        Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sure");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals("com.galtenor.kxqp.ui.LauncherCalculator", launcher.getComponent().getClassName());

        // the launcher dropped the shortcuts made under the old icon; the user starts the app from the new one
        ShadowShortcutManager.reset();
        Host.stack.clear(); // HelloActivity's disabling, without DONT_KILL_APP, ended the app and its task
        Host.start(launcher);
        Host.follow();
        assertEquals(Arrays.asList("grid OuterGridView: 4 apps", "  notes", "  mail", "  Add common"), Host.screen(Host.top().getWindow().getDecorView()));
        assertEquals("notes", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getShortLabel().toString());
    }
}
