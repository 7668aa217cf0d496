/*
 * Reads the stored news push records from PushDbHelper and converts them into NewsBean objects.
 * getNewsBean always queries PushItem.NEWS_TYPE and feeds each row's data, index_, show, read and
 * type columns to parseNewsBean. It hands the bean from the last row, or null if there are no
 * rows, to onNews. parseNewsBean decodes the first element of the JSON array in data, including
 * its url and msg title and content. Any parse error yields null and an onFailed call.
 */
package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.NewsBean;
import com.android.spush.notify.callback.NewsCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsUtil {

    /**
     * Each row overwrites bean, so only the last row reaches onNews; if that row failed to parse,
     * onFailed has fired and onNews still runs with null.
     */
    public static void getNewsBean(Context context, NewsCallBack newsCallBack) {
        Cursor cursor = null;
        NewsBean bean = null;
        Log.d("NewsUtil", "getNesBean start");
        try {
            cursor = PushDbHelper.getInstance(context).queryByType(PushItem.NEWS_TYPE);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    bean = parseNewsBean(newsCallBack, cursor.getString(cursor.getColumnIndex("data")),
                            cursor.getInt(cursor.getColumnIndex("index_")), cursor.getInt(cursor.getColumnIndex("show")),
                            cursor.getInt(cursor.getColumnIndex("read")), cursor.getString(cursor.getColumnIndex("type")));
                } while (cursor.moveToNext());
            }

            // An exception thrown by onNews lands in the catch below and is reported again through
            // onFailed.
            if (newsCallBack != null) {
                newsCallBack.onNews(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("NewsUtil", "getNewsBean exception = " + e.getMessage());
            if (newsCallBack != null) {
                newsCallBack.onFailed(e.getMessage());
            }
        } finally {
            // Closing in finally releases the cursor whether or not the query, parsing or callback
            // threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("NewsUtil", "getNewsBean end");

    }

    /**
     * Null or empty data returns null without touching the callback; otherwise the returned bean
     * always holds exactly one NewsDataBean built from array element 0.
     */
    public static NewsBean parseNewsBean(NewsCallBack newsCallBack, String data, int index_, int show, int read, String type) {
        Log.d("NewsUtil", "data = " + data + ", index_ = " + index_ + ", show = " + show + ", read = " + read + ", type = " + type);
        NewsBean bean = null;
        if (!TextUtils.isEmpty(data)) {
            bean = new NewsBean();
            bean.setIndex(index_);
            bean.setShow(show);
            bean.setRead(read);
            bean.setType(type);
            ArrayList<NewsBean.NewsDataBean> newsDataBeans = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                NewsBean.NewsDataBean newsDataBean = new NewsBean.NewsDataBean();
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                newsDataBean.setPeriod(jsonObject.optString("period"));
                newsDataBean.setNetwork(jsonObject.optString("network"));
                // The id is read as a string and parsed, so a numeric 7 or a string "7" both give
                // 7, while a missing id gives "" and throws.
                newsDataBean.setId(Integer.parseInt(jsonObject.optString("id")));
                newsDataBean.setUrl(jsonObject.optString("url"));
                NewsBean.NewsDataBean.NewsMsgBean newsMsgBean = new NewsBean.NewsDataBean.NewsMsgBean();
                // A missing msg object makes optJSONObject return null, and the chained call
                // throws into the catch.
                newsMsgBean.setTitle(jsonObject.optJSONObject("msg").optString("title"));
                newsMsgBean.setContent(jsonObject.optJSONObject("msg").optString("content"));
                newsDataBean.setMsg(newsMsgBean);
                newsDataBeans.add(newsDataBean);

                bean.setDataList(newsDataBeans);
            } catch (Exception e) {
                Log.d("NewsUtil", "exception = " + e.getMessage());
                e.printStackTrace();
                // Dropping the partly filled bean means callers never see one whose data list was
                // not set.
                bean = null;
                if (newsCallBack != null) {
                    newsCallBack.onFailed(e.getMessage());
                }
            }
        }

        return bean;
    }

}
