package com.galtenor.kxqp.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.device.DeviceSearcher;
import com.galtenor.kxqp.device.TcpCharServer;
import com.galtenor.kxqp.device.TcpFileReceiver;
import com.galtenor.kxqp.ui.DataMoveActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data move, both phones played here: the new phone waits for the move, the old phone's search
 * finds it, and the old phone sends its clones' data. The search broadcasts to 255.255.255.255,
 * which a machine with only loopback can't route, so the test stops it and hands on what it finds
 * on a network: the new phone, here at 127.0.0.1 with the ports that its servers took.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMoveTest {

    @Test
    public void deliversACloneToTheNewPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Host.launch("com.example.notes");

        // a fresh install opens as the new phone; the old phone's user taps its tab, which ends that
        // phone's servers (here, one process, the servers that both share), before the new phone opens
        Host.start(new Intent(app, DataMoveActivity.class));
        Activity oldPhone = Host.top();
        Host.tap(oldPhone.getWindow().getDecorView(), "tv_old_device");
        Host.start(new Intent(app, DataMoveActivity.class));
        DeviceSearcher search = ReflectionHelpers.getField(oldPhone, "deviceSearchThread");
        search.stopSearch();
        search.join();
        DeviceSearcher.DeviceInfo newPhone = new DeviceSearcher.DeviceInfo();
        newPhone.setAddress("127.0.0.1");
        newPhone.setModel("new phone");
        newPhone.setPkgList("");
        newPhone.setPort(TcpFileReceiver.getInstance(null).port);
        newPhone.setCharPort(TcpCharServer.getInstance(null).port);
        search.onDevicesFound(new HashSet<>(Collections.singleton(newPhone)));
        Host.idle();
        String name = app.getString(com.galtenor.kxqp.res.R.string.title_name);
        assertTrue(TaskManagerTest.screen(oldPhone).toString(), TaskManagerTest.screen(oldPhone).containsAll(List.of("new phone",
                "Data move title new " + name, "Operation manual old b " + name))); // the page and its manual name this app

        Host.tap(oldPhone.getWindow().getDecorView(), "tv_old_device_handle_button");
        for (int i = 0; i < 10 && (ShadowDialog.getLatestDialog() == null // lead the data in
                || !Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right")); i++) Host.idle();
        List<String> offered = new ArrayList<>();
        Host.walk(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "", offered);
        assertTrue(offered.toString(), offered.contains("  notes"));
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "com.example.notes.apk").toPath()),
                Files.readAllBytes(new File(downloads, "com.example.notes.apk").toPath()));

        // the user unticks notes on the list and taps install: no installer opens for it
        View tick = ShadowDialog.getLatestDialog().findViewById(com.galtenor.kxqp.res.R.id.cb_apk);
        assertTrue(Host.seen(tick));
        tick.performClick();
        assertTrue(Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right"));
        Host.follow();
        for (Intent started : Host.outside) assertNotEquals("application/vnd.android.package-archive", started.getType());

        // notes runs as a multi copy through the extension, which this phone has, and this phone holds no clone of
        // it yet: "not care" on the list adds it to its space through the extension
        Host.install("com.galtenor.kxqp.ext");
        app.getSharedPreferences("ext_app_info", 0).edit().putString("pkg", "com.galtenor.kxqp.ext").commit();
        app.getSharedPreferences("vm_config", 0).edit().putString("custom_multi_pkgs", "com.example.notes").commit();
        VersionManager.getInstance().removeGameByPackage("com.example.notes", 0);
        assertTrue(Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_left"));
        Host.idle();
        assertNotNull(VersionManager.getInstance().getAppItem("com.example.notes", 0));
    }

    @Test
    public void keepsTheReceivedDataInThisPhonesFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.launch(null);
        Host.start(new Intent(app, DataMoveActivity.class)); // a fresh install opens as the new phone
        TcpFileReceiver receiver = TcpFileReceiver.getInstance(null);
        for (int i = 0; i < 100 && !(ReflectionHelpers.getField(receiver, "serverSocket") instanceof ServerSocket
                && ((ServerSocket) ReflectionHelpers.getField(receiver, "serverSocket")).isBound()); i++) Thread.sleep(100);
        // the old phone names the archive by its own path, whose data folder is not this phone's
        byte[] zip = "the old phone's data".getBytes("UTF-8");
        try (Socket socket = new Socket("127.0.0.1", receiver.port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(new File(app.getCacheDir(), "old phone/movedata.zip").getAbsolutePath());
            out.writeLong(zip.length);
            out.write(zip);
        }
        File received = new File(VersionManager.getInstance().getDataDirPath(), "movedata.zip");
        for (int i = 0; i < 100 && received.length() < zip.length; i++) Thread.sleep(100);
        assertArrayEquals(zip, Files.readAllBytes(received.toPath()));
    }
}
