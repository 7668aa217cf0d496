package com.galtenor.kxqp.avds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.start.Host;
import com.galtenor.kxqp.ui.AdAwardActivity;
import com.galtenor.kxqp.util.RewardAdManager2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adsdk.standin.AdSdk;

/** A network that fills a native or a rewarded request gets its ad shown, not handled as no fill. */
@RunWith(RobolectricTestRunner.class)
public class AvdsFactoryTest {

    @Test
    public void aFilledNativeAdShowsOnTheAwardPage() {
        Host.launch(null);
        AdSdk.offer(17, 100);
        // the award page, as the information centre opens it
        Activity page = Robolectric.buildActivity(AdAwardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup banner = page.findViewById(com.galtenor.kxqp.res.R.id.iv_ad_banner);
        assertEquals(1, banner.getChildCount());
        assertEquals("AD", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());
        // beside it, the served counts: the videos still to watch for a day, and the days received
        assertEquals("Rules get vip 3 1", ((TextView) page.findViewById(com.galtenor.kxqp.res.R.id.tv_pending_vip)).getText().toString());
        assertEquals("Recevied vip days 0", ((TextView) page.findViewById(com.galtenor.kxqp.res.R.id.tv_received_vip)).getText().toString());
    }

    @Test
    public void aFilledRewardedAdLoadsShowsAndCompletes() {
        AdSdk.offer(17, 100);
        AdSdk.offer(31, 100);
        final List<String> events = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardAdManager2.getInstance(activity).loadRewardAd(activity, 1, new AvdRewardCallBack() {
            @Override
            public void onAdLoaded(ViewGroup root, Avds_TongjiData data) {
                events.add("loaded");
            }

            @Override
            public void onAdclick(Avds_TongjiData data) {
            }

            @Override
            public void onError(String msg, int code) {
                events.add("error");
            }

            @Override
            public void onError(Avds_TongjiData data, String msg, int code) {
                events.add("error");
            }

            @Override
            public void onAdShow() {
                events.add("shown");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("loaded") && events.contains("shown") && !events.contains("error"));
    }
}
