package com.galtenor.kxqp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galtenor.app.ShortCutActivity;
import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlobalConfigManager.init(context);
        // One splash group with one ad of platform 17 for the shortcut (3) and main (1) positions.
        String ads = "[[{\"adPlat\":17,\"adId\":\"s1\",\"price\":100,\"out_time\":3000,\"is_now\":0}]]";
        PrefsHelper.putString(context, "splashStrategy", "config",
                "{\"switch\":1,\"splash\":{\"main\":" + ads + ",\"short\":" + ads + "}}");
        // The config is cached by the AdConfigUtil singleton; a new one reads the prefs again.
        Field adConfig = AdConfigUtil.class.getDeclaredField("sAdConfigUtil");
        adConfig.setAccessible(true);
        adConfig.set(null, null);
        SplashManager.getInstance().setEnabled(true);
    }

    /** Runs the main looper until the activity finishes; the strategy works on its own threads. */
    private static void runUntilFinished(SplashActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void splashWithoutAdFinishesAndReturnsToTheShortcut() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("position", 3).putExtra("gamelib", "com.example.game")
                .putExtra("user", 2).putExtra("gameid", "g7");
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        SplashActivity activity = controller.get();

        runUntilFinished(activity);

        assertTrue(activity.isFinishing());
        assertFalse(SplashManager.getInstance().isEnabled());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShortCutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SplashActivity", next.getStringExtra("from"));
        assertEquals("com.example.game", next.getStringExtra("gamelib"));
        assertEquals(2, next.getIntExtra("user", 0));
        assertEquals("g7", next.getStringExtra("gameid"));
    }
}
