package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AliWebViewActivityTest {

    private AliWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(AliWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheClickUrlAndFallsBackToUrl() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, AliWebViewActivity.class);
        intent.putExtra("click_url", "http://127.0.0.1/page");
        intent.putExtra("url", "http://127.0.0.1/other");
        assertEquals("http://127.0.0.1/page", shadowOf(open(intent).webView).getLastLoadedUrl());

        Intent pushIntent = new Intent(context, AliWebViewActivity.class);
        pushIntent.putExtra("url", "http://127.0.0.1/other");
        assertEquals("http://127.0.0.1/other", shadowOf(open(pushIntent).webView).getLastLoadedUrl());
    }

    @Test
    public void closesWithoutAPage() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(open(new Intent(context, AliWebViewActivity.class)).isFinishing());
    }
}
