/*
 * Checks that checkSpaceAndFile parses the stored multi-user package list, made of package_uid
 * entries separated by semicolons. Each entry is registered with its uid, and the stored max uid
 * is raised to the largest uid seen.
 */
package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainPresenterTest {

    @Test
    public void multiUserPackagesAreRegisteredInTheirSpaces() {
        Context context = RuntimeEnvironment.getApplication();
        // The max uid starts at 2, below the parsed uids 3 and 7, so a final value of 7 shows that
        // it was raised.
        PlatSdk.saveMaxUid(context, 2);
        PrefsHelper.putString(context, "ext_app_info", "multi_user_pkgs",
                "com.a.one_3;com.b.two_x;_5;com.c.three_7");

        // The entries with an empty package name or a non-numeric suffix still have to be passed
        // over without stopping the parse, since com.c.three_7 comes after them.
        new MainPresenter(null, context).checkSpaceAndFile(false);

        VersionManager versionManager = VersionManager.getInstance();
        assertTrue(versionManager.existsInAppList("com.a.one", -1, 0, 3));
        assertTrue(versionManager.existsInAppList("com.c.three", -1, 0, 7));
        // A suffix that is no number gives uid 0, which is never registered.
        assertFalse(versionManager.existsInAppList("com.b.two", -1, 0, 0));
        assertEquals(7, PlatSdk.loadMaxUid(context));
    }
}
