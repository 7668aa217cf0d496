/*
 * Loads stored push records of a caller-chosen type from PushDbHelper and turns them into
 * MessageBean objects. getMessageBean walks each cursor row and passes its data, index_, show,
 * read and type columns to parseMessageBean. The callback then receives the bean built from the
 * last row, or null when there are none. parseMessageBean reads only the first element of the JSON
 * array in data. Parse errors null the bean and are reported through the same callback's onFailed.
 */
package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.bean.MessageBean;
import com.android.spush.notify.callback.MessageCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageUtil {

    /**
     * Each row overwrites bean, so onMessage gets the last row's result; a row that failed to
     * parse makes that value null after onFailed has already fired, and onMessage is still called.
     */
    public static void getMessageBean(Context context, String type, MessageCallBack messageCallBack) {
        Cursor cursor = null;
        MessageBean bean = null;
        Log.d("MessageUtil", "getMessageBean start");
        try {
            cursor = PushDbHelper.getInstance(context).queryByType(type);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    bean = parseMessageBean(messageCallBack, cursor.getString(cursor.getColumnIndex("data")), cursor.getInt(cursor.getColumnIndex("index_")),
                            cursor.getInt(cursor.getColumnIndex("show")), cursor.getInt(cursor.getColumnIndex("read")), cursor.getString(cursor.getColumnIndex("type")));

                } while (cursor.moveToNext());
            }

            // An exception thrown inside onMessage is caught below and turned into an onFailed
            // call.
            if (messageCallBack != null) {
                messageCallBack.onMessage(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MessageUtil", "getMessageBean exception = " + e.getMessage());
            if (messageCallBack != null) {
                messageCallBack.onFailed(e.getMessage());
            }
        } finally {
            // Runs on both the success and the exception path, so the cursor is always released
            // once it was obtained.
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("MessageUtil", "getMessageBean end");
    }

    /**
     * Returns null, with no callback, when data is null or empty. Example data:
     * [{"period":"p","network":"n","id":"7","msg":{"title":"t","content":"c","tail":"x"}}] yields
     * one MessageDataBean with id 7.
     */
    public static MessageBean parseMessageBean(MessageCallBack messageCallBack, String data, int index_, int show, int read, String type) {
        Log.d("MessageUtil", "data = " + data + ", index_ = " + index_ + ", show = " + show + ", read = " + read + ", type = " + type);
        MessageBean messageBean = null;
        if (!TextUtils.isEmpty(data)) {
            messageBean = new MessageBean();
            messageBean.setIndex(index_);
            messageBean.setShow(show);
            messageBean.setRead(read);
            messageBean.setType(type);
            ArrayList<MessageBean.MessageDataBean> messageDataBeans = new ArrayList<>();

            try {
                JSONArray jsonArray = new JSONArray(data);
                MessageBean.MessageDataBean bean = new MessageBean.MessageDataBean();
                // Only element 0 is read; an empty array throws here and ends in the catch, so
                // later elements are ignored.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                bean.setPeriod(jsonObject.optString("period"));
                bean.setNetwork(jsonObject.optString("network"));
                // optString returns "" for a missing id, and parseInt("") throws
                // NumberFormatException, which the catch turns into a null bean.
                bean.setId(Integer.parseInt(jsonObject.optString("id")));
                MessageBean.MessageDataBean.MessageMsgBean msgBean = new MessageBean.MessageDataBean.MessageMsgBean();
                // optJSONObject returns null when msg is absent, so the chained optString call
                // throws and the record is rejected.
                msgBean.setTitle(jsonObject.optJSONObject("msg").optString("title"));
                msgBean.setContent(jsonObject.optJSONObject("msg").optString("content"));
                msgBean.setTail(jsonObject.optJSONObject("msg").optString("tail"));
                bean.setMsg(msgBean);
                messageDataBeans.add(bean);
                messageBean.setDataList(messageDataBeans);
            } catch (Exception e) {
                Log.d("MessageUtil", "exception = " + e.getMessage());
                e.printStackTrace();
                // A partly filled bean is discarded, so callers see either a complete bean or
                // null.
                messageBean = null;
                if (messageCallBack != null) {
                    messageCallBack.onFailed(e.getMessage());
                }
            }

        }

        return messageBean;
    }

}
