/*
 * Fetches lists of apps to show, either from RecommendProvider or from ranking pages. It drops
 * excluded packages and, unless told otherwise, installed ones, and keeps requesting until it has
 * enough items or the source runs out. It also holds static state shared by the whole process: the
 * current item, the app info, and itemList, which gets the first item of each non-empty result.
 * findByDownloadUrl then searches itemList. RankingItems built here are tagged with source 1 and
 * the caller's pos, which ReportUtil.report uses to route their reports.
 */
package com.galtenor.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.recommend.bean.RecommendItem;
import com.galtenor.kxqp.recommend.provider.RecommendProvider;
import com.galtenor.kxqp.yingyongbao.BaseRequest;
import com.galtenor.kxqp.yingyongbao.BaseResponse;
import com.galtenor.kxqp.yingyongbao.bean.RankingItem;
import com.galtenor.kxqp.yingyongbao.ui.imp.RankingGroupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据请求管理类
 */
public class RequestManager {
    private static GaltenorAppInfo appInfo;
    private static BaseBean currentItem;
    /**
     * In the shown code it only grows, by at most one item for each non-empty queryAppInfoList
     * call.
     */
    private static final List<BaseBean> itemList = new ArrayList<>();

    /**
     * Returns the live list, so changes the caller makes show up in the next search.
     */
    public static List<BaseBean> getItemList() {
        return itemList;
    }

    /**
     * 当前安装中的item
     */
    public static BaseBean getCurrentItem() {
        return currentItem;
    }
    /**
     * 设置当前item
     */
    public static void setCurrentItem(BaseBean currentItem) {
        RequestManager.currentItem = currentItem;
    }

    /**
     * 通过url搜索
     */
    public static BaseBean findByDownloadUrl(String url){
        for(BaseBean bean: itemList){
            // TextUtils.equals treats two nulls as equal, so a null url matches the first bean
            // whose downloadUrl is null. The first match wins.
            if(TextUtils.equals(bean.downloadUrl, url)){
                return bean;
            }
        }
        return null;
    }



