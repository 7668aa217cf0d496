package com.galtenor.kxqp.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.HelloActivity;
import com.galtenor.kxqp.util.CommonData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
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
    /** What the app started that no activity of its own takes (the system's chooser, other apps), in order. */
    static final List<Intent> outside = new ArrayList<>();

    /** The phone answers a process's memory as a phone does (Robolectric's answers null): @Config(shadows = Host.PhoneMemory.class). */
    @Implements(ActivityManager.class)
    public static class PhoneMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) infos[i] = new Debug.MemoryInfo();
            return infos;
        }
    }

    @Test
    public void start() {
        print(launch(System.getProperty("kxqp.add")));
    }

    /**
     * Starts the app from the launcher; with add set ("PACKAGE[:N],..."), the phone has those apps and
     * the user adds each in turn, N copies at once where N is given.
     */
    public static Activity launch(String add) {
        // The app's singletons outlive an earlier case's Application: the work its IO pool still runs ends first.
        for (int i = 0; i < 60 && Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().startsWith("kxqp-io")
                && java.util.Arrays.stream(e.getValue()).noneMatch(f -> f.getClassName().contains("SynchronousQueue"))); i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        server();
        Application app = RuntimeEnvironment.getApplication();
        stack.clear();
        outside.clear();
        running.clear();
        ShadowStatFs.registerStats("/data", 1 << 20, 1 << 19, 1 << 19); // the phone has free storage
        String[] adds = add == null ? new String[0] : add.split(",");
        for (String a : adds) install(a.split(":")[0]);
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HelloActivity.class));
        if (ShadowDialog.getLatestDialog() != null) tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btn_agree_continue");
        follow();
        tap(top().getWindow().getDecorView(), "bt_explore");
        follow();
        for (int i = 0; i < adds.length; i++) {
            if (i > 0) openAddScreen();
            if (!top().getClass().getSimpleName().equals("AddGameActivity")) break;
            String pkg = adds[i].split(":")[0];
            tapText(top().getWindow().getDecorView(), pkg.substring(pkg.lastIndexOf('.') + 1));
            View dialog = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // "PACKAGE:N" adds N copies at once: the user raises the amount before "add"
            for (int n = 1; adds[i].contains(":") && n < Integer.parseInt(adds[i].split(":")[1]); n++) tap(dialog, "increase");
            tap(dialog, "batch_add_app_add_btn");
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

    /** On the home, the user taps the grid's add tile, which opens the add screen. */
    static void openAddScreen() {
        tapText(top().getWindow().getDecorView(), "Add common");
        follow();
    }

    /** The phone has the app installed: a package with an apk and a launcher activity. */
    static void install(String pkg) {
        try {
            // an apk that a package parser reads: its manifest compiled by aapt, and a classes.dex
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            File manifest = new File(new File(dir, pkg), "AndroidManifest.xml");
            manifest.getParentFile().mkdirs();
            File apk = new File(dir, pkg + ".apk");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionCode=\"1\" android:versionName=\"1.0\"><application/></manifest>").getBytes("UTF-8"));
            new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "-F", apk.getPath()).inheritIO().start().waitFor();
            try (FileSystem zip = FileSystems.newFileSystem(apk.toPath(), (ClassLoader) null)) {
                Files.write(zip.getPath("classes.dex"), new byte[0]);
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
                Activity done = stack.get(i).get();
                try { // the one that started it for a result gets it
                    if (i > 0) shadowOf(stack.get(i - 1).get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
        idle();
    }

    /** Builds, shows and runs the activity that the intent names, or whose filter it matches, as the system does. */
    static void start(Intent intent) {
        try {
            ComponentName target = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (target == null) { // none of the app's: the system's (a chooser) or another app's
                outside.add(intent);
                return;
            }
            String name = target.getClassName();
            ActivityInfo info = null;
            try { // an activity-alias runs its target activity
                info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(target, PackageManager.MATCH_DISABLED_COMPONENTS);
                if (info.targetActivity != null) name = info.targetActivity;
            } catch (PackageManager.NameNotFoundException undeclared) {
                // started by its class
            }
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // a singleTask activity in the task comes to the front: the ones above it end, and it gets the intent
            if (info != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.get(i).get().getClass() != cls || stack.get(i).get().isFinishing()) continue;
                    while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                    stack.get(i).restart().newIntent(intent).resume();
                    idle();
                    return;
                }
            }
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

    /** Taps the view with the given id name, as the user does, when a user can see it; true when tapped. */
    static boolean tap(View root, String idName) {
        Application app = RuntimeEnvironment.getApplication();
        View v = root == null ? null : root.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (v == null || !seen(v)) return false;
        v.performClick();
        idle();
        return true;
    }

    /**
     * On the login screen on top the user signs up with a phone number: the phone has an IMEI that
     * the user lets the app read, and the code typed is the one the SMS brings (the app keeps it).
     */
    static void signUp(String phone, String password) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        type("et_input_account", phone);
        ((CheckBox) view("check_box_protocol")).setChecked(true);
        tap(top().getWindow().getDecorView(), "btn_next_step");
        tap(top().getWindow().getDecorView(), "tv_get_indentify_code");
        type("et_set_password", password);
        type("et_input_identify_code", app.getSharedPreferences("MSG_INDENTIFY_CODE", 0).getString("MSG_CODE_" + phone, ""));
        tap(top().getWindow().getDecorView(), "tv_register");
    }

    /** The user types the text into the field with the given id name on the screen on top. */
    static void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    static View view(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        return top().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    /** A user sees the view: it is shown, and laid out more than 0 px wide and high. */
    static boolean seen(View v) {
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** Taps the entry that shows the given text, where a user can see it, as the user does; true when tapped. */
    static boolean tapText(View v, String text) {
        if (v instanceof TextView && seen(v) && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    p.performClick();
                    idle();
                    return true;
                }
                if (p.getParent() instanceof AdapterView) { // an item of a list or grid
                    AdapterView<?> list = (AdapterView<?>) p.getParent();
                    int position = list.getPositionForView(p);
                    list.performItemClick(p, position, list.getItemIdAtPosition(position));
                    idle();
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Holds a finger on the entry that shows the given text, as the user does; true when pressed. */
    static boolean longPressText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isLongClickable() || p.hasOnLongClickListeners()) {
                    p.performLongClick();
                    idle();
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (longPressText(((ViewGroup) v).getChildAt(i), text)) return true;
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

    /** The lines that print shows for the view, unindented. */
    static List<String> screen(View root) {
        List<String> lines = new ArrayList<>();
        walk(root, "", lines);
        return lines;
    }

    /** The texts the screen shows; a grid's or list's items are listed under it, one a line. */
    static void walk(View v, String indent, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) lines.add(indent + ((TextView) v).getText());
        if (v instanceof AdapterView) lines.add(indent + "grid " + v.getClass().getSimpleName() + ": " + ((AdapterView<?>) v).getCount() + " apps");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), v instanceof AdapterView ? indent + "  " : indent, lines);
    }
}
