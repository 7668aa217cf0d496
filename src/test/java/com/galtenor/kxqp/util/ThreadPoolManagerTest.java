/*
 * Checks ThreadPoolManager's three ways of running work. Serial tasks must run one at a time in
 * the order given. A task handed to executeSerialThenComputation must wait for earlier serial
 * tasks. postToMain must run on the main looper's thread. Latches with timeouts stop a broken pool
 * from hanging the tests.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThreadPoolManagerTest {

    @Test
    public void serialTasksRunOneAfterAnotherInOrder() throws Exception {
        // Tasks add from worker threads, so the list is synchronized.
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            final int n = i;
            ThreadPoolManager.executeSerial(new Runnable() {
                @Override
                public void run() {
                    order.add(n);
                    done.countDown();
                }
            });
        }
        // Waits up to 5 s for all 20 tasks before the order is read.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) {
            assertEquals(Integer.valueOf(i), order.get(i));
        }
    }

    @Test
    public void serialThenComputationWaitsForEarlierSerialTasks() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        // This task blocks until the release latch opens, or 5 s pass, so it holds the serial
        // queue.
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                order.add("serial");
            }
        });
        ThreadPoolManager.executeSerialThenComputation(new Runnable() {
            @Override
            public void run() {
                order.add("computation");
                done.countDown();
            }
        });
        // After 100 ms the list is still empty, which shows the second task is queued behind the
        // blocked one and has not run.
        Thread.sleep(100);
        assertTrue(order.isEmpty());
        // Opening the latch lets the serial task finish, and only then may the computation task
        // run.
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("serial", order.get(0));
        assertEquals("computation", order.get(1));
    }

    @Test
    public void postToMainRunsOnTheMainThread() {
        final Thread[] ranOn = new Thread[1];
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                ranOn[0] = Thread.currentThread();
            }
        });
        // Robolectric's main looper does not run posted work by itself, so it is idled to run the
        // posted task here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}
