package com.galtenor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.common.DataSyncHandleUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.FeedbackRequestInfo;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps what the app knows about the apps of its virtual space and about the server.
 * <ul>
 * <li>The app lists: one JSON config file per space (uid) and engine (32/64 bit) under the app's
 * data dir, "game_res/3rd/config/app_list[_uid].config", each an object of package to its
 * attributes (id, version, state, ...).</li>
 * <li>The download records (.cfg files) of apps being fetched.</li>
 * <li>The server: each query asks CommonData.ServerHost2Url + its api name, keeps the answer in the
 * "vm_server" preferences and takes each list of strings it holds into the "vm_config"
 * preferences, where the per-app switches (custom multi, ...) read.</li>
 * </ul>
 */
public class VersionManager {
    private static final String TAG = "VersionManager";
    public static final String ACTION_SUFFIX = ".action.update_view";
    public static final String ACTION_UPDATE_VIEW_SUFFIX = ".action.update_view";
    public static final String ACTION_SUFFIX_STATISTICS = ".action.statistics";
    public static final String ACTION_ADD_GAME = ".action.add_game";
    public static String actionSuffix = ".action.update_view";
    public static String dlistActionSuffix = ".action.dlist";

    public static final int DEFAULT_APP_STATUS = 0;
    public static final int MODE_OFF = 1;
    public static final int MODE_LOADING = 2;
    public static final int MODE_FAILED = 3;
    public static final int STATE_ADDED = 4;
    public static final int STATE_DOWNLOADING = 5;
    public static final int STATE_INSTALLING = 6;
    public static final int STATE_CANCELLED = 7;
    public static final int TYPE_DOWNLOADED = 8;
    public static final int UPDATE_TYPE_REMOVE_APP = 9;
    public static final int REFRESH_TYPE = 10;
    public static int broadcastType = REFRESH_TYPE;

    public static boolean FORCE_USE_TEMP_MOVE_MODE = false;
    public static boolean OLD_DEVICE_IS_OLD_VERSION = false;
    public static boolean WAITING_APP_LAUNCH = false;
    public static boolean autoConvey = false;
    public static boolean forceUpdate = false;

    private static final String SERVER_PREFS = "vm_server";
    private static final String CONFIG_PREFS = "vm_config";
    private static final String CONFIG_DIR = "game_res/3rd/config/";

    private static VersionManager instance;
    private Context context;
    private final Object fileLock = new Object();

    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    public void init(Context context) {
        setContext(context);
    }

    public void initialize(Activity activity) {
        setContext(activity);
    }

    public void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    // ------------------------------------------------------------------ paths

    public String getDataDirPath() {
        return context.getFilesDir().getParent() + "/";
    }

    public String getRootPath() {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    public String getBasePath() {
        return getRootPath();
    }

    public String getConfigRoot() {
        return getRootPath();
    }

    public String getCachePath() {
        return context.getCacheDir().getAbsolutePath() + "/";
    }

    public String getDefaultCfgRootPath() {
        return getRootPath();
    }

    public String getIconRootPath() {
        return getRootPath();
    }

    public String getCfgRootPath(boolean arm64) {
        return arm64 ? getRootPath() + "arm64/" : getRootPath();
    }

    public String getHiddenResDir() {
        return getDataDirPath() + ".hidden/";
    }

    public String getResPathFor(Context context) {
        setContext(context);
        return getRootPath();
    }

    public String getResFolderName() {
        return "game_res";
    }

    public String getRootName() {
        return "kxqp";
    }

    public String getSdcardDirName() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getRootName();
    }

    public String getLegacyDataPath() {
        return getSdcardDirName() + "/";
    }

    public String getMoveDataPath() {
        return getDataDirPath() + "movedata/";
    }

