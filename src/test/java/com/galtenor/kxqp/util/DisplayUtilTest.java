/*
 * Checks DisplayUtil's style lookups and its visited flag in the style settings. Style 7 maps to
 * the white style key and name, and the name resolves to the resource text "White". Style 8 maps
 * to the blue one. The visited flag starts unset in a fresh Robolectric environment and reads true
 * once set.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DisplayUtilTest {

    @Test
    public void styleSevenIsWhiteAndOthersAreBlue() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the two cases 7 and 8 are checked; the lookup for other numbers is not covered
        // here.
        assertEquals("style_white", DisplayUtil.getStyleKey(7));
        assertEquals("style_blue", DisplayUtil.getStyleName(8));
        // getStyleName returns a resource name, which DefaultUtils turns into the shown text.
        assertEquals("White", DefaultUtils.getString(context, DisplayUtil.getStyleName(7)));
    }

    @Test
    public void enteringTheStyleScreenClearsTheNewMark() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with empty preferences, so the flag begins false.
        assertFalse(DisplayUtil.hasClickedStyle(context));
        DisplayUtil.setStyleSettingVisited(context, true);
        assertTrue(DisplayUtil.hasClickedStyle(context));
    }
}
