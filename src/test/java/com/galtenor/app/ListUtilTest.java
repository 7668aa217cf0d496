/*
 * Checks that ListUtil.capitalize uppercases only the first character and keeps the rest, returns
 * an empty string unchanged and returns null for null.
 */
package com.galtenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListUtilTest {
    @Test
    public void capitalizeRaisesOnlyTheFirstLetter() {
        assertEquals("Galtenor kxqp", ListUtil.capitalize("galtenor kxqp"));
        assertEquals("", ListUtil.capitalize(""));
        assertNull(ListUtil.capitalize(null));
    }
}
