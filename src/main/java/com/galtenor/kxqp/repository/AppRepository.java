/*
 * Loads app lists from config files into memory and gives callers filtered copies of them from any
 * thread. Construction and markDirty fill four caches under the write lock: per-uid lists and a
 * top-app list, each in a regular and a 64 variant. queryApps and getProviderApps take the read
 * lock, parcel-copy the cached list for one uid and pass it through an AppQuery chain. The chain
 * filters by package, then by type, then writes counts from countMap into the copies.
 * getProviderApps also appends the top apps and converts the result to ProviderApp objects.
 */
package com.galtenor.kxqp.repository;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.ListUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ProviderApp;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AppRepository {

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-constructed instance.
     */
    private static volatile AppRepository instance;

    private Context context;
    private ArrayList<GaltenorAppInfo> topApps;
    private ArrayList<GaltenorAppInfo> topApps64;
    /**
     * Keyed by every uid from 0 to the max uid read at load time. loadUidApps replaces the whole
     * map, and the shown code never edits the lists inside it; queries work on parcel copies.
     */
    private Map<Integer, ArrayList<GaltenorAppInfo>> uidApps;
    private Map<Integer, ArrayList<GaltenorAppInfo>> uidApps64;
    /**
     * Keys are package name, underscore, uid (for example "pkg_2"). applyCounts reads this map
     * without taking the lock, and setCountMap replaces it as a whole.
     */
    private Map<String, Integer> countMap = new HashMap<>();
    /**
     * Queries share the read lock, while loading and markDirty take the write lock, so a query
     * never sees the caches halfway through a reload.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    /**
     * Only used in the load log message.
     */
    private String processName;

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static AppRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (AppRepository.class) {
                if (instance == null) {
                    // Storing the application context when there is one keeps the singleton from
                    // holding a shorter-lived context such as an activity.
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext == null) {
                        applicationContext = context;
                    }
                    instance = new AppRepository(applicationContext);
                }
            }
        }
        return instance;
    }

    /**
     * The disk reads run synchronously here, so the first getInstance call blocks until every
     * config file has been parsed.
     */
    private AppRepository(Context context) {
        this.context = context;
        processName = readProcessCmdline();
        loadFromDisk();
    }

    private String readProcessCmdline() {
        BufferedReader bufferedReader = null;
        try {
            // /proc/<pid>/cmdline holds the process's command line with NUL separators; trim()
            // drops leading and trailing characters up to U+0020, which includes trailing NUL
            // bytes.
            File file = new File("/proc/" + Process.myPid() + "/" + "cmdline");
            bufferedReader = new BufferedReader(new FileReader(file));
            // An empty file makes readLine return null; the NullPointerException that follows is
            // caught like any other failure, and the method returns null.
            return bufferedReader.readLine().trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    private void loadFromDisk() {
        Log.d("AppRepository", String.format("AppRepository/loadFromDisk:thread(%s) mContext(%s) process(%s)", Thread.currentThread().getName(), context, processName));
        // The write lock is reentrant, so markDirty can call this while it already holds the lock.
        writeLock.lock();
        try {
            loadUidApps();
            loadUidApps64();
            loadTopApps();
            loadTopApps64();
        } finally {
            writeLock.unlock();
        }
    }

    private void loadUidApps() {
        uidApps = new HashMap<>();
        // The bound is inclusive: a max uid of 2 loads uids 0, 1 and 2, and a negative value
        // leaves the map empty.
        int maxUid = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= maxUid; uid++) {
            String cfgPath = getConfigPath(uid, false);
            // Each uid gets its own freshly parsed list; this call passes -1 where loadTopApps
            // passes 1.
            ArrayList<GaltenorAppInfo> apps = InitialData.getInstance(context).parseLocalConfig(cfgPath, -1, uid, null, false, true);
            Log.d("AppRepository", String.format("AppRepository/load:thread(%s) size(%s) uid(%s)", Thread.currentThread().getName(), apps.size(), uid));
            uidApps.put(uid, apps);
        }
    }

    private String getConfigPath(int uid, boolean is64) {
        VersionManager versionManager = VersionManager.getInstance();
        // init runs on every path lookup, before getCfgRootPath is read.
        versionManager.init(context);
        // uid 0 maps to app_list.config and uid 3 to app_list3.config, so the top-app loaders and
        // the uid-0 list read the same file.
        String shortConfigFile = uid > 0 ? "app_list" + uid : "app_list";
        shortConfigFile = shortConfigFile + ".config";
        // The path is the root for the regular or 64 variant, then game_res/3rd/config/, then the
        // file name.
        return versionManager.getCfgRootPath(is64) + "game_res/" + "3rd/config/" + shortConfigFile;
    }

    private void loadUidApps64() {
        uidApps64 = new HashMap<>();
        int maxUid = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= maxUid; uid++) {
            String cfgPath64 = getConfigPath(uid, true);
            ArrayList<GaltenorAppInfo> apps64 = InitialData.getInstance(context).parseLocalConfig(cfgPath64, -1, uid, null, true, true);
            Log.d("AppRepository", String.format("AppRepository/load64:thread(%s) size(%s) uid(%s)", Thread.currentThread().getName(), apps64.size(), uid));
            uidApps64.put(uid, apps64);
        }
    }

    private void loadTopApps() {
        String cfgPath = getConfigPath(0, false);
        // Parses the uid-0 file again, passing 1 where the per-uid loaders pass -1; filterByType
        // hands this list out for type 1.
        topApps = InitialData.getInstance(context).parseLocalConfig(cfgPath, 1, 0, null, false, true);
    }

    private void loadTopApps64() {
        String cfgPath64 = getConfigPath(0, true);
        topApps64 = InitialData.getInstance(context).parseLocalConfig(cfgPath64, 1, 0, null, true, true);
    }

    /**
     * Steps run in a fixed order on a copy of one uid's list: package filter, then type filter,
     * then counts. Type 1 discards the package-filtered list and returns the top apps instead, so
     * a package name has no effect for that type. An unknown uid starts from an empty list.
     */
    public ArrayList<GaltenorAppInfo> queryApps(int type, int uid, String packageName, boolean is64) {
        readLock.lock();
        try {
            // Results are built from parcel copies, so callers may change them without touching
            // the cache.
            return is64
                    ? new AppQuery(getCachedApps64(uid)).filterPackage(packageName).filterType(type, true).applyCounts().getResult()
                    : new AppQuery(getCachedApps(uid)).filterPackage(packageName).filterType(type, false).applyCounts().getResult();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Keeps the input order, producing one ProviderApp per entry.
     */
    private ArrayList<ProviderApp> convertToProviderApps(ArrayList<GaltenorAppInfo> apps) {
        ArrayList<ProviderApp> providerApps = new ArrayList<>();
        for (GaltenorAppInfo info : apps) {
            providerApps.add(toProviderApp(info));
        }
        return providerApps;
    }

    private ProviderApp toProviderApp(GaltenorAppInfo info) {
        // gameType and flag are strings that are parsed to Integer here; a value that is not a
        // number throws NumberFormatException out of the conversion.
        ProviderApp app = new ProviderApp(info.getGameId(), null, null, info.getAppName(), info.getAppPackageName(), Integer.valueOf(info.getGameType()), Integer.valueOf(info.getFlag()), info.getCid(), 0);
        app.downloadStatus = info.getDownloadStatus();
        app.iconPath = info.getIconPath();
        // flag is set a second time after construction, parsed from the same string.
        app.flag = Integer.parseInt(info.getFlag());
        app.adt = info.getAdt();
        app.getime = info.getGetime();
        app.uid = info.getUid();
        app.path = info.getPath();
        app.belongFfhPkg = info.getBelongFfhPkg();
        return app;
    }

    /**
     * Copies the uid's full list (type -1, no package filter), applies counts, appends the top-app
     * list and converts. When isSubsteString is true, only entries that pass filterValidApps are
     * kept. The top-app entries are appended as cached, without a parcel copy, and the conversion
     * only reads them.
     */
    public List<ProviderApp> getProviderApps(boolean isSubsteString, int uid, boolean is64) {
        readLock.lock();
        try {
            if (is64) {
                ArrayList<GaltenorAppInfo> result = new AppQuery(getCachedApps64(uid)).filterPackage(null).filterType(-1, true).applyCounts().getResult();
                if (topApps64 != null) {
                    result.addAll(topApps64);
                }
                List<ProviderApp> apps64 = convertToProviderApps(result);
                return isSubsteString ? filterValidApps(apps64) : apps64;
            } else {
                ArrayList<GaltenorAppInfo> result = new AppQuery(getCachedApps(uid)).filterPackage(null).filterType(-1, false).applyCounts().getResult();
                if (topApps != null) {
                    result.addAll(topApps);
                }
                List<ProviderApp> apps = convertToProviderApps(result);
                return isSubsteString ? filterValidApps(apps) : apps;
            }
        } finally {
            readLock.unlock();
        }
    }

    private List<ProviderApp> filterValidApps(List<ProviderApp> apps) {
        List<ProviderApp> ret = new ArrayList<>();
        for (ProviderApp app : apps) {
            int category = app.getCategory();
            int gameType = app.gameType;
            int count = app.count;
            String path = app.path;
            String gameId = app.gameId;
            // && binds tighter than ||. An app passes if its category is 5 with gameType 2 or 4,
            // or if it has a non-zero count, a non-empty path and a gameId of at least 100000.
            // parseInt is reached only after the count and path tests pass, and a gameId that is
            // not a number then throws NumberFormatException.
            if (category == 5 && (gameType == 2 || gameType == 4) || (count != 0 && path != null && path.length() > 0 && Integer.parseInt(gameId) >= 100000)) {
                ret.add(app);
            }
        }
        return ret;
    }

    private ArrayList<GaltenorAppInfo> filterByPackage(String packageName, List<GaltenorAppInfo> result) {
        ArrayList<GaltenorAppInfo> filter = new ArrayList<>();
        for (GaltenorAppInfo info : result) {
            String pkg = info.getAppPackageName();
            // equals is called on packageName, which filterPackage guarantees is non-empty, so
            // entries with a null package never match.
            if (packageName.equals(pkg)) {
                filter.add(info);
            }
        }
        return filter;
    }

    private ArrayList<GaltenorAppInfo> filterByType(int type, boolean is64, List<GaltenorAppInfo> result) {
        ArrayList<GaltenorAppInfo> filter = new ArrayList<>();
        // Type -1 returns a new list holding every input entry.
        if (type == -1) {
            filter.addAll(result);
            return filter;
        }
        if (type == 1) {
            // Type 1 ignores the input list and returns a parcel copy of the top-app list, or null
            // when that list is null.
            ArrayList<GaltenorAppInfo> top = is64 ? topApps64 : topApps;
            try {
                return top == null ? null : copyParcelables(top);
            } catch (Exception e) {
                e.printStackTrace();
                return filter;
            }
        }
        for (GaltenorAppInfo info : result) {
            // The match compares strings, so type 3 matches gameType "3" but not "03".
            if (String.valueOf(type).equals(info.getGameType())) {
                filter.add(info);
            }
        }
        return filter;
    }

    /**
     * Never returns null: a missing uid or a failed copy gives an empty list. Returning copies
     * lets AppQuery.applyCounts write counts without changing the cache.
     */
    private ArrayList<GaltenorAppInfo> getCachedApps(int uid) {
        ArrayList<GaltenorAppInfo> cachedApps = new ArrayList<>();
        ArrayList<GaltenorAppInfo> apps;
        apps = uidApps != null ? uidApps.get(uid) : null;
        if (apps == null) {
            return cachedApps;
        } else {
            try {
                cachedApps = copyParcelables(apps);
                return cachedApps;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AppRepository", "AppRepository/getApps:" + e.toString());
                return cachedApps;
            }
        }
    }

    /**
     * Works like getCachedApps on the 64 lists, but without the error log line.
     */
    private ArrayList<GaltenorAppInfo> getCachedApps64(int uid) {
        ArrayList<GaltenorAppInfo> cachedApps = new ArrayList<>();
        ArrayList<GaltenorAppInfo> apps;
        apps = uidApps64 != null ? uidApps64.get(uid) : null;
        if (apps == null) {
            return cachedApps;
        } else {
            try {
                cachedApps = copyParcelables(apps);
                return cachedApps;
            } catch (Exception e) {
                e.printStackTrace();
                return cachedApps;
            }
        }
    }

    /**
     * Copies each element by writing it to a Parcel and reading it back; the element's own
     * Parcelable implementation decides how deep the copy goes.
     */
    private <T extends Parcelable> ArrayList<T> copyParcelables(ArrayList<T> originList) throws Exception {
        ArrayList<T> cachedApps = new ArrayList<>();
        for (Parcelable parcelable : originList) {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(parcelable, 0);
            // The read must start from the beginning, because writing leaves the position at the
            // end of the data.
            parcel.setDataPosition(0);
            Parcelable copy = parcel.readParcelable(parcelable.getClass().getClassLoader());
            cachedApps.add((T) copy);
            // Returns the parcel to the pool after each element.
            parcel.recycle();
        }
        return cachedApps;
    }

    /**
     * The fields are null only while the write lock is held; readers block until loadFromDisk has
     * filled them again.
     */
    public void markDirty() {
        Log.d("AppRepository", String.format("AppRepository/dirty:thread(%s) process(%s)", Thread.currentThread().getName(), ListUtil.getProcessName()));
        writeLock.lock();
        try {
            uidApps = null;
            uidApps64 = null;
            topApps = null;
            topApps64 = null;
            // loadFromDisk takes the write lock a second time, which the reentrant lock allows.
            loadFromDisk();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A null argument keeps the current map. The given map itself is stored, so later changes the
     * caller makes to it show up in applyCounts.
     */
    public void setCountMap(Map<String, Integer> countMap) {
        if (countMap != null) {
            this.countMap = countMap;
        }
    }

    public Map<String, Integer> getCountMap() {
        return countMap;
    }

    // 对应用列表做链式筛选
    class AppQuery {
        /**
         * Starts as the parcel copy from getCachedApps, and each filter step replaces it.
         */
        private ArrayList<GaltenorAppInfo> result;

        public AppQuery(ArrayList<GaltenorAppInfo> result) {
            this.result = result;
        }

        public AppQuery filterType(int type, boolean is64) {
            result = filterByType(type, is64, result);
            return this;
        }

        public AppQuery filterPackage(String packageName) {
            // A null or empty package name skips the filter and keeps every entry.
            if (TextUtils.isEmpty(packageName)) {
                return this;
            }
            result = AppRepository.this.filterByPackage(packageName, result);
            return this;
        }

        /**
         * Writes count on the entries in result. A missing or zero count leaves an entry's
         * existing count unchanged, and an empty countMap skips the loop.
         */
        public AppQuery applyCounts() {
            if (countMap == null || countMap.size() == 0) {
                return this;
            }
            for (GaltenorAppInfo info : result) {
                Integer count = countMap.get(info.getAppPackageName() + "_" + info.getUid());
                if (count != null && count != 0) {
                    info.count = count;
                }
            }
            return this;
        }

        public ArrayList<GaltenorAppInfo> getResult() {
            return result;
        }
    }


    /** Reads the app lists from disk again. */
    public void refresh() {
        markDirty();
    }

    public ArrayList<GaltenorAppInfo> getAppList(int type, int uid, String packageName, boolean is64) {
        return queryApps(type, uid, packageName, is64);
    }

    /** As queryApps; a null type means every type. */
    public ArrayList<GaltenorAppInfo> queryAppInfos(Integer type, int uid, String packageName, boolean is64) {
        return queryApps(type == null ? -1 : type, uid, packageName, is64);
    }
}
