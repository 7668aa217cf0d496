/*
 * Reads a JSON array in which each object names a SharedPreferences file ("spFileName") and lists
 * typed pairs under "keyValues", then writes those pairs into that file. Each file gets its own
 * editor, filled pair by pair and committed once after its pairs are read. Null context or empty
 * text returns before any parsing, and text that is not a JSON array is caught and only printed.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpJsonImporter {

    public static void importSpFromJson(Context context, String sp_json_data) {
        Log.d("ParseJsonToSaveSpUtil", "parseJsonDataToSaveSp: start");
        if (context == null || TextUtils.isEmpty(sp_json_data)) {
            Log.e("ParseJsonToSaveSpUtil", "parseJsonDataToSaveSp: context is null or jsonStr is empty ");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(sp_json_data);
            if (jsonArray.length() == 0) return;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject spItemObj = jsonArray.optJSONObject(i);
                if (spItemObj == null) continue;
                String spName = spItemObj.optString("spFileName");
                // An object with a missing or empty file name is skipped whole, so no preferences
                // file is opened for it.
                if (TextUtils.isEmpty(spName)) continue;
                Log.d("ParseJsonToSaveSpUtil", "parseJsonDataToSaveSp: spName = " + spName);
                // MODE_MULTI_PROCESS is OR-ed onto MODE_PRIVATE, so both flags go to the platform
                // in one call.
                SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                JSONArray keyValueArray = spItemObj.optJSONArray("keyValues");
                // This continue comes before the commit, so the editor opened above is dropped
                // without writing anything.
                if (keyValueArray == null || keyValueArray.length() == 0) continue;
                for (int j = 0; j < keyValueArray.length(); j++) {
                    JSONObject keyValueObj = keyValueArray.optJSONObject(j);
                    if (keyValueObj == null) continue;
                    String key = keyValueObj.optString("keyName");
                    String value = keyValueObj.optString("value");
                    // optInt yields 0 when "valueType" is missing, so such a pair, like any type
                    // outside 1 to 5, matches no case and is ignored.
                    int type = keyValueObj.optInt("valueType");
                    try {
                    switch (type) {
                        case 1:
                            // A value that does not parse throws NumberFormatException; that
                            // pair is skipped and later pairs and later files are still written.
                            int intValue = Integer.valueOf(value);
                            editor.putInt(key, intValue);
                            break;
                        case 2:
                            float floatValue = Float.valueOf(value);
                            editor.putFloat(key, floatValue);
                            break;
                        case 3:
                            long longValue = Long.valueOf(value);
                            editor.putLong(key, longValue);
                            break;
                        case 4:
                            editor.putString(key, String.valueOf(value));
                            break;
                        case 5:
                            // Boolean.valueOf never throws; only "true" in any letter case gives
                            // true, and any other text stores false.
                            boolean booleanValue = Boolean.valueOf(value);
                            editor.putBoolean(key, booleanValue);
                            break;
                    }
                    } catch (NumberFormatException nfe) {
                        Log.e("ParseJsonToSaveSpUtil", "parseJsonDataToSaveSp: bad value for key = " + key, nfe);
                    }
                }
                // commit writes synchronously, so this file's pairs are on disk before the next
                // file's object is read.
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d("ParseJsonToSaveSpUtil", "parseJsonDataToSaveSp: end");
    }
}
