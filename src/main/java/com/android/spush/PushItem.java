/*
 * Models one received push entry (server index, JSON data array, type name) and converts between
 * the server's JSON and the local store. parseList reads a response with one sub-object per known
 * type and splits multiTarget arrays into one item per element. buildIndexJson works the other
 * way, reporting the highest stored index of each type from PushDbHelper. Both walk the same TYPES
 * list.
 */
package com.android.spush;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushItem {

    /**
     * Keys used in the server JSON and in the database type column; NotificationHelper also
     * matches on them.
     */
    public static String VIP_TYPE = "vip";
    public static String UPDATE_TYPE = "update";
    public static String ACTIVITY_TYPE = "officalActivity";
    public static String NEWS_TYPE = "news";
    public static String TARGET_TYPE = "target";
    public static String BATCH_TYPE = "batch";
    public static String SKIP_TARGET_TYPE = "skipTarget";
    public static String THIRD_APP_TYPE = "thirdApp";
    public static String PUSH_JAR_TYPE = "pushJar";
    public static String MULTI_TARGET_TYPE = "multiTarget";

    /**
     * The types that parseList and buildIndexJson iterate. PUSH_JAR_TYPE is not listed, so it is
     * never parsed or reported.
     */
    private static final String[] TYPES = {
            VIP_TYPE, UPDATE_TYPE, ACTIVITY_TYPE, NEWS_TYPE, TARGET_TYPE, BATCH_TYPE, SKIP_TARGET_TYPE, THIRD_APP_TYPE, MULTI_TARGET_TYPE
    };
    /**
     * Shared empty array returned by getData when data is null, so insertPushItem stores "[]" for
     * such an item.
     */
    public static final JSONArray EMPTY_ARRAY = new JSONArray();

    private int index;
    private JSONArray data;
    private String type;
    /**
     * Starts as false and is set directly by callers; insertPushItem stores it in the show column.
     */
    public boolean shown = false;

    public PushItem(int index, JSONArray data, String type) {
        this.index = index;
        this.data = data;
        this.type = type;
    }

    public static JSONObject buildIndexJson(Context context) {
        JSONObject indexJson = new JSONObject();
        try {
            PushDbHelper dbHelper = PushDbHelper.getInstance(context);
            for (String type : TYPES) {
                // Each cursor holds the newest row of one type, so its index_ becomes that type's
                // value, and types with no rows are left out. Example: rows news/7 and news/9 give
                // {"news":9}.
                Cursor cursor = dbHelper.queryByType(type);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    indexJson.put(type, cursor.getLong(cursor.getColumnIndex("index_")));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop early, but the entries gathered so far are still returned.
            e.printStackTrace();
        }
        Log.d("PushItem", "indexJson = " + indexJson);
        return indexJson;
    }

    public int getIndex() {
        return index;
    }

    public JSONArray getData() {
        return data == null ? EMPTY_ARRAY : data;
    }

    /**
     * period is an out-parameter. It is cleared and refilled with the response's period (empty if
     * absent), and left untouched when data is not valid JSON.
     */
    public static List<PushItem> parseList(String data, StringBuffer period) {
        List<PushItem> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            period.delete(0, period.length());
            period.append(jsonObject.optString("period"));
            for (String type : TYPES) {
                JSONObject subJson = jsonObject.optJSONObject(type);
                if (subJson != null) {
                    String index = subJson.optString("index_");
                    // index_ must be all digits, or the whole type is skipped. Example: "12"
                    // passes, while "-3", "12a" and "" do not.
                    if (TextUtils.isEmpty(index) || !index.matches("\\d+")) {
                        continue;
                    }
                    if (type.equals(MULTI_TARGET_TYPE)) {
                        list.addAll(expandMultiTarget(Integer.valueOf(index), subJson.optJSONArray("data")));
                    } else {
                        // data may be absent and stay null; getData then falls back to
                        // EMPTY_ARRAY.
                        list.add(new PushItem(Integer.valueOf(index), subJson.optJSONArray("data"), type));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Wraps each array element in its own one-element array, all with the same index. Example:
     * index 5 with [a,b,c] gives three items, each with index 5. Elements that are not objects are
     * skipped, and a null array gives an empty list.
     */
    private static List<PushItem> expandMultiTarget(int index, JSONArray array) {
        List<PushItem> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object;
                try {
                    object = array.getJSONObject(i);
                    JSONArray wrapped = new JSONArray();
                    wrapped.put(object);
                    list.add(new PushItem(index, wrapped, MULTI_TARGET_TYPE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public String getType() {
        return type;
    }

    public boolean isShow() {
        return shown;
    }
}
