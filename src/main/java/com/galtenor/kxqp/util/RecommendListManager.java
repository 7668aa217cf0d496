package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galtenor.app.ListUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.RecommendRequest;
import com.galtenor.kxqp.model.RecommendResponse;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecommendListManager {

    private static RecommendListManager instance;

    /**
     * In-memory copy of the recommended packages; once it is non-empty, the cached preference is
     * not read again.
     */
    private List<String> recommendList = new LinkedList<>();

    private RecommendListManager() {

    }

    public static synchronized RecommendListManager getInstance() {
        if (instance == null) {
            instance = new RecommendListManager();
        }
        return instance;
    }

    public String getCachedRecommendJson(Context context) {
        return PrefsHelper.getString(context, "app_info", "recommend_app_list", "");
    }

    public List<String> getCachedRecommendList(Context context) {
        return ListUtil.fromJsonList(getCachedRecommendJson(context));
    }

    public void saveRecommendJson(Context context, String json) {
        PrefsHelper.putString(context, "app_info", "recommend_app_list", json);
    }

    public void saveRecommendList(Context context, List<String> list) {
        String value = ListUtil.toJsonArray(list);
        saveRecommendJson(context, value);
    }

    public List<String> getRecommendList(Context context) {
        // When the A/B test is not allowed, the preset list is always returned and the server list
        // is ignored.
        if (!GlobalConfigManager.isAbTestAllowed(context)) {
            Log.d("RecommendListUtil", "getRecommendList: 1");
            // Arrays.asList gives a fixed-size list, so callers must not add to the returned list
            // in this case.
            return Arrays.asList(PresetConfig.presetPackages);
        }
        // 优先读取排序列表
        if (recommendList.isEmpty()) {
            Log.d("RecommendListUtil", "getRecommendList: 2");
            recommendList = getCachedRecommendList(context);
        }
        if (recommendList.isEmpty()) {
            Log.d("RecommendListUtil", "getRecommendList: 3");
            return Arrays.asList(PresetConfig.presetPackages);
        } else {
            // com.tencent.mm is always put first when it is absent. This also changes the cached
            // field, so the insertion happens at most once per list.
            if (!recommendList.contains("com.tencent.mm")) {
                Log.d("RecommendListUtil", "getRecommendList: add tencent mm");
                recommendList.add(0, "com.tencent.mm");
            }
            return recommendList;
        }

    }

    public String[] getRecommendArray(Context context) {
        List<String> list = getRecommendList(context);
        return ListUtil.toStringArray(list);
    }

    /**
     * 获取互联网商店推荐应用列表
     */
    public void requestHotPackages(Context context) {
        String action = context.getPackageName() + ".action.get.hot.packages";
        Intent service = new Intent(action);
        ComponentName serviceCn = new ComponentName(context.getPackageName(),
                "com.galtenor.app.SmtServService");
        service.setComponent(serviceCn);
        try {
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hotRequestInFlight = false;
    private final boolean reportEnabled = false;

    /**
     * 拉取最新应用列表
     */
    public void fetchHotPackages(final Context context) {
        DebugLog.log("RecommendListUtil", "getHotPackages: ");
        // The flag is a plain field read and written across threads without locking; every exit
        // path below must reset it, or later fetches are skipped.
        if (hotRequestInFlight) {
            return;
        }
        hotRequestInFlight = true;
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                final String uqID = com.galtenor.app.NetInfo.getUqID(context);
                // Nulls are removed, then duplicates, then the list is sorted, so its hashCode
                // depends only on the set of packages and matches what was stored after the last
                // post.
                List<String> list = ListUtil.removeNulls(getRunTimeLocalList(context));
                list = ListUtil.unique(list);
                list = ListUtil.sortStrings(list);
                final List<String> pkgList = list;

                // 上报安装的竞品
                reportCompetingProducts(context, list);

                // 上报应用列表
                reportLocalPackageList(context, pkgList);

                // 如果列表不同
                if (shouldRefreshList(context, pkgList)) {
                    RecommendRequest request = new RecommendRequest();
                    request.uqid = uqID;
                    request.aid = PhoneInfoUser.getAid(context);
                    request.pkg = context.getPackageName();
                    request.user_native_list = pkgList;
                    String url = RequestParamsUtil.buildUrl(context, CommonData.GET_RECOMMEND_APPS);
                    DebugLog.log("RecommendListUtil", "getHotPackages: url = " + url);
                    String content = null;
                    try {
                        content = new Gson().toJson(request);
                        DebugLog.logLong("RecommendListUtil", "getHotPackages: content = " + content);
                        content = AesUtils.encryptWithDefaultKey(content);
                        DebugLog.log("RecommendListUtil", "getHotPackages encrypt: content = " + content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        hotRequestInFlight = false;
                        return;
                    }
                    HttpRequestHelper.getInstance().fetchWithParams(url, content, new HttpRequestHelper.ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            DebugLog.log("RecommendListUtil", "getHotPackages onSuccess: response = " + response);
                            // The hash and time are stored only when there is a uqID, so without
                            // one every fetch is treated as changed.
                            if (!TextUtils.isEmpty(uqID)) {
                                PrefsHelper.putInt(context, "app_info", "local_app_hashcode", pkgList.hashCode());
                                PrefsHelper.putLong(context, "app_info", "last_post_time", System.currentTimeMillis());
                            }
                            parseRecommendResponse(context, response);
                            hotRequestInFlight = false;
                        }

                        @Override
                        public void onFailure(String info) {
                            DebugLog.log("RecommendListUtil", "getHotPackages onFailed: info = " + info);
                            hotRequestInFlight = false;
                        }
                    });
                } else {
                    hotRequestInFlight = false;
                }
            }
        });
    }

    public void parseRecommendResponse(Context context, String content) {
        ResponseData<RecommendResponse> response = null;
        try {
            // Throws on a null content; the catch leaves response null and the list unchanged.
            content = content.trim();
            content = AesUtils.decryptWithDefaultKey(content);
            DebugLog.log("RecommendListUtil", "parseResponse content = " + content);
            response = new Gson().fromJson(content, new TypeToken<ResponseData<RecommendResponse>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.logLong("RecommendListUtil", "parseConfig: response = " + response);
        if (response != null) {
            if (response.code == 1) {
                if (response.data != null) {
                    // An empty or missing pkglist keeps the previous list rather than clearing it.
                    if (response.data.pkglist != null && !response.data.pkglist.isEmpty()) {
                        recommendList = response.data.pkglist;
                        saveRecommendList(context, response.data.pkglist);
                    }
                }
            }
        }
    }

    /**
     * 获取本地应用列表
     */
    public List<String> getRunTimeLocalList(Context context) {
        DebugLog.log("RecommendListUtil", "getRunTimeLocalList: ");
        List<String> list = new LinkedList<>();
        List<ApplicationInfo> infos = AppListHelper.getApplicationInfos(context);
        if (infos != null) {
            for (ApplicationInfo info : infos) {
                // Only packages with a launcher intent are kept; contains on a LinkedList makes
                // this quadratic in the app count.
                if (isLaunchable(context, info.packageName)
                        && !list.contains(info.packageName)) {
                    list.add(info.packageName);
                }
            }
        }
        return list;

    }

    public static boolean isLaunchable(final Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) return false;
        boolean launchable = false;
        try {
            Intent intent = context.getPackageManager().
                    getLaunchIntentForPackage(pkg);
            launchable = intent != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return launchable;
    }


    /**
     * 判断本地列表是否变化或距上次上报已超过3天
     */
    public boolean shouldRefreshList(Context context, List<String> pkgList) {
        // This is a hash of the sorted list, not its size; the stored default of 0 forces a
        // refresh on the first run.
        int size = pkgList.hashCode();
        int size2 = PrefsHelper.getInt(context, "app_info", "local_app_hashcode", 0);
        if (size != size2) {
            return true;
        }

        long lastPost = PrefsHelper.getLong(context, "app_info", "last_post_time", 0L);
        long current = System.currentTimeMillis();
        // abs makes a clock set backwards still count as elapsed time, so a large skew in either
        // direction triggers a refresh.
        long ms = Math.abs(current - lastPost);
        long offset = TimeUnit.DAYS.toMillis(3);
        if (ms > offset) {
            return true;
        }

        return false;
    }

    /**
     * 上报竞品数据
     *
     * @param list    本地应用列表
     */
    public void reportCompetingProducts(Context context, List<String> list) {
        DebugLog.log("RecommendListUtil", "reportCompetingProduct: ");
        //所有竞品包名
        List<String> pkgs = AppConstants.compPackages;
        for (String s : list) {
            //安装列表包含竞品包名
            if (pkgs.contains(s)) {
                DebugLog.log("RecommendListUtil", "queryAppList: " + s);
                final String action = context.getPackageName() + ".action.compet.product.pkg";
                Intent service = new Intent(action);
                ComponentName serviceCn = new ComponentName(context.getPackageName(),
                        "com.galtenor.app.SmtServService");
                service.setComponent(serviceCn);
                service.putExtra("pkg", s);
                try {
                    context.startService(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void reportLocalPackageList(final Context context, List<String> packages) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("RecommendListUtil", "reportLocalPkgList: ");
                StringBuilder sb = new StringBuilder();
                // The reported order follows the recommend list, not the local list; only packages
                // that are both recommended and installed are sent, separated by ';'.
                List<String> sortedPkgs = Arrays.asList(getRecommendArray(context));
                for (String p : sortedPkgs) {
                    if (packages.contains(p)) {
                        sb.append(p);
                        sb.append(";");
                    }
                }
                if (sb.length() != 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                DebugLog.log("RecommendListUtil", "reportLocalPkgList: pkg = " + sb.toString());
                String pkg = sb.toString();
                pkg = Base64.encodeToString(pkg.getBytes(), Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks, and they are stripped so that the value fits
                // on one line in the JSON body.
                pkg = pkg.replaceAll("\r|\n", "");
                DebugLog.log("RecommendListUtil", "Base64: pkg = " + pkg);
                StatisticsManager2.getInstance().newRequest().setEvent("本机应用列表").setCode(40000)
                        .setBody(JsonBuilder.create()
                                .beginObject()
                                .put("pkglist", pkg)
                                .build())
                        .send(context);
            }
        });
    }

    public List<String> getRecommendPackages(Context context) {
        return getRecommendList(context);
    }

    public String[] getHotPackages(Context context) {
        return getRecommendArray(context);
    }
}
