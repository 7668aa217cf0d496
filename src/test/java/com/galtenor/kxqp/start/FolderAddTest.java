package com.galtenor.kxqp.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.pay.VipManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home grid's folders: an added app is dropped on a folder and goes into its space. */
@RunWith(RobolectricTestRunner.class)
public class FolderAddTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAddedAppDroppedOnAFolderGoesIn() {
        VipManager.saveVipStatus(app, 1); // a choice of spaces is a VIP right: the test begins behind it
        // notes twice at once (spaces 1 and 2), then mail once: the grid shows the spaces as folders
        Activity home = Host.launch("com.example.notes:2,com.example.mail");
        List<String> lines = Host.screen(home.getWindow().getDecorView());
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("  Space 1", "  Space 2", "  Space 3")));
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "Space 2")); // the folder of space 1
        Host.follow();
        lines = Host.screen(home.getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("grid OuterGridView: 6 apps") && lines.contains("  mail"));
        assertTrue(PlatSdk.isInstalled(app, "com.example.mail", 1));
        assertFalse(PlatSdk.isInstalled(app, "com.example.mail", 0));
    }
}
