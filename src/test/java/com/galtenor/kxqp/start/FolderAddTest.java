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
import org.robolectric.shadows.ShadowDialog;

/**
 * The home grid's folders: an added app is dropped on a folder and goes into its space; a repeat add lands in a new space,
 * and back leaves the spaces that a refused one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderAddTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAddedAppDroppedOnAFolderGoesIn() {
        VipManager.saveVipStatus(app, 1); // a choice of spaces is a VIP right: the test begins behind it
        Host.install("com.example.otter"); // added later, on the add tile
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
        add("notes"); // a repeat add lands in the next space that does not hold it
        assertTrue(PlatSdk.isInstalled(app, "com.example.notes", 3));

        VipManager.saveVipStatus(app, 0); // the VIP ends: otter's first copy is added, a second is refused
        add("otter");
        add("otter");
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pause use"));
        Host.follow();
        lines = Host.screen(home.getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("  Space 1") && !lines.contains("  otter"));
        Host.back(); // back leaves the refused space and shows the apps again
        lines = Host.screen(home.getWindow().getDecorView());
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("  otter", "  mail", "  Add common")));
    }

    /** On the home, the user adds the app once through the add tile. */
    private void add(String name) {
        Host.openAddScreen();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), name));
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "batch_add_app_add_btn");
        Host.follow();
    }
}
