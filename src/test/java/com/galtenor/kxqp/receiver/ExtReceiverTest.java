/*
 * Feeds ExtReceiver report broadcasts of type 9 and checks how PlatSdk's running list and memory
 * map are resynced. A report carries a semicolon-separated list of entries and a matching list of
 * memory values. The test shows that a report with the same entries leaves the known values
 * unchanged, and that a report with no list clears the running list.
 */
package com.galtenor.kxqp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtReceiverTest {
    @Test
    public void engineReportResyncsTheRunningListOnlyWhenItDiffers() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored package is the prefix of the report action used below.
        PrefsHelper.putString(app, "ext_app_info", "pkg", "com.example.ext");
        // Seeds one running entry with memory 100.
        PlatSdk.getInstance().setRunningList("com.example.chat_0", "100");

        Intent report = new Intent("com.example.ext.action.ext.done")
                .putExtra("type", 9).putExtra("list", "com.example.chat_0;com.example.game_1").putExtra("mems", "100;250");
        new ExtReceiver().onReceive(app, report);
        assertEquals(2, PlatSdk.getInstance().getRunningMap().size());
        assertEquals(Long.valueOf(250), PlatSdk.getInstance().getMemoryMap().get("com.example.game_1"));

        Intent same = new Intent("com.example.ext.action.ext.done")
                .putExtra("type", 9).putExtra("list", "com.example.game_1;com.example.chat_0").putExtra("mems", "1;1");
        new ExtReceiver().onReceive(app, same);
        assertEquals("an unchanged list keeps what is known", Long.valueOf(250),
                PlatSdk.getInstance().getMemoryMap().get("com.example.game_1"));

        new ExtReceiver().onReceive(app, new Intent("com.example.ext.action.ext.done").putExtra("type", 9));
        assertTrue("an empty report clears the list", PlatSdk.getInstance().getRunningMap().isEmpty());
    }
}
