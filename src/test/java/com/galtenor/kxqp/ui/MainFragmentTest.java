/*
 * Checks that a package added on another screen gets installed into the space and listed by the
 * version manager while the main fragment is showing. The package is announced by the add-game
 * broadcast with the installing state. The test installs the package in the shadow package
 * manager, attaches the fragment, sends the broadcast and then polls until the install shows up.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainFragmentTest {

    private static final String PKG = "com.example.chat";

    @Test
    public void appAddedOnAnotherScreenIsListedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.sourceDir = "/data/app/" + PKG + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MainFragment()).commitNow();

        // The action is the app's package name followed by ACTION_ADD_GAME.
        Intent added = new Intent(app.getPackageName() + VersionManager.ACTION_ADD_GAME);
        added.putExtra("pkg", PKG);
        added.putExtra("type", VersionManager.STATE_INSTALLING);
        app.sendBroadcast(added);
        // Idling the main looper delivers the broadcast to the fragment's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The install may finish after the looper has gone idle, so the test polls every 20 ms for
        // up to 10 seconds instead of idling once.
        long end = System.currentTimeMillis() + 10000;
        while (!PlatSdk.isInstalled(app, PKG, 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A second idle runs any work the install posted back to the main looper before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PlatSdk.isInstalled(app, PKG, 0));
        assertTrue(VersionManager.getInstance().existsInAppList(PKG, -1, 0, 0));
    }
}
