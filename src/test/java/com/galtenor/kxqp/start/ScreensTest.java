package com.galtenor.kxqp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every activity that the manifest declares, started as the system would, with the extras that the
 * app's own callers give it: its layouts inflate and its code finds the views it looks up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        List<Object[]> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String name = ((Element) nodes.item(i)).getAttribute("android:name");
            // the second copy of the photo selector is left out of the build (README)
            if (!name.contains(".photo_selector_tmp.")) list.add(new Object[] {name});
        }
        return list;
    }

    private final String name;
    private Set<Thread> before;

    public ScreensTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // each screen starts in a fresh process, as on a device: the app list singletons take this test's application
        for (Class<?> c : new Class<?>[] {InitialData.class, AppRepository.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                    c.getMethod("getInstance", Context.class).invoke(null, RuntimeEnvironment.getApplication());
                }
            }
        }
        Host.server(); // the app's servers: the stand-in
        before = Thread.getAllStackTraces().keySet();
    }

    /** The screen's background work ends within its case, as its process's would, and posts back to its own main thread. */
    @After
    public void tearDown() throws Exception {
        for (int i = 0; i < 100; i++) {
            int active = 0;
            for (String pool : new String[] {"IO", "COMPUTATION"}) {
                Field f = ThreadPoolManager.class.getDeclaredField(pool);
                f.setAccessible(true);
                active += ((ThreadPoolExecutor) f.get(null)).getActiveCount();
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) { // and the screen's own threads (AddPrivGameActivity's load)
                if (!before.contains(t) && t.getState() == Thread.State.RUNNABLE) active++;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (active == 0) break;
            Thread.sleep(100);
        }
    }

    @Test
    public void inflatesItsLayouts() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        if (name.endsWith(".BackupActivity")) {
            // BackupAppItemListActivity and the grid's pop-up open it for an added app: the user adds one first
            Host.launch("com.example.notes");
            GaltenorAppInfo info = InitialData.getInstance(RuntimeEnvironment.getApplication()).getAppList(-1, 0).get(0);
            intent.putExtra("PackageName", info.getAppPackageName()).putExtra("Uid", info.getUid()).putExtra("AppName", info.getAppName());
        }
        if (name.endsWith(".TransparentCompatActivity")) {
            // OuterGridView opens it for an app on the grid, with the icon's place on the screen
            Bundle data = new Bundle();
            data.putIntArray("position", new int[2]);
            data.putString("packageName", "com.example.notes");
            data.putString("game_type", "0");
            intent.putExtra("data", data);
        }
        if (name.endsWith(".ChangePhoneNumActivity")) {
            // UserInfoEditActivity opens it for a user whose phone number is stored
            SpAesUtil.getInstance().putString2(RuntimeEnvironment.getApplication().getSharedPreferences(CommonData.USER_INFO, 0),
                    CommonData.USER_PHONENUMBER, "13800138000");
        }
        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
