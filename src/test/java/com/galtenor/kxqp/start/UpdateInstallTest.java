package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.UpdateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update the server asks the user about downloads once accepted, and its install follows. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {

    @Test
    public void anAcceptedUpdateDownloadsAndItsInstallFollows() {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.setUpdateDialogForTest("2");
        final Activity main = Host.launch(null);
        // the update check with its dialog, off the main thread as the app runs it
        ThreadPoolManager.executeIo(() -> UpdateChecker.getInstance(app).checkVersion(main, true));
        Host.idle();
        assertTrue(Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right"));
        Host.services("com.android.ggapsvc.LBService");

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/270900-7.9.0.apk"));
    }
}
