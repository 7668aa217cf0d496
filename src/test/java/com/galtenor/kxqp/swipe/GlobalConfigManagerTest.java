/*
 * Checks that initAbTest draws an A/B test group on first start and stores it with its type in the
 * global_config preferences, and that a later call leaves a stored group and type alone.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlobalConfigManagerTest {

    @Test
    public void firstStartDrawsAnAbTestGroupAndLaterStartsKeepIt() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);

        GlobalConfigManager.initAbTest(context);
        int drawn = prefs.getInt("defDisplayStyle", -1);
        assertTrue("drawn from the A/B table: " + drawn, GlobalConfigManager.isAbTestGroup(drawn));
        // The stored type has to be the one getAbTestType gives for the drawn group, so group and
        // type are saved as a pair.
        assertEquals(GlobalConfigManager.getAbTestType(drawn), prefs.getString("abTestType", null));

        // A stored group is never drawn again.
        prefs.edit().putInt("defDisplayStyle", 201).putString("abTestType", "DL1").commit();
        GlobalConfigManager.initAbTest(context);
        assertEquals(201, prefs.getInt("defDisplayStyle", -1));
        assertEquals("DL1", prefs.getString("abTestType", null));
    }
}
