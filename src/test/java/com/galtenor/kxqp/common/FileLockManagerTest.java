package com.galtenor.kxqp.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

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
}
