package com.galtenor.kxqp.start;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.galtenor.kxqp.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A clone's crash that the engine reports, and a main thread that stops answering, are uploaded. */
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

        boolean crash = false;
        boolean anr = false;
        for (StandInServer.Request r : StandInServer.received) {
            crash |= r.path.equals("uploadlog.php") && r.body.contains("the clone crashed");
            anr |= r.path.equals("tracelog.php") && r.body.contains(".trace");
        }
        assertTrue("crash log", crash);
        assertTrue("ANR report", anr);
    }
}
