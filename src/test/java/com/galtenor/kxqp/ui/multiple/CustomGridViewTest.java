/*
 * Checks the grid's adapter. Moving an item reorders the app list, and notifyData reports the
 * grid's uid to the listener through removeGridViewByTag.
 */
package com.galtenor.kxqp.ui.multiple;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomGridViewTest {

    private static GaltenorAppInfo app(Activity activity, String pkg) {
        GaltenorAppInfo info = new GaltenorAppInfo(activity);
        info.setAppPackageName(pkg);
        return info;
    }

    @Test
    public void droppedAppTakesItsNewPlaceAndTheContainerHearsOfTheChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomGridView grid = new CustomGridView(activity);
        // Arrays.asList is wrapped in an ArrayList, because the fixed-size list it returns
        // supports no add or remove.
        List<GaltenorAppInfo> apps = new ArrayList<>(Arrays.asList(
                app(activity, "a"), app(activity, "b"), app(activity, "c")));
        grid.setList(apps);
        final List<Integer> changed = new ArrayList<>();
        grid.setListener(new GridViewListener() {
            @Override
            public void removeGridViewByTag(int uid) {
                changed.add(uid);
            }
        });
        // The adapter the grid built for the list set above is taken, so moves act on those three
        // apps.
        CustomGridView.AppAdapter adapter = grid.getCurstomAdapter();
        assertEquals(3, adapter.getCount());

        // The app at the drop position moves to the drag's start, the others shift by one.
        adapter.moveItem(0, 2);
        assertEquals("c", ((GaltenorAppInfo) adapter.getItem(0)).getAppPackageName());
        assertEquals("a", ((GaltenorAppInfo) adapter.getItem(1)).getAppPackageName());
        assertEquals("b", ((GaltenorAppInfo) adapter.getItem(2)).getAppPackageName());

        adapter.notifyData();
        // The listener gets exactly one call, with the grid's own uid.
        assertEquals(Arrays.asList(grid.getUid()), changed);
    }
}
