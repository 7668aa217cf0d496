/*
 * Gates a parsed NewsBean before the subclass sees it. The bean needs a non-empty data list, a
 * show flag of 0 and a first item whose period covers the current hour. Only then is onNewsItem
 * called, and with autoShow left true the bean's index is marked shown under the news type.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.PushDbHelper;
import com.android.spush.PushTimes;
import com.android.spush.bean.NewsBean;
import com.android.spush.bean.NewsBean.NewsDataBean;

import java.util.List;

public abstract class NewsCallBack implements CallBack {

    protected Context context;

    /**
     * Set false to keep onNews from writing the show flag itself.
     */
    public boolean autoShow = true;

    public NewsCallBack(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return PushItem.NEWS_TYPE;
    }

    public void onNews(NewsBean newsBean) {
        Log.d("NewsCallBack","newsBean = "+newsBean);
        List<NewsDataBean> newsDataBeans;
        if (newsBean != null) {//存在有效的资讯推送
            newsDataBeans = newsBean.getDataList();
            if ((newsDataBeans != null) && (newsDataBeans.size() > 0)) {
                try {
                    if(newsBean.getShow() == 0) {
                        NewsDataBean newsDataBean = newsDataBeans.get(0);
                        // A false result drops the news quietly, apart from the log line.
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(newsDataBean.getPeriod()), true, 0L);
                        Log.d("NewsCallBack","news result = "+result);
                        if (result) {
                            onNewsItem(newsBean,newsDataBean);
                            if(autoShow){
                                PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.NEWS_TYPE, newsBean.getIndex(), "show", 1);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("NewsCallBack","exception = "+e.getMessage());
                }

            }
        }
    }

    public abstract void onNewsItem(NewsBean newsBean, NewsDataBean newsDataBean);

    public void onFailed(String failedInfo){
        Log.d("NewsCallBack","failedInfo = "+failedInfo);
    }


}
