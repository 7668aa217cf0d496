package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galtenor.kxqp.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as the launcher makes it: HelloActivity, the privacy dialog, the guide, MainActivity
 * with MainFragment's home grid; and an app the user adds through AddGameActivity on that grid.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartEndsOnTheHomeGrid() {
        Activity top = Host.launch(null);
        assertEquals(MainActivity.class, top.getClass());
        assertEquals("[  grid OuterGridView: 0 apps]", screen(top).toString());
    }

    @Test
    public void addedAppShowsOnTheHomeGrid() {
        Activity top = Host.launch("com.example.notes");
        assertEquals(MainActivity.class, top.getClass());
        assertEquals("[  grid OuterGridView: 1 apps,     notes]", screen(top).toString());
    }

    private static List<String> screen(Activity top) {
        List<String> lines = new ArrayList<>();
        Host.walk(top.getWindow().getDecorView(), "  ", lines);
        return lines;
    }
}
