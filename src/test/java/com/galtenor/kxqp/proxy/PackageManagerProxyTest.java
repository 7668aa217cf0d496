/*
 * Checks PackageManagerProxy's per-space app flags and user removal. Flags are kept per uid and
 * package, and updateAppFlag sets the given bits when its last argument is false and clears them
 * when it is true. Removal works on the user ids that follow from the maximum uid saved through
 * PlatSdk.
 */
package com.galtenor.kxqp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.app.PlatSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackageManagerProxyTest {
    @Test
    public void flagsAreSetAndClearedBitByBitAndRemovedSpacesDisappear() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManagerProxy proxy = PackageManagerProxy.getInstance();
        proxy.init(app);

        assertTrue(proxy.updateAppFlag(1, "com.example.chat", 0b101, false));
        assertTrue(proxy.updateAppFlag(1, "com.example.chat", 0b010, false));
        // 0b101 OR 0b010 gives 0b111.
        assertEquals(0b111, proxy.getAppFlag(1, "com.example.chat"));
        proxy.updateAppFlag(1, "com.example.chat", 0b001, true);
        // Clearing 0b001 from 0b111 leaves 0b110.
        assertEquals(0b110, proxy.getAppFlag(1, "com.example.chat"));
        assertEquals("other spaces keep their own flags", 0, proxy.getAppFlag(2, "com.example.chat"));

        // With a maximum uid of 3, the user ids are 0 to 3; removing 2 leaves 0, 1 and 3.
        PlatSdk.saveMaxUid(app, 3);
        assertFalse("the main space can't be removed", proxy.removeUser(0));
        assertTrue(proxy.removeUser(2));
        assertEquals(Arrays.asList(0, 1, 3), proxy.getUserIds());
    }
}
