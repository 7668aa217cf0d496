package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galtenor.kxqp.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as the launcher makes it: HelloActivity, the privacy dialog, the guide, then
 * MainActivity with MainFragment's home grid on top.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartEndsOnTheHomeGrid() {
        Activity top = Host.launch(null);
        assertEquals(MainActivity.class, top.getClass());
        List<String> screen = new ArrayList<>();
        Host.walk(top.getWindow().getDecorView(), "", screen);
        assertTrue(screen.toString(), screen.size() > 0 && screen.get(0).startsWith("grid OuterGridView: "));
    }
}
