package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.logcat.LogcatManager;
import com.galtenor.logcat.LogcatReporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A clone's crash that the engine reports (once), and a main thread that stops answering, are uploaded; a crash log the server refuses is tried again and kept, as one that can't be sent is, in the app's own files; a launch log stopped for upload is written whole. */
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

    @Test
    public void aCrashLogTheServerRefusesIsTriedAgainAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.launch(null);
        String url = CommonData.CRASH_LOG_URL;
        CommonData.CRASH_LOG_URL = url.replace("uploadlog.php", "uploadlog-moved.php"); // answered 404
        try {
            app.startService(new Intent(app.getPackageName() + ".action.appcrash").setPackage(app.getPackageName())
                    .putExtra("exception", new IllegalStateException("the clone crashed")).putExtra("pkg", "com.example.notes"));
            Host.services("com.android.ggapsvc.LBService");
            ((Thread) ReflectionHelpers.getField(Host.running.get("com.android.ggapsvc.LBService"), "uploadThread")).join();
        } finally {
            CommonData.CRASH_LOG_URL = url;
        }

        int tries = 0;
        for (StandInServer.Request r : StandInServer.received) if (r.path.equals("uploadlog-moved.php")) tries++;
        assertEquals("tried twice", 2, tries);
        String[] kept = new File(app.getFilesDir(), "logs").list();
        assertTrue("kept in the app's own files", kept != null && kept.length == 1);
    }

    @Test
    public void aLogStoppedForUploadHoldsItsHeader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        LogcatReporter reporter = LogcatManager.getInstance(app).getReporter("appLaunch_com.example.notes").setHeader("uid:7, rid:13800000001");
        reporter.start();
        reporter.stop(true);

        Intent upload = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "logcat.reporter.action.upload.log.file".equals(i.getAction())).findFirst().get();
        String log = new String(Files.readAllBytes(Paths.get(upload.getStringExtra("key_log_file_path"))), "UTF-8");
        assertTrue(log, log.startsWith("uid:7, rid:13800000001") && log.contains("pkgName: " + app.getPackageName()));
    }

    @Test
    public void aCrashLogThatCannotBeSentIsKeptInTheAppsOwnFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the log server can't be reached
        String url = CommonData.CRASH_LOG_URL, vipUrl = CommonData.CRASH_LOG_URL_VIP;
        CommonData.CRASH_LOG_URL = CommonData.CRASH_LOG_URL_VIP = "http://127.0.0.1:1/uploadlog.php";
        File kept = new File(app.getFilesDir(), "logs");
        File shared = new File(Environment.getExternalStorageDirectory(), "." + app.getPackageName() + "/logs");
        try {
            app.startService(new Intent(app.getPackageName() + ".action.appcrash").setClassName(app, "com.galtenor.kxqp.service.CrashReportProcessService")
                    .putExtra("exception", new IllegalStateException("the clone crashed")).putExtra("pkg", "com.example.notes"));
            Host.services("com.galtenor.kxqp.service.CrashReportProcessService");
            for (int i = 0; i < 100 && !kept.exists() && !shared.exists(); i++) Thread.sleep(200);
            Thread.sleep(500);
        } finally {
            CommonData.CRASH_LOG_URL = url;
            CommonData.CRASH_LOG_URL_VIP = vipUrl;
        }
        assertFalse("nothing on shared storage", shared.exists());
        File[] logs = kept.listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("the clone crashed"));
    }
}
