/*
 * Sends click, exposure, download and install reports for a list item, choosing the route by the
 * item's source. Items from source 2 go to RecommendProvider. Items from source 1 are sent as
 * ranking reports through BaseResponse.requestWithRetry off the calling thread. Each ranking
 * outcome is recorded with StatisticsManager2 as event 129, using the item's pos and a type equal
 * to the report code. reportExposure sets a sampling flag on the item, and reportDownload and
 * reportInstalled read that flag to decide whether to send a network request at all.
 */
package com.galtenor.app;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.avds.AdBaseBean;
import com.galtenor.kxqp.recommend.bean.RecommendItem;
import com.galtenor.kxqp.recommend.provider.RecommendProvider;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.yingyongbao.BaseRequest;
import com.galtenor.kxqp.yingyongbao.BaseResponse;
import com.galtenor.kxqp.yingyongbao.ClickReport;
import com.galtenor.kxqp.yingyongbao.bean.RankingItem;

import java.util.Random;

import org.json.JSONArray;

/**
 * 数据上报工具
 * 区分来源 BaseBean.source ，区分位置 BaseBean.pos
 */
public class ReportUtil {

    /**
     * 上报点击、曝光、下载、安装
     */
    public static void report(Context context, int report, BaseBean info){
        // info must not be null, since its fields are read straight away. For source 1, the codes
        // are 1 click, 2 exposure, 3 download and 4 install, and any other code sends nothing.
        Log.d("ReportUtil", "report: type:"+report+" source:"+info.source+" pos:"+info.pos);
        if(info.source == 2){
            // The cast assumes that every item with source 2 is a RecommendItem. Any other class
            // throws a ClassCastException here.
            RecommendProvider.report(context,report, (RecommendItem)info);
        }else if(info.source == 1){
            // Items tagged with source 1 by RequestManager.queryRankingList are RankingItems, so
            // this cast holds for them.
            RankingItem rankingItem = (RankingItem) info;
            switch (report){
                case 1:
                    reportClick(context, rankingItem);
                    break;
                case 2:
                    reportExposure(context, rankingItem);
                    break;
                case 3:
                    reportDownload(context, rankingItem);
                    break;
                case 4:
                    reportInstalled(context, rankingItem );
                    break;
            }
        }else if(info.source == 3){
            AdBaseBean ab = (AdBaseBean)info;
            int adt = Integer.parseInt(ab.adt);
            if(adt == 28){
                Integer.parseInt(ab.adp);
            }
            switch (report){
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }
        }
    }

