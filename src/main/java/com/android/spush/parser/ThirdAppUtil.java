package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.ThirdAppBean;
import com.android.spush.notify.callback.ThirdAppCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads third-party app push messages from the database and hands the last one to the callback.
 */
public class ThirdAppUtil {
    /**
     * 第三方应用页面消息体
     */
    public static void loadThirdAppMessage(final Context context,
                                           final ThirdAppCallBack callBack) {

        Log.d("ThirdAppUtil", "getMessageBean start");
        String data;
        int index;
        int show;
        int read;
        String type;
        Cursor cursor = null;
        ThirdAppBean thirdAppBean = null;

        try {
            cursor = PushDbHelper.getInstance(context).queryByType(PushItem.THIRD_APP_TYPE);
            // Rows overwrite each other, and only the final row's bean survives the loop.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex("data"));
                    index = cursor.getInt(cursor.getColumnIndex("index_"));
                    show = cursor.getInt(cursor.getColumnIndex("show"));
                    read = cursor.getInt(cursor.getColumnIndex("read"));
                    type = cursor.getString(cursor.getColumnIndex("type"));

                    thirdAppBean = parseThirdAppMessage(callBack, data, index, show, read, type);

                } while (cursor.moveToNext());
            }

            // This is called even with zero rows, in which case the argument is null. It may
            // follow an onFailed call raised for the last row.
            if (callBack != null) callBack.onThirdApp(thirdAppBean);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ThirdAppUtil", "getMessageBean exception = " + e.getMessage());
            if (callBack != null) callBack.onFailed(e.getMessage());

        } finally {
            // The cursor is always closed, even when parsing or the callback throws.
            if (cursor != null) cursor.close();
        }
        Log.d("ThirdAppUtil", "getMessageBean end");
    }

    /**
     * 第三方应用页面消息体
     */
    public static ThirdAppBean parseThirdAppMessage(final ThirdAppCallBack callBack,
                                                    String data, int index, int show,
                                                    int read, String type) {
        // Returns null for empty data, and for a parse error after onFailed.
        ThirdAppBean thirdAppBean = null;
        Log.d("ThirdAppUtil", "data = " + data
                + ", index_ = " + index
                + ", show = " + show
                + ", read = " + read
                + ", type = " + type
        );

        if (!TextUtils.isEmpty(data)) {
            thirdAppBean = new ThirdAppBean();
            thirdAppBean.setIndex(index);
            thirdAppBean.setShow(show);
            thirdAppBean.setRead(read);
            thirdAppBean.setType(type);
            ArrayList<ThirdAppBean.ThirdAppDataBean> dataBeans = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(data);
                ThirdAppBean.ThirdAppDataBean dataBean = new ThirdAppBean.ThirdAppDataBean();
                JSONObject jo = jsonArray.getJSONObject(0);
                dataBean.setPeriod(jo.optString("period"));
                dataBean.setNetwork(jo.optString("network"));

                dataBean.setAppName(jo.optString("appName"));
                dataBean.setPkgName(jo.optString("pkgName"));

                String deepLink = jo.optString("deepLink");
                // An empty deepLink is never stored, and a present one is trimmed of surrounding
                // whitespace.
                if (!TextUtils.isEmpty(deepLink)) dataBean.setDeepLink(deepLink.trim());

                // A missing or non-numeric id aborts the parse, and the entry is dropped.
                dataBean.setId(Integer.parseInt(jo.optString("id")));

                ThirdAppBean.ThirdAppDataBean.ThirdAppMsgBean msgBean = new ThirdAppBean.ThirdAppDataBean.ThirdAppMsgBean();
                // An absent "msg" object throws NullPointerException here, which is reported
                // through onFailed.
                msgBean.setTitle(jo.optJSONObject("msg").optString("title"));
                msgBean.setContent(jo.optJSONObject("msg").optString("content"));
                dataBean.setMsg(msgBean);

                dataBeans.add(dataBean);
                thirdAppBean.setDataList(dataBeans);

            } catch (Exception e) {
                Log.d("ThirdAppUtil", "exception = " + e.getMessage());
                e.printStackTrace();
                thirdAppBean = null;
                if (callBack != null) callBack.onFailed(e.getMessage());
            }
        }

        return thirdAppBean;
    }

}
