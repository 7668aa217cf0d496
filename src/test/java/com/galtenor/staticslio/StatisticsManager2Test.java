/*
 * Checks that statistics reports reach the stat_bean table only when the "staticslio_control"
 * preferences allow their "category,action" key. The test sends three reports, then calls
 * drainWorker to wait for StatisticsWorker, then calls storedCount to read the stored rows back.
 * The test relies on the worker running the report tasks before its own marker task.
 */
package com.galtenor.staticslio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.kxqp.statistics.StatisticUtil;
import com.galtenor.staticslio.db.BeanStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StatisticsManager2Test {

    /**
     * Posts a marker task to the shared StatisticsWorker and blocks until that task counts the
     * latch down. The assertion fails if the task has not run within 10 seconds, so a stalled
     * worker fails the test instead of hanging it.
     */
    private void drainWorker(Application app) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        StatisticsWorker worker = StatisticsWorker.getInstance(app);
        worker.post(worker.new Task() {
            @Override
            protected void execute() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Returns the count column of the first matching row, not the number of rows; it gives 0 when
     * no row matches. The where text is pasted into the SQL as it stands.
     */
    private int storedCount(Application app, String where) {
        BeanStore store = new BeanStore(app);
        Cursor c = store.getReadableDatabase().rawQuery("SELECT count FROM stat_bean WHERE " + where, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            // Both the cursor and the BeanStore helper are closed, even when the query throws, so
            // each call opens and releases its own database handle.
            c.close();
            store.close();
        }
    }

    @Test
    public void reportsAllowedByControlAreStoredAndCountedOthersDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the server's control configuration allows category 5 action 8 only (turbo ignore)
        app.getSharedPreferences("staticslio_control", 0).edit().putString("5,8", "1").commit();

        StatisticUtil.reportTurboIgnore(app, "com.example.game", 3);
        StatisticUtil.reportTurboIgnore(app, "com.example.game", 3);
        StatisticUtil.reportTurboDismiss(app, "com.example.game", 3);
        drainWorker(app);

        // Two identical ignore reports for package "com.example.game" and 3 are expected to merge
        // into one row with value "com.example.game_3" and count 2.
        assertEquals(2, storedCount(app, "category = 5 AND action = 8 AND value = 'com.example.game_3'"));
        // The dismiss report is the one this query expects under action 7; that pair has no
        // control key, so no row may exist.
        assertEquals(0, storedCount(app, "category = 5 AND action = 7"));
    }
}
