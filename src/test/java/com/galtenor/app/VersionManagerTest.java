package com.galtenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FileCopyUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VersionManagerTest {
    private Application app;
    private VersionManager vm;
    private HttpServer server;
    private volatile int status = 200;
    private volatile String body = "";
    private String savedHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        vm = VersionManager.getInstance();
        vm.init(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        savedHost = CommonData.ServerHost2Url;
        CommonData.ServerHost2Url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        CommonData.ServerHost2Url = savedHost;
        server.stop(0);
    }

    @Test
    public void addedAppCarriesTheDefaultIconPathAndAReAddKeepsACustomOne() {
        vm.addLocalPkg("com.example.chat", 1, false, false);
        assertEquals(vm.getHiddenResDir() + "game_res/3rd/icon/com.example.chat.png", vm.getAppItem("com.example.chat", 1).iconPath);
        HashMap<String, String> custom = new HashMap<>();
        custom.put("ppath", "/sdcard/custom.png");
        vm.editAppListFileByType(null, "com.example.chat", custom, 1, false);
        vm.addLocalPkgToCfg("com.example.chat", 1, false);
        assertEquals("/sdcard/custom.png", vm.getAppItem("com.example.chat", 1).iconPath);
    }

    @Test
    public void editedValuesMergeIntoTheEntry() {
        HashMap<String, String> values = new HashMap<>();
        values.put("update", "1");
        vm.editAppListFileByType("7", "com.example.game", values, 0, false);
        assertTrue(vm.needUpdate("com.example.game", -1, 0, 0));
        assertFalse("the 64-bit list is separate", vm.needUpdateForAbi("com.example.game", -1, 0, 0, true));

        vm.update("com.example.game", 0);
        assertFalse(vm.needUpdate("com.example.game", -1, 0, 0));
        assertEquals("7", vm.getAppItem("com.example.game", 0).id);
    }

    @Test
    public void serverListsSwitchAppsAndAFailedQueryKeepsThem() {
        body = "{\"code\":1,\"data\":{\"custom_multi_pkgs\":[\"com.example.chat_1\",\"com.example.pay_1\"],"
                + "\"pkgname\":\"com.example.ext\",\"vc\":\"2\",\"vn\":\"1.1\",\"size\":\"2048\",\"durl\":\"http://h/ext.apk\",\"md5\":\"ab\",\"switch\":1}}";
        assertTrue(vm.queryMultiApp(3000, 3000));
        assertTrue(vm.isCustomMulti(app, "com.example.chat", 1));
        assertFalse(vm.isCustomMulti(app, "com.example.chat", 2));
        assertEquals(2, vm.getMultiUserCount(app, 1));
        assertEquals("http://h/ext.apk", PrefsHelper.getString(app, "ext_app_info", "path", ""));
        body = "{\"code\":1,\"data\":{\"identifyPkgNames\":\"com.example.chat\",\"fakeDevicePkgNames\":\"com.example.game\"}}";
        vm.queryMultiIdentifyApp(3000, 3000);
        assertTrue(vm.isFakeDeviceApp(app, "com.example.game") && vm.isAntiBanSupported(app, "com.example.game"));
        assertFalse(vm.isAntiBanSupported(app, "com.example.chat"));

        status = 500;
        assertFalse(vm.queryMultiApp(3000, 3000));
        vm.queryMultiIdentifyApp(3000, 3000);
        assertTrue("the last good answer stays", vm.isCustomMulti(app, "com.example.chat", 1));
        assertEquals("http://h/ext.apk", PrefsHelper.getString(app, "ext_app_info", "path", ""));
        assertTrue(vm.isIdentifyApp(app, "com.example.chat") && vm.isFakeDeviceApp(app, "com.example.game"));
    }

    @Test
    public void anUpdateOfAnInnerAppWritesTheOtherCopyAndKeepsTheCleanOne() throws Exception {
        File first = new File(Arm64Utils.getInnerApkPath1(app, "com.tencent.mm"));
        assertTrue(first.getParentFile().mkdirs() && first.createNewFile()); // the copy's folder holds only its apk
        assertEquals(Arm64Utils.getInnerApkPath2(app, "com.tencent.mm"), Arm64Utils.getUseDataDir(app, "com.tencent.mm"));
        assertTrue(first.exists());
    }

    @Test
    public void aSplitAppsApksCopyIntoTheNamedFolderAndBesideANamedApk() throws Exception {
        File sd = new File(app.getCacheDir(), "sd/com.example.notes");
        assertTrue(sd.mkdirs() && new File(sd, "base.apk").createNewFile() && new File(sd, "split_a.apk").createNewFile());
        String folder = Arm64Utils.getInnerPackagePath(app, "com.example.notes") + "-2"; // a copy's folder, not made yet
        assertTrue(FileCopyUtil.copyFile(app, sd.getAbsolutePath(), folder, true));
        assertTrue(new File(folder, "split_a.apk").exists());
        String apk = Arm64Utils.getInnerApkPath1(app, "com.example.notes"); // .../com.example.notes-1/base.apk
        assertTrue(FileCopyUtil.copyFile(app, sd.getAbsolutePath(), apk, true));
        assertTrue(new File(new File(apk).getParentFile(), "split_a.apk").exists());
    }

    @Test
    public void aForcedCopyOfTheExtensionIntoItsKeptFolderLeavesTheOtherCopies() throws Exception {
        File installed = new File(app.getCacheDir(), "app/com.galtenor.kxqp.ext/base.apk");
        assertTrue(installed.getParentFile().mkdirs() && installed.createNewFile()); // no native code: not 64-bit
        PackageInfo info = new PackageInfo();
        info.packageName = "com.galtenor.kxqp.ext";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = installed.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        GameUtil.getInstance().setContext(app);
        File other = new File(Arm64Utils.getInnerApkPath1(app, "com.example.notes"));
        File kept = new File(Arm64Utils.getInnerPackagePath(app, "com.galtenor.kxqp.ext") + "-1");
        assertTrue(other.getParentFile().mkdirs() && other.createNewFile() && kept.mkdirs() && new File(kept, "base.apk").createNewFile());
        Arm64Utils.setLastInnerApkPath(app, "com.galtenor.kxqp.ext", kept.getAbsolutePath()); // the multi app's copy is kept as its folder

        assertEquals(kept.getAbsolutePath(), FileCopyUtil.copyApkToData(app, "com.galtenor.kxqp.ext", true));
        assertTrue(new File(kept, "base.apk").exists() && other.exists());
    }
}
