package com.galtenor.kxqp.plugininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galtenor.app.ProviderHelper;
import com.galtenor.kxqp.service.DynamicJarProcessService;
import com.galtenor.kxqp.start.Host;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time table that the app's plug-ins write per clone, and the "illegal" plug-in's version
 * that decides its foreground rule, as an update from the server (the stand-in's plugins/) records it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginProviderTest {
    private static final Uri TIME = Uri.parse("content://com.galtenor.kxqp.plugin/plugin/time");
    private final Application app = RuntimeEnvironment.getApplication();

    private void insert(String uid, int time) {
        ContentValues values = new ContentValues();
        values.put("pkg", "com.example.notes");
        values.put("uid", uid);
        values.put("time", time);
        values.put("foreground", 0);
        app.getContentResolver().insert(TIME, values);
    }

    /** Sets a column of the clone's row, as a plug-in does (each call its own values, as across processes). */
    private String update(String uid, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        String[] where = {"com.example.notes", uid};
        app.getContentResolver().update(TIME, values, ProviderHelper.PLUGIN_TIME_WHERE, where);
        return ProviderHelper.getAllAppForegroundStatus(app, app.getPackageName(), where[0], uid).toString();
    }

    @Test
    public void timeRowsAreStoredAndReadBackInWholeSeconds() {
        insert("1", 1500);
        insert("2", 0);
        update("2", "time", 2200);
        assertEquals(2, ProviderHelper.getAllTime(app, app.getPackageName()).size());
        assertTrue(ProviderHelper.getAllTime(app, app.getPackageName()).toString().contains("\"uid\":\"2\",\"time\":3"));
    }

    @Test
    public void aPluginUpdateFromTheServerMakesTheNextUpdateForeground() throws Exception {
        Host.launch(null);
        insert("1", 0);
        Robolectric.buildService(DynamicJarProcessService.class).create()
                .withIntent(new Intent(app, DynamicJarProcessService.class)).startCommand(0, 1);
        File jar = new File(app.getApplicationInfo().dataDir, ".platformcache/tmp/illegal/illegal.jar");
        for (int i = 0; i < 100 && !app.getSharedPreferences("platform", 0).contains("current_illegal_version"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(jar.isFile());
        assertEquals("[{\"pkg\":\"com.example.notes\",\"uid\":\"1\",\"foreground\":1}]", update("1", "foreground", 0));
        assertEquals("[{\"pkg\":\"com.example.notes\",\"uid\":\"1\",\"foreground\":0}]", update("1", "foreground", 0));
    }
}
