package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.galtenor.kxqp.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A clone's crash that the engine reports (once), and a main thread that stops answering, are uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ReportsUploadTest {

    @Test
    public void aCrashLogAndAnAnrReportAreUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        // the engine reports that a clone crashed
        app.startService(new Intent(app.getPackageName() + ".action.appcrash").setPackage(app.getPackageName())
                .putExtra("exception", new IllegalStateException("the clone crashed")).putExtra("pkg", "com.example.notes"));
        // the main thread is held longer than the watchdog waits
        Thread.sleep(11000);
        Host.services("com.android.ggapsvc.LBService", "com.mibelor.tool.ANRService");

        int crash = 0;
        boolean anr = false;
        for (StandInServer.Request r : StandInServer.received) {
            if (r.path.equals("uploadlog.php") && r.body.contains("the clone crashed")) crash++;
            anr |= r.path.equals("tracelog.php") && r.body.contains(".trace");
        }
        assertEquals("the crash log, once", 1, crash);
        assertTrue("ANR report", anr);
    }

    @Test
    public void aCrashLogKeepsItsChineseText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        app.startService(new Intent(app.getPackageName() + ".action.appcrash").setPackage(app.getPackageName())
                .putExtra("exception", new IllegalStateException("分身崩溃了")).putExtra("pkg", "com.example.notes"));
        Host.services("com.android.ggapsvc.LBService");

        boolean sent = false;
        for (StandInServer.Request r : StandInServer.received) {
            sent |= r.path.equals("uploadlog.php") && r.body.contains("分身崩溃了");
        }
        assertTrue("the crash log's Chinese text", sent);
    }
}
