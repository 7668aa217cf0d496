package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ShortcutManager;
import android.widget.TextView;

import com.galtenor.kxqp.freetrial.FreeTrialManager2;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adsdk.standin.AdSdk;

/**
 * The free trial on the VIP page: the user watches a rewarded video, then the server grants the
 * VIP trial for its period; with no video to watch there is no trial. A trial is no purchase; past
 * its end the next check stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FreeTrialTest {

    @After
    public void noAds() {
        AdSdk.clearOffers();
    }

    private static void watchForTrial() {
        Host.tapText(Host.top().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.free_trial));
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ll_right");
        Host.follow();
    }

    @Test
    public void aWatchedVideoGivesTheTrialUntilItsEndAndNoVideoNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch("com.example.notes");
        Host.tap(main.getWindow().getDecorView(), "rl_open_vip");
        Host.follow();

        watchForTrial();
        assertEquals(AdSdk.ERROR_NO_FILL_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertFalse(PayUtil.checkFreePay(app, true));

        AdSdk.offer(31, 100);
        watchForTrial();
        assertEquals(app.getString(R.string.get_vip_success), ShadowToast.getTextOfLatestToast());
        assertTrue(PayUtil.checkFreePay(app, true));
        JSONObject granted = null;
        for (StandInServer.Request r : StandInServer.received) if (r.path.equals("userTrial.php")) granted = new JSONObject(r.answer).getJSONObject("data");
        assertEquals(granted.getLong("time") + FreeTrialManager2.trialPeriodSeconds, app.getSharedPreferences("alipay", 0).getLong("trial_endTime", 0));
        assertFalse(VipManager.hasVip(app));
        assertTrue(Host.top() instanceof NewPayVipActivity);

        // the trial ends (the stand-in's grant is moved past its end); the clone's next start from its
        // desktop shortcut asks the server and the trial stops
        Host.back();
        Host.longPressText(Host.top().getWindow().getDecorView(), "notes");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop add icon");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
        StandInServer.endTrialsForTest();
        Host.start(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent());
        shadowOf(app).getNextStartedActivity(); // the clone, run by the engine
        Host.follow();
        assertFalse(PayUtil.checkFreePay(app, true));
        assertEquals("the trial's end unlocks the locked app", "", app.getSharedPreferences("lock_app", 0).getString("lock_app_package", null));

        // back to the home: the VIP page shows no VIP time any more
        Host.back();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_open_vip");
        Host.follow();
        assertEquals(app.getString(R.string.validity_time) + "-", ((TextView) Host.view("tv_vip_time")).getText().toString());
    }
}
