package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Arrays;

import com.galtenor.kxqp.repository.MemoryCacheRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A clone renamed from the long-press menu, with the mail icon chosen, shows its new name and that icon on the home grid at once, and the icon after a new start. */
@RunWith(RobolectricTestRunner.class)
public class CloneRenameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void renameShowsOnTheGrid() throws ReflectiveOperationException {
        Activity home = Host.launch("com.example.notes,com.example.mail");
        Host.longPressText(home.getWindow().getDecorView(), "mail");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop custom icon");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(app.getResources().getIdentifier("et_pop_name_edit", "id", app.getPackageName()))).setText("Inbox");
        Host.tap(dialog, "rl_email");
        Host.tap(dialog, "tv_right");
        assertEquals(Arrays.asList("grid OuterGridView: 4 apps", "  notes", "  Inbox", "  Add common"), Host.screen(home.getWindow().getDecorView()));
        // the tile draws the mail icon, and so it does after a new start, whose process holds no icon in memory
        assertTrue(iconOf(home, "Inbox").contains("drawable/shortcut_icon_mail "));
        Field cache = MemoryCacheRepository.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        assertTrue(iconOf(Host.launch(null), "Inbox").contains("drawable/shortcut_icon_mail "));
    }

    /** What the icon of the home grid's tile that shows the name draws. */
    private String iconOf(Activity home, String name) {
        ViewGroup grid = home.findViewById(app.getResources().getIdentifier("outer_grid_view", "id", app.getPackageName()));
        View tile = grid.getChildAt(0);
        for (int i = 1; !Host.screen(tile).contains(name); i++) tile = grid.getChildAt(i);
        View icon = tile.findViewById(app.getResources().getIdentifier("item_app_icon", "id", app.getPackageName()));
        Canvas canvas = new Canvas(Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888));
        icon.draw(canvas);
        return shadowOf(canvas).getDescription();
    }
}
