package com.galtenor.kxqp.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.PopupWindow;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The long-press menu of an added app, and its delete. */
@RunWith(RobolectricTestRunner.class)
public class CloneDeleteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void longPressMenuDeletesTheClone() {
        Activity home = Host.launch("com.example.notes");
        assertTrue(Host.longPressText(home.getWindow().getDecorView(), "notes"));
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertTrue(Host.tapText(menu.getContentView(), "Pop delete app"));
        assertTrue(Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_left"));
        Host.follow();
        List<String> lines = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(lines.toString(), lines.contains("grid OuterGridView: 2 apps") && !lines.contains("  notes")); // the recommended app and the add tile stay
        assertFalse(VersionManager.getInstance().existsInAppList("com.example.notes", -1, 0, 0));
        assertFalse(PlatSdk.isInstalled(app, "com.example.notes", 0));
    }
}
