/*
 * Checks the engine and multi-package helpers of AppUtils, with fake installs made through
 * Robolectric's shadow package manager. Extension engines are packages named as the app's own
 * package plus a suffix; the base app is engine 0 and its ".ext1" package is engine 1. A clone
 * goes to the engine with fewer copies, and a multi package is the app's name plus ".kxqp" and the
 * space number.
 */
package com.galtenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppUtilsTest {
    private Application app;

    /**
     * VersionManager is initialised against the test application before each test because the
     * clone test adds to its local app list.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VersionManager.getInstance().init(app);
    }

    /**
     * Only the package name is filled in, on both PackageInfo and its ApplicationInfo, and that is
     * enough for the shadow package manager to list the package as installed.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void extensionEnginesAreTheAppsOwnSuffixedPackages() {
        install(app.getPackageName() + ".ext1");
        // An unrelated package is installed to show that it is not counted as an engine.
        install("com.example.other");
        List<String> engines = AppUtils.getMultiEnginePkgs(app);
        assertEquals(1, engines.size());
        assertEquals(app.getPackageName() + ".ext1", engines.get(0));
        assertEquals(0, AppUtils.getEngineIndexOfPkg(app, app.getPackageName()));
        assertEquals(1, AppUtils.getEngineIndexOfPkg(app, app.getPackageName() + ".ext1"));
    }

    @Test
    public void aCloneGoesToTheEngineWithFewestCopies() {
        String ext = app.getPackageName() + ".ext1";
        install(ext);
        // With one copy recorded under uid 1, the count is 1 and the empty extension engine is
        // picked; an app with no copies goes to the app's own package.
        VersionManager.getInstance().addLocalPkg("com.example.chat", 1, false, false);
        assertEquals(1, AppUtils.countPkgInAllEngines("com.example.chat", app));
        assertEquals(ext, AppUtils.pickEnginePkg(app, "com.example.chat", true));
        assertEquals(app.getPackageName(), AppUtils.pickEnginePkg(app, "com.example.new", true));
    }

    @Test
    public void multiPackageIsRecordedPerSpace() {
        // Space 3 gives the name plus ".kxqp3", and isMultiApk accepts that name but not the plain
        // package.
        String fake = AppUtils.addToMultiPkg(app, "com.example.chat", 3);
        assertEquals("com.example.chat.kxqp3", fake);
        assertTrue(AppUtils.isMultiApk(app, fake));
        assertFalse(AppUtils.isMultiApk(app, "com.example.chat"));
        // Recording the name alone does not count as installed; it counts only once the package
        // manager lists it.
        assertFalse("not installed yet", AppUtils.isMultiPkgInstalled(app, fake));
        install(fake);
        assertTrue(AppUtils.isMultiPkgInstalled(app, fake));
    }
}
