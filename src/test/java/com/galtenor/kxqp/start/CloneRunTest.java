package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.galtenor.app.PlatSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tap on an added app runs its clone. */
@RunWith(RobolectricTestRunner.class)
public class CloneRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapRunsTheClone() {
        Activity home = Host.launch("com.example.notes");
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "notes"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.notes", started.getComponent().getPackageName());
        assertTrue(PlatSdk.getInstance().isRunning(app, "com.example.notes", 0));
    }
}
