package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.UpdateBean;
import com.android.spush.notify.callback.UpdateCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads update push messages from the database. The same last-row-wins rule applies as in the
 * other loaders.
 */
public class UpdateUtil {
    /**
     * 更新类型消息体
     */
    public static void loadUpdateMessage(final Context context,
                                         final UpdateCallBack callBack) {
        Log.d("UpdateUtil", "getUpdateBean start");
        String data;
        int index;
        int show;
        int read;
        String type;
        Cursor cursor = null;
        UpdateBean updateBean = null;

        try {
            cursor = PushDbHelper.getInstance(context).queryByType(PushItem.UPDATE_TYPE);
            // Each row replaces updateBean, so earlier rows are parsed only for their logging and
            // failure callbacks.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex("data"));
                    index = cursor.getInt(cursor.getColumnIndex("index_"));
                    show = cursor.getInt(cursor.getColumnIndex("show"));
                    read = cursor.getInt(cursor.getColumnIndex("read"));
                    type = cursor.getString(cursor.getColumnIndex("type"));
                    updateBean = parseUpdateMessage(callBack, data, index, show, read, type);

                } while (cursor.moveToNext());
            }

            // The callback gets null when no rows match. It can also run after onFailed from a bad
            // last row.
            if (callBack != null) callBack.onUpdate(updateBean);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("UpdateUtil", "getUpdateBean exception = " + e.getMessage());
            if (callBack != null) callBack.onFailed(e.getMessage());

        } finally {
            // The cursor is closed whether or not an exception was thrown.
            if (cursor != null) cursor.close();
        }
        Log.d("UpdateUtil", "getNewsBean end");
    }

    /**
     * 更新功能消息体
     */
    public static UpdateBean parseUpdateMessage(final UpdateCallBack callBack, String data,
                                                int index, int show, int read, String type) {
        // Returns null for empty data or a parse error. Stored show and read are kept rather than
        // reset.
        UpdateBean updateBean = null;
        Log.d("UpdateUtil", "data = " + data
                + ", index_ = " + index
                + ", show = " + show
                + ", read = " + read
                + ", type = " + type
        );

        if (!TextUtils.isEmpty(data)) {
            updateBean = new UpdateBean();
            updateBean.setIndex(index);
            updateBean.setShow(show);
            updateBean.setRead(read);
            updateBean.setType(type);
            ArrayList<UpdateBean.UpdateDataBean> dataBeans = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                UpdateBean.UpdateDataBean dataBean = new UpdateBean.UpdateDataBean();
                JSONObject jo = jsonArray.getJSONObject(0);
                dataBean.setPeriod(jo.optString("period"));
                dataBean.setNetwork(jo.optString("network"));
                // The id must be a decimal int string. Anything else ends the parse before the url
                // or md5 are set.
                dataBean.setId(Integer.parseInt(jo.optString("id")));
                dataBean.setUrl(jo.optString("url"));
                dataBean.setMd5(jo.optString("md5"));
                dataBean.setVerName(jo.optString("verName"));
                dataBean.setVerCode(jo.optString("verCode"));
                // size and verCode remain strings, and any numeric check is left to the caller.
                dataBean.setSize(jo.optString("size"));

                UpdateBean.UpdateDataBean.UpdateMsgBean msgBean = new UpdateBean.UpdateDataBean.UpdateMsgBean();
                // A missing "msg" object throws here, and the data list is never attached.
                msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                dataBean.setMsg(msgBean);

                dataBeans.add(dataBean);
                updateBean.setDataList(dataBeans);

            } catch (Exception e) {
                Log.d("UpdateUtil", "exception = " + e.getMessage());
                e.printStackTrace();
                updateBean = null;
                if (callBack != null) callBack.onFailed(e.getMessage());
            }
        }

        return updateBean;
    }
}
