package com.galtenor.kxqp.avds.interstitial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InterstitialAdManagerTest {

    private static final long MINUTE = 60 * 1000L;

    /** The period grid starts startAgo minutes ago; the last interstitial was shown shownAgo minutes ago. */
    private static boolean ready(int period, int startAgo, int shownAgo, int miniTime) {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("is_interstitial_used", true)
                .putLong("interstitial_start_time", now - startAgo * MINUTE)
                .putInt("interstitial_last_period", period)
                .commit();
        return InterstitialAdManager.isTimeReady(context, period, now - shownAgo * MINUTE, miniTime, 1);
    }

    @Test
    public void oneInterstitialPerPeriodOfTheGrid() {
        // Periods of 30 min from 65 min ago: [-65,-35), [-35,-5), [-5,25). Shown at -10, now is in the next one.
        assertTrue(ready(30, 65, 10, 0));
        // Periods from 50 min ago: [-50,-20), [-20,10). Shown at -10, now is still in that period.
        assertFalse(ready(30, 50, 10, 0));
        // A new period, but the minimum gap of 15 min since the last show has not passed.
        assertFalse(ready(30, 65, 10, 15));
        // A period of 0 shows every time.
        assertTrue(ready(0, 50, 1, 0));
    }
}