    /**
     * 上报点击
     */
    public static void reportClick(Context context, final RankingItem item){
        // Returns quietly on a null item. The other three ranking reports dereference the item
        // without this check.
        if(item == null) {
            return;
        }
        // The request body is a one-element array holding the item's own data object.
        final JSONArray array = new JSONArray();
        array.put(item.data);
        // The request and its retries run on the IO pool, so this method returns before the report
        // is sent.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                BaseRequest baseRequest = BaseRequest.createRequest(item.requestVer, item.requestCmd, item.reportInterfaceName);
                // For the argument that the download and install reports derive from pos, the
                // click report always passes 1.
                BaseResponse.requestWithRetry(context, BaseResponse.createEmpty(), baseRequest, baseRequest.createClickReport(), array, 1, 3, new BaseResponse.RetryCallback() {
                    @Override
                    public void onSuccess() {
                        // Records event 129 with type 1, the same code the caller used for a
                        // click, and marks it as a success or a failure depending on the callback.
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .markSuccess()
                              .setType(1)
                                .send(context);
                    }

                    @Override
                    public void onFailure() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .markFailure()
                              .setType(1)
                                .send(context);
                    }
                });
            }
        });

    }

    /**
     * 上报曝光
     */
    public static void reportExposure(final Context context, final RankingItem item){
        // Reads the percentage of items to sample, with a default of 100. nextInt(100) gives a
        // value from 0 to 99, so 100 enables every item, 30 enables about 30 in 100, and 0 enables
        // none.
        int reportPer = com.galtenor.kxqp.common.PrefsHelper.getInt(context, "activity_icon_sp_file",
                "percent_report", 100);
        Random random = new Random();
        int per = random.nextInt(100);
        // The flag does not stop this exposure report. It only gates the later download and
        // install network reports for the same item.
        if(per < reportPer){
            item.reportEnabled = true;
        }else {
            item.reportEnabled = false;
        }

        try {
            // This changes item.data itself. The same object is later wrapped by reportDownload
            // and reportInstalled, so they send this value unless something replaces it.
            item.data.put(ClickReport.KEY_CLICK_TYPE, 900);
        } catch (Exception e){
            e.printStackTrace();
        }

        final JSONArray array = new JSONArray();
        array.put(item.data);
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                BaseRequest baseRequest = BaseRequest.createRequest(item.requestVer, item.requestCmd, item.reportInterfaceName);
                BaseResponse.requestWithRetry(context, BaseResponse.createEmpty(), baseRequest, baseRequest.createExposeReport(), array, 1, 3, new BaseResponse.RetryCallback() {
                    @Override
                    public void onSuccess() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .markSuccess()
                              .setType(2)
                                .send(context);
                    }

                    @Override
                    public void onFailure() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .markFailure()
                              .setType(2)
                                .send(context);
                    }
                });
            }
        });

    }

    /**
     * 上报下载
     */
    private static void reportDownload(final Context context, final RankingItem item) {
        final JSONArray array = new JSONArray();
        array.put(item.data);
        Log.d("ReportUtil", "reportDownload: "+array.length()+"\t"+array+"\nisReport:"+item.reportEnabled);
        // An item left out of the sample is recorded in statistics as a success without sending
        // any network request.
        if(!item.reportEnabled){
            StatisticsManager2.getInstance().newBuilder().setEventId(129)
                    .setPosition(item.pos)
                    .setType(3)
                    .markSuccess().send(context);
            return;
        }

        // Runs on a new thread of its own rather than on the IO pool the click and exposure
        // reports use.
        new Thread(){
            @Override
            public void run() {
                BaseRequest baseRequestDownload = BaseRequest.createRequest(item.requestVer, item.requestCmd, item.reportInterfaceName);
                // Passes 1 when pos is 3 and 0 otherwise, which is the same mapping
                // queryRankingList uses when parsing.
                BaseResponse.requestWithRetry(context, BaseResponse.createEmpty(), baseRequestDownload, baseRequestDownload.createDownloadReport(), array, item.pos==3?1:0, 3, new BaseResponse.RetryCallback() {
                    @Override
                    public void onSuccess() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .setType(3)
                                .markSuccess().send(context);
                    }

                    @Override
                    public void onFailure() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .setType(3)
                                .markFailure().send(context);
                    }
                });
            }
        }.start();

    }

    /**
     * 上报安装
     */
    private static void reportInstalled(final Context context, final RankingItem item) {
        final JSONArray array = new JSONArray();
        array.put(item.data);
        Log.d("ReportUtil", "reportInstalled: "+array.length()+"\t"+array+"\nisReport:"+item.reportEnabled);
        // As with downloads, an item left out of the sample is counted as a success and nothing is
        // sent.
        if(!item.reportEnabled){
            StatisticsManager2.getInstance().newBuilder().setEventId(129)
                    .setPosition(item.pos)
                    .setType(4)
                    .markSuccess().send(context);
            return;
        }
        new Thread(){
            @Override
            public void run() {
                BaseRequest baseRequest = BaseRequest.createRequest(item.requestVer, item.requestCmd, item.reportInterfaceName);
                // Uses the same pos mapping as the download report, 1 when pos is 3 and 0
                // otherwise, and records the result with type 4.
                BaseResponse.requestWithRetry(context, BaseResponse.createEmpty(), baseRequest, baseRequest.createInstallReport(), array, item.pos==3?1:0, 3, new BaseResponse.RetryCallback() {
                    @Override
                    public void onSuccess() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .setType(4)
                                .markSuccess().send(context);
                    }

                    @Override
                    public void onFailure() {
                        StatisticsManager2.getInstance().newBuilder().setEventId(129)
                                .setPosition(item.pos)
                                .setType(4)
                                .markFailure().send(context);
                    }
                });
            }
        }.start();

    }

}
