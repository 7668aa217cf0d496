/*
 * Seeds the "ext_app_info" prefs with a count of 4 and a package name, binds MultiSyncService and
 * calls runCall through IMultiSyncComp with a "sync" bundle for a package and uid 1. The answer
 * must carry the seeded count as "max_count", the seeded package as "multi_pkg_name" and a false
 * "login_status". A null call gives a null answer.
 */
package com.galtenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.galtenor.kxqp.common.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultiSyncServiceTest {
    @Test
    public void extensionEngineGetsTheMainAppsStateThroughTheBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.putInt(app, "ext_app_info", "cnt", 4);
        PrefsHelper.putString(app, "ext_app_info", "pkg", "com.example.ext");

        // The service is created before onBind is called, as the system would do, so its setup has
        // run before the binder is used.
        MultiSyncService service = Robolectric.buildService(MultiSyncService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MultiSyncService.class));
        // For a binder from the same process, asInterface returns the local stub, so runCall runs
        // directly in the service without parceling.
        IMultiSyncComp comp = IMultiSyncComp.Stub.asInterface(binder);

        // The request bundle names the method and passes the package and uid as plain keys.
        Bundle call = new Bundle();
        call.putString("method", "sync");
        call.putString("pkg", "com.example.chat");
        call.putInt("uid", 1);
        Bundle answer = comp.runCall(call);

        assertEquals(4, answer.getInt("max_count"));
        assertEquals("com.example.ext", answer.getString("multi_pkg_name"));
        assertFalse(answer.getBoolean("login_status"));
        assertNull("no call, no answer", comp.runCall(null));
    }
}
