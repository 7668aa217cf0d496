package com.galtenor.kxqp.start;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The engine's served update, from the user centre's row, for a VIP who has not enabled the installed engine.
 * A class of its own, so that it starts in a JVM of its own: an earlier case's singletons point the app's
 * VersionManager back at their old Application, whose prefs then offer no update.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineUpdateTest {

    @Test
    public void aVipWhoHasNotEnabledTheInstalledEngineSeesItsServedUpdateFromItsRow() throws Exception {
        Host.install("com.galtenor.kxqp.ext"); // with the engine's package, older than the served 1.2
        Host.tap(UserCentreTest.userCentre(true), "iv_icon");
        Host.follow();
        UserCentreTest.loggedIn("13800000066", 1);
        for (int i = 0; i < 30 && !Host.seen(Host.view("rl_update_multi")); i++) { // the identified apps are served off the main thread: till then the user leaves and comes back
            Host.back();
            Host.tap(Host.top().getWindow().getDecorView(), "iv_user_center");
            Host.follow();
        }
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_update_multi")); // the row shows for the served identified app
        for (int i = 0; i < 60 && (ShadowDialog.getLatestDialog() == null || !Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("V1.2(New version size 0.0)")); i++) {
            if (i % 20 == 19) { // a check that ends with no answer shows nothing: the user leaves, comes back and taps again
                Host.back();
                Host.tap(Host.top().getWindow().getDecorView(), "iv_user_center");
                Host.follow();
                Host.tap(Host.top().getWindow().getDecorView(), "rl_update_multi");
            }
            else Host.idle();
        }
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("V1.2(New version size 0.0)"));
    }
}
