package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galtenor.kxqp.ui.SpeedModeActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Speed mode lists, for each space that holds clones, the Google apps that it switches there. */
@RunWith(RobolectricTestRunner.class)
public class SpeedModeTest {

    @Test
    public void listsTheSpacesOfTheClones() {
        Host.install("com.android.vending"); // the phone has the Play Store
        Host.launch("com.example.notes:2");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SpeedModeActivity.class));
        List<String> shown = TaskManagerTest.screen(Host.top());
        int list = shown.indexOf("grid ListView: 2 apps");
        assertTrue(shown.toString(), list >= 0);
        assertEquals(Arrays.asList("1", "vending", "2", "vending"), shown.subList(list + 1, list + 5));
    }
}
