/*
 * Loads a banner ad from two tiers of ad-platform policies stored as JSON in the "bannerNewPolicy"
 * preference, and hands the first qualifying view to a MainFragment.BannerCallBack. getBannerAd
 * parses both tiers, requests every first-tier policy through loadAd and arms a timeout. Each
 * platform callback is reported to StatisticsManager2 and then, through
 * ThreadPoolManager.postToMain, updates the shared result maps, error map and counters.
 * checkAllRequestOver decides whether a rendered first-tier ad may show before higher-weighted
 * policies answer. The handler's timeout messages fall back to the best rendered ad, a
 * three-second grace period or the second tier, and destroy drops pending messages and releases
 * the requested ads.
 */
package com.galtenor.kxqp.ui.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.galtenor.kxqp.avds.AvdCallBackImp;
import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.Avds_TongjiData;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.avds.NativeAvd;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VersionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdLoader {
    private Context context;
    private MainFragment.BannerCallBack listener;
    /**
     * requestOrder and page are copied from the CarouselElement and written as "order" and "page"
     * into every statistics payload.
     */
    private int requestOrder;
    private int page;

    /**
     * First-tier policies with a fetched (109) or rendered (102) ad. An error (105) removes the
     * entry and MSG_START_SECOND_ORDER clears the map, so it holds only candidates still alive.
     */
    Map<BannerAdPolicy, Map<String,Object>> firstOrderResults = new HashMap<>();
    /**
     * First-tier policies whose ad rendered (102). Errors do not prune it, and most first-tier
     * shows pick from here rather than from firstOrderResults.
     */
    Map<BannerAdPolicy, Map<String,Object>> firstOrderSuccess = new HashMap<>();
    /**
     * First-tier policies that reported an error, mapped to "code_msg": code 3 with message x
     * gives "3_x". checkAllRequestOver uses only the keys.
     */
    Map<BannerAdPolicy, String> errorMessages = new HashMap<>();
    /**
     * Every parsed first-tier policy with its weight as text; checkAllRequestOver copies it to
     * find higher-weighted policies that have not failed.
     */
    Map<BannerAdPolicy, String> weightMap = new HashMap<>();
    Map<BannerAdPolicy, String> secondOrderBeans = new HashMap<>();
    /**
     * Counts first-tier 109 and 105 callbacks; it is compared with totalCount to tell whether
     * every request has answered.
     */
    int finishedCount = 0;
    /**
     * Highest first-tier weight, starting at 0: weights 5, 3 and 8 give 8. A policy with this
     * weight is shown as soon as it renders.
     */
    private int maxWeight = 0;
    /**
     * One-shot guards, one per tier, used by loadViewForBanner. The second-tier timeout also sets
     * the second guard, so a render arriving after that timeout cannot show.
     */
    private boolean firstLoadStarted = false;
    private boolean secondLoadStarted = false;

    private static final int MSG_OUT_TIME_FIRST_ORDER = 100;
    private static final int MSG_OUT_TIME_SECOND_ORDER = 101;
    private static final int MSG_START_SECOND_ORDER = 102;

    /**
     * Set when the first-tier timeout fires. After that, late fetch successes are reported as 108,
     * and checkAllRequestOver shows an ad only during the grace period.
     */
    private boolean firstOutTime = false;
    private boolean viewShown;
    /**
     * Read from the "time" key; it is the first-tier timeout in milliseconds.
     */
    private long timeoutMillis;
    /**
     * Number of parsed first-tier policies. This includes policies whose factory is null, which
     * never answer.
     */
    private int totalCount;
    /**
     * Every requested ad object, nulls included, kept so destroy can release them.
     */
    private List<NativeAvd> nativeAds = new ArrayList<>();

    /**
     * Registers each new loader with the shared AdPolicyRegistry instance.
     */
    public BannerAdLoader() {
        AdPolicyRegistry.getInstance().register(this);
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the loader. All timeouts and loadSecondOrderAds run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_OUT_TIME_FIRST_ORDER:
                    Log.d("BannerNewPolicy", "order = 1， banner新策略 首次拉取 超时了" +
                            "handleMessage: MSG_OUT_TIME_FIRST_ORDER " + listener + ", size = " + firstOrderResults.size());
                    // Set before any branch so later callbacks from the first tier only report
                    // (action 108) and checkAllRequestOver chooses a view only during the grace period.
                    firstOutTime = true;
                    // Nothing fetched or rendered survived in the first tier, so the loader goes
                    // straight to the second tier.
                    if (firstOrderResults.size() == 0) {
                        loadSecondOrderAds();
                    } else {
                        // An ad rendered in time, so the entry that sorts first in
                        // firstOrderSuccess is shown and the grace period is skipped.
                        if (!viewShown && firstOrderSuccess.size() > 0) {
                            BannerAdPolicy bean = getMaxWeightAdBean(firstOrderSuccess,
                                    "MSG_OUT_TIME_FIRST_ORDER");
                            Log.d("BannerNewPolicy", "MSG_OUT_TIME_FIRST_ORDER: " + bean);
                            if (bean != null) {
                                loadViewForBanner(bean, firstOrderSuccess, 1);
                                return;
                            }
                        }

                        // Ads were fetched but none rendered yet, so the loader waits three more
                        // seconds. A render in that window is shown by checkAllRequestOver;
                        // otherwise MSG_START_SECOND_ORDER moves on to the second tier.
                        handler.removeMessages(MSG_START_SECOND_ORDER);
                        handler.sendEmptyMessageDelayed(MSG_START_SECOND_ORDER, 3000);
                    }
                    break;
                case MSG_START_SECOND_ORDER:
                    Log.d("BannerNewPolicy", "首选渲染超时: MSG_START_SECOND_ORDER");
                    // Drops the first-tier entries that were fetched but never rendered before
                    // switching tiers.
                    firstOrderResults.clear();
                    loadSecondOrderAds();
                    break;
                case MSG_OUT_TIME_SECOND_ORDER:
                    // Marks the second tier as used so a late render cannot show, then tells the
                    // listener of the failure with action 105 and an empty map.
                    secondLoadStarted = true;
                    Log.d("BannerNewPolicy",
                            "请求：2， banner新策略 二次拉取 超时了" +
                                    "handleMessage: MSG_OUT_TIME_SECOND_ORDER " + listener);
                    if (listener != null) {
                        listener.onHandle(105, new HashMap<String, Object>());
                    }
                    break;
            }
        }
    };


    /**
     * Runs on the main thread; requests every second-order policy in sorted order and gives the whole
     * tier two seconds, or fails at once when none is configured.
     */
    private void loadSecondOrderAds() {
        // Posted to the handler, so the requests and the timer start on the handler's thread even
        // when checkAllRequestOver triggers them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (secondOrderBeans.size() > 0) {
                    List<BannerAdPolicy> list = new ArrayList<>();
                    for (BannerAdPolicy bean : secondOrderBeans.keySet()) {
                        list.add(bean);
                    }

                    if (list.size() > 1) {
                        Collections.sort(list);
                    }

                    // Second-tier indices start at 0, unlike the first tier's 1-based ones; the
                    // index appears only in logs.
                    for (int j = 0; j < list.size(); j++) {
                        loadAd(context, j, list.get(j), 2);
                    }

                    // The whole tier shares one two-second timeout. The first render before it
                    // fires wins through secondLoadStarted.
                    handler.removeMessages(MSG_OUT_TIME_SECOND_ORDER);
                    handler.sendEmptyMessageDelayed(MSG_OUT_TIME_SECOND_ORDER, 2000);
                } else {
                    // No second tier is configured, so the failure goes out at once through the
                    // same message.
                    handler.removeMessages(MSG_OUT_TIME_SECOND_ORDER);
                    handler.sendEmptyMessage(MSG_OUT_TIME_SECOND_ORDER);
                }
            }
        });
    }

    /**
     * Records the caller and the element's order and page, parses the policy JSON, starts every
     * first-tier request and arms the first-tier timeout. Nothing here resets the maps, counters
     * or flags, so a second call on the same instance sees the first call's state.
     */
    public void getBannerAd(final Context context, MainFragment.BannerCallBack callBack, CarouselElement element,
             MainFragment fragment) {
        this.context = context;
        this.listener = callBack;
        final SharedPreferences preferences = context
                .getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        requestOrder = element.requestOrder;
        page = element.position;
        String bannerNewPolicy = preferences.getString("bannerNewPolicy", "");
        Log.d("BannerNewPolicy", "getBannerAd: bannerNewPolicy = " + bannerNewPolicy);

        List<BannerAdPolicy> list = new ArrayList<>();
        // With no stored policy it returns before arming any timeout, so the listener hears
        // nothing.
        if (TextUtils.isEmpty(bannerNewPolicy)) {
            //平台未配置
            Log.d("BannerNewPolicy", "getBannerAd: 服务器未配置");
            return;
        } else {
            try {
                JSONObject object = new JSONObject(bannerNewPolicy);
                // Long.valueOf on a missing or non-numeric "time" throws before either array is
                // parsed. The catch below then leaves both tiers empty, the zero-delay timeout
                // falls to an empty second tier, and the listener gets 105 at once.
                timeoutMillis = Long.valueOf(object.optString("time"));
                JSONArray bannerNew1Array = object.optJSONArray("bannerNew1");
                JSONArray bannerNew2Array = object.optJSONArray("bannerNew2");
                parseFirstOrder(list, bannerNew1Array);
                parseSecondOrder(bannerNew2Array);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The sorted order decides both the request order and the 1-based indices used in logs.
        Collections.sort(list);

        totalCount = list.size();
        Log.d("BannerNewPolicy", "banner新策略 开始拉取 getBannerAd: " + totalCount);
        for (int i = 1; i <= totalCount; i++) {
            BannerAdPolicy bean = list.get(i - 1);
            loadAd(context, i, bean, 1);
        }

        handler.removeMessages(MSG_OUT_TIME_FIRST_ORDER);
        // With no first-tier policy the timeout fires immediately, so an empty first tier falls
        // through to the second.
        handler.sendEmptyMessageDelayed(MSG_OUT_TIME_FIRST_ORDER, totalCount > 0 ? timeoutMillis : 0);
    }

    /**
     * Turns each entry into a policy, adds it to the request list and to weightMap, and raises
     * maxWeight. The opt getters read missing fields as 0 or an empty string.
     */
    private void parseFirstOrder(List<BannerAdPolicy> list, JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object1 = jsonArray.optJSONObject(i);
                BannerAdPolicy bean = new BannerAdPolicy();
                int adPlat = object1.optInt("adPlat");
                String adId = object1.optString("adId");
                int weight = object1.optInt("weight");
                bean.setAdId(adId);
                bean.setAdPlat(adPlat);
                bean.setWeight(weight);
                list.add(bean);

                weightMap.put(bean, bean.getWeight() + "");
                if (weight > maxWeight) {
                    maxWeight = weight;
                }
            }
        }
    }

    /**
     * Parses the second tier the same way, but these policies go only into secondOrderBeans and
     * never affect maxWeight or weightMap.
     */
    private void parseSecondOrder(JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object1 = jsonArray.optJSONObject(i);
                BannerAdPolicy bean = new BannerAdPolicy();
                String adId = object1.optString("adId");
                bean.setAdId(adId);
                int adPlat = object1.optInt("adPlat");
                int weight = object1.optInt("weight");
                bean.setAdPlat(adPlat);
                bean.setWeight(weight);

                secondOrderBeans.put(bean, bean.getWeight() + "");
            }
        }
    }

    /**
     * Requests one policy's native ad and wires a callback. The callback reports each action under
     * module 164 and drives the tier's selection logic. order is 1 or 2, and finalIndex appears
     * only in logs.
     */
    private void loadAd(final Context context, final int finalIndex, final BannerAdPolicy bean, final int order) {
        final int adPlat = bean.getAdPlat();
        Log.d("BannerNewPolicy", "order = " + order + ", banner新策略" +
                " getBannerAd: " + adPlat + ", weight = " + bean.getWeight() + ", adId = " + bean.getAdId());
        AvdsFactory adsFactory = InitFactory.initAdFactory(context, adPlat);
        // An unsupported platform is skipped without any callback. In the first tier it still
        // counts toward totalCount, so finishedCount cannot reach totalCount.
        if (adsFactory == null) {
            Log.d("BannerNewPolicy", "loadAd: adsFactory is null");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("adId", bean.getAdId());
        final NativeAvd nativeAd = (NativeAvd) adsFactory.getAD(1, params);
        // Added before the null check; destroy skips nulls.
        nativeAds.add(nativeAd);
        Log.d("BannerNewPolicy", "loadAd: " + nativeAd);
        if (nativeAd != null) {
            final AvdCallBackImp callBackImp = new AvdCallBackImp() {
                @Override
                public void onHandle(final int action, final Map<String, Object> adInfo) {
                    super.onHandle(action, adInfo);
                    // Callbacks without info are ignored entirely, statistics included.
                    if (adInfo != null) {
                        final Avds_TongjiData tongjiData = (Avds_TongjiData) adInfo.get("tongji_data");
                        final String adId = String.valueOf(adInfo.get("ad_id"));
                        final JsonBuilder jsonBuilder = JsonBuilder.getInstance().newBuilder();
                        // The payload (version, order, page, ad id, network type) is built through
                        // ThreadPoolManager.executeAd. handleAdAction then runs through
                        // ThreadPoolManager.postToMain, so all selection state changes from that
                        // posted runnable.
                        ThreadPoolManager.executeAd(new Runnable() {
                            @Override
                            public void run() {
                                jsonBuilder.put("apkVer", VersionInfo.ChannelInfo.getApkVersion(context))
                                        .put("order", requestOrder).put("page", page)
                                        .put("adId", adId)
                                        .put("netType", VersionInfo.DeviceInfo.isWifi(context) ? 1 : 0);
                                Log.d("BannerNewPolicy", "onHandle: " + action + ", "
                                        + tongjiData);
                                ThreadPoolManager.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleAdAction(action, adInfo, tongjiData, jsonBuilder);
                                    }
                                });
                            }
                        });
                    }
                }

                private void handleAdAction(int action, final Map<String, Object> adInfo,
                        Avds_TongjiData tongjiData, JsonBuilder jsonBuilder) {
                    DebugLog.info("BannerNewPolicy", "handleAdAction: bannerUpgrade " + action + ", " +
                            tongjiData.supplier + ", " + jsonBuilder.toJson());
                    // Only 102, 103, 105 and 109 touch selection state or the listener. The
                    // remaining actions are just reported.
                    switch (action) {
                        case 100:
                            reportFetchStart(jsonBuilder);
                            break;
                        case 101:
                            reportLoadSuccess(jsonBuilder, bean);
                            break;
                        case 105:
                            Log.d("BannerNewPolicy", "order = " + order
                                    + ", banner新策略 报错：" + tongjiData.supplier
                                    + ", weight = " + bean.getWeight() + ", " + action +
                                    " ACTION_AD_ERROR onHandle: finalIndex = " + finalIndex +
                                    (adInfo != null ? ", " + adInfo.get("ERROR_MSG") : ""));
                            reportAdError(adInfo, jsonBuilder);
                            break;
                        case 103:
                            Log.d("BannerNewPolicy", "order = " + order
                                    + ", banner新策略 点击的是: " + tongjiData.supplier
                                    + ", weight = " + bean.getWeight() + ", " + action
                                    + " ACTION_AD_CLICK onHandle: finalIndex = " + finalIndex);
                            if (listener != null) {
                                listener.onHandle(action, adInfo);
                            }
                            break;
                        case 102:
                            Log.d("BannerNewPolicy", "order = " + order
                                    + ", banner新策略 渲染成功： " + tongjiData.supplier
                                    + ", weight = " + bean.getWeight() + ", " + action +
                                    " ACTION_AD_LOADED onHandle: finalIndex = " + finalIndex +
                                    ", bean = " + bean);
                            //渲染成功
                            nativeAd.setAd_source(adPlat);
                            // The ad object is tagged with its platform and stored under
                            // "ad_native", so the listener receives it inside the info map.
                            adInfo.put("ad_native", nativeAd);
                            // A second-tier render is shown at once from a one-entry map; the
                            // tier's guard lets only the first one through.
                            if (order == 2) {
                                Map<BannerAdPolicy, Map<String,Object>> secondOrderResults = new HashMap<>();
                                secondOrderResults.put(bean, adInfo);
                                loadViewForBanner(bean, secondOrderResults, 2);
                            } else if (order == 1) {
                                // A first-tier render joins both maps, then checkAllRequestOver
                                // decides whether it may show yet.
                                firstOrderResults.put(bean, adInfo);
                                firstOrderSuccess.put(bean, adInfo);
                                checkAllRequestOver(finishedCount, bean);
                            }
                            break;
                        case 106:
                            reportAdShow(jsonBuilder);
                            break;
                        case 107:
                            reportFetchFinished(jsonBuilder);
                            break;
                        case 104:
                            reportAdType(adInfo, jsonBuilder);
                            break;
                        case 109:
                            String dataJson = jsonBuilder.toJson();
                                Log.d("BannerNewPolicy", "order = " + order
                                        + ", banner新策略 有广告可用, " + adPlat + ", weight = " + bean.getWeight() + ", "
                                        + (order == 1 && firstOutTime ? "(超时)108" : 101)
                                        + ", onHandle: dataJson = " + dataJson);

                                nativeAd.setAd_source(adPlat);
                                adInfo.put("ad_native", nativeAd);
                                if (order == 1) {
                                    // Both a fetched result (109) and an error (105) count as
                                    // finished; the timeout stays until a view is shown, since a
                                    // fetched ad may still fail to render.
                                    finishedCount++;
                                    //有可用广告
                                    firstOrderResults.put(bean, adInfo);
                                }
                                // Reported as action 109 for both tiers, whatever the log line
                                // shows.
                                StatisticsManager2.getInstance().newBuilder().setModule(164)
                                        .setAdPlat(adPlat).setAction(109).setData(dataJson).send(context);
                            break;
                    }
                }

                private void reportFetchFinished(JsonBuilder jsonBuilder) {
                    Log.d("BannerNewPolicy", adPlat + ", 107, onHandle: fetBannerAd: " + jsonBuilder.toJson());
                    StatisticsManager2.getInstance().newBuilder().setModule(164).setAdPlat(adPlat)
                            .setAction(107).setData(jsonBuilder.toJson()).send(context);
                }

                private void reportAdType(final Map<String, Object> adInfo, JsonBuilder jsonBuilder) {
                    // Reads the key "ad_type;" exactly as written, the same key loadViewForBanner
                    // reads.
                    String dataJson = jsonBuilder.put("adType", ((Integer) adInfo.get("ad_type;")).intValue()).toJson();

                    Log.d("BannerNewPolicy", adPlat + ", 104, onHandle: dataJson = " + dataJson);
                    StatisticsManager2.getInstance().newBuilder().setModule(164)
                            .setAdPlat(adPlat).setAction(104).setData(dataJson).send(context);
                }

                private void reportAdError(final Map<String, Object> adInfo, JsonBuilder jsonBuilder) {
                    String dataJson = jsonBuilder.toJson();
                    Log.d("BannerNewPolicy", adPlat + ", 105, onHandle: dataJson = " + dataJson);
                    StatisticsManager2.getInstance().newBuilder().setModule(164)
                            .setAdPlat(adPlat).setAction(105).setData(dataJson).send(context);

                    // Only the first tier keeps error bookkeeping; a second-tier error is just
                    // reported.
                    if (order == 1) {
                        finishedCount++;

                        String errorMsg = (String) adInfo.get("ERROR_MSG");
                        int errorcode = (int) adInfo.get("ERROR_CODE");

                        errorMessages.put(bean, errorcode + "_" + errorMsg);
                        // Removing the failed policy keeps it out of firstOrderResults, from which
                        // checkAllRequestOver may show an entry.
                        if (firstOrderResults.containsKey(bean)) {
                            firstOrderResults.remove(bean);
                        }
                        if (!viewShown && firstOrderSuccess.size() > 0) {
                            //有广告可用,并且还没展示
                            BannerAdPolicy maxBean = getMaxWeightAdBean(firstOrderSuccess, "statisticForAdError");
                            Log.d("BannerNewPolicy", "statisticForAdError: " + maxBean);
                            if (maxBean != null) {
                                //检测所有请求是否已经完成
                                checkAllRequestOver(finishedCount, maxBean);
                            }
                        }
                    }
                }

                /**
                 * 上报广告拉取成功
                 */
                private void reportLoadSuccess(JsonBuilder jsonBuilder, BannerAdPolicy bean) {
                    String dataJson = jsonBuilder.toJson();
                    Log.d("BannerNewPolicy", "order = " + order
                            + ", banner新策略 拉取成功, "
                            + adPlat
                            + ", weight = " + bean.getWeight() + ", "
                            + (order == 1 && firstOutTime ? "(超时)108" : 101)
                            + ", onHandle: dataJson = " + dataJson);
                    // After the first-tier timeout, a late first-tier fetch is reported as 108
                    // instead of 101.
                    if (order == 1 && firstOutTime) {
                        StatisticsManager2.getInstance().newBuilder().setModule(164)
                                .setAdPlat(adPlat).setAction(108)
                                .setData(dataJson).send(context);
                    } else {
                        //拉取成功了
                        StatisticsManager2.getInstance().newBuilder().setModule(164)
                                .setAdPlat(adPlat).setAction(101)
                                .setData(dataJson).send(context);
                    }
                }

                private void reportAdShow(JsonBuilder jsonBuilder) {
                    String dataJson = jsonBuilder.toJson();
                    Log.d("BannerNewPolicy", adPlat + ", 106, onHandle: dataJson = " + dataJson);
                    StatisticsManager2.getInstance().newBuilder().setModule(164)
                            .setAdPlat(adPlat).setAction(106).setData(dataJson).send(context);
                }

                /**
                 * 上报广告开始拉取
                 */
                private void reportFetchStart(JsonBuilder jsonBuilder) {
                    String dataJson = jsonBuilder.toJson();

                    Log.d("BannerNewPolicy", adPlat + ", 100, onHandle: fetBannerAd: " + dataJson);
                    StatisticsManager2.getInstance().newBuilder().setModule(164).setAdPlat(adPlat)
                            .setAction(100).setData(dataJson).send(context);
                }
            };
            Log.d("BannerNewPolicy", "run: bannerNewTest");
            nativeAd.applyNativeAd(context, callBackImp);
        }
    }

    /**
     * 检测所有的广告请求是否结束
     */
    private synchronized void checkAllRequestOver(int finishedCount, BannerAdPolicy adPolicy) {
        // Decides whether the rendered first-tier policy adPolicy may show now; finishedCount is
        // the caller's snapshot of the field. Before the timeout, a policy with maxWeight shows at
        // once. A lower-weighted policy waits unless the weight comparison below rules out every
        // higher-weighted rival.
        Log.d("BannerNewPolicy", "banner新策略 checkAllRequestOver: FIRST_OUT_TIME = " + firstOutTime
                + ", " + adPolicy);
        //如果超时了
        if (firstOutTime) {
            // After the timeout, a render shows only while MSG_START_SECOND_ORDER is still queued,
            // which is the grace period. Even then the entry that sorts first in firstOrderSuccess
            // is picked rather than adPolicy.
            if (handler.hasMessages(MSG_START_SECOND_ORDER)) {
                loadViewForBanner(null, firstOrderSuccess, 1);
            }
            return;
        }
        Log.d("BannerNewPolicy", "checkAllRequestOver: " + finishedCount + ", "
                + firstOrderResults.size() + ", " + totalCount);
        if (firstOrderResults.size() > 0) {
            //有广告可用
            if (adPolicy == null) {
                return;
            }
            int weight = adPolicy.getWeight();
            Log.d("BannerNewPolicy", "checkAllRequestOver: " + weight + ", " + maxWeight);
            boolean canLoadView = false;

            //权重不是最大的时,需要判断还有没有更大的策略,如果都拉取失败了,就可以显示
            if (weight != maxWeight) {
                // Works on a copy so weightMap keeps every policy. The comparisons use identity,
                // so only the objects parsed here match.
                Map<BannerAdPolicy, String> tmpMap = new HashMap<>();
                tmpMap.putAll(weightMap);
                Iterator<BannerAdPolicy> iterator = tmpMap.keySet().iterator();
                while (iterator.hasNext()) {
                    BannerAdPolicy policy = iterator.next();
                    //移除比自身权重小的,或者相等,不是自身的
                    if (policy.getWeight() <= weight && policy != adPolicy) {
                        iterator.remove();
                        continue;
                    }
                    //移除拉取失败的
                    for (BannerAdPolicy bean : errorMessages.keySet()) {
                        if (policy == bean) {
                            iterator.remove();
                        }
                    }
                }
                Log.d("BannerNewPolicy", "checkAllRequestOver: " + "errMap size = " + errorMessages.size()
                        + ", tmpMap size = " + tmpMap.size());
                // Example: weights 8, 5 and 3 with 8 failed. When 5 renders, the copy keeps only
                // 5, so it shows. If 8 were still pending, the copy would hold 8 and 5 and the
                // sort below decides. An empty copy means adPolicy itself failed.
                if (tmpMap.size() == 1) {
                    canLoadView = true;
                } else if (tmpMap.size() == 0) {
                    //请求第二手策略
                    loadSecondOrderAds();
                } else {
                    //判断剩下的最大的,是否是自身
                    List<BannerAdPolicy> list = new ArrayList<>(tmpMap.keySet());
                    if (list.size() > 1) {
                        Collections.sort(list);
                    }
                    // The survivor that sorts first must be adPolicy itself; otherwise the method
                    // returns and waits.
                    BannerAdPolicy policy = list.get(0);
                    Log.d("BannerNewPolicy", "checkAllRequestOver: maxWeight=" + policy.getWeight()
                            + ", " + adPolicy.getWeight());
                    if (policy == adPolicy) {
                        //自身是最大的
                        canLoadView = true;
                    } else {
                        return;
                    }
                }
            }

            Log.d("BannerNewPolicy", ", checkAllRequestOver: " + "resultIndex = " + finishedCount
                    + ", allRequestCount = " + totalCount + ", weight = " + weight
                    + ", maxWeight = " + maxWeight + ", canLoadView = " + canLoadView);

            // canLoadView is false with a non-top weight only after the empty-copy branch. Then,
            // while requests are still outstanding, the best rendered ad is tried; otherwise
            // adPolicy is shown from firstOrderResults.
            if (finishedCount < totalCount
                    && weight != maxWeight && !canLoadView) {
                Log.d("BannerNewPolicy", "222222checkAllRequestOver: " + firstOutTime + ", "
                        + viewShown + ", " + firstOrderSuccess.size());
                checkCanShowOtherAd("22222222222");
            } else {
                Log.d("BannerNewPolicy", "11111checkAllRequestOver: " + firstOutTime + ", "
                        + viewShown + ", " + firstOrderSuccess.size());
                //其他的都超时了或者失败了,当前最大的就是当前看到的
                loadViewForBanner(adPolicy, firstOrderResults, 1);
            }
        }
    }

    /**
     * Shows the entry that sorts first in firstOrderSuccess, but only before the first-tier
     * timeout and while nothing is shown; tag only labels logs.
     */
    private void checkCanShowOtherAd(String tag) {
        Log.d("BannerNewPolicy", "checkCanShowFirstOtherAd: " + tag + ", " + firstOrderSuccess.size());
        if (!firstOutTime && !viewShown && firstOrderSuccess.size() > 0) {
            //拉取成功的最大的那个都可以显示了
            BannerAdPolicy bean = getMaxWeightAdBean(firstOrderSuccess, tag);
            Log.d("BannerNewPolicy", "checkAllRequestOver: " + bean);
            if (bean != null) {
                loadViewForBanner(bean, firstOrderSuccess, 1);
            }
        }
    }

    /**
     * Delivers one result to the listener as action 102 and cancels that tier's pending timeouts.
     * A null bean means the entry that sorts first in the map is used.
     */
    private synchronized void loadViewForBanner(final BannerAdPolicy bean, final Map<BannerAdPolicy, Map<String,Object>> resultIndex, final int order) {
        if (order == 1) {
            Log.d("BannerNewPolicy", "" + order + ", " + firstLoadStarted + ", " +
                    "loadViewForBanner: " + bean + ", " + resultIndex);
        } else if (order == 2) {
            Log.d("BannerNewPolicy", "" + order + ", " + secondLoadStarted + ", " +
                    "loadViewForBanner: " + bean + ", " + resultIndex);
        }
        // The guard is set before the map is checked, so each tier gets a single attempt. An empty
        // map, a missing key, a null "ad_view" or a null listener still uses that attempt up.
        if (order == 1) {
            if (firstLoadStarted) {
                return;
            }
            firstLoadStarted = true;
        } else if (order == 2) {
            if (secondLoadStarted) {
                return;
            }
            secondLoadStarted = true;
        }
        if (resultIndex.size() > 0) {
            final BannerAdPolicy policy = bean != null ? bean : getMaxWeightAdBean(resultIndex, "loadViewForBanner: ");
            if (resultIndex.containsKey(policy)) {
                Map<String, Object> value = resultIndex.get(policy);
                if (value != null) {
                    ViewGroup adView = (ViewGroup) value.get("ad_view");
                    if (adView == null) {
                        Log.e("BannerNewPolicy", "loadViewForBanner: adView is null");
                        return;
                    }
                    String adId = String.valueOf(value.get("ad_id"));

                    Avds_TongjiData tongjiData =
                            (Avds_TongjiData) value.get("tongji_data");
                    Object adTypeObj = value.get("ad_type;");
                    Object adNativeObj = value.get("ad_native");
                    NativeAvd nativeAvd = null;
                    if (adNativeObj != null && adNativeObj instanceof NativeAvd) {
                        nativeAvd = (NativeAvd) adNativeObj;
                    }
                    int adType = -1;
                    if (adTypeObj != null) {
                        adType = (int) adTypeObj;
                    }
                    String errorMsg = String.valueOf(value.get("ERROR_MSG"));
                    Object errorCodeObj = value.get("ERROR_CODE");
                    int errorCode = -1;
                    if (errorCodeObj != null) {
                        errorCode = (int) errorCodeObj;
                    }

                    // Removing the first tier's timeout and grace message stops the second tier
                    // from starting after a first-tier ad shows.
                    if (listener != null) {
                        if (order == 1) {
                            handler.removeMessages(MSG_OUT_TIME_FIRST_ORDER);
                            handler.removeMessages(MSG_START_SECOND_ORDER);
                        } else if (order == 2) {
                            handler.removeMessages(MSG_OUT_TIME_SECOND_ORDER);
                        }
                        viewShown = true;
                        listener.onHandle(102, value);
                        // The shown entry leaves the map it came from.
                        resultIndex.remove(policy);
                    }
                }
            } else {
                Log.d("BannerNewPolicy", "loadViewForBanner: not contains");
            }
        }
    }

    /**
     * Returns the key that sorts first under BannerAdPolicy's own ordering. An empty map would
     * throw, and every caller checks size first.
     */
    private BannerAdPolicy getMaxWeightAdBean(Map<BannerAdPolicy, Map<String,Object>> resultIndex
            , String tag) {
        Log.d("BannerNewPolicy", "getMaxWeightAdBean: " + tag);
        List<BannerAdPolicy> list = new ArrayList<>();
        for (BannerAdPolicy bean : resultIndex.keySet()) {
            Log.d("BannerNewPolicy", tag + bean);
            list.add(bean);
        }
        if (list.size() > 1) {
            Collections.sort(list);
        }
        return list.get(0);
    }

    /**
     * Removes every queued message and posted runnable, so no timeout or second-tier load runs
     * afterwards. An exception from one ad stops the loop, but the list is still cleared.
     */
    public void destroy() {
        Log.d("BannerNewPolicy", "destroy: " + nativeAds.size());
        handler.removeCallbacksAndMessages(null);
        if (nativeAds.size() > 0) {
            try {
                for (NativeAvd avd : nativeAds) {
                    if (avd != null) {
                        avd.destroy();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            nativeAds.clear();
        }
    }
}
