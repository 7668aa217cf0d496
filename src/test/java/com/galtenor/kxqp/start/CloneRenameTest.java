package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A clone renamed from the long-press menu shows its new name on the home grid at once. */
@RunWith(RobolectricTestRunner.class)
public class CloneRenameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void renameShowsOnTheGrid() {
        Activity home = Host.launch("com.example.notes,com.example.mail");
        Host.longPressText(home.getWindow().getDecorView(), "mail");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop custom icon");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(app.getResources().getIdentifier("et_pop_name_edit", "id", app.getPackageName()))).setText("Inbox");
        Host.tap(dialog, "tv_right");
        assertEquals(Arrays.asList("grid OuterGridView: 4 apps", "  notes", "  Inbox", "  Add common"), Host.screen(home.getWindow().getDecorView()));
    }
}
