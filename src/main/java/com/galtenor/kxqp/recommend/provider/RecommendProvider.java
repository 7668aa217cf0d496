/*
 * Fetches the app store's recommend list and keeps each entry by package in a shared map. Callers
 * get the package names first (getRecommendPkgs) and later build items for some of them
 * (queryRecommendItems). An item only exists for a package that an earlier fetch returned. Each
 * item carries the identity of the shared request, so report can build a matching request on the
 * IO pool and send a click, exposure, download or install report with retries.
 */
package com.galtenor.kxqp.recommend.provider;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.recommend.bean.RecommendItem;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.yingyongbao.BaseRequest;
import com.galtenor.kxqp.yingyongbao.BaseResponse;
import com.galtenor.kxqp.yingyongbao.RecommendListRequest;
import com.galtenor.kxqp.yingyongbao.RecommendResponse2;
import com.galtenor.kxqp.yingyongbao.ReportBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐应用：从应用商店的推荐列表取应用并上报点击、曝光、下载、安装。网络请求，不能在主线程调用。
 */
public class RecommendProvider {

    /**
     * Shared by every fetch. Its key, value and cache key are stamped on every item so that
     * reports can rebuild it.
     */
    private static final RecommendListRequest request = new RecommendListRequest();
    /** 最近取到的推荐应用，按包名 */
    private static final Map<String, JSONObject> items = new LinkedHashMap<>();

    /**
     * 请求推荐列表，返回至多 max 个包名（可修改的列表）
     */
    public static List<String> getRecommendPkgs(Context context, int max) {
        List<String> pkgs = new ArrayList<>();
        RecommendResponse2 response = new RecommendResponse2();
        // A blocking network call; this is why the method must stay off the main thread.
        response.parse(context, request);
        JSONArray array = response.getItems();
        if (array == null) {
            return pkgs;
        }
        synchronized (items) {
            // Stops at max or at the end of the list. Entries without a package and repeated
            // packages are skipped. Example: pkgs a, "", a, b with max 2 gives [a, b]. A max of 0
            // still makes the request but returns an empty list.
            for (int i = 0; i < array.length() && pkgs.size() < max; i++) {
                JSONObject obj = array.optJSONObject(i);
                String pkg = obj != null ? obj.optString("pkg") : "";
                if (pkg.length() > 0 && !pkgs.contains(pkg)) {
                    // A later fetch overwrites the stored entry and never removes one, so the map
                    // holds the newest entry for every package seen.
                    items.put(pkg, obj);
                    pkgs.add(pkg);
                }
            }
        }
        return pkgs;
    }

    /**
     * 由 getRecommendPkgs 取到的包名生成推荐项，位置为 pos
     */
    public static List<RecommendItem> queryRecommendItems(Context context, int pos, String[] pkgs) {
        List<RecommendItem> result = new ArrayList<>();
        synchronized (items) {
            for (String pkg : pkgs) {
                JSONObject obj = items.get(pkg);
                // A package that no fetch returned is skipped, so the result may be shorter than
                // pkgs.
                if (obj == null) {
                    continue;
                }
                // Parsing the stored JSON again gives a fresh item on each call, so setting pos
                // below does not touch earlier items.
                RecommendItem item = new RecommendItem().parse(context, obj.toString());
                if (item != null) {
                    item.pos = pos;
                    item.requestVer = request.getKey();
                    item.requestCmd = request.getValue();
                    item.reportInterfaceName = request.getCacheKey();
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * 上报：1 点击、2 曝光、3 下载、4 安装，其它不上报
     */
    public static void report(final Context context, final int report, final RecommendItem item) {
        // Nothing is sent without the item's report data or for a type outside 1 to 4.
        if (item == null || item.data == null || report < 1 || report > 4) {
            return;
        }
        final JSONArray array = new JSONArray();
        array.put(item.data);
        // Runs on the IO pool, so report may be called from the main thread.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                BaseRequest baseRequest = BaseRequest.createRequest(item.requestVer, item.requestCmd, item.reportInterfaceName);
                ReportBean reportBean;
                switch (report) {
                    case 1:
                        reportBean = baseRequest.createClickReport();
                        break;
                    case 2:
                        reportBean = baseRequest.createExposeReport();
                        break;
                    case 3:
                        reportBean = baseRequest.createDownloadReport();
                        break;
                    // After the guard above, only type 4 (install) reaches here.
                    default:
                        reportBean = baseRequest.createInstallReport();
                        break;
                }
                BaseResponse.requestWithRetry(context, BaseResponse.createEmpty(), baseRequest, reportBean, array, 0, 3,
                        new BaseResponse.RetryCallback() {
                            // Both callbacks only log; the caller is never told the outcome.
                            @Override
                            public void onSuccess() {
                                Log.d("RecommendProvider", "report " + report + " done: " + item.packageName);
                            }

                            @Override
                            public void onFailure() {
                                Log.d("RecommendProvider", "report " + report + " failed: " + item.packageName);
                            }
                        });
            }
        });
    }
}
