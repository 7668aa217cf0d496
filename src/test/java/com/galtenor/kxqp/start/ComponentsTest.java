package com.galtenor.kxqp.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every service, receiver and provider that the manifest declares, started or called as the system
 * would: services created and started with each action of their intent-filters (and the actions the
 * app's own code starts them with), bound, then destroyed; receivers handed each action; providers
 * queried and asked for a type under their authority. One case per component, named after it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ComponentsTest {
    private static final String PKG = "com.galtenor.kxqp";
    /** Actions that the app's code sends to components with explicit intents, beside the filters. */
    private static final Map<String, List<String>> CODE_ACTIONS = new TreeMap<>();
    /** Paths under each provider's authority that its code matches. */
    private static final Map<String, List<String>> PROVIDER_PATHS = new TreeMap<>();

    static {
        CODE_ACTIONS.put("com.galtenor.app.SmtServService", Arrays.asList(PKG + ".action.PULL_INFO_ALARM",
                PKG + ".action.check_back_up_app", PKG + ".action.get.hot.packages", PKG + ".action.app_use_time",
                PKG + ".action.add.start.activity", PKG + ".action.remove.stop.activity"));
        CODE_ACTIONS.put("com.galtenor.app.SmtCntService", Arrays.asList(PKG + ".action.smtcnt"));
        CODE_ACTIONS.put("com.galtenor.kxqp.repository.WorkService", Arrays.asList("action.inflate.main.layout"));
        CODE_ACTIONS.put("com.galtenor.kxqp.service.DynamicJarProcessService", Arrays.asList(PKG + ".action_check_new_version"));
        CODE_ACTIONS.put("com.galtenor.kxqp.utils.CKService", Arrays.asList(PKG + ".action.downloadcomp"));
        CODE_ACTIONS.put("com.galtenor.logcat.UploadLogService", Arrays.asList("logcat.reporter.action.check.log.file",
                "logcat.reporter.action.upload.log.file"));
        CODE_ACTIONS.put("com.mibelor.tool.ANRService", Arrays.asList("action.anr.happened", "action.anr.check.file"));
        CODE_ACTIONS.put("com.galtenor.kxqp.receiver.ExtReceiver", Arrays.asList(PKG + ".action.ext.done"));
        CODE_ACTIONS.put("com.galtenor.kxqp.receiver.HomeKeyEventReceiver", Arrays.asList(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        CODE_ACTIONS.put("com.galtenor.kxqp.receiver.ShortCutReceiver", Arrays.asList(PKG + ".action_add_shortcut"));
        CODE_ACTIONS.put("com.galtenor.kxqp.util.ApkDownloadCompleteReceiver", Arrays.asList(
                "android.intent.action.DOWNLOAD_COMPLETE", "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        PROVIDER_PATHS.put("com.galtenor.kxqp.plugininfo.PluginProvider", Arrays.asList("", "plugin/switch", "plugin/time"));
        PROVIDER_PATHS.put("com.galtenor.kxqp.ui.provider.AppListContentProvider", Arrays.asList("", "applist"));
        PROVIDER_PATHS.put("androidx.core.content.FileProvider", Arrays.asList("files/a.txt", "cache/a.apk"));
    }

    @Parameters(name = "{0} {1}")
    public static List<Object[]> components() throws Exception {
        Element app = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("application").item(0);
        List<Object[]> list = new ArrayList<>();
        for (String kind : new String[] {"service", "receiver", "provider"}) {
            NodeList nodes = app.getElementsByTagName(kind);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String name = e.getAttribute("android:name");
                Set<String> actions = new LinkedHashSet<>();
                NodeList filterActions = e.getElementsByTagName("action");
                for (int j = 0; j < filterActions.getLength(); j++) {
                    actions.add(((Element) filterActions.item(j)).getAttribute("android:name"));
                }
                actions.addAll(CODE_ACTIONS.getOrDefault(name, Collections.<String>emptyList()));
                if (kind.equals("provider")) {
                    actions = new LinkedHashSet<>(Arrays.asList(e.getAttribute("android:authorities").split(";")));
                }
                list.add(new Object[] {kind, name, new ArrayList<>(actions)});
            }
        }
        return list;
    }

    private final String kind;
    private final String name;
    private final List<String> actions;
    private final List<String> background = Collections.synchronizedList(new ArrayList<String>());
    private Thread.UncaughtExceptionHandler savedHandler;
    private Application app;

    public ComponentsTest(String kind, String name, List<String> actions) {
        this.kind = kind;
        this.name = name;
        this.actions = actions;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.server(); // the app's servers: the stand-in
        // The channel meta-data that UpdateChecker and LogcatReporter read (GameUtilBuild's values)
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo;
        info.metaData = info.metaData != null ? info.metaData : new Bundle();
        info.metaData.putInt("MainChId", 10141);
        info.metaData.putInt("SubChId", 5);
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> background.add(t.getName() + ": " + android.util.Log.getStackTraceString(e)));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void startsOrAnswersWithoutAnException() throws Exception {
        Class<?> cls = Class.forName(name);
        if (kind.equals("service")) {
            startService(cls.asSubclass(Service.class));
        } else if (kind.equals("receiver")) {
            for (String action : actions.isEmpty() ? Collections.singletonList((String) null) : actions) {
                Intent intent = new Intent(action).setComponent(new ComponentName(app, name));
                cls.asSubclass(BroadcastReceiver.class).getConstructor().newInstance().onReceive(app, intent);
                idle();
            }
        } else {
            ComponentName component = new ComponentName(app, name);
            Robolectric.buildContentProvider(cls.asSubclass(ContentProvider.class))
                    .create(app.getPackageManager().getProviderInfo(component, PackageManager.GET_META_DATA));
            for (String authority : actions) {
                List<String> paths = PROVIDER_PATHS.getOrDefault(name, Collections.singletonList(""));
                for (String path : paths) {
                    Uri uri = Uri.parse("content://" + authority + "/" + path);
                    Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        cursor.close();
                    }
                    app.getContentResolver().getType(uri);
                }
            }
            idle();
        }
        assertTrue(name + " threw on a background thread:\n" + background, background.isEmpty());
    }

    private void startService(Class<? extends Service> cls) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
        int startId = 1;
        for (String action : actions.isEmpty() ? Collections.singletonList((String) null) : actions) {
            controller.withIntent(new Intent(action).setClass(app, cls)).startCommand(0, startId++);
            idle();
        }
        controller.bind();
        if (controller.get() instanceof JobService) {
            ((JobService) controller.get()).onStartJob(jobParameters());
        }
        idle();
        controller.destroy();
        idle();
    }

    /** The system's job parameters for job 1, built through its (hidden) constructor with empty values. */
    private static JobParameters jobParameters() throws Exception {
        Constructor<?> widest = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterTypes().length > widest.getParameterTypes().length) widest = c;
        }
        Object[] args = new Object[widest.getParameterTypes().length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = widest.getParameterTypes()[i];
            args[i] = t == int.class ? (Object) 1 : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : null;
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /** Lets the main looper and the app's worker threads run what the component handed them. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(250);
        }
    }
}
