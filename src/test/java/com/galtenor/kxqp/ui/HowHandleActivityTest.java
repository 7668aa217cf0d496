/*
 * Checks that finishing the activity sets the slide-out exit animation, unless the intent carries
 * needFinishAnim set to false.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galtenor.kxqp.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HowHandleActivityTest {

    private int exitAnimationOnFinish(Intent intent) {
        // A new activity is built on each call, so each check reads only the transition set by
        // that activity's own finish.
        HowHandleActivity activity = Robolectric.buildActivity(HowHandleActivity.class, intent).setup().get();
        activity.finish();
        return shadowOf(activity).getPendingTransitionExitAnimationResourceId();
    }

    @Test
    public void needFinishAnimSwitchesTheSlideOutOff() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HowHandleActivity.class);
        // Without the extra the default applies, and the slide-out animation is set.
        assertEquals(R.anim.slide_right_out, exitAnimationOnFinish(intent));
        intent.putExtra("needFinishAnim", false);
        // No transition is set then, which the shadow reports as -1.
        assertEquals(-1, exitAnimationOnFinish(intent));
    }
}
