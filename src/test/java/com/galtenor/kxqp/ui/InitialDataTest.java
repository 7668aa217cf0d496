/*
 * Checks that apps registered in different spaces are read back only for their own space. Each
 * package is installed in the shadow package manager and added to the version manager under uid 0
 * or uid 2, and then getAppList is asked for each uid in turn.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InitialDataTest {

    @Test
    public void appsEnteredInASpaceAreReadBackForItsGrid() {
        Context context = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // sourceDir is filled in so that each installed entry carries an apk path, alongside
            // its package name.
            info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        VersionManager versionManager = VersionManager.getInstance();
        // The version manager is a singleton, so init and the adds below act on the instance whose
        // packages getAppList returns.
        versionManager.init(context);
        versionManager.addLocalPkg("com.example.one", 0, false, false);
        versionManager.addLocalPkg("com.example.two", 2, false, false);

        List<String> first = new ArrayList<>();
        // Asks for uid 0. The first argument is -1 in both calls.
        for (GaltenorAppInfo app : InitialData.getInstance(context).getAppList(-1, 0)) {
            first.add(app.getAppPackageName());
        }
        List<String> second = new ArrayList<>();
        for (GaltenorAppInfo app : InitialData.getInstance(context).getAppList(-1, 2)) {
            // The uid is appended to each name, so the check also proves that the entry carries
            // uid 2 and not only the right package.
            second.add(app.getAppPackageName() + "@" + app.getUid());
        }
        assertEquals("[com.example.one]", first.toString());
        assertEquals("[com.example.two@2]", second.toString());
    }
}
