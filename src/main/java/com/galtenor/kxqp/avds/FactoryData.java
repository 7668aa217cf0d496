/*
 * Reads the platform order for one ad slot from a JSON string in the adSwitcher preferences and
 * turns its comma-separated numbers into a list.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 服务端下发的广告平台顺序（adSwitcher 中的 "order"：blcon、iccon、slcon，逗号分隔的平台号）
 */
public class FactoryData {

    /**
     * @param isIcon 为 true 时取图标位顺序
     * @param type   1 banner，4 开屏
     * @return 平台号列表，未配置时为 null
     */
    public static ArrayList<Integer> getOrderAdsFactory(boolean isIcon, Context context, int type) {
        String order = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE).getString("order", null);
        if (TextUtils.isEmpty(order)) {
            return null;
        }
        // Icon slots take iccon whatever the type; otherwise type 4 picks slcon and every other
        // type picks blcon.
        String key = isIcon ? "iccon" : (type == 4 ? "slcon" : "blcon");
        try {
            String value = new JSONObject(order).optString(key, "");
            // The literal text null counts as unset, the same as a missing key.
            if (TextUtils.isEmpty(value) || "null".equals(value)) {
                return null;
            }
            ArrayList<Integer> result = new ArrayList<>();
            // A value of "5, 12,x" gives [5, 12]: items are trimmed, and items that aren't
            // numbers, empty ones included, are skipped. The list can therefore be empty, but it
            // is not null on this path.
            for (String item : value.split(",")) {
                try {
                    result.add(Integer.parseInt(item.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
