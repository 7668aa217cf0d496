/*
 * Reads the stored activity push records from PushDbHelper and converts them into ActivityBean
 * objects. getActivityBean queries PushItem.ACTIVITY_TYPE and parses each row's data, index_,
 * show, read and type columns through parseActivityBean. The result of the last row, or null if
 * there are none, goes to onOfficalActivity. parseActivityBean decodes the first element of the
 * JSON array in data, with its url, target activity, web flag, code and msg. Parse failures return
 * null and call onFailed.
 */
package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.ActivityBean;
import com.android.spush.notify.callback.OfficalActivityCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialActivityUtil {

    /**
     * As with the loop in the sibling parsers, each row replaces bean and only the last row's
     * result is delivered.
     */
    public static void getActivityBean(Context context, OfficalActivityCallBack officalActivityCallBack) {
        Cursor cursor = null;
        ActivityBean bean = null;
        Log.d("OfficalActivityUtil", "getActivityBean start");
        try {
            cursor = PushDbHelper.getInstance(context).queryByType(PushItem.ACTIVITY_TYPE);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    bean = parseActivityBean(officalActivityCallBack, cursor.getString(cursor.getColumnIndex("data")),
                            cursor.getInt(cursor.getColumnIndex("index_")), cursor.getInt(cursor.getColumnIndex("show")),
                            cursor.getInt(cursor.getColumnIndex("read")), cursor.getString(cursor.getColumnIndex("type")));
                } while (cursor.moveToNext());
            }

            // The cursor is released before the callback runs; the finally block below still
            // covers an exception thrown before this point.
            if (cursor != null) {
                cursor.close();
            }

            if (officalActivityCallBack != null) {
                // Wrapping the callback keeps its own exceptions from reaching the outer catch, so
                // a failing onOfficalActivity is only printed and never triggers onFailed.
                try {
                    officalActivityCallBack.onOfficalActivity(bean);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("OfficalActivityUtil", "getActivityBean = " + e.getMessage());
            if (officalActivityCallBack != null) {
                officalActivityCallBack.onFailed(e.getMessage());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("OfficalActivityUtil", "getActivityBean end");
    }

    /**
     * Null or empty data returns null with no callback; otherwise it returns a bean with one
     * ActivityDataBean from array element 0, or null after onFailed.
     */
    public static ActivityBean parseActivityBean(OfficalActivityCallBack officalActivityCallBack, String data, int index_, int show, int read, String type) {
        Log.d("OfficalActivityUtil", "data = " + data + ", index_ = " + index_ + ", show = " + show + ", read = " + read + ", type = " + type);
        ActivityBean bean = null;
        if (!TextUtils.isEmpty(data)) {
            bean = new ActivityBean();
            bean.setIndex(index_);
            bean.setShow(show);
            bean.setRead(read);
            bean.setType(type);
            ArrayList<ActivityBean.ActivityDataBean> activityDataBeans = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                ActivityBean.ActivityDataBean dataBean = new ActivityBean.ActivityDataBean();
                // An empty array throws here, so the whole record is rejected rather than returned
                // without data.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                dataBean.setPeriod(jsonObject.optString("period"));
                dataBean.setNetwork(jsonObject.optString("network"));
                // optString turns a missing id into "", which parseInt rejects, sending control to
                // the catch.
                dataBean.setId(Integer.parseInt(jsonObject.optString("id")));
                dataBean.setUrl(jsonObject.optString("url"));
                dataBean.setTargetActivity(jsonObject.optString("targetActivity"));
                // optInt yields 0 when web or wx is missing or not numeric, so those fields
                // default to 0 rather than failing.
                dataBean.setWeb(jsonObject.optInt("web"));
                // The value under the wx key is stored as the target code.
                dataBean.setTargetCode(jsonObject.optInt("wx"));
                ActivityBean.ActivityDataBean.ActivityMsgBean msgBean = new ActivityBean.ActivityDataBean.ActivityMsgBean();
                // A missing msg object makes optJSONObject return null and the chained call
                // throws.
                msgBean.setTitle(jsonObject.optJSONObject("msg").optString("title"));
                msgBean.setContent(jsonObject.optJSONObject("msg").optString("content"));
                dataBean.setMsg(msgBean);
                activityDataBeans.add(dataBean);
                bean.setDataList(activityDataBeans);
            } catch (Exception e) {
                Log.d("OfficalActivityUtil", "exception = " + e.getMessage());
                e.printStackTrace();
                // The partly built bean is thrown away, so a caller never receives one without its
                // data list.
                bean = null;
                if (officalActivityCallBack != null) {
                    officalActivityCallBack.onFailed(e.getMessage());
                }

            }
        }
        return bean;
    }
}
