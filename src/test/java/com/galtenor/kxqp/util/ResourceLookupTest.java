/*
 * Checks the name-based resource helpers against the real R values. Each helper takes a resource
 * name as a string and must give the same string, id or colour that the R constant gives. Unknown
 * names give "", 0, 0 or null instead of throwing. The screen size helper gives a "width,height"
 * string.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.kxqp.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceLookupTest {

    /**
     * The application context from Robolectric, whose resources hold the R values compared below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void namesResolveToTheAppsResources() {
        // Strings go through DefaultUtils and DensityUtil, and ids and colours through
        // ResourceUtil, each looked up by name.
        assertEquals(context.getString(R.string.server_exception), DefaultUtils.getString(context, "server_exception"));
        assertEquals(context.getString(R.string.app_name), DensityUtil.getString(context, "app_name"));
        assertEquals(R.id.btn_agree, ResourceUtil.getId(context, "btn_agree"));
        assertEquals(context.getResources().getColor(R.color.color_4b74c8), ResourceUtil.getColor(context, "color_4b74c8"));
    }

    @Test
    public void unknownNamesGiveEmptyResults() {
        // Each unknown name gives an empty value of its type: "" for text, 0 for id and colour,
        // null for a layout.
        assertEquals("", DefaultUtils.getString(context, "no_such_string_name"));
        assertEquals(0, ResourceUtil.getId(context, "no_such_id_name"));
        assertEquals(0, ResourceUtil.getColor(context, "no_such_color_name"));
        assertNull(ResourceUtil.inflateLayout(context, "no_such_layout_name"));
    }

    @Test
    public void screenSizeIsWidthCommaHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String size = DensityUtil.getScreenSize(context);
        // Only the width part is compared with the display metrics; the height part is checked
        // only to exist.
        String[] parts = size.split(",");
        assertEquals(2, parts.length);
        assertEquals(dm.widthPixels, Integer.parseInt(parts[0]));
    }
}
