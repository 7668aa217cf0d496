/*
 * Checks that ANRWatchDog, started as its own daemon thread, hands at least one AnrError to its
 * AnrCallback when the main looper never handles its ping. The test waits up to 12 seconds for the
 * first report.
 */
package com.mibelor.tool;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ANRWatchDogTest {

    @Test
    public void blockedMainThreadIsReportedToTheCallback() throws Exception {
        // Capacity 4 with offer() means extra reports are dropped, so the watchdog thread never
        // blocks inside the callback.
        final BlockingQueue<AnrError> reported = new ArrayBlockingQueue<>(4);
        ANRWatchDog watchDog = new ANRWatchDog(new AnrCallback() {
            @Override
            public void onAppNotResponding(AnrError error) {
                reported.offer(error);
            }
        });
        // the test thread holds the (paused) main looper, so the watchdog's ping is never handled
        watchDog.setDaemon(true);
        watchDog.start();
        try {
            assertNotNull(reported.poll(12, TimeUnit.SECONDS));
        } finally {
            // Interrupting in finally asks the thread to stop whether or not the assertion passed;
            // being a daemon, it cannot keep the JVM alive either way.
            watchDog.interrupt();
        }
    }
}
