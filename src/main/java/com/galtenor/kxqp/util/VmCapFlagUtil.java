/*
 * Keeps a per-package long bit flag fetched from a server and pushes it into the per-app flags
 * held by PackageManagerProxy. pullFlagConfig, limited to one pull per hour, sends the installed
 * package list gzip-compressed and XOR-encoded. parseConfig decodes the reply on an IO thread,
 * replaces the in-memory map, mirrors it into the "vm_flag_config" preferences and rechecks every
 * app for user ids 0 through the max uid. getFlag reads memory first and falls back to
 * preferences; checkFlag or checkFlagAndEffective then set and clear bits before makeFlagEffective
 * repairs the app or applies the change. Access to the map is serialized by locking on the map
 * itself.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.model.VMFlagBean;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.ui.InitialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VmCapFlagUtil {

    private final Context appContext;
    private final PackageManagerProxy flagManager;
    /**
     * Package name to flag. Holds every package from the last accepted config plus any package
     * looked up later through getFlag, including misses stored as 0. Guarded by synchronized
     * (flagCache).
     */
    private final HashMap<String, Long> flagCache;
    private SharedPreferences prefs;
    /**
     * A single editor is shared by cacheDataToSp and clearCachedFlags; staged removals and puts
     * take effect only at their commit() calls.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Name passed to getSharedPreferences for prefs and to every PrefsHelper call in this class.
     */
    private static final String PREF_NAME_FLAG = "vm_flag_config";
    /**
     * Followed by the "uid_pkg" text from buildUidPkgKey, this key marks a repair in progress for
     * one app instance.
     */
    private static final String KEY_REMOVE_64BIT = "vm_cap_flag_remove_64bit_pkg_";
    
    /**
     * 上次拉取数据的时间
     */
    private static final String KEY_PULL_TIME = "vm_cap_flag_last_pull_time";
    /**
     * 某个pkg对应的flag值
     */
    private static final String KEY_PKG_FLAG = "vm_cap_flag_pkg_";

    private static final String TAG = "VMCapFlagUtil";

    /**
     * Null maps to 0, matching the default used when no flag is stored.
     */
    public long unboxLong(Long value) {
        return value == null ? 0 : value;
    }

    private VmCapFlagUtil(Context context) {
        this.flagCache = new HashMap<>();
        this.flagManager = PackageManagerProxy.getInstance();
        // Only the application context is kept, so the singleton does not hold on to an Activity
        // passed in.
        this.appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREF_NAME_FLAG, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    private static VmCapFlagUtil instance;

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static synchronized VmCapFlagUtil getInstance(Context context) {
        if (instance == null) {
            instance = new VmCapFlagUtil(context);
        }
        return instance;
    }

    /**
     * Returns 0 when no flag has been stored for the package.
     */
    private long loadFlagFromSp(String pkg) {
        return PrefsHelper.getLong(appContext, PREF_NAME_FLAG,
                KEY_PKG_FLAG + pkg, 0L);
    }

    /**
     * The request body gets key "blacklist", apiver 5, imported true, and pkgs2 holding the
     * package list as a JSON string rather than a nested array. A JSONException is only printed,
     * so fields put before it still appear in the returned text.
     */
    public static String getBlackList(Context context) {
        JSONObject jsonObject = ServerConfigSync.buildBaseRequestJson(context);
        try {
            jsonObject.put("key", "blacklist");
            jsonObject.put("apiver", 5);
            jsonObject.put("imported", true);
            final String packageListJson = getPackageListJson(context);
            jsonObject.put("pkgs2", packageListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DebugLog.logLazy(TAG, new DebugLog.MessageSupplier() {
            @Override
            public String get() {
                return "getBlackList: " + jsonObject;
            }
        });

        return jsonObject.toString();
    }

    /**
     * Each entry is {"pkg": name, "vc": versionCode}, with "vc" omitted when PackageManager cannot
     * find the package. A null app list gives "[]". Any other exception ends the loop but still
     * returns the entries built so far.
     */
    public static String getPackageListJson(Context context) {
        JSONArray jsonArray = new JSONArray();
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> applicationInfos = AppListHelper.getApplicationInfos(context);
            if (applicationInfos != null) {
                for (ApplicationInfo info : applicationInfos) {
                    String packageName = info.packageName;
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pkg", packageName);
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo(info.packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (packageInfo != null) {
                        jsonObject.put("vc", packageInfo.versionCode);
                    }
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public void pullFlagConfig() {
        DebugLog.log(TAG, "pullFlagConfig: arm64 = false");

        long lastPullTime = PrefsHelper.getLong(appContext,
                PREF_NAME_FLAG,
                KEY_PULL_TIME, 0);
        long old = System.currentTimeMillis() - lastPullTime;
        long limitHours = 1;
        // Math.abs makes a stored time up to one hour ahead of now also skip the pull, not only
        // one up to an hour behind.
        if (Math.abs(old) <= TimeUnit.HOURS.toMillis(limitHours)) {
            //上次请求小于1个小时
            return;
        }

        // Building the package list, compressing and sending all run on the IO pool, so
        // pullFlagConfig returns at once.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                String blackList = getBlackList(appContext);
                blackList = GzipUtil.compress(blackList);
                DebugLog.log(TAG, "pullFlagConfig url = " + CommonData.VM_FLAG_PULL_URL);
                // Order matters: the JSON is gzip-compressed first, and the compressed text is
                // then XOR-encoded with CommonData.AESKey.
                String reqData = PayUtil.xorEncode(blackList, CommonData.AESKey);
                HttpRequestHelper.getInstance().fetch(CommonData.VM_FLAG_PULL_URL,
                        reqData, new HttpRequestHelper.ResultCallback() {
                            @Override
                            public void onSuccess(String response) {
                                DebugLog.log(TAG, "onSuccess: response = " + response);
                                // The pull time is written only on success, so after a failure the
                                // next call pulls again instead of waiting an hour.
                                PrefsHelper.putLong(appContext,
                                        PREF_NAME_FLAG,
                                        KEY_PULL_TIME,
                                        System.currentTimeMillis());
                                parseConfig(response);
                            }

                            @Override
                            public void onFailure(String data) {
                                DebugLog.log(TAG, "onFailed: ");
                            }
                        });
            }
        });
    }

    /**
     * Null or empty info is ignored. The intent targets SmtServService explicitly, uses the action
     * "<package>.action.write.info" and carries type 6 with the info text.
     */
    public void startService(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        Intent intent = new Intent(appContext, SmtServService.class);
        intent.setAction(appContext.getPackageName() + ".action.write.info");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("type", 6);
        intent.putExtra("info", info);
        ServerConfigSync.startServiceCompat(appContext, intent);
    }

    public void parseConfig(final String json) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                // Any Gson failure leaves response null, which skips every update below.
                ResponseData<ArrayList<VMFlagBean>> response = null;
                try {
                    Gson gson = new Gson();
                    response = gson.fromJson(json, new TypeToken<ResponseData<ArrayList<VMFlagBean>>>() {
                    }.getType());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                DebugLog.log(TAG, "parseConfig: response = " + response);
                if (response != null) {
                    // Only code 1 changes anything; other codes leave the map, the preferences and
                    // the app flags as they were.
                    if (response.code == 1) {
                        synchronized (flagCache) {
                            // A non-empty list replaces the map wholesale. An empty or missing
                            // list clears both the map and every stored per-package flag, so every
                            // package then reads as 0.
                            if (response.data != null && response.data.size() > 0) {
                                flagCache.clear();
                                for (final VMFlagBean bean : response.data) {
                                    flagCache.put(bean.getPkg(), bean.getFlag());
                                    DebugLog.logLazy(TAG, new DebugLog.MessageSupplier() {
                                        @Override
                                        public String get() {
                                            return "parseConfig: bean = " + bean;
                                        }
                                    });
                                }
                                cacheDataToSp();
                            } else {
                                flagCache.clear();
                                clearCachedFlags();
                            }
                        }
                        // This call runs outside the lock; it reads flags again through getFlag,
                        // which takes the lock for each package.
                        checkFlagAfterConfigUpdate();
                    }
                }
            }
        });
    }

    /**
     * Iterates the map's key set, so it is called only while parseConfig holds the flagCache lock.
     * Stored per-package keys that match no package in the new config are removed. Then each map
     * entry is written as "vm_cap_flag_pkg_<pkg>", and commit() writes synchronously.
     */
    private void cacheDataToSp() {
        DebugLog.log(TAG, "cacheDataToSp: ");

        Map<String, ?> allEntries = prefs.getAll();
        Set<String> cacheKeys = allEntries.keySet();
        Set<String> pkgs = flagCache.keySet();

        for (String cacheKey : cacheKeys) {
            if (cacheKey.startsWith(KEY_PKG_FLAG)) {
                boolean isPkgExisted = false;
                for (String pkg : pkgs) {
                    if (cacheKey.endsWith(pkg)) {
                        isPkgExisted = true;
                        break;
                    }
                }

                if (isPkgExisted) {
                    Object flag = allEntries.get(cacheKey);
                    if (flag != null && (flag instanceof Long)) {
                        long l = unboxLong((Long) flag);
                        if (l == 0) {
                            //flag为0时删除这个key值
                            prefsEditor.remove(cacheKey);
                        }
                    }
                } else {
                    //本地存储有，但服务器上没有数据，直接删除这个键值对
                    prefsEditor.remove(cacheKey);
                }
            }
        }

        // Every package in the map is written here, including those whose flag is 0.
        for (String pkg : pkgs) {
            long flag = unboxLong(flagCache.get(pkg));
            String key = KEY_PKG_FLAG + pkg;
            prefsEditor.putLong(key, flag);
        }
        prefsEditor.commit();
        DebugLog.log(TAG, "cacheDataToSp: end");
    }

    /**
     * 将以KEY_PKG_FLAG为开头的键值对全部删除
     */
    private void clearCachedFlags() {
        // Only keys with the per-package prefix are removed; keys with other prefixes, such as the
        // pull time, stay.
        Map<String, ?> allEntries = prefs.getAll();
        Set<String> cacheKeys = allEntries.keySet();
        for (String cacheKey : cacheKeys) {
            if (cacheKey.startsWith(KEY_PKG_FLAG)) {
                prefsEditor.remove(cacheKey);
            }
        }
        prefsEditor.commit();
    }

    /**
     * Checks memory first, then preferences. A miss in both yields 0, and that 0 is cached, so
     * later calls for the same package skip the preferences read until a new config replaces the
     * map. Example: an unknown "a.b" returns 0 and adds "a.b" -> 0.
     */
    public long getFlag(String pkg) {
        long k;
        synchronized (flagCache) {
            Long flag = flagCache.get(pkg);
            if (flag != null) {
                k = flag;
            } else {
                long cachedFlag = loadFlagFromSp(pkg);
                k = cachedFlag;
                flagCache.put(pkg, cachedFlag);
            }
        }
        return k;
    }

    public void checkFlagAfterConfigUpdate() {
        // Does nothing unless AppUtils.isPtLoaded() is true, like checkFlag, checkFlagAndEffective
        // and both makeFlagEffective overloads.
        if (!AppUtils.isPtLoaded()) return;

        DebugLog.log(TAG, "checkFlagAfterConfigUpdate: ");
        int maxUid = PlatSdk.loadMaxUid(appContext);
        ArrayList<GaltenorAppInfo> allInstalledAppList = new ArrayList<>();
        // The loop bound is inclusive, so user ids 0 through maxUid are all scanned. Apps are
        // collected first and processed afterwards.
        for (int i = 0; i <= maxUid; i++) {
            ArrayList<GaltenorAppInfo> userInstalledAppList
                    = InitialData.getInstance(appContext).loadAppList(-1, i, false);
            allInstalledAppList.addAll(userInstalledAppList);
        }
        for (GaltenorAppInfo info : allInstalledAppList) {
            String pkg = info.getAppPackageName();
            // checkFlag performs the set and clear passes; only apps where either pass reports a
            // change are made effective.
            boolean updateForFlag = checkFlag(info.getUid(), pkg);
            if (updateForFlag) {
                makeFlagEffective(info);
            }
        }
    }

    /**
     * 使flag生效
     */
    public void makeFlagEffective(GaltenorAppInfo info) {
        DebugLog.log(TAG, "makeFlagEffective: " + "serial");
        if (!AppUtils.isPtLoaded()) return;

        try {
            String pkg = info.getAppPackageName();
            int uid = info.getUid();
            long newFlag = getFlag(pkg);
            if (is64BitRemoved(newFlag)) {
                // The marker is set before the repair and removed only after oneKeyRepair returns.
                // If the repair throws, the catch below skips the removal, and the leftover marker
                // makes checkFlagAndEffective call makeFlagEffective again later.
                PrefsHelper.putBoolean(appContext, PREF_NAME_FLAG, KEY_REMOVE_64BIT + buildUidPkgKey(uid, pkg), true);
                AppUtils.oneKeyRepair(appContext, info, false);
                PrefsHelper.remove(appContext, PREF_NAME_FLAG, KEY_REMOVE_64BIT + buildUidPkgKey(uid, pkg));
            } else {
                flagManager.applyFlagChange(uid, pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the overload above but finds the app by scanning the app list of the given uid.
     * If no app there has the package, nothing is repaired and no marker is written.
     */
    public void makeFlagEffective(int uid, final String pkg) {
        DebugLog.log(TAG, "makeFlagEffective: ");
        if (!AppUtils.isPtLoaded()) return;

        try {
            long newFlag = getFlag(pkg);
            if (is64BitRemoved(newFlag)) {
                ArrayList<GaltenorAppInfo> appList
                        = InitialData.getInstance(appContext).loadAppList(-1, uid, false);
                for (GaltenorAppInfo info : appList) {
                    if (pkg.equals(info.getAppPackageName())) {
                        PrefsHelper.putBoolean(appContext, PREF_NAME_FLAG, KEY_REMOVE_64BIT + buildUidPkgKey(uid, pkg), true);
                        AppUtils.oneKeyRepair(appContext, info, false);
                        PrefsHelper.remove(appContext, PREF_NAME_FLAG, KEY_REMOVE_64BIT + buildUidPkgKey(uid, pkg));
                        break;
                    }
                }
            } else {
                flagManager.applyFlagChange(uid, pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like checkFlag, but also calls makeFlagEffective when either pass changed something, or when
     * a marker from an unfinished repair remains for this uid and package. The return value
     * reports only the flag change, not whether a marker triggered work.
     */
    public boolean checkFlagAndEffective(int uid, String pkg) {
        DebugLog.log(TAG, "checkFlagAndEffective:");
        if (!AppUtils.isPtLoaded()) return false;

        long newFlag = getFlag(pkg);
        
        // One hard-coded package always gets bit 39 added to whatever the server gave it.
        if (TextUtils.equals(pkg, "ctrip.android.view")) {
            newFlag = (1L << 39) | newFlag;
        }

        /*set true*/
        boolean updateFlag = updateFlag(uid, pkg, newFlag);

        /*set false*/
        long allFlag = 0x3ffedf00000L;
        long notFlag = ~newFlag;
        
        // The clear pass sends the bits of the mask 0x3ffedf00000L that are not in newFlag.
        // Example: with newFlag 0, the set pass is skipped because updateFlag ignores 0, and the
        // clear pass sends the whole mask.
        boolean clearFlag = clearFlag(uid, pkg, allFlag & notFlag);

        boolean needEffective = updateFlag || clearFlag;
        // A leftover marker forces the effective step even when neither pass changed anything.
        if (needEffective || PrefsHelper.getBoolean(appContext, PREF_NAME_FLAG, KEY_REMOVE_64BIT + buildUidPkgKey(uid, pkg), false)) {
            makeFlagEffective(uid, pkg);
        }
        return needEffective;
    }

    /**
     * Runs the same set pass and mask-based clear pass as checkFlagAndEffective but applies
     * nothing, leaving that to the caller, as checkFlagAfterConfigUpdate does.
     */
    public boolean checkFlag(int uid, String pkg) {
        DebugLog.log(TAG, "checkFlag:");
        if (!AppUtils.isPtLoaded()) return false;

        long newFlag = getFlag(pkg);

        if (TextUtils.equals(pkg, "ctrip.android.view")) {
            newFlag = (1L << 39) | newFlag;
        }
        
        /*set true*/
        boolean updateFlag = updateFlag(uid, pkg, newFlag);

        /*set false*/
        long allFlag = 0x3ffedf00000L;
        long notFlag = ~newFlag;
        boolean clearFlag = clearFlag(uid, pkg, allFlag & notFlag);

        boolean needEffective = updateFlag || clearFlag;
        return needEffective;
    }

    /**
     * A zero flag returns false without calling the proxy, and exceptions are printed and also
     * give false. The final false argument marks this as the set pass; clearFlag makes the same
     * call with true.
     */
    public boolean updateFlag(final int uid, final String pkg, final long flag) {
        DebugLog.logLazy(TAG, new DebugLog.MessageSupplier() {
            @Override
            public String get() {
                return "updateFlag: "
                        + "uid = " + uid
                        + " pkg = " + pkg
                        + " flag = " + flag
                        + ":" + Long.toBinaryString(flag)
                        + ":" + toBitIndexString(flag);
            }
        });

        boolean result = false;
        if (flag != 0) {
            try {
                result = flagManager.updateAppFlag(uid, pkg, flag, false);
                DebugLog.log(TAG, "updateFlag: result = " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Mirrors updateFlag with true as the final argument; the same rules for zero and for
     * exceptions apply.
     */
    public boolean clearFlag(final int uid, final String pkg, final long flag) {
        DebugLog.logLazy(TAG, new DebugLog.MessageSupplier() {
            @Override
            public String get() {
                return "clearFlag: "
                        + "uid = " + uid
                        + " pkg = " + pkg
                        + " flag = " + flag
                        + ":" + Long.toBinaryString(flag)
                        + ":" + toBitIndexString(flag);
            }
        });

        boolean result = false;
        if (flag != 0) {
            try {
                result = flagManager.updateAppFlag(uid, pkg, flag, true);
                DebugLog.log(TAG, "clearFlag: result = " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Lists the positions of 1 bits, least significant first. Example: 5 is "101", read from its
     * end: index 0 is '1' and gives "0,", index 1 is skipped, and index 2 is the last and gives
     * "2", so the result is "[0,2]". 0 gives "[]". For a nonzero value the last index read is
     * always a '1', so no trailing comma appears.
     */
    public static String toBitIndexString(long value) {
        String flagStr = Long.toBinaryString(value);
        char[] flagStrChars = flagStr.toCharArray();
        int size = flagStrChars.length;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < size; i++) {
            char c = flagStrChars[size - i - 1];
            if (c == '1') {
                if (i != size - 1) {
                    sb.append(i);
                    sb.append(",");
                } else {
                    sb.append(i);
                }
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Example: uid 10 and package "a.b" give "10_a.b".
     */
    public String buildUidPkgKey(int uid, String pkg) {
        return uid + "_" + pkg;
    }

    /**
     * Compares bit 37 of flag, and bit 37 of the complement of flag within the mask
     * 0x3ffedf00000L, against 1L << 37. A true result sends makeFlagEffective to oneKeyRepair
     * instead of applyFlagChange.
     */
    public boolean is64BitRemoved(long flag) {
        long key64Bit = (long) 1 << 37;
        long old64Bit = (long) 1 << 37;
        return (flag & key64Bit) == old64Bit || ((~flag & 0x3ffedf00000L) & key64Bit) == old64Bit;
    }

}
