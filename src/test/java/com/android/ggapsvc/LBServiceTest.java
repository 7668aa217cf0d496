/*
 * Runs LBService against a local HTTP server on a free loopback port that serves fixed bytes at
 * /app.apk. The service is started with a download intent carrying the URL, target folder, file
 * name, MD5, type, version and size. The test then polls a shared preference until it reads
 * "finished" and checks that the file on disk matches the served bytes exactly. The server is
 * stopped in finally, so the port is released even when an assertion fails.
 */
package com.android.ggapsvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LBServiceTest {
    @Test
    public void downloadActionFetchesTheFileIntoItsFolder() throws Exception {
        final byte[] apk = "not really an apk, but bytes to fetch".getBytes("UTF-8");
        // Port 0 lets the OS choose a free port; the real port is read back from getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The content length is sent with the headers, so the response has a known length
            // equal to the byte array.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            File dir = new File(app.getCacheDir(), "dl");
            StringBuilder md5 = new StringBuilder();
            // The md5 extra is the lowercase hex digest of the served bytes, two digits per byte,
            // so a byte 0x0a becomes "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
                md5.append(String.format("%02x", b));
            }
            // The action is the app's package name plus ".action.download", so it follows whatever
            // package the test runs under.
            Intent intent = new Intent(app.getPackageName() + ".action.download")
                    .putExtra("urlpath", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk")
                    .putExtra("filename", "app.apk")
                    .putExtra("filepath", dir.getPath())
                    .putExtra("md5", md5.toString())
                    .putExtra("type", "apk")
                    .putExtra("version", "3")
                    .putExtra("size", String.valueOf(apk.length));
            // startCommand is called with no flags and start id 1.
            Robolectric.buildService(LBService.class, intent).create().startCommand(0, 1);

            File file = new File(dir, "app.apk");
            // The download finishes later than startCommand returns, so the test waits up to 15
            // seconds, checking every 100 ms, for "apkDownloadStatus" in the "kxqp" preferences to
            // become "finished".
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end
                    && !"finished".equals(app.getSharedPreferences("kxqp", 0).getString("apkDownloadStatus", ""))) {
                Thread.sleep(100);
            }
            // The status is read again after the loop, so a timeout fails here and shows the last
            // status instead of passing silently.
            assertEquals("finished", app.getSharedPreferences("kxqp", 0).getString("apkDownloadStatus", ""));
            assertTrue(file.isFile());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }
}
