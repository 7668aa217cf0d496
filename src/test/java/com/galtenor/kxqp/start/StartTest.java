package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start as the launcher makes it: HelloActivity, the privacy dialog, the guide, then
 * MainActivity with MainFragment's home grid on top; it fetches the added apps' tips, and an app's
 * served tip shows before its clone runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theStartFetchesTheTipsOfTheAddedAppsAndOneShowsBeforeItsCloneRuns() {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = Host.launch("com.example.video");
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService"); // the start asks for the added apps' tips
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "video"));
        List<String> tip = Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(tip.toString(), tip.containsAll(List.of("Video in a clone", "Sign in again in the clone to play your saved videos.")));
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.sure)));
        assertEquals("com.example.video", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void launcherStartEndsOnTheHomeGrid() {
        Activity top = Host.launch(null);
        assertEquals(MainActivity.class, top.getClass());
        List<String> screen = new ArrayList<>();
        Host.walk(top.getWindow().getDecorView(), "", screen);
        assertTrue(screen.toString(), screen.size() > 0 && screen.get(0).startsWith("grid OuterGridView: "));
    }
}
