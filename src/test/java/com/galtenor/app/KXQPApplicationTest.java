/*
 * Running with KXQPApplication as the application runs its startup code. Afterwards the "ptype"
 * int in the multi-process "platform" prefs must equal GameUtilBuild.getPlatformType(), and a
 * ".platformcache" folder must exist beside the files folder.
 */
package com.galtenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = KXQPApplication.class)
public class KXQPApplicationTest {
    @Test
    public void mainProcessStartPreparesThePlatformCache() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KXQPApplication);
        assertEquals("the platform type in use is recorded", GameUtilBuild.getPlatformType(),
                app.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS).getInt("ptype", -1));
        // getFilesDir().getParent() is the app's data folder, so the cache folder sits next to
        // "files" and not inside it.
        assertTrue(new File(app.getFilesDir().getParent(), ".platformcache").isDirectory());
    }
}
