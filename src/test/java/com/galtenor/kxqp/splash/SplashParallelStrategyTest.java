package com.galtenor.kxqp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.avds.SplashAvd;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import adsdk.standin.AdSdk;

/** The best ad is chosen by price across groups; a bidding ad (price -1) brings its price when it loads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SplashParallelStrategyTest {

    @After
    public void tearDown() {
        AdSdk.clearOffers();
    }

    /** Loads the main-screen splash config and returns the platform of the ad that won, or -1. */
    private static int bestPlatform(String groups) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlobalConfigManager.init(context);
        PrefsHelper.putString(context, "splashStrategy", "config", "{\"switch\":1,\"splash\":{\"main\":" + groups + "}}");
        // The config is cached by the AdConfigUtil singleton; a new one reads the prefs again.
        Field adConfig = AdConfigUtil.class.getDeclaredField("sAdConfigUtil");
        adConfig.setAccessible(true);
        adConfig.set(null, null);
        SplashParallelStrategy strategy = new SplashParallelStrategy();
        final boolean[] done = {false};
        assertTrue(strategy.init(context, 1, new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        }));
        strategy.loadMultiAd(context, new FrameLayout(context));
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        SplashAvd best = (SplashAvd) strategy.getBestSplash();
        strategy.destroy();
        return best == null ? -1 : best.getAd_source();
    }

    private static String ad(int plat, int price) {
        return "{\"adPlat\":" + plat + ",\"adId\":\"id" + plat + "\",\"price\":" + price + ",\"out_time\":3000,\"is_now\":0}";
    }

    @Test
    public void biddingAdWinsWithAHigherPrice() throws Exception {
        String groups = "[[" + ad(17, 100) + "],[" + ad(31, -1) + "]]";
        AdSdk.offer(17, 100);
        AdSdk.offer(31, 150);
        assertEquals(31, bestPlatform(groups));
    }

    @Test
    public void groupTriesItsNextAdAfterANoFill() throws Exception {
        AdSdk.offer(18, 90);
        assertEquals(18, bestPlatform("[[" + ad(17, 100) + "," + ad(18, 90) + "]]"));
    }
}
