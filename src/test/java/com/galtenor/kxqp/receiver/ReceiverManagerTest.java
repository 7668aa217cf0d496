/*
 * Registers ReceiverManager's receivers on the application and checks that only a
 * close-system-dialogs broadcast with reason "homekey" sets AppConfig.homeKeyPressed.
 */
package com.galtenor.kxqp.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiverManagerTest {
    @Test
    public void homeKeyIsNoticedOnlyForTheHomeAndRecentReasons() {
        Application app = RuntimeEnvironment.getApplication();
        ReceiverManager.registerReceiver(app);
        // The flag is static, so it is cleared first to avoid reading a value left by earlier
        // code.
        AppConfig.homeKeyPressed = false;

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "dream"));
        // Robolectric delivers the broadcast on the main looper, so it is idled before the flag is
        // read.
        ShadowLooper.idleMainLooper();
        assertFalse(AppConfig.homeKeyPressed);

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertTrue(AppConfig.homeKeyPressed);
        // Unregistering keeps the receiver from reacting in later tests.
        ReceiverManager.unregisterReceiver(app);
    }
}
