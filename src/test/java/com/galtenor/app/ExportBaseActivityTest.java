/*
 * Checks the privacy gate in ExportBaseActivity through a bare subclass. Before the user has
 * agreed, building the activity starts HelloActivity and finishes the entry activity; once
 * "user_agree_privacy" in the "user_phone_info" prefs is true, it starts nothing and stays open.
 */
package com.galtenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.ui.HelloActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExportBaseActivityTest {
    /**
     * A public static subclass with no body lets Robolectric build an activity that runs only the
     * base class's logic.
     */
    public static class EntryActivity extends ExportBaseActivity {
    }

    @Test
    public void entryBeforeAgreementHandsOverToTheLaunchScreen() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void entryAfterAgreementStays() {
        // The flag is written before the activity is built, because the check happens during
        // setup, which drives the activity through create, start and resume.
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "user_phone_info", "user_agree_privacy", true);
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
