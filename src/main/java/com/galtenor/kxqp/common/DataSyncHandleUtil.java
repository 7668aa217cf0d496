/*
 * Copies configuration that arrives in Intent extras or in a JSON reply into shared preferences
 * through PrefsHelper. The values are grouped under the files "ext_app_info", "ext_pay_app_info",
 * "customer_service_info" and "identify_app_info". saveMultiPayData reads the "switch" and "pkg"
 * values that saveAppInfo writes, so the "total_cnt" it computes reflects whatever saveAppInfo
 * stored last. Stored lists are ';'-joined strings with the trailing separator stripped.
 */
package com.galtenor.kxqp.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.util.CommonData;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncHandleUtil {

    /**
     * Reads the update-package fields from the intent. The two switch values are written on every
     * call, as -1 when the extra is absent. The package record is written only when all six
     * required strings are non-empty; the optional fields then update the stored value or keep the
     * earlier one.
     */
    public static void saveAppInfo(Intent intent, Context context) {
        if (intent == null || context == null) {
            Log.d("DataSyncHandleUtil", "intent or context is null");
            return;
        }
        String vc = intent.getStringExtra("vc");
        String vn = intent.getStringExtra("vn");
        String size = intent.getStringExtra("size");
        String durl = intent.getStringExtra("durl");
        String md5 = intent.getStringExtra("md5");
        String flag = intent.getStringExtra("flag");
        String count = intent.getStringExtra("count");
        String dlink = intent.getStringExtra("dlink");
        String pkgname = intent.getStringExtra("pkgname");

        int value = intent.getIntExtra("switch", -1);
        // The "switch_pay_multi_key" extra is stored under the different key "switch_pay".
        int swith = intent.getIntExtra("switch_pay_multi_key", -1);
        PrefsHelper.putInt(context, "ext_app_info", "switch", value);
        PrefsHelper.putInt(context, "ext_app_info", "switch_pay", swith);

        boolean enabled = intent.getBooleanExtra("enabled", false);
        Log.d("DataSyncHandleUtil", "vc = " + vc + ", vn = " + vn + ", size = " + size + ", durl = " + durl + ", md5 = " + md5
                + ", flag = " + flag + ", count = " + count + ", dlink = " + dlink + ", pkgName= " + pkgname + ", enabled = " + enabled);
        //必要字段都不为空的时候才进行数据保存
        boolean isValid = !TextUtils.isEmpty(pkgname) && !TextUtils.isEmpty(vc) && !TextUtils.isEmpty(vn)
                && !TextUtils.isEmpty(size) && !TextUtils.isEmpty(durl)
                && !TextUtils.isEmpty(md5);
        if (isValid) {
            PrefsHelper.putString(context, "ext_app_info", "pkg", pkgname);
            PrefsHelper.putString(context, "ext_app_info", "path", durl);
            PrefsHelper.putString(context, "ext_app_info", "size", size);
            PrefsHelper.putString(context, "ext_app_info", "vcode", vc);
            PrefsHelper.putString(context, "ext_app_info", "vname", vn);
            PrefsHelper.putString(context, "ext_app_info", "md5", md5);
            // An empty flag leaves any earlier stored flag in place.
            if (!TextUtils.isEmpty(flag)) {
                PrefsHelper.putString(context, "ext_app_info", "flag", flag);
            }
            // A missing or non-numeric count makes parseInt throw, so "cnt" falls back to 10.
            int total = 10;
            try {
                total = Integer.parseInt(count);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrefsHelper.putInt(context, "ext_app_info", "cnt", total);
            // An empty dlink clears the stored one only when enabled is true; otherwise the
            // previous dlink survives.
            if (!TextUtils.isEmpty(dlink)) {
                PrefsHelper.putString(context, "ext_app_info", "dlink", dlink);
            } else {
                if (enabled) {
                    PrefsHelper.remove(context, "ext_app_info", "dlink");
                }
            }
        }
    }

    /**
     * Decodes the "decrypt" extra and, when its code is 1, reconciles the server's engine list
     * with the local map from position to package. Each listed entry's JSON is stored under
     * "<pkg>_multi_json", local entries the server no longer lists lose theirs, and all are joined
     * into "more_pkgs" as "pkg_pos" pairs. The raw extra goes to PayUtil.saveVipPrice before the
     * null check. Any exception is caught and printed, and prefs written before it stay as
     * written.
     */
    public static void saveMultiPayData(Intent intent, Context context) {
        if (intent == null || context == null) {
            Log.d("DataSyncHandleUtil", "intent or context is null");
            return;
        }
        String decrypt = intent.getStringExtra("decrypt");
        PayUtil.saveVipPrice(context, decrypt);
        if (decrypt == null) {
            return;
        }
        try {
            decrypt = PayUtil.xorDecode(decrypt, CommonData.AESKey, "utf-8");
            Log.d("DataSyncHandleUtil", "setMultiPayData: decrypt=" + decrypt);
            JSONObject jo = new JSONObject(decrypt);
            int code = jo.optInt("code");
            if (code == 1) {
                JSONObject dataObj = jo.optJSONObject("data");
                JSONObject engineObj = dataObj.optJSONObject("engine");
                JSONArray engineList;
                engineList = engineObj.optJSONArray("list");
                int engineVCode = dataObj.optJSONObject("engine").optInt("vc");
                // A vc of 0, which optInt also returns when the field is absent, leaves the stored
                // engine version unchanged.
                if (engineVCode != 0) {
                    PrefsHelper.putInt(context, "ext_pay_app_info",
                            "multi_engine_new_vc", engineVCode);
                }
                Log.d("DataSyncHandleUtil", "setMultiPayData: engineList=" + engineList
                        + ",engineVCode=" + engineVCode);
                if (engineList != null) {
                    //最新的支付ID列表
                    StringBuilder stringBuilder = new StringBuilder();
                    int length = engineList.length();
                    // The sparse array is keyed by position id and holds package names; it decides
                    // which package each server position maps to.
                    SparseArray<String> multiPkgAndPos = AppUtils.getMultiEngineSparse(context, true);
                    Log.d("DataSyncHandleUtil", "setMultiPayData: multiPkgAndPos=" + multiPkgAndPos + ", length=" + length);
                    if (length > 0) {
                        String pkg = "";
                        ArrayList<Integer> posIdList = new ArrayList();
                        int posId = 0;
                        for (int i = 0; i < length; i++) {
                            posId = engineList.optJSONObject(i).optInt("pos_id");
                            posIdList.add(posId);
                            // A position with no local package takes the server's "mpkg" and sets
                            // "multi_pkg_exchange"; this method only ever sets that flag to true.
                            if (TextUtils.isEmpty(multiPkgAndPos.get(posId))) {
                                PrefsHelper.putBoolean(context, "ext_pay_app_info", "multi_pkg_exchange", true);
                                pkg = engineList.optJSONObject(i).optString("mpkg");
                            } else {
                                pkg = multiPkgAndPos.get(posId);
                            }

                            // The pair is appended even when pkg is empty, but JSON is stored only
                            // for a non-empty pkg.
                            stringBuilder.append(pkg);
                            stringBuilder.append("_");
                            stringBuilder.append(posId);
                            stringBuilder.append(";");
                            String key = pkg + "_multi_json";
                            String value = engineList.optJSONObject(i).toString();
                            if (!TextUtils.isEmpty(pkg)) {
                                PrefsHelper.putString(context, "ext_pay_app_info", key, value);
                            }
                        }
                        int size = multiPkgAndPos.size();
                        Log.d("DataSyncHandleUtil", "setMultiPayData: size=" + size + ", length=" + length + ", posIdList=" + posIdList);
                        // Example: server pos ids 1 and 2, with mpkg "b" for 2, and the local map
                        // {1:"a", 3:"c"} give "a_1;b_2;c_3", and "c_multi_json" is removed.
                        for (int i = 0; i < size; i++) {
                            int keyInter = multiPkgAndPos.keyAt(i);
                            if (!posIdList.contains(keyInter)) {
                                pkg = multiPkgAndPos.get(keyInter);
                                stringBuilder.append(pkg);
                                stringBuilder.append("_");
                                stringBuilder.append(keyInter);
                                stringBuilder.append(";");
                                PrefsHelper.remove(context, "ext_pay_app_info", pkg + "_multi_json");
                            }
                        }

                        String string = stringBuilder.toString();
                        if (string.endsWith(";")) {
                            string = string.substring(0, string.length() - 1);
                        }
                        Log.d("DataSyncHandleUtil", "setMultiPayData: multiPkgs=" + string);
                        PrefsHelper.putString(context, "ext_pay_app_info", "more_pkgs", string);
                    } else {
                        // An empty server list removes every local engine's JSON but leaves
                        // "more_pkgs" as it was.
                        List<String> multiEnginePkgs = AppUtils.getMultiEnginePkgs(context, false);
                        Log.d("DataSyncHandleUtil", "setMultiPayData:length:0, multiPkgAndPos=" + multiPkgAndPos);
                        int size = multiEnginePkgs.size();
                        for (int i = 0; i < size; i++) {
                            PrefsHelper.remove(context, "ext_pay_app_info", multiEnginePkgs.get(i) + "_multi_json");
                        }
                    }
                    // Ten per engine, plus ten more when "switch" is 1 and saveAppInfo saved a
                    // package: two engines then give (2 + 1) * 10 = 30. This also runs for an
                    // empty list, giving 0 or 10.
                    int totalCntFree = PrefsHelper.getInt(context, "ext_app_info", "switch", 0);
                    String pref = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
                    int size = (totalCntFree == 1) && (!TextUtils.isEmpty(pref)) ? 1 : 0;
                    PrefsHelper.putInt(context, "ext_app_info", "total_cnt", (length + (size)) * 10);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a JSON reply. With code 1 it sets the next refresh time, the consult flag, the FAQ
     * entries and the manual-service data. Only JSONException is caught here.
     */
    public static void saveCustomerServiceInfo(Context context, String result) {
        if (result == null || context == null) {
            Log.d("DataSyncHandleUtil", "result or context is null");
            return;
        }
        try {
            JSONObject jo = new JSONObject(result);
            int code = jo.optInt("code");
            if (code == 1) {
                JSONObject dataObj = jo.optJSONObject("data");
                int rate = dataObj.optInt("rate");
                long currentTime = System.currentTimeMillis();
                // getRawOffset excludes daylight saving. Example with offset 0 and now =
                // 90,000,000 ms: 90,000,000 - 3,600,000 + 86,400,000 = 172,800,000, which is the
                // following midnight.
                int offset = TimeZone.getDefault().getRawOffset();
                // rate is in seconds from now. When rate is 0, the time rolls to the next local
                // midnight, found by subtracting the time already elapsed in the local day and
                // adding a day. rate * 1000L is long math, so large rates do not overflow.
                long updateTime = rate != 0 ? currentTime + (rate * 1000L) :
                        currentTime - (currentTime + offset) % (24 * 60 * 60 * 1000) + (24 * 60 * 60 * 1000);
                PrefsHelper.putLong(context, "customer_service_info", "customer_service_update_time", updateTime);

                int show = dataObj.optInt("show");
                // Once stored as true the consult flag stays true; later replies change it only
                // while it is false.
                if (!PrefsHelper.getBoolean(context, "customer_service_info", "check_show_customer_consult", false)) {
                    PrefsHelper.putBoolean(context, "customer_service_info", "check_show_customer_consult", show == 1);
                }

                JSONArray problemList = dataObj.optJSONArray("problem");
                // Without a problem array the method stops here, so the stored id list and the
                // customer data keep their previous values.
                if (problemList == null) {
                    return;
                }
                int length = problemList.length();
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    JSONObject problemObj = problemList.optJSONObject(i);
                    if (problemObj != null) {
                        String title = problemObj.optString("title");
                        String content = problemObj.optString("content");
                        String id = problemObj.optString("id");
                        // replaceAll takes a regex, but '#' has no special meaning there, so each
                        // '#' becomes a line break.
                        content = content.replaceAll("#", "\n");
                        // Entries are keyed by id. An object without an id gets an empty id from
                        // optString, so its keys are "title_" and "content_". A repeated id
                        // overwrites the earlier entry and appears twice in the id list.
                        PrefsHelper.putString(context, "customer_service_info", "title_" + id, title);
                        PrefsHelper.putString(context, "customer_service_info", "content_" + id, content);

                        stringBuilder.append(id);
                        stringBuilder.append(";");
                    }
                }
                String string = stringBuilder.toString();
                if (string.endsWith(";")) {
                    // Removes the last ';', the same result as trimming the string's final
                    // character.
                    string = stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";")).toString();
                }
                // Title and content keys for ids no longer listed stay in prefs; only the id list
                // is replaced.
                PrefsHelper.putString(context, "customer_service_info", "customer_consult_problem_id", string);

                JSONObject customerObj = dataObj.optJSONObject("customer");
                if (customerObj != null) {
                    // optString stores an empty title when it is missing. The group array is
                    // stored as its JSON text, and only when it is present.
                    PrefsHelper.putString(context, "customer_service_info", "to_manual_title", customerObj.optString("title"));
                    JSONArray groupArray = customerObj.optJSONArray("group");
                    if (groupArray != null) {
                        PrefsHelper.putString(context, "customer_service_info", "to_manual_answer_group", groupArray.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both keys are overwritten on every call. A missing extra stores an empty string, which
     * clears any earlier list.
     */
    public static void saveIdentifyAppInfo(Intent intent, Context context) {
        if (intent == null || context == null) {
            Log.d("DataSyncHandleUtil", "intent or context is null");
            return;
        }
        String identifyPkgs = intent.getStringExtra("identifyPkgNames");
        String fakePkgs = intent.getStringExtra("fakeDevicePkgNames");
        if (TextUtils.isEmpty(identifyPkgs)) {
            identifyPkgs = "";
        }
        if (TextUtils.isEmpty(fakePkgs)) {
            fakePkgs = "";
        }
        PrefsHelper.putString(context, "identify_app_info", "identify_app_pkg", identifyPkgs);
        PrefsHelper.putString(context, "identify_app_info", "fake_device_app_pkg", fakePkgs);
    }

}
