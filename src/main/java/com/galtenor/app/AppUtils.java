package com.galtenor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.AboutActivity;
import com.galtenor.kxqp.config.AppConstants;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's helpers for the apps of its virtual space: what is installed and where, the copies of
 * an app in the extension engines ("multi engine" packages, the app's own package name plus a
 * suffix), icons and badges, and the app-wide switches kept in preferences.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    static final String EXT_FILE = "ext_app_info";
    static final String SWITCH_FILE = "global_config_from_server";
    static final String STATE_FILE = "app_utils";
    /** Share targets, by the index a share screen is opened with. */
    private static final String[] SHARE_PKGS = {"com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo"};
    private static final String[] GMS_DEPENDENT = {"com.google.android.youtube", "com.google.android.gm", "com.android.chrome"};

    /** Apps whose login SDK is put into a space beside a clone that signs in through them. */
    public static final String[] loginSdkPkgsAll = {"com.tencent.mm", "com.tencent.mobileqq", "com.eg.android.AlipayGphone", "com.taobao.taobao"};

    private static final String LAUNCHER_ACTIVITY = "com.galtenor.kxqp.ui.HelloActivity";
    private static AppUtils instance;
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static volatile boolean ptLoaded;
    private static volatile boolean proxyInited;
    private static volatile boolean addPageShowing;
    private static volatile boolean swipeOn;
    private static volatile int jniLevel;
    private static final List<String> installing = new ArrayList<>();
    private static final List<String> permissionPending = new ArrayList<>();

    protected Context context;

    protected AppUtils() {
    }

    public static synchronized AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    public void init(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    // ------------------------------------------------------------------ state flags

    public static boolean isPtLoaded() {
        return ptLoaded;
    }

    public static void setPtLoaded(boolean loaded) {
        ptLoaded = loaded;
    }

    public static boolean isProxyInited() {
        return proxyInited;
    }

    public static void setProxyInited(boolean inited) {
        proxyInited = inited;
    }

    public static boolean isProxyInitialized() {
        return proxyInited;
    }

    public static void setProxyInitialized(boolean inited) {
        proxyInited = inited;
    }

    public static boolean isPlatformReady() {
        return ptLoaded && proxyInited;
    }

    public static boolean isReady() {
        return isPlatformReady();
    }

    public static void setAddPageShowing(boolean showing) {
        addPageShowing = showing;
    }

    public static boolean isSwipeOn() {
        return swipeOn;
    }

    public static void setSwipeOn(boolean on) {
        swipeOn = on;
    }

    public static void initJni(int level) {
        jniLevel = level;
    }

    public static boolean isPlat35Supported() {
        return Math.max(jniLevel, Build.VERSION.SDK_INT) >= 21;
    }

    public static boolean isArm64Ready() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static synchronized boolean isInstalling(String pkg) {
        return installing.contains(pkg);
    }

    public static synchronized void setInstalling(String pkg, boolean on) {
        installing.remove(pkg);
        if (on) {
            installing.add(pkg);
        }
    }

    public static synchronized boolean isPermissionPending(String pkg) {
        return permissionPending.contains(pkg);
    }

    public static boolean isNeverRemind(String key) {
        return neverRemind.contains(key);
    }

    private static final List<String> neverRemind = new ArrayList<>();

    public static synchronized void setNeverRemind(String key, boolean never) {
        neverRemind.remove(key);
        if (never) {
            neverRemind.add(key);
        }
    }

    // ------------------------------------------------------------------ device

    /** A device that runs 64-bit apps only (no 32-bit ABI): clones need the 64-bit engine. */
    public static boolean isCompatDevice(Context context) {
        return Build.SUPPORTED_32_BIT_ABIS.length == 0;
    }

    public static boolean isNonCompatDevice(Context context) {
        return !isCompatDevice(context);
    }

    public static boolean isDeviceTypeA(Context context) {
        return PhoneInfoUser.isHuaweiPhone();
    }

    public static boolean isDeviceTypeY(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isDeviceTypeZ(Context context) {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Android 11 and later, where package visibility and storage are scoped. */
    public static boolean isFeatureF(Context context) {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isVirtualMode(Context context) {
        return PlatSdk.getInstance().isSupported();
    }

    public static long readTotalMemMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem / (1024 * 1024);
    }

    public String getMemInfo() {
        return PhoneInfoUser.getMemoryInfo(false);
    }

    public static long getUsableSpace(File dir) {
        return dir == null ? 0 : dir.getUsableSpace();
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int calcDayDiff(String from, String to) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            long diff = f.parse(to).getTime() - f.parse(from).getTime();
            return (int) (diff / (24L * 3600 * 1000));
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ packages and apks

    protected static PackageInfo packageInfo(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        return packageInfo(context, pkg) != null;
    }

    public static boolean isInstalled(Context context, String pkg) {
        return isAppInstalled(context, pkg);
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        return isAppInstalled(context, pkg);
    }

    public static int getInstalledVersionCode(Context context, String pkg) {
        PackageInfo info = packageInfo(context, pkg);
        return info == null ? 0 : info.versionCode;
    }

    public static int getVersionCode(Context context, String pkg) {
        return getInstalledVersionCode(context, pkg);
    }

    /** The version of a plug-in jar ("wx", "illegal") that its update recorded, "0" when none is. */
    public String getCurrentVersion(String key) {
        return context == null ? "0" : context.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS)
                .getString("current_" + key + "_version", "0");
    }

    /** The version code of an apk file, 0 when it can't be read. */
    public static int getApkVersionCode(Context context, String apkPath) {
        if (apkPath == null) {
            return 0;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? 0 : info.versionCode;
    }

    /** The app's own version code; fromApk reads its installed apk file. */
    public static int getApkVersionCode(Context context, boolean fromApk) {
        return fromApk ? getApkVersionCode(context, context.getPackageCodePath())
                : DualaidApkInfoUser.getApkVersion(context);
    }

    public static String getApkPackageName(Context context, String apkPath) {
        PackageInfo info = apkPath == null ? null : context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    private static ApplicationInfo archiveAppInfo(Context context, String apkPath) {
        PackageInfo info = apkPath == null ? null : context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo;
    }

    public static String getApkLabel(Context context, String apkPath) {
        ApplicationInfo ai = archiveAppInfo(context, apkPath);
        return ai == null ? null : String.valueOf(ai.loadLabel(context.getPackageManager()));
    }

    public static Drawable getApkIcon(Context context, String apkPath) {
        ApplicationInfo ai = archiveAppInfo(context, apkPath);
        return ai == null ? null : ai.loadIcon(context.getPackageManager());
    }

    public static String getAppLabel(Context context, String pkg) {
        PackageInfo info = packageInfo(context, pkg);
        return info == null ? pkg : String.valueOf(info.applicationInfo.loadLabel(context.getPackageManager()));
    }

    public static Bitmap getAppIconBitmap(Context context, String pkg) {
        Bitmap cached = bitmapCache.get(pkg);
        if (cached != null) {
            return cached;
        }
        PackageInfo info = packageInfo(context, pkg);
        if (info == null) {
            return null;
        }
        Bitmap bitmap = drawableToBitmap(info.applicationInfo.loadIcon(context.getPackageManager()));
        if (bitmap != null) {
            bitmapCache.put(pkg, bitmap);
        }
        return bitmap;
    }

    /** The apk file of an installed package, or null. */
    public static String resolveInstalledApk(Context context, String pkg) {
        PackageInfo info = packageInfo(context, pkg);
        return info == null ? null : info.applicationInfo.sourceDir;
    }

    public static String getInstalledApkPath(Context context, String pkg) {
        return resolveInstalledApk(context, pkg);
    }

    public String getInstalledApkPath(String pkg) {
        return resolveInstalledApk(context, pkg);
    }

    /** "internal", "external" or "" for a package that is not installed. */
    public static String getPackageLocation(Context context, String pkg) {
        PackageInfo info = packageInfo(context, pkg);
        if (info == null) {
            return "";
        }
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? "external" : "internal";
    }

    /** Where the app keeps its own copy of a package's apk. */
    public String getApkPath(String pkg) {
        return VersionManager.getInstance().getJarPath(pkg);
    }

    public String getApkPath(Context context, String pkg) {
        setContext(context);
        VersionManager.getInstance().setContext(context);
        return getApkPath(pkg);
    }

    public static String getInnerApkPath(Context context, String pkg) {
        return context.getFilesDir().getAbsolutePath() + "/game_res/3rd/inner/" + pkg + ".apk";
    }

    public static String getHiddenDataDir(Context context) {
        return context.getFilesDir().getParent() + "/.hidden/";
    }

    public static String getDataRootDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getResourceRoot(Context context) {
        return getDataRootDir(context) + "game_res/3rd/res/";
    }

    /** Copies the installed apk of pkg to dest; true when the copy is there. */
    public boolean copyInstalledApk(String pkg, String dest) {
        String src = resolveInstalledApk(context, pkg);
        if (src == null || dest == null) {
            return false;
        }
        copyFile(new File(src), new File(dest));
        return new File(dest).length() == new File(src).length();
    }

    public boolean copyInstalledApk(String pkg) {
        return copyInstalledApk(pkg, getApkPath(pkg));
    }

    public void copyFile(File src, File dest) {
        if (src == null || dest == null || !src.isFile()) {
            return;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "copyFile: " + src + " -> " + dest + ", " + e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void copyFile(File src, String dest) {
        copyFile(src, new File(dest));
    }

    /** Copies a directory tree; with deleteSrc the source is removed after. */
    public void copyDir(String src, String dest, boolean deleteSrc) {
        File from = new File(src);
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        new File(dest).mkdirs();
        for (File f : files) {
            File to = new File(dest, f.getName());
            if (f.isDirectory()) {
                copyDir(f.getPath(), to.getPath(), deleteSrc);
            } else {
                copyFile(f, to);
            }
            if (deleteSrc) {
                f.delete();
            }
        }
        if (deleteSrc) {
            from.delete();
        }
    }

    public String getFileMd5(String path) {
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static boolean hasActivityForIntent(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    // ------------------------------------------------------------------ extension engines and multi packages

    /** The installed extension engines: packages named after this app plus a suffix. */
    public static ArrayList<String> getMultiEnginePkgs(Context context) {
        return getMultiEnginePkgs(context, false);
    }

    public static ArrayList<String> getMultiEnginePkgs(Context context, boolean withHost) {
        ArrayList<String> pkgs = new ArrayList<>();
        if (context == null) {
            return pkgs;
        }
        String prefix = context.getPackageName() + ".";
        if (withHost) {
            pkgs.add(context.getPackageName());
        }
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.startsWith(prefix)) {
                pkgs.add(info.packageName);
            }
        }
        return pkgs;
    }

    /** The engines by position: 0 the app itself when withHost, then each extension engine. */
    public static SparseArray<String> getMultiEngineSparse(Context context, boolean withHost) {
        SparseArray<String> sparse = new SparseArray<>();
        List<String> pkgs = getMultiEnginePkgs(context, false);
        if (withHost) {
            sparse.put(0, context.getPackageName());
        }
        for (int i = 0; i < pkgs.size(); i++) {
            sparse.put(i + 1, pkgs.get(i));
        }
        return sparse;
    }

    public static int getEngineIndexOfPkg(Context context, String enginePkg) {
        SparseArray<String> sparse = getMultiEngineSparse(context, true);
        for (int i = 0; i < sparse.size(); i++) {
            if (TextUtils.equals(sparse.valueAt(i), enginePkg)) {
                return sparse.keyAt(i);
            }
        }
        return -1;
    }

    public static boolean isMultiEngineOn(Context context) {
        return !getMultiEnginePkgs(context).isEmpty();
    }

    /** How many spaces of the engine hold pkg (the host engine's are in the app lists). */
    public static int countPkgInEngine(Context context, String enginePkg, String pkg) {
        if (!TextUtils.equals(enginePkg, context.getPackageName())) {
            return PrefsHelper.getInt(context, EXT_FILE, "count_" + enginePkg + "_" + pkg, 0);
        }
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        int count = 0;
        for (AppItem item : vm.getAppList(true)) {
            if (TextUtils.equals(item.getPkgName(), pkg)) {
                count++;
            }
        }
        return count;
    }

    public static int countPkgInAllEngines(String pkg, Context context) {
        int count = 0;
        for (String engine : getMultiEnginePkgs(context, true)) {
            count += countPkgInEngine(context, engine, pkg);
        }
        return count;
    }

    public static int getTotalCurrentCountInEngines(Context context) {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        int count = vm.getAppList(true).size();
        for (String engine : getMultiEnginePkgs(context)) {
            count += PrefsHelper.getInt(context, EXT_FILE, "total_" + engine, 0);
        }
        return count;
    }

    /** How many clones one engine takes. */
    public static int getCapacity(Context context) {
        return PrefsHelper.getInt(context, SWITCH_FILE, "engine_capacity", 100);
    }

    public static int getTotalCapacity(Context context, boolean withExtensions) {
        return getCapacity(context) * (withExtensions ? getMultiEnginePkgs(context, true).size() : 1);
    }

    public static int getTotalCountLimit(Context context) {
        return PrefsHelper.getInt(context, SWITCH_FILE, "total_count_limit", getTotalCapacity(context, true));
    }

    public static int getHintLimit(Context context) {
        return PrefsHelper.getInt(context, SWITCH_FILE, "hint_limit", 3);
    }

    /** The engine with the fewest clones of pkg; the app itself when there is no extension. */
    public static String pickEnginePkg(Context context, String pkg, boolean withHost) {
        String best = context.getPackageName();
        int bestCount = withHost ? countPkgInEngine(context, best, pkg) : Integer.MAX_VALUE;
        for (String engine : getMultiEnginePkgs(context)) {
            int c = countPkgInEngine(context, engine, pkg);
            if (c < bestCount) {
                best = engine;
                bestCount = c;
            }
        }
        return best;
    }

    public static String pickEnginePkg(Context context, String pkg, boolean withHost, boolean arm64) {
        return pickEnginePkg(context, pkg, withHost);
    }

    private static List<String> multiPkgs(Context context) {
        String value = PrefsHelper.getString(context, EXT_FILE, "multi_user_pkgs", "");
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    /** The package name of the copy of pkg made for space uid. */
    public static String getFakePackage(Context context, String pkg, int uid) {
        return pkg + ".kxqp" + uid;
    }

    /** Records the copy of pkg for space uid and gives its package name. */
    public static String addToMultiPkg(Context context, String pkg, int uid) {
        return addToMultiPkg(context, pkg, uid, true);
    }

    public static String addToMultiPkg(Context context, String pkg, int uid, boolean save) {
        String fake = getFakePackage(context, pkg, uid);
        List<String> list = multiPkgs(context);
        if (save && !list.contains(fake)) {
            list.add(fake);
            PrefsHelper.putString(context, EXT_FILE, "multi_user_pkgs", TextUtils.join(",", list));
        }
        return fake;
    }

    public static ArrayList<String> getMultiPkgList(Context context, boolean installedOnly) {
        ArrayList<String> out = new ArrayList<>();
        for (String p : multiPkgs(context)) {
            if (!installedOnly || isAppInstalled(context, p)) {
                out.add(p);
            }
        }
        return out;
    }

    public static ArrayList<String> getOtherMultiApps(Context context, boolean installedOnly) {
        ArrayList<String> out = getMultiPkgList(context, installedOnly);
        out.removeAll(getMultiEnginePkgs(context));
        return out;
    }

    public static boolean isMultiPkgInstalled(Context context, String pkg) {
        return multiPkgs(context).contains(pkg) && isAppInstalled(context, pkg);
    }

    public static boolean isMultiApk(Context context, String pkg) {
        return pkg != null && (multiPkgs(context).contains(pkg) || pkg.startsWith(context.getPackageName() + "."));
    }

    public static boolean isMultiApkWithPath(Context context, String apkPath) {
        return isMultiApk(context, getApkPackageName(context, apkPath));
    }

    public static int getMultiVersionCode(Context context, String pkg) {
        return isMultiPkgInstalled(context, pkg) ? getInstalledVersionCode(context, pkg) : 0;
    }

    /** An app on the server's identified or fake-device list (identify_app_info). */
    public static boolean isLimitedApp(String pkg, Context context) {
        return VersionManager.getInstance().isIdentifyApp(context, pkg) || VersionManager.getInstance().isFakeDeviceApp(context, pkg);
    }

    public static ArrayList<String> getBlockedPackages(Context context) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(AppConstants.defaultBlackList));
        String blocked = PrefsHelper.getString(context, "vm_config", "blocked_pkgs", "");
        if (!TextUtils.isEmpty(blocked)) {
            list.addAll(Arrays.asList(blocked.split(",")));
        }
        return list;
    }

    public static int getLaunchCount(String pkg, Context context) {
        return PrefsHelper.getInt(context, STATE_FILE, "launch_count_" + pkg, 0);
    }

    public static void addLaunchCount(String pkg, Context context) {
        PrefsHelper.putInt(context, STATE_FILE, "launch_count_" + pkg, getLaunchCount(pkg, context) + 1);
    }

    /** The key a paid clone of pkg is known by: the package and whether it is the 64-bit build. */
    public static String getPayKey(Context context, String pkg, boolean arm64) {
        return pkg + (arm64 ? "_64" : "_32");
    }

    public static String getSharePkg(int index) {
        return index >= 0 && index < SHARE_PKGS.length ? SHARE_PKGS[index] : null;
    }

    public static int indexOfSharePkg(String pkg) {
        return Arrays.asList(SHARE_PKGS).indexOf(pkg);
    }

    // ------------------------------------------------------------------ Google services

    public boolean isGmsInstalled(Context context) {
        return isAppInstalled(context, "com.google.android.gms");
    }

    public boolean isGmsApp(String pkg, Context context) {
        return Arrays.asList(GMS_DEPENDENT).contains(pkg) || Arrays.asList(AppConstants.GMS_PACKAGES).contains(pkg);
    }

    /** An app that needs Google services, on a device that has them. */
    public static boolean checkGmsForApp(Context context, GaltenorAppInfo info) {
        return info != null && getInstance().isGmsApp(info.getAppPackageName(), context)
                && getInstance().isGmsInstalled(context);
    }

    // ------------------------------------------------------------------ fake device

    public static boolean isFakeDeviceSupported(String pkg, Context context) {
        VersionManager.getInstance().setContext(context);
        return VersionManager.getInstance().isFakeDeviceApp(context, pkg);
    }

    /** The installed version is at least the one the fake-device feature needs. */
    public static boolean checkVersionForFakeDevice(String pkg, Context context) {
        int need = PrefsHelper.getInt(context, "about_fake_device", pkg + "_min_version", 0);
        return getInstalledVersionCode(context, pkg) >= need;
    }

    // ------------------------------------------------------------------ users, switches, reports

    public static boolean isNewUser(Context context) {
        return DualaidApkInfoUser.checkIsNewUser(context);
    }

    /** New, and first seen less than the given number of days ago. */
    public static boolean isNewUser(Context context, int days) {
        long first = DualaidApkInfoUser.getNewUserTime(context);
        return isNewUser(context) && (first == 0 || System.currentTimeMillis() - first < days * 24L * 3600 * 1000);
    }

    public static boolean isPayFeatureEnabled(Context context) {
        return PrefsHelper.getBoolean(context, SWITCH_FILE, "pay_feature", true);
    }

    public static boolean isPayPageEnabled(Context context) {
        return PrefsHelper.getBoolean(context, SWITCH_FILE, "pay_page", true);
    }

    public static boolean isPayPreUseEnabled(Context context) {
        return PrefsHelper.getBoolean(context, SWITCH_FILE, "pay_pre_use", false);
    }

    public static boolean isPayUiEnabled() {
        Context c = getInstance().context;
        return c == null || isPayPageEnabled(c);
    }

    public static boolean isLoginFreeMode(Context context) {
        return PrefsHelper.getBoolean(context, SWITCH_FILE, "login_free", false);
    }

    public static boolean isPayWithoutLogin(Context context) {
        return PrefsHelper.getBoolean(context, SWITCH_FILE, "pay_without_login", false);
    }

    public static boolean shouldReportStatistics(Context context) {
        return GameUtilBuild.isUserAgree(context);
    }

    /** Once a day. */
    public static boolean needReport(Context context) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(PrefsHelper.getString(context, STATE_FILE, "last_report_day", ""))) {
            return false;
        }
        PrefsHelper.putString(context, STATE_FILE, "last_report_day", today);
        return true;
    }

    public static void reportAppAndSpaceCount(Context context) {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        StatisticsManager2.getInstance().newEvent().setEventId(10100).setValue(vm.getAppList(true).size())
                .setCount(PlatSdk.loadMaxUid(context)).send(context);
    }

    public static void notificationPushClickStatistic(Context context, String pushId, int type) {
        StatisticsManager2.getInstance().newEvent().setEventId(10200).setValue(pushId).setType(type).send(context);
    }

    public static void handleNotificationClick(Context context, String kind, int index) {
        PrefsHelper.putInt(context, STATE_FILE, "notification_click_" + kind, index);
        StatisticsManager2.getInstance().newEvent().setEventId(10201).setValue(kind).setIndex(index).send(context);
    }

    public static int getMainPkgOriginVersion(Context context) {
        return DualaidApkInfoUser.getFirstApkVersion(context);
    }

    public static void copySharedPrefs(Context context) {
        File dir = new File(context.getFilesDir().getParent(), "shared_prefs");
        File backup = new File(context.getFilesDir(), "prefs_backup");
        getInstance().copyDir(dir.getPath(), backup.getPath(), false);
    }

    /** Brings the extension engines' clones up to date once the user paid for more. */
    public static void checkMultiPayAndUpdateApp(Context context) {
        for (String engine : getMultiEnginePkgs(context)) {
            Intent intent = new Intent(engine + ".action.pay_update");
            intent.setPackage(engine);
            context.sendBroadcast(intent);
        }
    }

    public boolean hasNoPendingDownload(Context context) {
        File dir = new File(context.getFilesDir(), "game_res/3rd/downloading");
        String[] names = dir.list();
        return names == null || names.length == 0;
    }

    public boolean isExternalStorageEnabled(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean canMigrateData(Context context) {
        return isExternalStorageEnabled(context) && getUsableSpace(Environment.getExternalStorageDirectory()) > 50L * 1024 * 1024;
    }

    // ------------------------------------------------------------------ shortcuts and launcher

    /** Whether a shortcut that the launcher keeps pinned goes by that name, "<name> <uid + 1>" as CustomPopupWindow looks it up. */
    public static boolean isShortcutAdded(Context context, String key) {
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        for (android.content.pm.ShortcutInfo pinned : context.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts()) {
            if (key.equals(pinned.getShortLabel() + " " + (pinned.getIntent().getIntExtra("user", 0) + 1))) {
                return true;
            }
        }
        return false;
    }

    /** 0 when a shortcut of that name is pinned, 1 when none is. */
    public static int getShortcutStatus(Context context, String key) {
        return isShortcutAdded(context, key) ? 0 : 1;
    }

    /**
     * With added false (the launcher component is about to change), the pinned shortcuts are
     * handed to the restore that MainActivity runs at its next start; with true they stand.
     */
    public static void recordShortCutInfo(Context context, boolean added) {
        if (added || Build.VERSION.SDK_INT < 26) {
            return;
        }
        org.json.JSONArray shortcuts = new org.json.JSONArray();
        for (android.content.pm.ShortcutInfo pinned : context.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts()) {
            Intent launch = pinned.getIntent();
            try {
                shortcuts.put(new JSONObject().put("gamelib", launch.getStringExtra("gamelib")).put("user", launch.getIntExtra("user", 0))
                        .put("gameid", launch.getStringExtra("gameid")).put("shortcutName", String.valueOf(pinned.getShortLabel())));
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        PrefsHelper.putString(context, "user_phone_info", "shortcut_info", shortcuts.toString());
    }

    public void createShortcut(Context context, GaltenorAppInfo info, boolean withBadge) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Intent launch = new Intent();
        launch.setClassName(context, "com.galtenor.app.ShortCutActivity");
        launch.setAction(Intent.ACTION_VIEW);
        launch.putExtra("gamelib", info.getAppPackageName());
        launch.putExtra("gameid", info.getGameId());
        launch.putExtra("user", info.getUid());
        android.content.pm.ShortcutManager sm = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (sm != null && sm.isRequestPinShortcutSupported()) {
            Bitmap icon = getAppIconBitmap(context, info.getAppPackageName());
            android.content.pm.ShortcutInfo.Builder b = new android.content.pm.ShortcutInfo.Builder(context,
                    info.getAppPackageName() + "_" + info.getUid())
                    .setShortLabel(String.valueOf(info.getAppName())).setIntent(launch);
            if (icon != null) {
                b.setIcon(android.graphics.drawable.Icon.createWithBitmap(
                        withBadge ? createRedBadgeIcon(icon, info.getUid(), context) : icon));
            }
            // the launcher's answer reaches ShortCutReceiver
            Intent added = new Intent(context.getPackageName() + ".action_add_shortcut").setPackage(context.getPackageName())
                    .putExtra("pkg", info.getAppPackageName()).putExtra("uid", info.getUid()).putExtra("shortcut_name", String.valueOf(info.getAppName()));
            sm.requestPinShortcut(b.build(), android.app.PendingIntent.getBroadcast(context, (info.getAppPackageName() + "_" + info.getUid()).hashCode(), added,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        }
    }

    public boolean needRefreshShortcut(String pkg, Context context) {
        return isShortcutAdded(context, pkg) && PrefsHelper.getBoolean(context, STATE_FILE, "shortcut_dirty_" + pkg, false);
    }

    public void refreshShortcut(Context context) {
        if (Build.VERSION.SDK_INT < 25) {
            return;
        }
        android.content.pm.ShortcutManager sm = context.getSystemService(android.content.pm.ShortcutManager.class);
        if (sm != null) {
            sm.updateShortcuts(sm.getPinnedShortcuts());
        }
    }

    public static boolean setLauncherIcon(Context context) {
        return changeLauncherComponent(context, true, LAUNCHER_ACTIVITY, false);
    }

    /** Turns a launcher component on or off; true when the state changed. */
    public static boolean changeLauncherComponent(Context context, boolean enable, String className, boolean kill) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, className);
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (pm.getComponentEnabledSetting(cn) == state) {
            return false;
        }
        pm.setComponentEnabledSetting(cn, state, kill ? 0 : PackageManager.DONT_KILL_APP);
        return true;
    }

    /** The app has left the launcher: no launcher entry (HelloActivity or an icon alias of it) is on. */
    public static boolean checkNeedRestoreIcon(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) == null;
    }

    public static boolean needWeChatCleanIcon(Context context) {
        return isAppInstalled(context, "com.tencent.mm") && PrefsHelper.getBoolean(context, SWITCH_FILE, "wx_clean_icon", true);
    }

    // ------------------------------------------------------------------ icons

    public static LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap renderDrawable(Drawable drawable) {
        return drawableToBitmap(drawable);
    }

    public static BitmapDrawable toBitmapDrawable(Drawable drawable, Context context) {
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        return new BitmapDrawable(context.getResources(), drawableToBitmap(drawable));
    }

    /** The icon at the standard launcher size. */
    public static Bitmap getDefaultIcon(Bitmap icon) {
        if (icon == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(icon, 144, 144, true);
    }

    public static Bitmap getDefaultIcon(Drawable icon) {
        return getDefaultIcon(drawableToBitmap(icon));
    }

    /** Cuts away the transparent border. */
    public static Bitmap trimBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth(), h = src.getHeight();
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Color.alpha(src.getPixel(x, y)) != 0) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return src;
        }
        return Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1);
    }

    private static Bitmap badge(Bitmap icon, String text, int color) {
        Bitmap out = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        float r = out.getWidth() / 6f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        canvas.drawCircle(out.getWidth() - r, r, r, p);
        p.setColor(Color.WHITE);
        p.setTextSize(r * 1.2f);
        p.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, out.getWidth() - r, r + bounds.height() / 2f, p);
        return out;
    }

    /** The icon with the space number on a red badge. */
    public static Bitmap createRedBadgeIcon(Bitmap icon, int number, Context context) {
        return icon == null ? null : badge(icon, String.valueOf(number), Color.rgb(0xE5, 0x39, 0x35));
    }

    public static Bitmap createGrayBadgeIcon(Bitmap icon, int number, Context context) {
        return icon == null ? null : badge(icon, String.valueOf(number), Color.rgb(0x75, 0x75, 0x75));
    }

    public static Bitmap addBadgeToIcon(Bitmap icon, int uid, Context context) {
        return createRedBadgeIcon(icon, uid, context);
    }

    /** Lays badge over the icon's top right corner. */
    public Bitmap addBadgeToIcon(Bitmap icon, Bitmap badge) {
        if (icon == null || badge == null) {
            return icon;
        }
        Bitmap out = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        int size = out.getWidth() / 3;
        canvas.drawBitmap(badge, null, new Rect(out.getWidth() - size, 0, out.getWidth(), size), null);
        return out;
    }

    public static Bitmap getBadgedIcon(Context context, BitmapDrawable icon, String label, int uid) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap();
        if (bitmap == null) {
            return null;
        }
        return uid > 0 ? createRedBadgeIcon(bitmap, uid, context) : bitmap;
    }

    /** The bitmap with text on a colored band across its bottom left corner. */
    public static Bitmap drawCornerLabel(Context context, Bitmap bitmap, String text, int color) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        float h = out.getHeight() / 4f;
        canvas.drawRoundRect(new RectF(0, out.getHeight() - h, out.getWidth() / 2f, out.getHeight()), h / 4, h / 4, p);
        p.setColor(Color.WHITE);
        p.setTextSize(h * 0.7f);
        canvas.drawText(text == null ? "" : text, h / 4, out.getHeight() - h / 4, p);
        return out;
    }

    public static void setGrayscale(View view, boolean gray) {
        Paint paint = null;
        if (gray) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        if (view instanceof ImageView && paint != null) {
            ((ImageView) view).setColorFilter(paint.getColorFilter());
        } else if (view instanceof ImageView) {
            ((ImageView) view).clearColorFilter();
        } else if (view != null) {
            view.setLayerType(gray ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, paint);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        save(bitmap, path, Bitmap.CompressFormat.JPEG);
    }

    public static void saveBitmapPng(Bitmap bitmap, String path) {
        save(bitmap, path, Bitmap.CompressFormat.PNG);
    }

    private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap: " + path + ", " + e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ------------------------------------------------------------------ screens

    public static void openPayMore(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.galtenor.kxqp.pay.multi.PayMultiAppsActivity");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openPayMore(Activity activity) {
        openPayMore((Context) activity);
    }

    public static void startLogin(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.galtenor.kxqp.user.LoginActivity");
        activity.startActivity(intent);
    }

    public static void openWebDownloadLink(Context context) {
        AboutActivity.openWebsite(context);
    }

    // ------------------------------------------------------------------ the engine

    public void initVirtualMachine(Context context) {
        setContext(context);
        VersionManager.getInstance().init(context);
        setPtLoaded(PlatSdk.getInstance().isSupported());
    }

    public void loadPlatform(Context context) {
        initVirtualMachine(context);
        setProxyInited(true);
    }

    /** Installs pkg's login SDK carrier (its installed apk) into space uid. */
    public void importLoginSdk(Context context, String pkgOrApk, int uid) {
        String apk = pkgOrApk != null && pkgOrApk.endsWith(".apk") ? pkgOrApk : resolveInstalledApk(context, pkgOrApk);
        if (apk != null) {
            PlatSdk.getInstance().installApk(context, apk, true, uid, true);
        }
    }

    public void importLoginSdk(Context context, String pkg) {
        importLoginSdk(context, pkg, 0);
    }

    public boolean isImportType(Context context, String pkg, int uid) {
        return PlatSdk.isInstalled(context, pkg, uid);
    }

    /** Enters a clone into the app list of space uid; ffhPkg is the engine that holds it. */
    public void addAppToConfig(String pkg, String ffhPkg, int uid, Context context, boolean notify) {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        vm.addLocalPkg(pkg, uid, false, notify, true);
        if (!TextUtils.isEmpty(ffhPkg)) {
            java.util.HashMap<String, String> values = new java.util.HashMap<>();
            values.put("ffh", ffhPkg);
            vm.editAppListFile(null, pkg, values, vm.getAppListPath(uid, false));
        }
    }

    /** Puts back the apps of space uid whose entries are in its list but not in the engine. */
    public void restorePackages(Context context, int uid) {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        for (AppItem item : vm.getAppList(false)) {
            if (item.uid == uid && !PlatSdk.isInstalled(context, item.getPkgName(), uid)) {
                PlatSdk.installApp(context, item.getPkgName(), uid);
            }
        }
    }

    public void onAppAdded(Context context, String pkg) {
        addLaunchCount(pkg, context);
        VersionManager.getInstance().notifyAppStatus(pkg, VersionManager.STATE_ADDED);
    }

    /** Keeps the launcher entry on, unless the user hid the app's icon. */
    public void checkEnabledState(Context context) {
        if (!PrefsHelper.getBoolean(context, STATE_FILE, "icon_hidden", false) && checkNeedRestoreIcon(context)) {
            setLauncherIcon(context);
        }
    }

    public int getCorePid() {
        return pidOf(context.getPackageName() + ":lbcore");
    }

    public boolean isProcessRunning(Context context, String processName) {
        setContext(context);
        return pidOf(processName) > 0;
    }

    protected int pidOf(String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (TextUtils.equals(info.processName, processName)) {
                    return info.pid;
                }
            }
        }
        return -1;
    }

    /** Ends the app's own process of that name; with suffix, processName is ":name". */
    public void killProcessByName(String processName, boolean suffix) {
        int pid = pidOf(suffix ? context.getPackageName() + processName : processName);
        if (pid > 0 && pid != android.os.Process.myPid()) {
            android.os.Process.killProcess(pid);
        }
    }

    // ------------------------------------------------------------------ channel and ids

    public int getMainChannelId() {
        return DualaidApkInfoUser.getMainChId(context);
    }

    public int getSubChannelId() {
        return DualaidApkInfoUser.getSubChId(context);
    }

    public int getChannelId() {
        return getMainChannelId();
    }

    public int getOtaVersion() {
        return DualaidApkInfoUser.getOTAVersion(context);
    }

    public int getCompVersion() {
        return GameUtilBuild.getCompVersion(context);
    }

    /** The client id the statistics know this device by. */
    public String getCqid(Context context) {
        return GameUtilBuild.getIntance().getCliendID(context);
    }

    /** The user id of the signed-in account, "" when signed out. */
    public String getUqid(Context context) {
        return PrefsHelper.getString(context, "USERINFO", "uqid", "");
    }

    public JSONObject addUqidCqid(Context context, JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("uqid", getUqid(context));
            json.put("cqid", getCqid(context));
        } catch (Exception ignored) {
        }
        return json;
    }

    // values kept encoded in the user's preference file

    public void putString2(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value == null ? "" : Base64.encodeToString(value.getBytes(), Base64.NO_WRAP)).apply();
    }

    public String getString2(SharedPreferences sp, String key) {
        String v = sp.getString(key, "");
        if (TextUtils.isEmpty(v)) {
            return "";
        }
        try {
            return new String(Base64.decode(v, Base64.NO_WRAP));
        } catch (Exception e) {
            return v;
        }
    }

    public void putInt2(SharedPreferences sp, String key, int value) {
        putString2(sp, key, String.valueOf(value));
    }

    public int getInt2(SharedPreferences sp, String key) {
        try {
            return Integer.parseInt(getString2(sp, key));
        } catch (Exception e) {
            return 0;
        }
    }

    public void putBoolean2(SharedPreferences sp, String key, boolean value) {
        putString2(sp, key, String.valueOf(value));
    }

    // ------------------------------------------------------------------ repair

    public static boolean oneKeyRepair(Context context, GaltenorAppInfo info) {
        return oneKeyRepair(context, info, true);
    }

    /**
     * Puts a clone back in order: stops it, installs the phone's apk of the app into its space
     * again, and with notify tells the home grid. True when the app is installed again.
     */
    public static boolean oneKeyRepair(Context context, GaltenorAppInfo info, boolean notify) {
        if (info == null) {
            return false;
        }
        String pkg = info.getAppPackageName();
        int uid = info.getUid();
        PlatSdk.getInstance().stopApp(context, pkg, uid);
        String apk = resolveInstalledApk(context, pkg);
        if (apk == null) {
            return false;
        }
        boolean ok = PlatSdk.getInstance().installPackage(context, apk, pkg, uid);
        if (ok && notify) {
            VersionManager.getInstance().setContext(context);
            VersionManager.getInstance().notifyAppStatus(pkg, VersionManager.REFRESH_TYPE);
        }
        return ok;
    }
}
