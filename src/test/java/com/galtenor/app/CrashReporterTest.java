/*
 * Builds a CrashReporter with a callback that does nothing and gives it a crash-report intent
 * holding a package, a process name and stack text. report must return the written file, which
 * sits in a folder named "crash" and contains a "pkg=" entry and the stack text. An intent with no
 * stack must give null.
 */
package com.galtenor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashReporterTest {
    @Test
    public void engineStackIsWrittenToTheCrashFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both callback methods are empty because the test only inspects the file that report
        // returns.
        CrashReporter reporter = new CrashReporter(new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFailure(Object obj) {
            }
        }, app);
        Intent intent = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT");
        intent.putExtra("pkg", "com.example.chat");
        intent.putExtra("processName", "com.example.chat:push");
        intent.putExtra("stack", "java.lang.IllegalStateException: boom");
        File file = reporter.report(intent);
        assertNotNull(file);
        assertTrue(file.getParentFile().getName().equals("crash"));
        // The file is decoded as UTF-8 before the contains checks.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("pkg=com.example.chat"));
        assertTrue(text.contains("IllegalStateException: boom"));

        // The intent with action "x" has no "stack" extra, so report returns null instead of a
        // file.
        assertNull("nothing to write without a stack", reporter.report(new Intent("x")));
    }
}
