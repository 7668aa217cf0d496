package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenChangeHelperTest {

    private static Configuration screen(int widthDp, int heightDp) {
        Configuration configuration = new Configuration();
        configuration.screenWidthDp = widthDp;
        configuration.screenHeightDp = heightDp;
        return configuration;
    }

    @Test
    public void onlyWideNearlySquareScreensSplitTheHome() {
        assertEquals(2, ScreenChangeHelper.getScreenLayoutType(screen(800, 900)));
        assertEquals(1, ScreenChangeHelper.getScreenLayoutType(screen(400, 500)));
        assertEquals(1, ScreenChangeHelper.getScreenLayoutType(screen(600, 1200)));
        assertEquals(0, ScreenChangeHelper.getScreenLayoutType(null));
    }

    /** Keeps the configuration that refreshConfiguration hands on. */
    public static class Screen extends Activity {
        Configuration last;

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            last = newConfig;
        }
    }

    @Test
    @Config(qualifiers = "w410dp-h410dp-xxhdpi")
    public void aSmallSquarePhoneIsMeasuredInDpAndNotSplit() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ScreenChangeHelper.refreshConfiguration(screen);
        assertEquals(410, screen.last.screenWidthDp);
        assertEquals(1, ScreenChangeHelper.getScreenLayoutType(screen.last));
    }
}
