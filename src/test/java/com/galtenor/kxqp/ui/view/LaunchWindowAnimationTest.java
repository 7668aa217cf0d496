/*
 * Checks that the launch window opens for an app, and that the close-system-dialogs broadcast,
 * which the system sends when the home key is pressed, hides it and clears the launch status while
 * the receiver is registered. A last call with the application context and the float window flag
 * set checks that nothing shows.
 */
package com.galtenor.kxqp.ui.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LaunchWindowAnimationTest {

    @Test
    public void launchWindowShowsUntilTheHomeKeyClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GaltenorAppInfo info = new GaltenorAppInfo(activity);
        info.setAppPackageName("com.example.game");
        LaunchWindowAnimation window = LaunchWindowAnimation.getInstance();
        // The receiver is registered before the window is shown, so the broadcast below reaches
        // it.
        window.registerReceiver(activity);

        // The setters return the window, so the app info, launch status and float flag are set in
        // one chain before the dialog starts.
        window.setAppInfo(info).setLaunchStatus(true).setFloatWindow(false).startAppAnimationDialog(activity, false);
        assertTrue(window.isShowing());

        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isShowing());
        assertFalse(window.getLaunchStatus());
        // The receiver is unregistered before the last call, so that call runs with no receiver on
        // this activity.
        window.unregisterReceiver(activity);

        // Without an activity and without overlay permission there is nothing to show on.
        window.setFloatWindow(true).startAppAnimationDialog(activity.getApplicationContext(), false);
        assertFalse(window.isShowing());
    }
}
