package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.ui.BackupActivity;
import com.galtenor.kxqp.ui.BackupAppItemListActivity;
import com.galtenor.kxqp.ui.MoreSettingActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings' backup list shows the clones, and the long-press menu offers a backup for the apps
 * of the server's backup list; a backup of the clone's data, then a restore, brings that data back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backupThenRestoreBringsTheDataBack() throws Exception {
        Activity home = Host.launch("com.tencent.mm,com.example.notes");
        // the home screen asks the app's service for the server's backup list, as a phone runs it
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if ((app.getPackageName() + ".action.check_back_up_app").equals(service.getAction())) {
                Robolectric.buildService(SmtServService.class, service).create().startCommand(0, 1);
            }
        }
        Host.idle();
        // the clone's data, where the engine keeps it
        File data = new File(app.getApplicationInfo().dataDir, "gameplugins/com.tencent.mm/shared_prefs/chats.xml");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "first".getBytes("UTF-8"));

        // the settings' backup list shows the clones
        Host.start(new Intent(app, MoreSettingActivity.class));
        Host.tap(Host.top().getWindow().getDecorView(), "backup_app_item_setting");
        Host.follow();
        assertTrue(Host.top() instanceof BackupAppItemListActivity);
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).containsAll(Arrays.asList("mm", "notes")));
        while (Host.top() != home) Host.back();

        Host.longPressText(home.getWindow().getDecorView(), "mm");
        assertTrue(Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop backup icon"));
        Host.follow();
        assertTrue(Host.top() instanceof BackupActivity);
        Host.tap(Host.top().getWindow().getDecorView(), "buttonBackup");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
        assertEquals("Backup done", ShadowToast.getTextOfLatestToast());
        // the clone's private data is not copied out to shared storage
        File shared = Environment.getExternalStorageDirectory();
        assertTrue(!shared.exists() || Files.walk(shared.toPath()).noneMatch(p -> p.endsWith("chats.xml")));

        Files.write(data.toPath(), "second".getBytes("UTF-8"));
        Host.tap(Host.top().getWindow().getDecorView(), "buttonRecovery");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
        assertEquals("Recovery done", ShadowToast.getTextOfLatestToast());
        assertEquals("first", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }
}
