/*
 * Reads the stored rows of the VIP push type from the push database, turns each row into a VipBean
 * and hands the last one to a VipCallBack. loadVipMessage walks the cursor and calls parseVipBean
 * for each row. parseVipBean reads only the first element of the row's JSON array into a
 * VipDataBean. Errors from the query or from the JSON go to the callback's onFailed.
 */
package com.android.spush.parser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.VipBean;
import com.android.spush.notify.callback.VipCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the stored VIP push (the last row of its type) and hands it to the VIP callback, like
 * NewsUtil does for news.
 */
public class VipAction {

    public static void loadVipMessage(Context context, VipCallBack vipCallBack) {
        Cursor cursor = null;
        VipBean bean = null;
        try {
            cursor = PushDbHelper.getInstance(context).queryByType(PushItem.VIP_TYPE);
            if (cursor != null && cursor.moveToFirst()) {
                // Each row overwrites bean, so only the last row reaches the callback; with no
                // rows bean stays null and onVip receives null.
                do {
                    bean = parseVipBean(vipCallBack, cursor.getString(cursor.getColumnIndex("data")),
                            cursor.getInt(cursor.getColumnIndex("index_")), cursor.getInt(cursor.getColumnIndex("show")),
                            cursor.getInt(cursor.getColumnIndex("read")), cursor.getString(cursor.getColumnIndex("type")));
                } while (cursor.moveToNext());
            }
            // A JSON failure inside parseVipBean calls onFailed and still returns a bean without a
            // data list, so one load can produce onFailed followed by onVip.
            if (vipCallBack != null) {
                vipCallBack.onVip(bean);
            }
        } catch (Exception e) {
            Log.d("VipAction", "loadVipMessage exception = " + e.getMessage());
            if (vipCallBack != null) {
                vipCallBack.onFailed(e.getMessage());
            }
        } finally {
            // Closed in finally so the cursor is released on success and after an exception alike.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when data is empty; otherwise the bean always carries the row's index, show,
     * read and type, and gets its data list only when the JSON parses.
     */
    public static VipBean parseVipBean(VipCallBack vipCallBack, String data, int index_, int show, int read, String type) {
        VipBean bean = null;
        if (!TextUtils.isEmpty(data)) {
            bean = new VipBean();
            bean.setIndex(index_);
            bean.setShow(show);
            bean.setRead(read);
            bean.setType(type);
            ArrayList<VipBean.VipDataBean> dataBeans = new ArrayList<>();
            try {
                // Only element 0 is read; for example an array whose first object has id "7" gives
                // one VipDataBean with id 7, while a missing or non-numeric id makes parseInt
                // throw and the catch below runs.
                JSONObject jsonObject = new JSONArray(data).getJSONObject(0);
                VipBean.VipDataBean dataBean = new VipBean.VipDataBean();
                dataBean.setPeriod(jsonObject.optString("period"));
                dataBean.setNetwork(jsonObject.optString("network"));
                dataBean.setId(Integer.parseInt(jsonObject.optString("id")));
                dataBean.setMemberShipDue(jsonObject.optString("memberShipDue"));
                VipBean.VipDataBean.VipMsgBean msgBean = new VipBean.VipDataBean.VipMsgBean();
                // A missing msg object makes optJSONObject return null, so this line throws and
                // the bean comes back with no data list.
                msgBean.setTitle(jsonObject.optJSONObject("msg").optString("title"));
                msgBean.setContent(jsonObject.optJSONObject("msg").optString("content"));
                dataBean.setMsg(msgBean);
                dataBeans.add(dataBean);
                bean.setDataList(dataBeans);
            } catch (Exception e) {
                Log.d("VipAction", "exception = " + e.getMessage());
                if (vipCallBack != null) {
                    vipCallBack.onFailed(e.getMessage());
                }
            }
        }
        return bean;
    }
}
