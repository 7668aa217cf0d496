package com.galtenor.kxqp.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A second add after a batch add: the home shows every space. */
@RunWith(RobolectricTestRunner.class)
public class SecondAddTest {
    @Test
    public void secondAddAfterABatchAddShowsEverySpace() {
        // notes twice at once (spaces 1 and 2), then mail once
        Activity home = Host.launch("com.example.notes:2,com.example.mail");
        List<String> lines = Host.screen(home.getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("grid OuterGridView: 3 apps") && lines.contains("  mail"));
        assertTrue(lines.toString(), lines.contains("grid CustomGridView: 2 apps") && lines.contains("  notes"));
    }
}
