package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.util.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppListHelper {

    public static final String[] PRESET_PACKAGES = {"com.tencent.mm","com.tencent.mobileqq","com.ifreetalk.ftalk",
        "com.immomo.momo","com.taobao.taobao","com.eg.android.AlipayGphone","com.tencent.qqlite","com.tencen2.mm",
        "com.sina.weibo","com.tencent.karaoke","com.keramidas.TitaniumBackup","com.tencen3.mm",
        "com.whatsapp","com.taobao.fleamarket","com.jiabin.xiaozhu","com.soft.blued","com.netease.dhxy",
        "com.gbits.atm.leiting","com.tencent.Mtown","com.tencent.minihd.qq",
            "com.facebook.katana","com.supercell.clashofclans",
            "com.facebook.orca","com.bbm",
            "jp.naver.line.android","com.instagram.android",
            "kik.android","com.facebook.lite",
            "com.supercell.clashroyale","com.snapchat.android",
            "com.viber.voip","com.zing.zalo",
            "com.cmcm.whatscall","com.bsb.hike",
            "com.gbwhatsapp","org.telegram.messenger",
            "com.nianticlabs.pokemongo"
    };

    public static String TAG = "AddGameData";

    private static final AppListHelper INSTANCE = new AppListHelper();
    /** When a copy was last started from the grid, so a second tap within a second is ignored. */
    private volatile long lastStartTime;

    public static AppListHelper getInstance() {
        return INSTANCE;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(long time) {
        lastStartTime = time;
    }

    private static Map<String, Boolean> systemAppCache = new HashMap<>();
    private static int cacheRefCount = 0;

    public static List<String> getPhoneInstalledPackages(Context context) {
        String s = PrefsHelper.getPrefString(context, "user_phone_info", "phone_installed_package", "");
        if (!TextUtils.isEmpty(s)) {
            String[] split = s.split(";");
            return new ArrayList<>(Arrays.asList(split));
        }
        return new ArrayList<String>();
    }

    private static boolean hasUninstalledApps = false;

    public static List<ApplicationInfo> getApplicationInfos(Context ctx) {
        List<ApplicationInfo> retlist = null;
        PackageManager packageManager = ctx.getPackageManager();
        try {
            retlist = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e) {
        }
        if (retlist == null) {
            retlist = new ArrayList<ApplicationInfo>();
        }
        DebugLog.log(TAG, "getApplicationInfos: size = " + retlist.size());
        // Fewer than 15 installed apps is taken as a sign that the system is hiding the app list.
        // Only then does the method try the directory scan and the shell listing below. With 15 or
        // more, the system list is used as it is.
        if (retlist.size() >= 15) {
            addMissingLaunchableApps(ctx, retlist);
            return retlist;
        }

        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                addMissingLaunchableApps(ctx, retlist);
                return retlist;
            }
        } catch (Exception e) {
            e.printStackTrace();
            addMissingLaunchableApps(ctx, retlist);
            return retlist;
        }
        // 扫描外部 Android/data 目录下以包名命名的目录
        File app_cache = ctx.getExternalCacheDir();
        File parent = null;
        if (app_cache != null) {
            parent = app_cache.getParentFile();
        }
        if (parent != null) {
            parent = parent.getParentFile();
        }
        final List<ApplicationInfo> apps = retlist;
        if (parent != null && parent.isDirectory()) {
            String[] paths = parent.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The name must start with two letter-only segments joined by a dot, so
                    // "com.foo.bar" passes and "cache" or "1a.b" do not. Names already in the list
                    // are skipped, so only extra packages are looked up.
                    if (!TextUtils.isEmpty(name) && name.matches("^([a-zA-Z]+[.][a-zA-Z]+)[.]*.*")) {
                        for (int i = 0; i < apps.size(); i++) {
                            if (name.equals(apps.get(i).packageName)) {
                                return false;
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (paths != null) {
                if (paths.length > 0) {
                    // This is set as soon as any extra directory is found, even if its package
                    // lookup fails below.
                    hasUninstalledApps = true;
                }
                for (String path : paths) {
                    try {
                        retlist.add(packageManager.getApplicationInfo(path, 0));
                    } catch (Exception e) {
                    }
                }
            }
            Log.d(TAG, "switch_uninstall: " + retlist.size());
        }

        List<ApplicationInfo> list = new ArrayList<>();
        Process p = null;
        BufferedReader reader = null;
        try {
            // Each output line looks like "package:com.example". The text after the first colon is
            // the package name. The first name that PackageManager cannot resolve throws, which
            // ends the loop and keeps only the entries read before it.
            p = Runtime.getRuntime().exec("pm list package");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = null;
            while ((str = reader.readLine()) != null) {
                list.add(packageManager.getApplicationInfo(str.substring(str.indexOf(":") + 1), 0));
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        DebugLog.log(TAG, "getApplicationInfos: list.size:" + list.size());
        // The shell result replaces the current list only when it is non-empty and strictly
        // longer. Otherwise the earlier list stands.
        if (list.size() > 0 && list.size() > retlist.size()) {
            retlist.clear();
            retlist.addAll(list);
        }
        // Every return path calls this, so the launchable packages from AppConstants are present
        // whichever source supplied the list.
        addMissingLaunchableApps(ctx, retlist);
        return retlist;
    }

    /**
     * Appends each package from AppConstants.YUNSHANFU_PACKAGES that has a launch intent and is
     * not already in the list, matched by packageName. A failure on one package stops the loop,
     * and the packages after it are not added.
     */
    private static void addMissingLaunchableApps(Context context, List<ApplicationInfo> retlist) {
        try {
            for (String pkgName : AppConstants.YUNSHANFU_PACKAGES) {
                Log.d(TAG, "checkHasYunShanfu: " + pkgName);
                PackageManager packageManager = context.getPackageManager();
                Intent launchIntent = packageManager.getLaunchIntentForPackage(pkgName);
                if (launchIntent != null) {
                    boolean contains = false;
                    for (ApplicationInfo info : retlist) {
                        if (info.packageName.equals(pkgName)) {
                            contains = true;
                            break;
                        }
                    }
                    Log.d(TAG, "checkHasYunShanfu: " + contains);
                    if (!contains) {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
                        Log.d(TAG, "checkHasYunShanfu: " + (applicationInfo != null ? applicationInfo.packageName + ", " + applicationInfo.sourceDir : null));
                        retlist.add(applicationInfo);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache sessions nest. Only the outermost call clears the cache, and inner calls add to it.
     * Each call must be paired with endCacheSession, which clears the cache once the count returns
     * to 0.
     */
    public static void cacheSystemApps(Context context) {
        if (cacheRefCount == 0) {
            systemAppCache.clear();
        }
        cacheRefCount++;

        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> defaultSmsPkgInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO), 0);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            // When nothing handles the SMS/MMS view type, SENDTO handlers are used instead.
            // defaultSmsPkgInfos above is not read.
            if (resolveInfos == null || resolveInfos.size() == 0) {
                resolveInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO), 0);
            }
            for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo info = resolveInfos.get(i);
                if (systemAppCache.containsKey(info.activityInfo.packageName)) {
                    continue;
                }
                ApplicationInfo application = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                if (application == null) {
                    continue;
                }
                // Only handlers flagged as system apps are cached. A non-system handler is left
                // out, so isFilteredApp does not hide it.
                if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    systemAppCache.put(info.activityInfo.packageName, true);
                    continue;
                }
            }
            List<ResolveInfo> wifiSettingsPkgInfos = pm.queryIntentActivities(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
            for (int i = 0; i < wifiSettingsPkgInfos.size(); i++) {
                ResolveInfo info = wifiSettingsPkgInfos.get(i);
                if (systemAppCache.containsKey(info.activityInfo.packageName)) {
                    continue;
                }
                ApplicationInfo application = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                if (application == null) {
                    continue;
                }
                if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    systemAppCache.put(info.activityInfo.packageName, true);
                    continue;
                }
            }
            List<ResolveInfo> phoneDialPkgInfos = pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);
            for (int i = 0; i < phoneDialPkgInfos.size(); i++) {
                ResolveInfo info = phoneDialPkgInfos.get(i);
                if (systemAppCache.containsKey(info.activityInfo.packageName)) {
                    continue;
                }
                ApplicationInfo application = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                if (application == null) {
                    continue;
                }
                if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    systemAppCache.put(info.activityInfo.packageName, true);
                    continue;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null info returns false, meaning not filtered. An empty package name is filtered. System
     * apps are filtered unless listed in YUNSHANFU_PACKAGES. Any app is also filtered if it was
     * cached as a system SMS, wireless-settings or dialer handler, or if its name ends in .stk,
     * .stk1 or .stk2.
     */
    public static boolean isFilteredApp(ApplicationInfo appInfo) {
        if (appInfo == null) {
            return false;
        }
        String pkgName = appInfo.packageName;

        if (pkgName == null || pkgName.length() == 0) {
            return true;
        }
        if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && !AppConstants.YUNSHANFU_PACKAGES.contains(pkgName)) {
            return true;
        }

        boolean filtered = systemAppCache.get(pkgName) != null ||
                pkgName.endsWith(".stk") ||
                pkgName.endsWith(".stk1") ||
                pkgName.endsWith(".stk2");
        Log.d(TAG, "filteredApp: pkgName = " + pkgName);
        return filtered;
    }

    public static void endCacheSession() {
        cacheRefCount--;
        // Clamping keeps extra end calls from driving the count below 0. A negative count would
        // stop the next cacheSystemApps call from clearing the cache.
        cacheRefCount = cacheRefCount < 0 ? 0 : cacheRefCount;
        if (cacheRefCount == 0) {
            systemAppCache.clear();
        }
    }

    /**
     * 加载游戏列表(未过滤)
     */
    public static ArrayList<CachedAppInfo> loadGameList(Context context,
                                                        String list_file) {
        // Reads the XML list and keeps one entry per glib package, the first seen. Entries whose
        // package has no launch intent are dropped. A missing or blank file gives an empty list. A
        // parse error keeps the entries read before it.
        long time = System.currentTimeMillis();
        File file = new File(list_file);
        ArrayList<CachedAppInfo> list = new ArrayList<CachedAppInfo>();

        Map<String,Boolean> nameMap = new HashMap<String,Boolean>();

        if (!file.exists()) {
            return list;
        } else {
            String info = "";
            try {
                InputStreamReader reader = new InputStreamReader(
                        new FileInputStream(file), "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without line breaks. This is harmless for XML markup, but
                    // it removes breaks inside attribute text.
                    info += line;
                }
                reader.close();
            } catch (Exception e) {
                Log.d(TAG, "e=" + e);
            }
            PackageManager pm = context.getPackageManager();
            if (info != null) {
                ByteArrayInputStream inConfig;
                try {
                    // A blank file returns early, because the parser would fail on empty input.
                    if (info.trim().equals("")) {
                        return list;
                    }
                    inConfig = new ByteArrayInputStream(
                            info.getBytes());

                } catch (Exception e) {
                    Log.d(TAG, "parseAppDetails e" + e);
                    e.printStackTrace();
                    return list;
                }
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(inConfig, "UTF-8");

                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equalsIgnoreCase("glist")) {
                                    String ver = parser.getAttributeValue(
                                            null, "gver");
                                    String vname = parser.getAttributeValue(
                                            null, "gvname");
                                    String name = parser.getAttributeValue(
                                            null, "gname");
                                    String lib_pkg = parser.getAttributeValue(
                                            null, "glib");
                                    String dstpath = parser.getAttributeValue(
                                            null, "savepath");
                                    String srcpath = parser.getAttributeValue(
                                            null, "ppath");
                                    String flags = parser.getAttributeValue(null,
                                            "flag");
                                    CachedAppInfo tmp_app;
                                    long time0 = System.currentTimeMillis();
                                    try {
                                        Intent intent = pm
                                                .getLaunchIntentForPackage(lib_pkg);
                                        if (intent == null) {
                                            // This break only leaves the switch. Parsing goes on
                                            // with the next event, so the entry is simply skipped.
                                            break;
                                        }
                                        int iver = 0;
                                        int iflag = 0;
                                        // 版本号无效时标志也按 0 处理
                                        try {
                                            // The flag is parsed only after the version parses. An
                                            // unparsable version leaves both at 0, while a good
                                            // version with a bad flag gives that version and flag
                                            // 0.
                                            iver = Integer.parseInt(ver);
                                            try {
                                                iflag = Integer.parseInt(flags);
                                            } catch (Exception e) {
                                            }
                                        } catch (Exception e) {
                                        }


                                        // A repeated glib keeps the first entry's name, version
                                        // and path.
                                        if (!nameMap.containsKey(lib_pkg)) {
                                            tmp_app = new CachedAppInfo(lib_pkg, name,
                                                    iver, vname, srcpath, iflag );
                                            list.add(tmp_app);
                                            nameMap.put(lib_pkg,true);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }


                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        event = parser.next();
                    }

                    inConfig.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            return list;
        }
    }

    /**
     * 加载游戏列表(未合法性验证)
     */
    public static ArrayList<CachedAppInfo> loadGameListUnchecked(Context context,
                                                        String list_file) {
        // This is the same as loadGameList except that no launch intent is required, so entries
        // for packages that are not installed are kept.
        long time = System.currentTimeMillis();
        File file = new File(list_file);
        ArrayList<CachedAppInfo> list = new ArrayList<CachedAppInfo>();

        Map<String,Boolean> nameMap = new HashMap<String,Boolean>();

        if (!file.exists()) {
            return list;
        } else {
            String info = "";
            try {
                InputStreamReader reader = new InputStreamReader(
                        new FileInputStream(file), "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    info += line;
                }
                reader.close();
            } catch (Exception e) {
                Log.d(TAG, "e=" + e);
            }
            PackageManager pm = context.getPackageManager();
            if (info != null) {
                ByteArrayInputStream inConfig;
                try {
                    if (info.trim().equals("")) {
                        return list;
                    }
                    inConfig = new ByteArrayInputStream(
                            info.getBytes());

                } catch (Exception e) {
                    Log.d(TAG, "parseAppDetails e" + e);
                    e.printStackTrace();
                    return list;
                }
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(inConfig, "UTF-8");

                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equalsIgnoreCase("glist")) {
                                    String ver = parser.getAttributeValue(
                                            null, "gver");
                                    String vname = parser.getAttributeValue(
                                            null, "gvname");
                                    String name = parser.getAttributeValue(
                                            null, "gname");
                                    String lib_pkg = parser.getAttributeValue(
                                            null, "glib");
                                    String dstpath = parser.getAttributeValue(
                                            null, "savepath");
                                    String srcpath = parser.getAttributeValue(
                                            null, "ppath");
                                    String flags = parser.getAttributeValue(null,
                                            "flag");
                                    CachedAppInfo tmp_app;
                                    try {
                                        int iver = 0;
                                        int iflag = 0;
                                        // 版本号无效时标志也按 0 处理
                                        try {
                                            iver = Integer.parseInt(ver);
                                            try {
                                                iflag = Integer.parseInt(flags);
                                            } catch (Exception e) {
                                            }
                                        } catch (Exception e) {
                                        }


                                        if (!nameMap.containsKey(lib_pkg)) {
                                            tmp_app = new CachedAppInfo(lib_pkg, name,
                                                    iver, vname, srcpath, iflag );
                                            list.add(tmp_app);
                                            nameMap.put(lib_pkg,true);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }


                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        event = parser.next();
                    }

                    inConfig.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            return list;
        }
    }

    /**
     * 过滤游戏列表。可添加必需的应用程序到游戏列表里面。
     */
    public static ArrayList<CachedAppInfo> filterGameList(Context context, ArrayList<CachedAppInfo> list) {
        return filterGameList(context, list, true);
    }

    /**
     * Returns the same list object, reordered. Entries matching PRESET_PACKAGES come first, in
     * PRESET_PACKAGES order, and the rest are sorted by SortKeyComparator. A preset missing from
     * the list is built from PackageManager only when addWechat is true or the app list cannot be
     * read.
     */
    public static ArrayList<CachedAppInfo> filterGameList(Context context, ArrayList<CachedAppInfo> list, boolean addWechat) {
        Boolean canRead = false;
        PackageManager pm = context.getPackageManager();
        // The passed-in false is only the starting value. On Huawei devices a failed check may
        // also persist readapplist=false.
        canRead = canReadAppList(context, canRead, pm);

        List<CachedAppInfo> addedList = new ArrayList<>();
        int listLen = list.size();

        int preLen = PRESET_PACKAGES.length;

        for (int i = 0; i < preLen; i++) {
            String pkg = PRESET_PACKAGES[i];
            boolean contains = false;
            for (int j = 0; j < listLen; j++) {
                CachedAppInfo app = list.get(j);
                String gameLib = app.gameLib;
                if (pkg.equals(gameLib)) {
                    addedList.add(app);
                    contains = true;
                    break;
                }
            }
            //未找到
            if (!contains) {
                if (addWechat || !canRead) {
                    int flag = 0;
                    String name = null;
                    int version = 0;

                    Drawable drawable = null;
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                        name = ai.loadLabel(pm).toString();
                        flag = ai.flags;
                        PackageInfo pInfo = pm.getPackageInfo(pkg, 0);
                        drawable = pInfo.applicationInfo.loadIcon(pm);
                        version = pInfo.versionCode;
                    } catch (Exception e) {
                    }

                    String dstpath = getResDir(context) + "game_res/3rd/icon/" + pkg + ".png";

                    // For a layered icon only the first layer is saved. An icon with no layers
                    // skips the package.
                    if (drawable instanceof LayerDrawable) {
                        LayerDrawable layerDrawable = (LayerDrawable) drawable;
                        int numberOfLayers = layerDrawable.getNumberOfLayers();
                        if (numberOfLayers <= 0) {
                            continue;
                        }
                        drawable = layerDrawable.getDrawable(0);
                    }

                    // A preset whose icon cannot be turned into a bitmap, or whose label could not
                    // be loaded, is left out rather than added without an icon or name.
                    Bitmap bm = drawableToBitmap(drawable);
                    if (bm == null) {
                        continue;
                    }
                    if (name == null) {
                        continue;
                    }
                    // The icon is written to <res dir>game_res/3rd/icon/<pkg>.png, and the new
                    // entry points at that file. Its version name is empty.
                    saveBitmap(bm, dstpath);
                    CachedAppInfo app = new CachedAppInfo(pkg, name, version, "", dstpath, flag);
                    addedList.add(app);
                }
            }
        }

        // Remove first, then insert at index 0. The presets are matched by identity in the list,
        // so they end up only at the front and are not sorted with the rest.
        list.removeAll(addedList);
        Collections.sort(list, new SortKeyComparator());
        list.addAll(0, addedList);
        for (int i = 0; i < list.size(); i++) {
        }
        return list;
    }

    /**
     * Only Huawei devices not marked applist_default are probed. Every other device returns true.
     * The probe needs at least 15 packages that are neither ".huawei" packages nor this app. For
     * example, 14 such packages give false, and false is saved to readapplist. If the call throws,
     * ret keeps whatever value it held at that point.
     */
    public static Boolean canReadAppList(Context context, Boolean ret, PackageManager pm) {
        if (pm == null) {
            pm = context.getPackageManager();
        }
        String manufacturer = getManufacturer(context);
        if ("huawei".equals(manufacturer) &&
                !isAppListDefault(context)) {
            try {
                List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                ret = appInfoList != null && !appInfoList.isEmpty();
                if (ret) {
                    //过滤系统包名
                    Log.v(TAG, "appInfoList.size():" + appInfoList.size());
                    int count = 0;
                    for (int i = 0; i < appInfoList.size(); i++) {
                        ApplicationInfo info = appInfoList.get(i);
                        String pkgName = info.packageName;
                        if (pkgName != null && (pkgName.contains(".huawei")
                                || pkgName.equals(context.getPackageName()))) {
                            continue;
                        }
                        count++;
                        Log.v(TAG, "can read pkg:" + pkgName);
                        if (count >= 15) {
                            break;
                        }
                    }
                    ret = count < 15 ? false : true;
                }
            } catch (Exception e) {
                Log.e(TAG, "isCanReadAppList: " + e.getLocalizedMessage());
            }

            if (ret == false) {
                setReadAppList(context, false);
            }

        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * 获取资源存放地址：
     * 如果有外部存储权限，存储到手机SD卡里面。
     * 否则：
     * 保存到应用的数据目录
     */
    public static String getResDir(Context ctx) {
        String packagename = ctx.getPackageName();
        String dir = null;
        // Both choices end in "/.dygameres.apps/" with a trailing slash, so callers append
        // relative paths directly.
        if (GlobalConfigManager.hasExternalStorageAccess(ctx)) {
            dir = Environment.getExternalStorageDirectory().toString() + "/.dygameres.apps/";
        }

        if (dir == null) {
            dir = ctx.getApplicationInfo().dataDir + "/.dygameres.apps/";
        }
        return dir;
    }

    /**
     * Null or empty input does nothing. Missing parent directories are created. Write failures are
     * swallowed, so the file may be absent afterwards. PNG is lossless, so the quality value 100
     * does not change the output.
     */
    public static void saveBitmap(Bitmap bitmap, String bitName) {
        if (bitmap == null) {
            return;
        }
        if(bitName == null || bitName.length() == 0){
            return;
        }
        File file = new File(bitName);
        //生存目录不存在
        if(!file.exists() || !file.isDirectory()){
            file.getParentFile().mkdirs();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(bitName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {

        }
    }

    /**
     * 加载并过滤游戏列表
     */
    public static ArrayList<CachedAppInfo> loadAndFilterGameList(Context context, String fileName){
        ArrayList<CachedAppInfo> gamelist = loadGameList(context,fileName);
        gamelist = filterGameList(context, gamelist);
        return gamelist;
    }

    /**
     * Only entries that still have a launch intent are written. The content goes to fileName.tmp
     * first and is then renamed over fileName, so the target is replaced in one step rather than
     * rewritten in place.
     */
    public static void writeGameListXml(Context context, String fileName){
        ArrayList<CachedAppInfo> list = loadAndFilterGameList(context, fileName);
        String tmp_str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<listpack ver=\"1.0\">";
        PackageManager mPackageManager = context.getPackageManager();
        for (int i = 0; i < list.size(); i++) {
            CachedAppInfo app = list.get(i);
            try {
                Intent intent = mPackageManager
                        .getLaunchIntentForPackage(app.gameLib);
                if (intent == null) {
                    continue;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
            tmp_str += CachedAppInfo.toXml(app);
        }

        tmp_str += "</listpack>";
        File file = new File(fileName + ".tmp");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }

            file.createNewFile();

            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8");
            BufferedWriter writer = new BufferedWriter(osw);
            writer.write(tmp_str);
            writer.close();
            File to = new File(fileName + ".tmp");
            to.renameTo(new File(fileName));
            osw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void markAppListDefault(Context context) {
        // MODE_MULTI_PROCESS is used from Honeycomb on so other processes of the app reload these
        // values. Older releases get mode 0.
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putBoolean("applist_default", true).commit();
    }

    public static void putPrefBoolean(Context context, String sp_name, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(sp_name,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public static boolean isAppListDefault(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean("applist_default", false);
    }

    /**
     * This defaults to true. Only canReadAppList, through setReadAppList, stores false.
     */
    public static boolean isReadAppList(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean("readapplist", true);
    }

    public static boolean setReadAppList(Context context, boolean isReadList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sharedPreferences.edit().putBoolean("readapplist", isReadList).commit();
    }

    //读取保存的手机model和制造商信息
    public static String[] getSavedModelAndManufacturer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("phone_info",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String model = sharedPreferences.getString("model", null);
        String manufacture = sharedPreferences.getString("manufacturer", null);
        if (model == null && manufacture == null) return null;
        String[] array = new String[2];
        array[0] = model;
        array[1] = manufacture;
        return array;
    }

    public static String getPhoneModel(Context ctx) {
        String[] arr = getSavedModelAndManufacturer(ctx);
        String model = (arr == null || arr[0] == null) ? null : arr[0];
        if (model == null) {
            model = getDeviceModel();
            // Only the live Build.MODEL is lowercased and trimmed here. A saved model is returned
            // as stored, and buildAppListKey normalises it later.
            model = model.toLowerCase().trim();
        }
        return model;
    }

    public static String getDeviceModel() {
        String model = "";
        try {
            model = android.os.Build.MODEL;
            Log.d(TAG, "getModel: " + model);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }


    /**
     * android.os.SystemProperties is reached by reflection. If the lookup fails, the result stays
     * "". Output is lowercased with spaces turned into underscores, so "Huawei" becomes "huawei",
     * which canReadAppList compares against.
     */
    public static String getManufacturer(Context context) {
        String manufacturer = "";
        try {
            //通过反射读取系统属性
            Class<?> clsCache = context.getClassLoader().loadClass(
                    "android.os.SystemProperties");
            Method methodGet = clsCache.getMethod("get", new Class[]{
                    String.class, String.class});
            manufacturer = (String) methodGet.invoke(clsCache, new Object[]{
                    new String("ro.product.manufacturer"), new String("")});
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {

        }


        Log.v(TAG, "Manufacturer:" + manufacturer);
        return manufacturer.toLowerCase().replace(" ", "_");
    }

    /**
     * Example: model "Mate 20" with ext_info "_applist" gives "mate_20_applist".
     */
    public static String buildAppListKey(Context context, String ext_info) {
        String model = getPhoneModel(context);

        if (model == null) {
            model = "";
        }
        Log.v(TAG, "_applist:" + model);
        return model.toLowerCase().replace(" ", "_").concat(ext_info);
    }

    public static void savePhoneResInfo(Context context, JSONObject responseObject) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString("phone_res_info", responseObject.toString()).commit();
    }

    /**
     * The key read is "<model key>_applist_res", for example "mate_20_applist_res". A missing key
     * yields "" from optString. Stored text that is not JSON is returned unchanged. No stored
     * value returns null.
     */
    public static String getPhoneResUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String data = sharedPreferences.getString("phone_res_info", null);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jo = new JSONObject(data);
                String url = jo.optString(buildAppListKey(context, "_applist") + "_res");
                Log.v(TAG, "getUrlOfPhoneRes :" + url);
                return url;
            } catch (JSONException e) {
                e.printStackTrace();
                return data;
            }
        }
        return data;
    }

    /** Forgets the phone's guide resources, so no guide waits for them any more. */
    public static void clearGuideTip(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().remove("phone_res_info").commit();
    }

    /** Whether the list of installed apps has been cached once; false until setCacheGenerated. */
    public static boolean isCacheGenerated(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_permisson",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean("cache_generated", false);
    }

    public static void setCacheGenerated(Context context, boolean generated) {
        putPrefBoolean(context, "sp_permisson", "cache_generated", generated);
    }

    public static void sendPhoneResDownload(Context context) {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(context.getPackageName() + ".action.phone_res_download");
        intent.putExtra("pkg", context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void sendPgInfo(Context context) {
        Intent intent = new Intent(context.getPackageName() + ".action.pg.info");
        intent.putExtra("pkg", context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable returns its own bitmap, not a copy. Drawables with no intrinsic size
        // report -1 and give null.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth < 0 || intrinsicHeight < 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