    /**
     * 二次封装排行榜和推荐 通过参数设置来源等
     * @param context
     * @param requestType 来源 2为推荐 1为排行榜
     * @param repeatPkg 排除的pkg，以逗号分隔
     * @param max 希望获取到的数量(方法内过滤已安装应用，结果可能少于该值)
     * @param diffInstalled 是否允许已安装
     * */
    public static List<BaseBean> queryAppInfoList(Context context, int requestType, int pos, String repeatPkg, int max, boolean diffInstalled){
        Log.d("RequestManager", "queryAppInfoList: source:"+requestType+" pos:"+pos+" pkgs:"+repeatPkg+" ignore:"+diffInstalled);
        boolean ret = false;
        List<String> excPkgList = new ArrayList<String>();
        if(!TextUtils.isEmpty(repeatPkg)){
            // The split does no trimming. For example, "a, b" gives " b", which matches no
            // package. Arrays.asList gives a fixed-size list, which is only read here.
            String[] pkgs = repeatPkg.split(",");
            excPkgList = Arrays.asList(pkgs);
        }

        List<BaseBean> selected = new ArrayList<BaseBean>();
        // When max is 0 or less, the method returns an empty list before making any request and
        // leaves itemList unchanged.
        if(max <= 0) return selected;

        if(2==requestType){
            do{
                // Asks for at least 10 packages. For example, max 3 requests 10 and max 25
                // requests 25. The removals below need the returned list to be mutable.
                List<String> pkgs =  RecommendProvider.getRecommendPkgs(context,Math.max(max,10));
                if(pkgs!=null && pkgs.size()>0){
                    //移除在外面选择的和已选的
                    for(int i = 0; i < excPkgList.size(); i++){
                        String pkg = excPkgList.get(i);
                        if(pkgs.contains(pkg)){
                            pkgs.remove(pkg);
                        }
                    }
                    //包名过滤外 判断是否已安装
                    if(!diffInstalled){
                        // Walks backwards so that removing an index doesn't shift the elements
                        // still to be checked.
                        for(int i = pkgs.size()-1; i>=0; i--){
                            boolean ins = AppUtils.isAppInstalled(context, pkgs.get(i));
                            if(ins){//移除掉已安装的
                                pkgs.remove(i);

                            }
                        }
                    }
                    // When every package was filtered out, ret stays true and the loop asks the
                    // provider again.
                    if(pkgs.size()<=0){
                        //全部被过滤，继续请求
                        ret = true;
                    }else {
                        String[] tmp = new String[pkgs.size()];
                        pkgs.toArray(tmp);
                        //加工item内容(名字 图标 信息)
                        List<RecommendItem> items = RecommendProvider.queryRecommendItems(context,pos,tmp);
                        // pkgs is non-empty on this branch, so success depends only on items being
                        // non-null.
                        if(items!=null && pkgs.size()>0){
                            selected.addAll(items);
                            ret = true;
                        }else {
                            ret = false;
                        }
                    }
                }else {
                    ret = false;
                }

            }while(!(selected.size() >= max || !ret));


        }else if(1==requestType){
            // The same request and response objects are reused on every pass, so irh keeps the
            // paging state that hasNextPage reads.
            BaseRequest irh = RankingGroupFragment.Factory.createRequest(1);
            BaseResponse response = RankingGroupFragment.Factory.createResponse(1);

            do{
                    List<RankingItem> list = queryRankingList(context,irh,response,pos);
                    if(list!=null && list.size()!=0){
                        //移除在外面选择的和已选的
                        for(int j=list.size()-1; j>=0; j--){
                            RankingItem item = list.get(j);
                            boolean isEx = excPkgList.contains(item.packageName);
                            if(isEx){
                                list.remove(j);
                            }else if(!diffInstalled && AppUtils.isAppInstalled(context,item.packageName)){ //包名过滤外 判断是否已安装
                                list.remove(j);
                            }
                        }
                        // A page can be filtered down to nothing and still leave ret true, so the
                        // loop goes on to the next page.
                        selected.addAll(list);
                        ret = true;

                    }else { //当前返回为空的话，可以判断无数据可加载，停止加载
                        ret = false;
                    }

            }while(!(selected.size() >= max || !ret || !irh.hasNextPage()));
        }

        if(!selected.isEmpty()){
            // Only the first selected item is recorded in itemList, which is the list
            // findByDownloadUrl searches.
            itemList.add( selected.get(0));
        }

        return selected;
    }

    /**
     * 请求排行榜列表
     */
    public static List<RankingItem> queryRankingList(Context context, BaseRequest request, BaseResponse response, int pos){
        // pos 3 makes parse receive 1, and any other pos makes it receive 0.
        boolean isEn = pos==3;
        response.parse(context, request,isEn?1:0);
        JSONArray items = response.getItems();
        List<RankingItem> list = new ArrayList<>();
        // With no items this returns null, not an empty list. If every row fails to parse, it
        // returns an empty list instead.
        if(items != null && items.length() > 0){
            for(int i=0; i < items.length(); i++){
                JSONObject obj = items.optJSONObject(i);
                if(obj != null){
                    RankingItem dk = RankingItem.fromJson(context, obj, false);
                    if(dk!=null){
                        // source 1 sends this item down the ranking branch of ReportUtil.report,
                        // and pos is carried into its statistics events.
                        dk.source = 1;
                        dk.pos = pos;
                        if(dk!=null) list.add(dk);
                    }
                }
            }

            return list;
        }
        return null;
    }

    /**
     * 设置app信息
     * */
    public static void setAppInfo(GaltenorAppInfo info) {
        appInfo = info;
    }

    public static GaltenorAppInfo getAppInfo() {
        return appInfo;
    }
}
