/*
 * Checks that the listener marks a click as fast when it follows the previous click within
 * DEBOUNCE_MILLIS, and that every click still reaches onDebouncedClick.
 */
package com.galtenor.kxqp.ui.minify.listener;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DebouncedClickListenerTest {

    @Test
    public void aTapInsideTheWindowIsMarkedFast() {
        final List<Boolean> fast = new ArrayList<>();
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v, boolean isFastClick) {
                fast.add(isFastClick);
            }
        });
        // The clock starts past 0, as it does on a device.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10_000);
        // The first click has no earlier click to compare with, so it is not fast.
        view.performClick();
        // The second click comes at the same clock time, inside the window, so it is fast.
        view.performClick();
        // Moving the clock DEBOUNCE_MILLIS plus 1 ahead puts the third click just outside the
        // window.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + DebouncedClickListener.DEBOUNCE_MILLIS + 1);
        view.performClick();
        assertEquals(Arrays.asList(false, true, false), fast);
    }
}
