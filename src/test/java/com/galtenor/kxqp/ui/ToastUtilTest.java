/*
 * Checks that two toasts sent in quick succession show only once, with the text of the second. The
 * second text comes from showToastByType, which maps type 2 to the toast_deny_add string.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galtenor.kxqp.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToastUtilTest {

    @Test
    public void quickToastsShowOnlyTheLastTextFoundByName() {
        Context context = RuntimeEnvironment.getApplication();
        ToastUtil.showToast(context, "first", 0);
        ToastUtil.showToastByType(context, 2);
        // Idling the main looper for 100 ms lets any posted toast run before the toasts are
        // counted.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.toast_deny_add), ShadowToast.getTextOfLatestToast());
    }
}
