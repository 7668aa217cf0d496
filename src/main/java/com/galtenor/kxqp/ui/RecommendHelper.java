/*
 * Builds the app lists used for recommendations and for adding games. Package names come from
 * RecommendListManager, and installed-app data comes from PackageManager and AppListHelper.
 * loadHotList and loadCommonList each clear and refill a static list while holding the class lock,
 * then notify the single registered SearchDoneCallback, which must be set before a load to hear
 * about it. loadCommonList also saves a ";"-joined record of the installed packages it saw.
 * checkNeedQueryApplicationInfo compares that record with a fresh query to decide whether to
 * reload. isExcludedPackage is the shared filter that both loads and the hot-list cap rely on.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galtenor.app.AppItem;
import com.galtenor.app.GameUtil;
import com.galtenor.app.NameIndexer;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.util.GuideAddUtil;
import com.galtenor.kxqp.util.RecommendListManager;
import com.galtenor.kxqp.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecommendHelper {
    /**
     * Filled by loadHotList. getHotList returns this same instance, so callers see it cleared and
     * refilled in place rather than receiving a snapshot.
     */
    public static volatile List<AppItem> hotList = new ArrayList<>();
    /**
     * Filled by loadCommonList with launchable, non-excluded installed apps. getCommonList returns
     * this same instance.
     */
    public static volatile List<AppItem> localList = new ArrayList<>();
    /**
     * Holds the hot-list packages accepted by canAddToHotList, at most 10. Nothing in this class
     * clears it, so the cap holds across repeated hot-list loads.
     */
    public final static LinkedList<String> checkedPackages = new LinkedList<>();
    /**
     * A single listener: a later setSearchDoneCallback replaces the earlier one, and null stops
     * notifications.
     */
    private static SearchDoneCallback sSearchDoneCallback;

    /**
     * 获取推荐显示列表
     *
     * @param context context
     * @param num     显示的个数
     * @return app列表
     */
    public static List<AppItem> getRecommendAppInfoList(Context context, int num) {
        // A non-positive count, or a config that hides recommendations, returns an immutable empty
        // list before any package lookup.
        if (num <= 0) {
            return Collections.emptyList();
        }
        if (AppConfig.shouldHideRecommend(context)) {
            return Collections.emptyList();
        }
        DebugLog.i("SearchGameListUtil", "getRecommendAppInfoList: context = " + context
                + " num = " + num);
        List<String> packageNames = RecommendListManager.getInstance().getRecommendPackages(context);
        List<AppItem> result = new ArrayList<>();
        List<String> guideList = GuideAddUtil.getInstance().getGuidePackages(context);
        PackageManager pm = context.getPackageManager();
        // Walks the recommended names in order, skipping those already in the guide list. The
        // result keeps that order and stops growing at num.
        for (String pkgName : packageNames) {
            if (guideList.contains(pkgName)) {
                continue;
            }
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                // When this one fixed package has no launch intent, it still gets an entry, built
                // from bundled string and drawable resources instead of the package manager.
                if (TextUtils.equals(pkgName, "com.tencent.mm") && (intent == null)) {
                    AppItem info = new AppItem();
                    info.packageName = pkgName;
                    info.appName = context.getString(R.string.wx);
                    info.icon = context.getResources().getDrawable(R.drawable.icon_wechat);
                    result.add(info);
                } else {
                    addAppInfoToList(result, pm, pkgName);
                }
                // Checked only after a successful add, so a package that throws never counts. With
                // num = 3 and five installed recommendations, the fourth and fifth are never
                // looked up.
                if (result.size() == num) {
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not installed, go on
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.i("SearchGameListUtil", "getPackageNameList: end");
        return result;
    }

    /**
     * Throws NameNotFoundException for a package that is not installed and leaves result
     * untouched, so callers decide whether to skip it. Unlike buildAppInfo, this loads both label
     * and icon.
     */
    public static void addAppInfoToList(List<AppItem> result, PackageManager pm, String pkgName) throws PackageManager.NameNotFoundException {
        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
        if (pi != null) {
            AppItem info = new AppItem();
            info.packageName = pkgName;
            info.appName = pi.applicationInfo.loadLabel(pm).toString();
            info.icon = pi.applicationInfo.loadIcon(pm);
            result.add(info);
        }
    }

    /**
     * Returns zero or one item for the fixed package, with label and icon from the package
     * manager. There is no resource fallback here, so a missing package simply gives an empty
     * list.
     */
    public static List<AppItem> getRecommWechatList(Context context) {
        DebugLog.i("SearchGameListUtil", "getRecommMM: ");
        List<AppItem> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.tencent.mm", 0);
            if (pi != null) {
                AppItem info = new AppItem();
                info.packageName = "com.tencent.mm";
                info.appName = pi.applicationInfo.loadLabel(pm).toString();
                info.icon = pi.applicationInfo.loadIcon(pm);
                result.add(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed, go on
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.i("SearchGameListUtil", "getPackageNameList: end");
        return result;
    }

    public static List<AppItem> getHotList() {
        return hotList;
    }

    public static List<AppItem> getCommonList() {
        return localList;
    }

    public static void setSearchDoneCallback(SearchDoneCallback callback) {
        sSearchDoneCallback = callback;
    }

    /**
     * Clears and rebuilds hotList from the hot package names. Being synchronized on the class, it
     * cannot interleave with loadCommonList or another hot load.
     */
    public static synchronized void loadHotList(Context context) {
        DebugLog.i("SearchGameListUtil", "getHotListForAddGame: ");
        hotList.clear();
        String[] pkgNames = RecommendListManager.getInstance().getHotPackages(context);
        Map<String, String> pkgNameList = new HashMap<>();
        NameIndexer mNameInexer = NameIndexer.getInstance();
        for (int i = 0; i < pkgNames.length; i++) {
            // The map acts as a seen-set. A name is recorded only after buildAppInfo succeeds, so
            // a repeated name that failed the first time is tried again.
            if (pkgNameList.containsKey(pkgNames[i])) {
                continue;
            }
            try {
                String pkgName = pkgNames[i];
                AppItem appItem = buildAppInfo(context, pkgName);
                if (appItem != null) {
                    pkgNameList.put(pkgName, pkgName);
                    if (mNameInexer != null) {
                        // The index letter is the upper-cased first pinyin character of the label.
                        // A label whose pinyin begins with "z" gets "Z", while one starting with a
                        // digit or symbol falls into the "#" bucket.
                        String letter = mNameInexer.toPinyin(appItem.appName).substring(0, 1).toUpperCase();
                        if (letter.matches("[A-Z]")) {
                            appItem.setIndexLetter(letter.toUpperCase());
                        } else {
                            appItem.setIndexLetter("#");
                        }
                    }
                    // Items get an index letter even if they are then rejected here. Only those
                    // passing the exclusion check and the 10-entry cap enter the list.
                    if (canAddToHotList(context, appItem.packageName)) {
                        hotList.add(appItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.i("SearchGameListUtil", "getHotListForAddGame: mSearchDoneCallback=" + sSearchDoneCallback);
        // Called once after the loop, even when nothing was added, so the listener learns the load
        // finished.
        if (sSearchDoneCallback != null) {
            sSearchDoneCallback.onSearchDone();
        }
    }

    /**
     * Rebuilds the local list from the installed-package names without forcing a full
     * ApplicationInfo query.
     */
    public static synchronized void reloadCommonList(Context context) {
        loadCommonList(context, false);
    }

    /**
     * Rebuilds localList and refreshes the saved record of installed packages. The source is
     * picked once. A full ApplicationInfo query is used when queryAppInfo is set or the
     * installed-package list is empty, falling back to the hot package names if that query gives
     * nothing. Otherwise the installed-package names are used.
     */
    public static synchronized void loadCommonList(Context context, boolean queryAppInfo) {
        localList.clear();
        List<String> phonePkgNames = AppListHelper.getPhoneInstalledPackages(context);
        String[] pkgNames = RecommendListManager.getInstance().getHotPackages(context);
        // Starts the system-app cache that isFilteredApp may use. endCacheSession closes it after
        // the loop, so the two calls must keep bracketing the loop.
        AppListHelper.cacheSystemApps(context);

        int pkgCount;
        List<ApplicationInfo> appInfoList = null;
        DebugLog.i("SearchGameListUtil", "getCommonListForAddGame: queryApplicationInfo=" + queryAppInfo + ", " + phonePkgNames.size());
        // pkgCount fixes which source the loop indexes, and the same condition is re-tested inside
        // the loop so each index reads from that source. For example, queryAppInfo false with 40
        // installed names gives 40 iterations over phonePkgNames.
        if (queryAppInfo || phonePkgNames.isEmpty()) {
            appInfoList = AppListHelper.getApplicationInfos(context);
            DebugLog.i("SearchGameListUtil", "getCommonListForAddGame: appInfoList.size()=" + appInfoList.size());
            if (appInfoList == null || appInfoList.size() <= 0) {
                pkgCount = pkgNames.length;
            } else {
                pkgCount = appInfoList.size();
            }
        } else {
            pkgCount = phonePkgNames.size();
        }

        StringBuilder allPackage = new StringBuilder();
        int index = 0;
        for (int i = 0; i < pkgCount; i++) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info;
                if (queryAppInfo || phonePkgNames.isEmpty()) {
                    if (appInfoList != null && appInfoList.size() > 0) {
                        info = appInfoList.get(i);
                    } else {
                        // A hot name that no longer resolves is skipped before it is recorded in
                        // allPackage.
                        try {
                            info = pm.getApplicationInfo(pkgNames[i], 0);
                        } catch (Exception e) {
                            // skip packages that cannot be found
                            continue;
                        }
                    }
                } else {
                    // An installed name that no longer resolves is skipped before it is recorded
                    // in allPackage.
                    try {
                        info = pm.getApplicationInfo(phonePkgNames.get(i), 0);
                    } catch (Exception e) {
                        // skip packages that cannot be found
                        continue;
                    }
                }
                // Every resolved package is recorded, including ones later excluded or filtered,
                // so the saved string mirrors the whole query. Three packages give "a;b;c".
                if (index != 0) {
                    allPackage.append(";");
                }
                allPackage.append(info.packageName);
                index++;
                final PackageInfo packageInfo = pm.getPackageInfo(info.packageName, 0);
                if (packageInfo != null) {
                    // Excluded and filtered apps are dropped from the list here but stay in the
                    // saved record.
                    if (isExcludedPackage(context, info.packageName) || AppListHelper.isFilteredApp(info)) {
                        continue;
                    }
                    String pkgName = packageInfo.packageName;

                    AppItem appItem = buildAppInfo(context, pkgName);
                    if (appItem != null) {
                        String letter = NameIndexer.getInstance().toPinyin(appItem.appName).substring(0, 1).toUpperCase();
                        if (letter.matches("[A-Z]")) {
                            appItem.setIndexLetter(letter.toUpperCase());
                        } else {
                            appItem.setIndexLetter("#");
                        }
                        try {
                            // Only apps with a launch intent are listed. A failure in this lookup
                            // skips that app alone.
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                            if (intent != null) {// filter invalid install package
                                localList.add(appItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as a package removed between lookups, skips that index
                // and the loop goes on.
                DebugLog.w("SearchGameListUtil", "searchLocalApp: has exception 2 = " + e.getMessage());
            }
        }
        // Saved even when the loop added nothing, so the next checkNeedQueryApplicationInfo
        // compares against this run's packages.
        PrefsHelper.putString(context, "user_phone_info", "phone_installed_package", allPackage.toString());
        AppListHelper.endCacheSession();
        // Fires onLocalSearchDone rather than onSearchDone, so listeners can tell the two loads
        // apart.
        if (sSearchDoneCallback != null) {
            sSearchDoneCallback.onLocalSearchDone();
        }
        DebugLog.i("SearchGameListUtil", "getCommonListForAddGame: mLocalList=" + localList.size() + ", " + sSearchDoneCallback);
    }

    /**
     * 已安装应用列表有变化时重新加载
     *
     * @param context
     */
    public static void checkNeedQueryApplicationInfo(Context context) {
        // Not synchronized itself, but any reload it triggers goes through the synchronized
        // loadCommonList.
        boolean needUpdate = false;
        List<ApplicationInfo> appInfoList = AppListHelper.getApplicationInfos(context);
        String phoneInstalledPackageStr = PrefsHelper.getString(context, "user_phone_info", "phone_installed_package", "");
        List<String> phonePkgNames = AppListHelper.getPhoneInstalledPackages(context);
        DebugLog.i("SearchGameListUtil", "checkNeedQueryApplicationInfo: " + appInfoList.size() + ", " + phonePkgNames.size());
        // If the full query and the installed-package list differ in count, it reloads with
        // queryAppInfo true. Equal counts fall through to a name-by-name check against the saved
        // record.
        if (appInfoList.size() != phonePkgNames.size()) {
            loadCommonList(context, true);
        } else {
            for (ApplicationInfo appInfo : appInfoList) {
                // Each name is matched as a whole ";"-delimited entry of the saved string, so a
                // name contained in a longer saved name does not count as present.
                if (!(";" + phoneInstalledPackageStr + ";").contains(";" + appInfo.packageName + ";")) {
                    DebugLog.i("SearchGameListUtil", "checkNeedQueryApplicationInfo: needUpdate=" + appInfo.packageName);
                    needUpdate = true;
                    break;
                }
            }
            // The check stops at the first queried package missing from the record. If all are
            // present, nothing is reloaded.
            if (needUpdate) {
                loadCommonList(context, true);//query application info again
            }
        }
    }

    /**
     * Returns null when the package is not installed or its label is null. Otherwise it returns an
     * item whose id is the decimal hashCode of the label followed by the package name, with the
     * icon left null and most fields set to fixed defaults. Version name and code come from
     * PackageInfo, with the code stored as a string.
     */
    private static AppItem buildAppInfo(Context context, String pkgName) {
        PackageInfo packageInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(pkgName, 0);
            String versionName = null;
            int versionCode = 0;
            String appName = null;
            if (packageInfo != null) {
                appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            }
            if (appName == null) {
                return null;
            }
            AppItem item = new AppItem("" + (appName + pkgName).hashCode(), versionName, "0", appName, pkgName, 5, 1,
                    0, 1);
            item.versionCode = versionCode + "";
            item.icon = null;
            item.state = 1;
            item.dataDir = "";
            item.category = "";
            item.versionTag = "";
            item.extra = "";
            item.flags = 0;
            item.selected = false;
            item.sortKey = "0";
            item.installTime = 0;
            item.iconPath = "";
            item.engineIndex = 0;
            item.rank = 0;
            item.hidden = false;
            item.pkgUrl = "";
            item.extraUrl = "";
            item.engineType = 1;
            item.tag = "1";
            item.sourceUrl = null;
            return item;
        } catch (PackageManager.NameNotFoundException e) {
            // 包不存在时返回 null
            return null;
        }
    }

    /**
     * Null and excluded names are refused. Once 10 names are recorded, only names already recorded
     * pass. Before that, a name found in the hot package list is recorded and accepted.
     */
    private static boolean canAddToHotList(Context context, String pkgName) {
        if (pkgName == null) {
            return false;
        }
        if (isExcludedPackage(context, pkgName)) {
            return false;
        }

        // With the cap reached, a package recorded during an earlier load is still accepted, so
        // the first 10 accepted hot packages carry over across reloads.
        if (checkedPackages.size() >= 10) {
            return checkedPackages.contains(pkgName);
        }

        // Re-reads the hot names on every call. Items from loadHotList were built from these same
        // names, so for them this loop looks for a match in the list they came from.
        String[] pkgNames = RecommendListManager.getInstance().getHotPackages(context);
        for (int i = 0; i < pkgNames.length; i++) {
            if (pkgName.equals(pkgNames[i])) {
                if (checkedPackages.size() < 10) {
                    if (!checkedPackages.contains(pkgNames[i])) {
                        checkedPackages.add(pkgNames[i]);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for null, this app's own package, the saved "pkg" value, any multi-engine
     * package, or a black-list hit. The checks run in that order and the first match wins.
     */
    public static boolean isExcludedPackage(Context context, String pkgName) {
        if (pkgName == null || TextUtils.equals(context.getPackageName(), pkgName)) {
            return true;
        }
        String realPkgName = PrefsHelper.getString(context, "ext_app_info", "pkg", null);
        if (realPkgName != null && realPkgName.equals(pkgName)) {
            return true;
        }
        ArrayList<String> pluginForMultiEngine = GameUtil.getMultiEnginePkgs(context);
        if (pluginForMultiEngine != null && pluginForMultiEngine.size() > 0) {
            Iterator<String> iterator = pluginForMultiEngine.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (TextUtils.equals(next, pkgName)) {
                    return true;
                }
            }

        }


        SharedPreferences sharedPreferences = context.getSharedPreferences("appsConfig",
                Context.MODE_PRIVATE);
        final String blackListKey = "black_list";
        final String blackListSplitKey = ";";

        // A cached black list replaces the default list entirely. When the cached string exists,
        // only its entries are checked and the default list is never consulted.
        String blackListLocalCache = sharedPreferences.getString(blackListKey, null);
        if (blackListLocalCache != null) {
            String[] blackListLocalCaches = blackListLocalCache.split(blackListSplitKey);
            for (String localCache :
                    blackListLocalCaches) {
                // This is a substring match, not equality: an entry "game" excludes
                // "com.example.game.app" and any other name containing it.
                if (pkgName.contains(localCache)) {
                    return true;
                }
            }
            return false;
        }

        // Without a cached black list, only exact matches against the built-in default list
        // exclude a package.
        for (String pkgname : AppConstants.DEFAULT_BLACK_LIST) {
            if (pkgName.equals(pkgname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * loadHotList calls onSearchDone and loadCommonList calls onLocalSearchDone, each on whichever
     * thread ran that load.
     */
    public interface SearchDoneCallback {
        void onSearchDone();

        void onLocalSearchDone();
    }
}
