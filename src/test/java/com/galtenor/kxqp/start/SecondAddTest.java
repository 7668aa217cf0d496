package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.galtenor.app.PlatSdk;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A batch add shows each copy at once, and each runs; a second add, through the home's add tile, shows every space. */
@RunWith(RobolectricTestRunner.class)
public class SecondAddTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void batchCopiesShowAtOnceAndASecondAddGoesThroughTheAddTile() {
        Host.install("com.example.mail");
        Activity home = Host.launch("com.example.notes:2"); // notes twice at once: spaces 1 and 2
        ViewGroup grid = home.findViewById(app.getResources().getIdentifier("outer_grid_view", "id", app.getPackageName()));
        assertEquals(Host.screen(grid).toString(), 2, Collections.frequency(Host.screen(grid), "  notes"));
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Host.tapText(grid.getChildAt(i), "notes")) assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getPackage());
        }
        assertTrue(PlatSdk.getInstance().isRunning(app, "com.example.notes", 1) && PlatSdk.getInstance().isRunning(app, "com.example.notes", 2));

        Host.openAddScreen(); // then mail once
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "mail"));
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "batch_add_app_add_btn");
        Host.follow();
        List<String> lines = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("  mail") && Collections.frequency(lines, "  notes") == 3);
        assertTrue(lines.toString(), lines.contains("grid CustomGridView: 2 apps"));
    }

    @Test
    public void theListTitleRowOpensNoAdd() {
        Host.install("com.example.mail");
        Host.launch(null);
        Host.openAddScreen();
        View screen = Host.top().getWindow().getDecorView();
        String title = null; // the title over the apps, "All app(N)", not an app
        for (String line : Host.screen(screen)) if (line.startsWith("All app(")) title = line;
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(title != null && Host.tapText(screen, title));
        assertSame("the title opened an add dialog", before, ShadowDialog.getLatestDialog());
    }
}
