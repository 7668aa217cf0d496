package com.galtenor.kxqp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileLockManagerTest {
    @Test
    public void aSecondThreadWaitsUntilTheFirstReleases() throws Exception {
        String name = new File(RuntimeEnvironment.getApplication().getFilesDir(), "threads").getPath();
        FileLockManager.getInstance().lock(name);
        Thread second = new Thread(() -> FileLockManager.getInstance().lock(name));
        second.start();
        second.join(500);
        assertTrue("the second thread waits while the first holds the lock", second.isAlive());
        FileLockManager.getInstance().release(name);
        second.join(5000);
        assertFalse("and goes on once it is released", second.isAlive());
        FileLockManager.getInstance().release(name);
    }

    @Test
    public void aNewCallerWaitsForAnotherProcessThatWaitedOnTheReleasedLock() throws Exception {
        String name = new File(RuntimeEnvironment.getApplication().getFilesDir(), "processes").getPath();
        FileLockManager.getInstance().lock(name);
        Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), FileLockManagerTest.class.getName(), name + ".lock").start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
            assertEquals("opened", out.readLine());
            FileLockManager.getInstance().release(name);
            assertEquals("locked", out.readLine());
            Thread next = new Thread(() -> FileLockManager.getInstance().lock(name));
            next.start();
            next.join(500);
            assertTrue("a new caller waits while the other process holds the lock", next.isAlive());
            other.getOutputStream().close();
            next.join(5000);
            assertFalse("and goes on once that process lets it go", next.isAlive());
            FileLockManager.getInstance().release(name);
        } finally {
            other.destroy();
        }
    }

    /**
     * The other process, as FileLockManager.lock takes a lock: opens the lock file, waits for its lock,
     * opens the file again while the one it locked is marked, and holds the lock until its input closes.
     */
    public static void main(String[] args) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(args[0], "rw");
        System.out.println("opened");
        raf.getChannel().lock();
        while (raf.length() > 0) {
            raf.close();
            raf = new RandomAccessFile(args[0], "rw");
            raf.getChannel().lock();
        }
        System.out.println("locked");
        System.in.read();
    }
}
