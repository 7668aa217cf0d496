package com.galtenor.kxqp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.HelloActivity;
import com.galtenor.kxqp.util.CommonData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part, played by Robolectric: starts the app as the launcher does, taps where the user
 * would (the privacy dialog's "agree", the guide's "explore"; on the add screen that the first start
 * opens, the app to add, or back), follows each activity that the app itself starts, and prints
 * what the screen on top shows. Start it with: mvn -B -q test -Dtest=Host [-Dkxqp.add=PACKAGE]
 * [-Dkxqp.server=127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /** The task's activities, the one on top last, as the system keeps them. */
    static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() {
        print(launch(System.getProperty("kxqp.add")));
    }

    /** Starts the app from the launcher; with add set, the phone has that app and the user adds it. */
    public static Activity launch(String add) {
        server();
        Application app = RuntimeEnvironment.getApplication();
        stack.clear();
        running.clear();
        ShadowStatFs.registerStats("/data", 1 << 20, 1 << 19, 1 << 19); // the phone has free storage
        if (add != null) install(add);
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HelloActivity.class));
        if (ShadowDialog.getLatestDialog() != null) tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btn_agree_continue");
        follow();
        tap(top().getWindow().getDecorView(), "bt_explore");
        follow();
        if (add != null && top().getClass().getSimpleName().equals("AddGameActivity")) {
            tapText(top().getWindow().getDecorView(), add.substring(add.lastIndexOf('.') + 1));
            if (ShadowDialog.getLatestDialog() != null) tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "batch_add_app_add_btn");
            follow();
        }
        if (top().getClass().getSimpleName().equals("AddGameActivity")) back();
        return top();
    }

    /**
     * Runs the app's servers' stand-in (StandInServer) and points the app at it, from one setting:
     * kxqp.server, host:port, by default the stand-in on a free port of 127.0.0.1. The host fields
     * of CommonData and every URL built from them or named there take that address (its own rebuild,
     * requestUrl(), would switch the hosts back); any other host that the code names reaches it
     * through the phone's network: plain http through it as the proxy, https as plain http.
     * Its address, "http://host:port/".
     */
    public static String server() {
        try {
            String address = System.getProperty("kxqp.server", "127.0.0.1:0");
            int port = StandInServer.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
            address = address.substring(0, address.indexOf(':') + 1) + port;
            for (Field f : CommonData.class.getDeclaredFields()) {
                if (f.getType() != String.class || !Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                String value = (String) f.get(null);
                if (value == null) continue;
                if (value.matches("https?://.*")) f.set(null, "http://" + address + value.replaceFirst("https?://[^/?]*", ""));
                else if (value.matches("[\\w.-]+\\.[a-z]+/")) f.set(null, address + "/");
            }
            System.setProperty("http.proxyHost", address.substring(0, address.indexOf(':')));
            System.setProperty("http.proxyPort", String.valueOf(port));
            try {
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws java.io.IOException {
                        return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                    }
                });
            } catch (Error setBefore) {
                // one factory a JVM: set by an earlier start
            }
            return "http://" + address + "/";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone has the app installed: a package with an apk and a launcher activity. */
    static void install(String pkg) {
        try {
            File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.closeEntry();
            }
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionName = "1.0";
            info.versionCode = 1;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.name = pkg.substring(pkg.lastIndexOf('.') + 1);
            info.applicationInfo.nonLocalizedLabel = info.applicationInfo.name;
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
            info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            pm.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Starts each activity that the app asked for, and ends the ones that finished. */
    static void follow() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) start(intent);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
        idle();
    }

    /** Builds, shows and runs the activity that the intent names, as the system does. */
    static void start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            c.setup();
            if (stack.size() > 1 && !stack.get(stack.size() - 2).get().isFinishing()) stack.get(stack.size() - 2).stop();
            idle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the services that the app started whose class is named, as the system does: one instance
     * a service, created at its first start, then onStartCommand with each intent in order; what
     * they start in turn runs too. Started intents of other services are passed over.
     */
    static void services(String... names) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> wanted = java.util.Arrays.asList(names);
        for (int round = 0; round < 10; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName c = intent.getComponent();
                if (c == null) {
                    android.content.pm.ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
                    c = r == null ? null : new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
                }
                if (c == null || !wanted.contains(c.getClassName())) continue;
                try {
                    android.app.Service s = running.get(c.getClassName());
                    if (s == null) {
                        s = Robolectric.buildService(Class.forName(c.getClassName()).asSubclass(android.app.Service.class), intent).create().get();
                        running.put(c.getClassName(), s);
                    }
                    s.onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            idle();
        }
    }

    static final java.util.Map<String, android.app.Service> running = new java.util.HashMap<>();
    private static int startId;

    /** The user presses back. */
    static void back() {
        top().onBackPressed();
        idle();
        follow();
    }

    /** Taps the view with the given id name, as the user does, when it is shown; true when tapped. */
    static boolean tap(View root, String idName) {
        Application app = RuntimeEnvironment.getApplication();
        View v = root == null ? null : root.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (v == null || !v.isShown()) return false;
        v.performClick();
        idle();
        return true;
    }

    /** Taps the entry that shows the given text, as the user does; true when tapped. */
    static boolean tapText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    p.performClick();
                    idle();
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Time passes: the main looper runs what is due and the app's worker threads get to post back. */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(Activity top) {
        System.out.println("on top: " + top.getClass().getName());
        List<String> lines = new ArrayList<>();
        walk(top.getWindow().getDecorView(), "  ", lines);
        for (String line : lines) System.out.println(line);
    }

    /** The texts the screen shows; a grid's or list's items are listed under it, one a line. */
    static void walk(View v, String indent, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) lines.add(indent + ((TextView) v).getText());
        if (v instanceof AdapterView) lines.add(indent + "grid " + v.getClass().getSimpleName() + ": " + ((AdapterView<?>) v).getCount() + " apps");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), v instanceof AdapterView ? indent + "  " : indent, lines);
    }
}
