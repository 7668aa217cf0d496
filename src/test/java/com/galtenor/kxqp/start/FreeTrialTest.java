package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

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
 * VIP trial for its period; with no video to watch there is no trial. A trial is no purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FreeTrialTest {

    @After
    public void noAds() {
        AdSdk.clearOffers();
    }

    private static void watchForTrial() {
        Host.tap(Host.top().getWindow().getDecorView(), "tv_free_trial");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ll_right");
        Host.follow();
    }

    @Test
    public void aWatchedVideoGivesTheTrialAndNoVideoNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);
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
    }
}
