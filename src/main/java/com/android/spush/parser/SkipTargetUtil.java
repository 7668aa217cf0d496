package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.SkipTargetBean;
import com.android.spush.notify.callback.SkipTicketCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rebuilds a skip-target bean from rows stored by PushDbHelper.
 */
public class SkipTargetUtil {
    /**
     * 内部跳转页面消息体
     */
    public static void loadSkipTargetMessage(final Context context,
                                             final SkipTicketCallBack callBack) {

        Log.d("SkipTargetUtil", "getMessageBean start");
        String data;
        int index;
        int show;
        int read;
        String type;
        Cursor cursor = null;
        SkipTargetBean skipTargetBean = null;

        try {
            cursor = PushDbHelper.getInstance(context).queryByType(PushItem.SKIP_TARGET_TYPE);
            // Every row is parsed, but each one overwrites the previous result. Only the last row
            // in cursor order is delivered.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex("data"));
                    index = cursor.getInt(cursor.getColumnIndex("index_"));
                    show = cursor.getInt(cursor.getColumnIndex("show"));
                    read = cursor.getInt(cursor.getColumnIndex("read"));
                    type = cursor.getString(cursor.getColumnIndex("type"));
                    // A row with bad JSON gives onFailed from inside the parser and may still be
                    // replaced by a later row.
                    skipTargetBean = parseSkipTargetMessage(callBack, data, index, show, read, type);

                } while (cursor.moveToNext());
            }

            // This runs even when no rows matched, and in that case it passes null. A parse
            // failure on the last row can therefore trigger onFailed and then onSkipTicket.
            if (callBack != null) callBack.onSkipTicket(skipTargetBean);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SkipTargetUtil", "getMessageBean exception = " + e.getMessage());
            if (callBack != null) callBack.onFailed(e.getMessage());

        } finally {
            // The cursor is closed on both the success path and the exception path.
            if (cursor != null) cursor.close();
        }

        Log.d("SkipTargetUtil", "getMessageBean end");
    }

    /**
     * 内部跳转页面消息体
     */
    public static SkipTargetBean parseSkipTargetMessage(final SkipTicketCallBack callBack,
                                                        String data, int index, int show,
                                                        int read, String type) {
        // Returns null for empty data. Otherwise the bean carries the stored show and read values
        // instead of 0.
        SkipTargetBean skipTargetBean = null;
        Log.d("SkipTargetUtil", "data = " + data
                + ", index_ = " + index
                + ", show = " + show
                + ", read = " + read
                + ", type = " + type
        );

        if (!TextUtils.isEmpty(data)) {
            skipTargetBean = new SkipTargetBean();
            skipTargetBean.setIndex(index);
            skipTargetBean.setShow(show);
            skipTargetBean.setRead(read);
            skipTargetBean.setType(type);
            ArrayList<SkipTargetBean.SkipTargetDataBean> dataBeans = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                SkipTargetBean.SkipTargetDataBean skipTargetDataBean = new SkipTargetBean.SkipTargetDataBean();
                JSONObject jo = jsonArray.getJSONObject(0);
                // The whole first JSON object is kept as extra, so fields not mapped here stay
                // reachable.
                skipTargetDataBean.setExtra(jo);
                skipTargetDataBean.setPeriod(jo.optString("period"));
                skipTargetDataBean.setNetwork(jo.optString("network"));
                skipTargetDataBean.setTargetActivity(jo.optString("targetActivity"));
                // A missing id throws NumberFormatException. Null is then returned, after onFailed.
                skipTargetDataBean.setId(Integer.parseInt(jo.optString("id")));

                SkipTargetBean.SkipTargetDataBean.SkipTargetMsgBean msgBean = new SkipTargetBean.SkipTargetDataBean.SkipTargetMsgBean();
                msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                skipTargetDataBean.setMsg(msgBean);

                dataBeans.add(skipTargetDataBean);
                skipTargetBean.setDataList(dataBeans);

            } catch (Exception e) {
                Log.d("SkipTargetUtil", "exception = " + e.getMessage());
                e.printStackTrace();
                skipTargetBean = null;
                if (callBack != null) callBack.onFailed(e.getMessage());
            }
        }

        return skipTargetBean;
    }
}