    public static String getIconDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/game_res/3rd/icon/";
    }

    public String getIconPath(AppItem item) {
        return getIconRootPath() + "game_res/3rd/icon/" + item.getPkgName() + ".png";
    }

    public String getJarPath(String pkg) {
        return getRootPath() + "game_res/3rd/jar/" + pkg + ".apk";
    }

    /** The internal root when it has room for size bytes, else the external one, else null. */
    public String getAvailablePath(long size) {
        File internal = context.getFilesDir();
        if (internal.getUsableSpace() > size) {
            return getRootPath();
        }
        File external = new File(getSdcardDirName());
        if (external.exists() || external.mkdirs()) {
            if (external.getUsableSpace() > size) {
                return getLegacyDataPath();
            }
        }
        return null;
    }

    public String getAvailablePath(File file) {
        return getAvailablePath(file.length());
    }

    public String getAppListPath(int uid, boolean arm64) {
        return getCfgRootPath(arm64) + CONFIG_DIR + "app_list" + (uid > 0 ? uid : "") + ".config";
    }

    public String getAppListPathById(int uid) {
        return getAppListPath(uid, false);
    }

    public int getAppListType(int uid) {
        return uid;
    }

    public String getDefaultListPath() {
        return getAppListPath(0, false);
    }

    /** The private space's own list (AddPrivGameActivity adds into it, PrivActivity shows it). */
    public String getListPath(boolean arm64) {
        return getCfgRootPath(arm64) + CONFIG_DIR + "priv_list.config";
    }

    public String getUpgradeListPath() {
        return getRootPath() + CONFIG_DIR + "upgrade_list.config";
    }

    private String getDownloadListPath() {
        return getRootPath() + CONFIG_DIR + "download_list.config";
    }

    // ------------------------------------------------------------------ files

    public String readFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(readAll(in), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "readFile: " + path + ", " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public void writeFile(String path, String content) {
        synchronized (fileLock) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(content.getBytes("UTF-8"));
            } catch (Exception e) {
                Log.e(TAG, "writeFile: " + path + ", " + e);
            } finally {
                closeQuietly(out);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** A list file holds one <glist glib="pkg" gid=".." gname=".." .../> per entry, as InitialData reads it. */
    private JSONObject readList(String path) {
        String xml = readFile(path);
        JSONObject list = new JSONObject();
        if (TextUtils.isEmpty(xml)) {
            return list;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new java.io.StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "glist".equals(parser.getName())) {
                    JSONObject entry = new JSONObject();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        entry.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    list.put(entry.optString("glib"), entry);
                }
            }
            return list;
        } catch (Exception e) {
            Log.e(TAG, "readList: bad config " + path);
            return new JSONObject();
        }
    }

    private void writeList(String path, JSONObject list) {
        try {
            java.io.StringWriter out = new java.io.StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "glists");
            for (Iterator<String> it = list.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject entry = list.optJSONObject(key);
                xml.startTag(null, "glist").attribute(null, "glib", key);
                for (Iterator<String> names = entry.keys(); names.hasNext(); ) {
                    String name = names.next();
                    if (!"glib".equals(name)) {
                        xml.attribute(null, name, entry.optString(name));
                    }
                }
                xml.endTag(null, "glist");
            }
            xml.endTag(null, "glists");
            xml.endDocument();
            writeFile(path, out.toString());
        } catch (Exception e) {
            Log.e(TAG, "writeList: " + path + ", " + e);
        }
    }

    // ------------------------------------------------------------------ app lists

    /** Merges the values into the entry of pkg in the list at path; the entry is made if missing. */
    public void editAppListFile(String id, String pkg, Map<String, String> values, String path) {
        if (TextUtils.isEmpty(pkg) || path == null) {
            return;
        }
        synchronized (fileLock) {
            JSONObject list = readList(path);
            JSONObject entry = list.optJSONObject(pkg);
            try {
                if (entry == null) {
                    entry = new JSONObject();
                    list.put(pkg, entry);
                }
                if (!TextUtils.isEmpty(id)) {
                    entry.put("gid", id);
                }
                if (values != null) {
                    for (Map.Entry<String, String> e : values.entrySet()) {
                        entry.put(e.getKey(), e.getValue());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "editAppListFile: " + e);
            }
            writeList(path, list);
        }
    }

    public void editAppListFileByType(String id, String pkg, Map<String, String> values, int uid, boolean arm64) {
        editAppListFile(id, pkg, values, getAppListPath(uid, arm64));
    }

    public void updateApp(String id, String pkg, Map<String, String> values, String path, boolean create) {
        if (!readList(path).has(pkg)) {
            return;
        }
        editAppListFile(id, pkg, values, path);
    }

    public void writeAppInfo(String gameId, String pkg, Map<String, String> values, String path) {
        editAppListFile(gameId, pkg, values, path);
    }

    public void updateAppConfig(String gameId, String pkg, Map<String, String> values, int uid, boolean arm64) {
        editAppListFile(gameId, pkg, values, getAppListPath(uid, arm64));
    }

    public void saveGameConfig(String pkg, String key, Map<String, String> configs, String uid, boolean arm64) {
        int space = TextUtils.isEmpty(uid) ? 0 : parseInt(uid, 0);
        editAppListFile(key, pkg, configs, getAppListPath(space, arm64));
    }

    private JSONObject getEntry(String pkg, int uid, boolean arm64) {
        if (pkg == null) {
            return null;
        }
        return readList(getAppListPath(uid, arm64)).optJSONObject(pkg);
    }

    public boolean existsInAppList(String pkg, int id, int type, int uid) {
        return existsInAppList(pkg, id, type, uid, false);
    }

    public boolean existsInAppList(String pkg, int id, int type, int uid, boolean arm64) {
        return getEntry(pkg, uid, arm64) != null;
    }

    public boolean hasGame(String pkg, int id, int type, int uid) {
        return existsInAppList(pkg, id, type, uid, false);
    }

    public boolean hasGameWithAbi(String pkg, int id, int type, int uid, boolean arm64) {
        return existsInAppList(pkg, id, type, uid, arm64);
    }

    public boolean hasApp(String pkg, int id, int type, boolean arm64) {
        return readList(getListPath(arm64)).has(pkg);
    }

    /** An entry needs an update when the server marked it ("update" = "1"). */
    public boolean needUpdate(String pkg, int id, int type, int uid) {
        return needUpdateForAbi(pkg, id, type, uid, false);
    }

    public boolean needUpdateForAbi(String pkg, int id, int type, int uid, boolean arm64) {
        JSONObject entry = getEntry(pkg, uid, arm64);
        return entry != null && "1".equals(entry.optString("update"));
    }

    public void update(String pkg, int uid) {
        updateForAbi(pkg, uid, false);
    }

    /** Takes the installed app's version into the entry and clears its update mark. */
    public void updateForAbi(String pkg, int uid, boolean arm64) {
        java.util.HashMap<String, String> values = new java.util.HashMap<>();
        values.put("update", "0");
        values.put("gver", String.valueOf(AppUtils.getInstalledVersionCode(context, pkg)));
        editAppListFile(null, pkg, values, getAppListPath(uid, arm64));
    }

    public boolean addLocalPkg(String pkg, int uid, boolean arm64, boolean notify) {
        return addLocalPkg(pkg, uid, arm64, notify, false);
    }

    public boolean addLocalPkg(String pkg, int uid, boolean arm64, boolean notify, boolean replace) {
        return addLocalPkg(pkg, uid, arm64, notify, replace, getAppListPath(uid, arm64));
    }

    /** Adds an installed package to the list at path (of space uid, or the private one); notify tells the home grid. */
    private boolean addLocalPkg(String pkg, int uid, boolean arm64, boolean notify, boolean replace, String path) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        JSONObject old = readList(path).optJSONObject(pkg);
        if (!replace && old != null) {
            return false;
        }
        java.util.HashMap<String, String> values = new java.util.HashMap<>();
        values.put("uid", String.valueOf(uid));
        values.put("arm64", arm64 ? "1" : "0");
        values.put("gver", String.valueOf(AppUtils.getInstalledVersionCode(context, pkg)));
        values.put("gname", AppUtils.getAppLabel(context, pkg));
        // the icon path that the lists' readers take (InitialData's default icon, under the hidden res dir)
        values.put("ppath", old != null && old.has("ppath") ? old.optString("ppath") : getHiddenResDir() + "game_res/3rd/icon/" + pkg + ".png");
        values.put("gtype", "5");
        values.put("gpath", "");
        values.put("gtime", "0");
        values.put("dstatus", String.valueOf(TYPE_DOWNLOADED));
        values.put("flag", "0");
        values.put("time", String.valueOf(System.currentTimeMillis()));
        editAppListFile(String.valueOf(Math.abs(pkg.hashCode())), pkg, values, path);
        PlatSdk.saveMaxUid(context, uid);
        if (notify) {
            notifyAppStatus(pkg, STATE_ADDED);
        }
        return true;
    }

    public AppItem addLocalPkgToCfg(String pkg, int uid, boolean arm64) {
        addLocalPkg(pkg, uid, arm64, false, true);
        return getAppItem(pkg, uid);
    }

    public AppItem addAppForUid(String pkg, int uid, boolean arm64) {
        addLocalPkg(pkg, uid, arm64, true, false);
        return getAppItem(pkg, uid);
    }

    public void addApp(AppItem item, boolean arm64) {
        // the apk that the add screen took is kept as the entry's savepath, where that screen looks for an added app
        if (item != null && addLocalPkg(item.getPkgName(), item.uid, arm64, true, false, getListPath(arm64)) && item.apkPath != null) {
            editAppListFile(null, item.getPkgName(), java.util.Collections.singletonMap("savepath", item.apkPath), getListPath(arm64));
        }
    }

    public void removeApp(String pkg, boolean arm64) {
        removeFromList(pkg, getListPath(arm64));
    }

    public void removeFromAppList(String gameId, String pkg) {
        removeFromAppList(gameId, pkg, 0);
    }

    public void removeFromAppList(String gameId, String pkg, int uid) {
        removeGameByPackage(pkg, uid, false);
        removeGameByPackage(pkg, uid, true);
    }

    public void removeGameByPackage(String pkg) {
        removeGameByPackage(pkg, 0, false);
    }

    public void removeGameByPackage(String pkg, int uid) {
        removeGameByPackage(pkg, uid, false);
    }

    public void removeGameByPackage(String pkg, int uid, boolean arm64) {
        removeFromList(pkg, getAppListPath(uid, arm64));
    }

    private void removeFromList(String pkg, String path) {
        synchronized (fileLock) {
            JSONObject list = readList(path);
            if (list.remove(pkg) != null) {
                writeList(path, list);
            }
        }
        notifyAppStatus(pkg, UPDATE_TYPE_REMOVE_APP);
    }

    private AppItem toAppItem(String pkg, JSONObject entry, int uid) {
        AppItem item = new AppItem(entry.optString("gid", ""), entry.optString("versionName", ""),
                entry.optString("size", "0"), entry.optString("gname", pkg), pkg, 1, 1, 0, 1);
        item.uid = uid;
        item.userId = uid;
        item.versionCode = entry.optString("gver", "0");
        item.path = entry.optString("savepath", null);
        item.apkPath = item.path;
        item.iconPath = entry.optString("ppath", null);
        item.state = entry.optInt("state", 0);
        item.armFlag = "1".equals(entry.optString("arm64")) ? 1 : 0;
        return item;
    }

    public AppItem getAppItem(String pkg, int uid) {
        JSONObject entry = getEntry(pkg, uid, false);
        if (entry == null) {
            entry = getEntry(pkg, uid, true);
        }
        return entry == null ? null : toAppItem(pkg, entry, uid);
    }

    public AppItem getGame(String pkg, int uid) {
        return getAppItem(pkg, uid);
    }

    public AppItem getLocalPkg(String pkg) {
        return getAppItem(pkg, 0);
    }

    public AppItem getLocalPkg(String pkg, int uid) {
        return getAppItem(pkg, uid);
    }

    public GaltenorAppInfo getAppInfo(String gameId, String pkg, int uid, boolean arm64) {
        JSONObject entry = getEntry(pkg, uid, arm64);
        if (entry == null) {
            return null;
        }
        // an added app without a saved apk runs from the phone's installed apk, as the list's reader (InitialData) takes it
        String savePath = entry.optString("savepath", "");
        GaltenorAppInfo info = new GaltenorAppInfo(context, pkg, entry.optString("gname", pkg), null,
                entry.optString("ppath", null), savePath.isEmpty() ? AppUtils.resolveInstalledApk(context, pkg) : savePath, entry.optString("flag", "0"),
                entry.optString("gtype", "0"), gameId != null ? gameId : entry.optString("gid", ""), 0L);
        info.setUid(uid);
        info.setArm64(arm64);
        return info;
    }

    private List<AppItem> listApps(int uid, boolean arm64) {
        return listApps(getAppListPath(uid, arm64), uid);
    }

    private List<AppItem> listApps(String path, int uid) {
        List<AppItem> items = new ArrayList<>();
        JSONObject list = readList(path);
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            String pkg = it.next();
            JSONObject entry = list.optJSONObject(pkg);
            if (entry != null) {
                items.add(toAppItem(pkg, entry, uid));
            }
        }
        return items;
    }

    /** The apps of all spaces; withArm64 adds the 64-bit engine's. */
    public List<AppItem> getAppList(boolean withArm64) {
        List<AppItem> items = new ArrayList<>();
        int max = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= max; uid++) {
            items.addAll(listApps(uid, false));
            if (withArm64) {
                items.addAll(listApps(uid, true));
            }
        }
        return items;
    }

    public List<AppItem> getAppList(boolean withArm64, boolean installedOnly) {
        List<AppItem> items = getAppList(withArm64);
        if (installedOnly) {
            for (Iterator<AppItem> it = items.iterator(); it.hasNext(); ) {
                if (!isInstalled(context, it.next().getPkgName())) {
                    it.remove();
                }
            }
        }
        return items;
    }

    public List<AppItem> getAllAppList(boolean withArm64, boolean installedOnly) {
        return getAppList(withArm64, installedOnly);
    }

    /** The private space's apps, which its add screen (AddPrivGameActivity) takes as already listed. */
    public List<AppItem> getApps(boolean withArm64, boolean installedOnly) {
        List<AppItem> items = listApps(getListPath(false), 0);
        if (withArm64) {
            items.addAll(listApps(getListPath(true), 0));
        }
        for (Iterator<AppItem> it = items.iterator(); installedOnly && it.hasNext(); ) {
            if (!isInstalled(context, it.next().getPkgName())) {
                it.remove();
            }
        }
        return items;
    }

    public List<AppItem> getInstalledApps(boolean withArm64) {
        return getApps(withArm64, true);
    }

    public int getListVersion() {
        return PrefsHelper.getInt(context, SERVER_PREFS, "list_version", 0);
    }

    public void setState(String pkg, int state) {
        java.util.HashMap<String, String> values = new java.util.HashMap<>();
        values.put("state", String.valueOf(state));
        updateApp(null, pkg, values, getDefaultListPath(), false); // an app of the private space stays out of the home's list
    }

    /** Tells the home grid that an app changed: the package and its new status. */
    public void notifyAppStatus(String pkg, int status) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ACTION_UPDATE_VIEW_SUFFIX);
        intent.setPackage(context.getPackageName());
        intent.putExtra("pkg", pkg);
        intent.putExtra("type", status);
        context.sendBroadcast(intent);
    }

    public boolean isGameRunning(String gameId) {
        if (gameId == null) {
            return false;
        }
        for (AppItem item : getAppList(true)) {
            if (gameId.equals(item.id) && PlatSdk.getInstance().isRunning(context, item.getPkgName(), item.uid)) {
                return true;
            }
        }
        return false;
    }

    public void saveCacheList(String content) {
        writeFile(getCachePath() + CONFIG_DIR + "cache_list.config", content);
    }

    public void addCacheAppInfo(String line) {
        String path = getCachePath() + CONFIG_DIR + "cache_list.config";
        String old = readFile(path);
        writeFile(path, TextUtils.isEmpty(old) ? line : old + "\n" + line);
    }

    /** Writes the app list of space uid from the records. */
    public void writeAppListConfig(List<AppRecord> records, int uid) {
        if (records == null) {
            return;
        }
        for (AppRecord r : records) {
            java.util.HashMap<String, String> values = new java.util.HashMap<>();
            values.put("gname", r.gameName == null ? "" : r.gameName);
            values.put("gtype", String.valueOf(r.gameType));
            values.put("gver", r.version == null ? "0" : r.version);
            values.put("savepath", r.savePath == null ? "" : r.savePath);
            values.put("gpath", r.urlPath == null ? "" : r.urlPath);
            values.put("gtime", "0");
            values.put("dstatus", String.valueOf(r.status));
            values.put("flag", String.valueOf(r.flag));
            editAppListFile(r.gameId, r.gameLibPath, values, getAppListPath(uid, false));
        }
    }

    // ------------------------------------------------------------------ download records

    private static JSONObject recordToJson(AppRecord r) throws Exception {
        JSONObject o = new JSONObject();
        o.put("gameId", r.gameId).put("gameLib", r.gameLibPath).put("name", r.gameName).put("url", r.urlPath)
                .put("type", r.gameType).put("status", r.status).put("savePath", r.savePath)
                .put("extra", r.extraInfo).put("size", r.size).put("version", r.version).put("level", r.level)
                .put("force", r.forceUpdate).put("icon", r.iconUrl).put("icon1", r.iconUrl1)
                .put("promoIcon", r.promoIconUrl).put("iconStatus", r.iconStatus).put("patch", r.patchMode)
                .put("omd5", r.originMd5).put("nmd5", r.newMd5).put("dmd5", r.dstMd5).put("auto", r.autoDownload)
                .put("flag", r.flag).put("title", r.notifyTitle).put("msg", r.notifyMsg).put("priority", r.priority)
                .put("upgrade", r.upgradeDownload);
        return o;
    }

    private static AppRecord recordFromJson(JSONObject o) {
        AppRecord r = new AppRecord(o.optString("gameId"), o.optString("gameLib"), o.optString("name"),
                o.optString("url"), o.optInt("type"), o.optInt("status"), o.optString("savePath", null),
                o.optString("extra", null), o.optLong("size"), o.optString("version", "0"), o.optString("level", "0"),
                o.optString("force", null), o.optString("icon", null), o.optInt("iconStatus"), o.optBoolean("patch"),
                o.optString("omd5", null), o.optString("nmd5", null), o.optString("dmd5", null), o.optBoolean("auto"),
                o.optInt("flag"), o.optString("title", null), o.optString("msg", null));
        r.iconUrl1 = o.optString("icon1", null);
        r.promoIconUrl = o.optString("promoIcon", null);
        r.priority = o.optInt("priority");
        r.upgradeDownload = o.optInt("upgrade");
        return r;
    }

    public AppRecord readGameConfig(String path) {
        String json = readFile(path);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return recordFromJson(new JSONObject(json));
        } catch (Exception e) {
            Log.e(TAG, "readGameConfig: " + path + ", " + e);
            return null;
        }
    }

    public void writeGameXml(String path, AppRecord record, boolean append) {
        try {
            writeFile(path, recordToJson(record).toString());
        } catch (Exception e) {
            Log.e(TAG, "writeGameXml: " + e);
        }
    }

    public void handleConfig(String cfgPath, AppRecord detail) {
        writeGameXml(cfgPath, detail, false);
    }

    /** Records the download state of an app: 1 downloaded (path is the file), 2..6 other states. */
    public void updateGame(String gameId, int state, String path) {
        if (gameId == null) {
            return;
        }
        synchronized (fileLock) {
            JSONObject list = readList(getDownloadListPath());
            try {
                JSONObject entry = list.optJSONObject(gameId);
                if (entry == null) {
                    entry = new JSONObject();
                    list.put(gameId, entry);
                }
                entry.put("state", state);
                if (path != null) {
                    entry.put("path", path);
                }
            } catch (Exception e) {
                Log.e(TAG, "updateGame: " + e);
            }
            writeList(getDownloadListPath(), list);
        }
    }

    public void updateUpgradeAppList(String gameLib, int type, int state, String path) {
        java.util.HashMap<String, String> values = new java.util.HashMap<>();
        values.put("type", String.valueOf(type));
        values.put("state", String.valueOf(state));
        if (path != null) {
            values.put("path", path);
        }
        editAppListFile(null, gameLib, values, getUpgradeListPath());
    }

    public void updateAppListFile(String gameId, int state, String path, String oldPath) {
        updateGame(gameId, state, path);
        if (oldPath != null && path != null && !oldPath.equals(path)) {
            new File(oldPath).delete();
        }
    }

    /** Installs each downloaded app whose file is there into the space. */
    public void installReadyGames() {
        JSONObject list = readList(getDownloadListPath());
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            String gameId = it.next();
            JSONObject entry = list.optJSONObject(gameId);
            if (entry == null || entry.optInt("state") != 1) {
                continue;
            }
            String path = entry.optString("path", "");
            if (new File(path).exists()) {
                boolean ok = PlatSdk.getInstance().installApk(context, path, true, 0, true);
                updateGame(gameId, ok ? 3 : 2, null);
            }
        }
    }

    // ------------------------------------------------------------------ per-app switches

    private List<String> configList(String key) {
        String value = PrefsHelper.getString(context, CONFIG_PREFS, key, "");
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }

    private boolean configHas(String key, String pkg) {
        return pkg != null && configList(key).contains(pkg);
    }

    public boolean isCustomMulti(Context context, String pkg, int uid) {
        setContext(context);
        List<String> list = configList("custom_multi_pkgs");
        if (pkg == null) {
            for (String s : list) {
                if (s.endsWith("_" + uid)) {
                    return true;
                }
            }
            return false;
        }
        return list.contains(pkg) || list.contains(pkg + "_" + uid);
    }

    public boolean isCustomMultiEnabled(Context context, String pkg, int uid, boolean defValue) {
        return isCustomMulti(context, pkg, uid)
                && PrefsHelper.getBoolean(context, CONFIG_PREFS, "custom_multi_on_" + pkg + "_" + uid, defValue);
    }

    /** How many apps of space uid run as custom multi copies. */
    public int getMultiUserCount(Context context, int uid) {
        setContext(context);
        int count = 0;
        for (String s : configList("custom_multi_pkgs")) {
            if (s.endsWith("_" + uid)) {
                count++;
            }
        }
        return count;
    }

    public int getMultiVersion(Context context, int uid) {
        return PrefsHelper.getInt(context, CONFIG_PREFS, "multi_version_" + uid, 0);
    }

    public boolean isFakeDeviceApp(Context context, String pkg) {
        setContext(context);
        return identifyHas("fake_device_app_pkg", pkg);
    }

    public boolean isFakeDeviceEnabled(Context context, String pkg) {
        return isFakeDeviceApp(context, pkg)
                && PrefsHelper.getBoolean(context, "about_fake_device", pkg + "_enabled", true);
    }

    public boolean isIdentifyApp(Context context, String pkg) {
        setContext(context);
        return identifyHas("identify_app_pkg", pkg);
    }

    public boolean hasIdentifyAppEnabled() {
        return !TextUtils.isEmpty(PrefsHelper.getString(context, "identify_app_info", "identify_app_pkg", ""));
    }

    /** The lists of the multiidentifyapp answer, as DataSyncHandleUtil.saveIdentifyAppInfo keeps them. */
    private boolean identifyHas(String key, String pkg) {
        String value = PrefsHelper.getString(context, "identify_app_info", key, "");
        return pkg != null && !TextUtils.isEmpty(value) && Arrays.asList(value.split(",")).contains(pkg);
    }

    public boolean isMultiEnginePkg(Context context, String pkg) {
        return pkg != null && AppUtils.getMultiEnginePkgs(context).contains(pkg);
    }

    public boolean isPtApp(Context context, String pkg) {
        setContext(context);
        return configHas("pt_pkgs", pkg);
    }

    public boolean isUnstableEngineApp(Context context, String pkg) {
        setContext(context);
        return configHas("unstable_pkgs", pkg);
    }

    /** The anti-ban engine runs the fake-device apps: their dialog is the fake-device one. */
    public boolean isAntiBanSupported(Context context, String pkg) {
        return isFakeDeviceApp(context, pkg);
    }

    public boolean needCheckVersion(Context context, String pkg) {
        setContext(context);
        return configHas("check_version_pkgs", pkg);
    }

    public boolean needCompatLaunch(Context context, String pkg, int uid) {
        setContext(context);
        return configHas("compat_launch_pkgs", pkg) || configHas("compat_launch_pkgs", pkg + "_" + uid);
    }

    public boolean isEnabled(Context context, String pkg) {
        setContext(context);
        return !configHas("disabled_pkgs", pkg);
    }

    public boolean isMultiCheckEnabled() {
        return hasIdentifyAppEnabled();
    }

    /** Whether the app is installed in one of this app's spaces (the engine), not on the phone. */
    public boolean isInstalled(Context context, String pkg) {
        for (int uid = 0; uid <= PlatSdk.loadMaxUid(context); uid++) {
            if (PlatSdk.isInstalled(context, pkg, uid)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlockedApp(String pkg, Context context) {
        if (Arrays.asList(AppConstants.defaultBlackList).contains(pkg)) {
            return true;
        }
        String blocked = PrefsHelper.getString(context, CONFIG_PREFS, "blocked_pkgs", "");
        return !TextUtils.isEmpty(blocked) && Arrays.asList(blocked.split(",")).contains(pkg);
    }

    public void setForceUpdate(boolean force) {
        forceUpdate = force;
    }

    public void setProperty(String key, String value) {
        PrefsHelper.putString(context, SERVER_PREFS, "prop_" + key, value);
    }

    public void setProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public String getString2(SharedPreferences sp, String key) {
        String value = sp.getString(key, "");
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    // ------------------------------------------------------------------ versions and ids

    public int getCompVersion() {
        return GameUtilBuild.getCompVersion(context);
    }

    public int getCompVersion(Context context) {
        return GameUtilBuild.getCompVersion(context);
    }

    public String getUidString(int uid) {
        return String.valueOf(uid);
    }

    public String getMainPkgUid() {
        return String.valueOf(android.os.Process.myUid());
    }

    /** The id the server gave this device, kept as "uid" in "userInfo" where the app reads it; asked for now when there is none yet. */
    public String getUid() {
        String uid = PrefsHelper.getString(context, "userInfo", "uid", "");
        if (TextUtils.isEmpty(uid)) {
            String response = fetchUrl(api("getuid") + "?" + commonQuery(), false, 15000, 15000);
            JSONObject json = parse(response);
            uid = json == null ? "" : json.optString("uid", json.optJSONObject("data") != null
                    ? json.optJSONObject("data").optString("uid", "") : "");
            if (!TextUtils.isEmpty(uid)) {
                PrefsHelper.putString(context, "userInfo", "uid", uid);
            }
        }
        return uid;
    }

    /** The stored id; when there is none, it is asked for in the background and "" comes back. */
    public String getUidAsync() {
        String uid = PrefsHelper.getString(context, "userInfo", "uid", "");
        if (TextUtils.isEmpty(uid)) {
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    getUid();
                }
            });
        }
        return uid;
    }

    // ------------------------------------------------------------------ server

    private String api(String name) {
        String base = CommonData.ServerHost2Url;
        return (base.endsWith("/") ? base : base + "/") + "api/" + name;
    }

    private String commonQuery() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("pkg=").append(URLEncoder.encode(context.getPackageName(), "UTF-8"));
            sb.append("&ver=").append(DualaidApkInfoUser.getApkVersion(context));
            sb.append("&mainch=").append(DualaidApkInfoUser.getMainChId(context));
            sb.append("&subch=").append(DualaidApkInfoUser.getSubChId(context));
            sb.append("&compver=").append(getCompVersion());
            sb.append("&model=").append(URLEncoder.encode(PhoneInfoUser.getModel(), "UTF-8"));
            sb.append("&sdk=").append(Build.VERSION.SDK_INT);
            String uid = PrefsHelper.getString(context, "userInfo", "uid", "");
            if (!TextUtils.isEmpty(uid)) {
                sb.append("&uid=").append(uid);
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /** GET (or POST with the query as body) of url; the body, or null on any failure. */
    public String fetchUrl(String url, boolean post, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            String target = url;
            String body = null;
            if (post && url.contains("?")) {
                target = url.substring(0, url.indexOf('?'));
                body = url.substring(url.indexOf('?') + 1);
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchUrl: " + url + ", " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String postRequest(String url, boolean encrypt, int connectTimeout, int readTimeout) {
        return fetchUrl(url, true, connectTimeout, readTimeout);
    }

    private static JSONObject parse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Asks the server's api name, keeps the answer and takes each string list under "data" into
     * the per-app switches. The answer's JSON, or null.
     */
    private JSONObject query(String name, String extra, int connectTimeout, int readTimeout) {
        if (context == null) {
            return null;
        }
        String url = api(name) + "?" + commonQuery() + (TextUtils.isEmpty(extra) ? "" : "&" + extra);
        String response = fetchUrl(url, false, connectTimeout, readTimeout);
        JSONObject json = parse(response);
        if (json == null) {
            return null;
        }
        PrefsHelper.putString(context, SERVER_PREFS, name, response);
        PrefsHelper.putLong(context, SERVER_PREFS, name + "_time", System.currentTimeMillis());
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray array = data.optJSONArray(key);
                if (array != null && (array.length() == 0 || array.opt(0) instanceof String)) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < array.length(); i++) {
                        if (i > 0) {
                            sb.append(',');
                        }
                        sb.append(array.optString(i));
                    }
                    PrefsHelper.putString(context, CONFIG_PREFS, key, sb.toString());
                }
            }
            if (data.has("list_version")) {
                PrefsHelper.putInt(context, SERVER_PREFS, "list_version", data.optInt("list_version"));
            }
        }
        return json;
    }

    private JSONObject query(String name) {
        return query(name, null, 15000, 15000);
    }

    private void queryAsync(final String name, final String extra) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                query(name, extra, 15000, 15000);
            }
        });
    }

    /** Asks asynchronously through HttpRequestHelper and answers the callback. */
    private void queryWithCallback(Context context, String name, String extra, HttpRequestHelper.ResultCallback callback) {
        setContext(context);
        String url = api(name) + "?" + commonQuery() + (TextUtils.isEmpty(extra) ? "" : "&" + extra);
        if (callback == null) { queryAsync(name, extra); return; } // callers that want no answer pass null
        HttpRequestHelper.getInstance().fetch(url, callback);
    }

    private List<DownloadTask> tasks(JSONObject json) {
        List<DownloadTask> tasks = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("list");
        if (array == null && json != null && json.optJSONObject("data") != null) {
            array = json.optJSONObject("data").optJSONArray("list");
        }
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    tasks.add(DownloadTask.fromJson(o));
                }
            }
        }
        return tasks;
    }

    public boolean checkConnection(int connectTimeout, int readTimeout) {
        return query("ping", null, connectTimeout, readTimeout) != null;
    }

    public boolean checkSwitch(Context context, String name, int type) {
        setContext(context);
        JSONObject json = query("switch", "name=" + name + "&type=" + type, 15000, 15000);
        return json != null && json.optInt("status", json.optInt("code", -1)) == 1;
    }

    public String checkMultiPayVersion(String downloadUrl) {
        JSONObject json = query("multipayversion");
        String url = json == null ? null : json.optString("url", null);
        return TextUtils.isEmpty(url) ? downloadUrl : url;
    }

    public void checkPnUpdate() {
        query("pnupdate");
    }

    public List<AppRecord> queryDlList(int mode, int connectTimeout, int readTimeout, boolean periodic) {
        List<AppRecord> records = new ArrayList<>();
        JSONObject json = query("dlist", "mode=" + mode + "&periodic=" + (periodic ? 1 : 0), connectTimeout, readTimeout);
        JSONArray array = json == null ? null : json.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    records.add(recordFromJson(o));
                }
            }
        }
        return records;
    }

    public List<DownloadTask> queryUpdateInfo(int connectTimeout, int readTimeout, boolean force) {
        return tasks(query("updateinfo", "force=" + (force ? 1 : 0), connectTimeout, readTimeout));
    }

    public List<DownloadTask> queryAdvUpdateInfo(int connectTimeout, int readTimeout) {
        return tasks(query("advupdateinfo", null, connectTimeout, readTimeout));
    }

    public List<DownloadTask> queryResourceUpdateInfo(int connectTimeout, int readTimeout) {
        return tasks(query("resourceupdateinfo", null, connectTimeout, readTimeout));
    }

    public List<DownloadTask> queryFunctionSwitch(boolean force) {
        return tasks(query("functionswitch", "force=" + (force ? 1 : 0), 15000, 15000));
    }

    public List<DownloadTask> queryThirdJarInfo() {
        return tasks(query("thirdjarinfo"));
    }

    /** The server's tip for each recommended app, by package name. */
    public java.util.Map<String, String> queryRecommendAppTips(Context context, int type) {
        setContext(context);
        java.util.Map<String, String> tips = new java.util.HashMap<>();
        JSONObject json = query("recommendapptips", "type=" + type, 15000, 15000);
        JSONArray array = json == null ? null : json.optJSONArray("tips");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject tip = array.optJSONObject(i);
                if (tip != null) tips.put(tip.optString("pkg"), tip.optString("tip"));
            }
        }
        return tips;
    }

    public boolean queryMultiApp(int connectTimeout, int readTimeout) {
        return saveMultiApp(query("multiapp", null, connectTimeout, readTimeout)) != null;
    }

    public void queryMultiAppInternal(int connectTimeout, int readTimeout, boolean force) {
        saveMultiApp(query("multiapp", "force=" + (force ? 1 : 0), connectTimeout, readTimeout));
    }

    /** The extension package of a multiapp answer goes to DataSyncHandleUtil.saveAppInfo, as the extras it reads. */
    private JSONObject saveMultiApp(JSONObject json) {
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            Intent intent = new Intent();
            for (String key : new String[] {"pkgname", "vc", "vn", "size", "durl", "md5", "flag", "count", "dlink"}) {
                if (data.has(key)) intent.putExtra(key, data.optString(key));
            }
            intent.putExtra("switch", data.optInt("switch", -1)).putExtra("switch_pay_multi_key", data.optInt("switch_pay_multi_key", -1));
            com.galtenor.kxqp.common.DataSyncHandleUtil.saveAppInfo(intent.putExtra("enabled", data.optBoolean("enabled")), context);
        }
        return json;
    }

    public void queryMultiIdentifyApp(int connectTimeout, int readTimeout) {
        JSONObject json = query("multiidentifyapp", null, connectTimeout, readTimeout);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            com.galtenor.kxqp.common.DataSyncHandleUtil.saveIdentifyAppInfo(new Intent().putExtra("identifyPkgNames", data.optString("identifyPkgNames"))
                    .putExtra("fakeDevicePkgNames", data.optString("fakeDevicePkgNames")), context);
        }
    }

    /** The multi-app plans and engines as the server sends them, XOR-encoded: PayMultiAppsActivity decodes them. */
    public String queryPayMultiOrder(boolean force) {
        String answer = fetchUrl(api("paymultiorder") + "?" + commonQuery() + "&force=" + (force ? 1 : 0), false, 15000, 15000);
        com.galtenor.kxqp.common.DataSyncHandleUtil.saveMultiPayData(new Intent().putExtra("decrypt", answer), context);
        return answer;
    }

    /** The plans as the server sends them, XOR-encoded: NewPayVipActivity decodes them. */
    public String queryVipPrice(int type) {
        return fetchUrl(api("vipprice") + "?" + commonQuery() + "&type=" + type, false, 15000, 15000);
    }

    /** The package lists (crash_list, account_list and the like) go where FindActivity and the add screens read them. */
    public void queryAppList() {
        queryInto("applist", "appsConfig");
    }

    public void queryAliAppConfig() {
        query("aliappconfig");
    }

    public void queryCompetingList() {
        query("competinglist");
    }

    /** The service numbers (tel, qg, qgk and their vip_ forms) go where ContactActivity and FeedbackActivity read them. */
    public void queryConfigAddr() {
        queryInto("configaddr", "appsConfig");
    }

    /** The questions and answers go where CustomerConsultActivity reads them. */
    public void queryCustomerService() {
        JSONObject json = query("customerservice");
        DataSyncHandleUtil.saveCustomerServiceInfo(context, json == null ? null : json.toString());
    }

    /** Asks the api name and keeps each field of the answer's "data" as a string in the preferences named. */
    private void queryInto(String name, String prefs) {
        JSONObject json = query(name);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        for (Iterator<String> it = data == null ? null : data.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            PrefsHelper.putString(context, prefs, key, data.optString(key));
        }
    }

    public void queryIconPullTime() {
        query("iconpulltime");
    }

    /** The channels and the feed's settings go where ChannelManager and the news fragments read them. */
    public void queryJrttChannels() {
        JSONObject json = query("jrttchannels");
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            PrefsHelper.putString(context, "jrttStream", "jrttNewsAndChannels", data.toString());
        }
    }

    /** The switches, such as the sign-in ("2") and the mall ("3"), go where the user centre and LazySignUtil read them. */
    public void queryLazySignInfo() {
        queryInto("lazysigninfo", "lazy_sign");
    }

    public void queryAdOfRedPackage(int gameId) {
        query("adofredpackage", "gameid=" + gameId, 15000, 15000);
    }

    /** The recurring-pay rules (rule and replace) go where HelpData.getCyclePayRulesSpan reads them. */
    public void queryCyclePayRules(Context context) {
        setContext(context);
        JSONObject json = query("cyclepayrules");
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data != null) {
            PrefsHelper.putString(context, "alipay", "cycle_pay_rules", data.toString());
        }
    }

    public void queryGdtSplashSetting(Context context) {
        setContext(context);
        query("gdtsplashsetting");
    }

    public void queryHwGift(Context context) {
        setContext(context);
        query("hwgift");
    }

    public void queryLimitPkgProcessConfig(Context context) {
        setContext(context);
        query("limitpkgprocessconfig");
    }

    public void querySearchWord(Context context) {
        setContext(context);
        query("searchword");
    }

    public void queryYybConfig(Context context) {
        setContext(context);
        query("yybconfig");
    }

    public void pullAdAwardInfo(Context context) {
        setContext(context);
        query("adawardinfo");
    }

    public void requestIpConfig() {
        query("ipconfig");
    }

    public void reportAppInfo() {
        StringBuilder pkgs = new StringBuilder();
        for (AppItem item : getAppList(true)) {
            if (pkgs.length() > 0) {
                pkgs.append(',');
            }
            pkgs.append(item.getPkgName()).append('_').append(item.uid);
        }
        try {
            query("reportappinfo", "apps=" + URLEncoder.encode(pkgs.toString(), "UTF-8"), 15000, 15000);
        } catch (Exception e) {
            Log.e(TAG, "reportAppInfo: " + e);
        }
    }

    /** Warms the lists the home grid reads first. */
    public void preload() {
        getAppList(true);
    }

    /** Takes the customized apk named in "firstStart"/"customized_apk_url" into the default list. */
    public void loadCustomizedApk() {
        String url = PrefsHelper.getString(context, "firstStart", "customized_apk_url", "");
        if (!TextUtils.isEmpty(url)) {
            java.util.HashMap<String, String> values = new java.util.HashMap<>();
            values.put("url", url);
            editAppListFile(null, "customized_apk", values, getDefaultListPath());
        }
    }

    public void submitFeedback(FeedbackRequestInfo info) {
        try {
            queryAsync("feedback", "content=" + URLEncoder.encode(String.valueOf(info), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "submitFeedback: " + e);
        }
    }

    public void queryHighPraise(Context context, int type, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "highpraise", "type=" + type, callback);
    }

    public void requestHighPraise(Context context, int type, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "requesthighpraise", "type=" + type, callback);
    }

    public void uploadHighPraiseImage(Context context, int type, String filePath, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "uploadhighpraiseimage", "type=" + type + "&file=" + new File(filePath).getName(), callback);
    }

    public void queryNoAdVipUpgrade(Context context, int sceneId, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "noadvipupgrade", "scene=" + sceneId, callback);
    }

    public void queryRandomCoupon(Context context, int type, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "randomcoupon", "type=" + type, callback);
    }

    public void queryUpgradeSvipRules(Context context, int type, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "upgradesviprules", "type=" + type, callback);
    }

    public void requestAlipayContinue(int type, HttpRequestHelper.ResultCallback callback) {
        queryWithCallback(context, "alipaycontinue", "type=" + type, callback);
    }

    public void requestAlipayContinue(int type, HttpRequestHelper.ResultCallback callback, Context context) {
        queryWithCallback(context, "alipaycontinue", "type=" + type, callback);
    }

    // ------------------------------------------------------------------ request bodies

    public JSONObject buildDeviceParams(Context context, String userRid) {
        setContext(context);
        JSONObject json = new JSONObject();
        try {
            json.put("rid", userRid == null ? "" : userRid);
            json.put("pkg", context.getPackageName());
            json.put("ver", DualaidApkInfoUser.getApkVersion(context));
            json.put("mainch", DualaidApkInfoUser.getMainChId(context));
            json.put("subch", DualaidApkInfoUser.getSubChId(context));
            json.put("model", PhoneInfoUser.getModel());
            json.put("brand", PhoneInfoUser.getBrand());
            json.put("sdk", Build.VERSION.SDK_INT);
            json.put("aid", PhoneInfoUser.getAndroidId(context));
        } catch (Exception e) {
            Log.e(TAG, "buildDeviceParams: " + e);
        }
        return json;
    }

    public JSONObject buildJsonParams(Map<String, String> params) {
        JSONObject json = context == null ? new JSONObject() : buildDeviceParams(context, null);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                try {
                    json.put(e.getKey(), e.getValue());
                } catch (Exception ignored) {
                }
            }
        }
        return json;
    }

    public String buildLoginJson(Context context, String user, String password, int platform) {
        JSONObject json = buildDeviceParams(context, null);
        try {
            json.put("user", user);
            json.put("password", password);
            json.put("platform", platform);
        } catch (Exception e) {
            Log.e(TAG, "buildLoginJson: " + e);
        }
        return json.toString();
    }

    public SSLSocketFactory createSslSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public SSLSocketFactory getSslSocketFactory() {
        return createSslSocketFactory();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }
}
