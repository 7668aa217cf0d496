/*
 * Singleton helper for account state. It builds JSON request bodies for user queries and login by
 * adding device, version and channel fields to a JSONObject. Login requests are sent AES-encrypted
 * and the reply is decrypted. On a successful reply, login state and profile fields are written
 * through SpAesUtil into the "USERINFO" preferences. clearLocalUserInfo reverses this on logout by
 * resetting those keys and related caches. login and autoLogin share handleLoginResponse and
 * saveUserProfile; autoLogin sends the "******" placeholder password and type 3.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.common.progress.ProgressManager;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil {
    /**
     * Created on the first getInstance call.
     */
    private static UserUtil instance;

    private UserUtil() {
    }

    public static UserUtil getInstance() {
        if (instance == null) {
            synchronized (UserUtil.class) {
                if (instance == null) {
                    instance = new UserUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Both removals key on the id getUserId returns at this point, before USER_ID is zeroed below.
     */
    public void clearLocalUserInfo(SharedPreferences userInfoSp, Context context) {
        Log.d("UserUtil", "clearLocalUserInfo: ");
        SpAesUtil spAesUtil = SpAesUtil.getInstance();
        //在注销之前 显示当前用户的流广告需要移除,退出登录后一般调用此方法
        PrefsHelper.remove(context
                , "jrttStream"
                , "stream_ad_status" + SpAesUtil.getInstance().getUserId(context)
        );
        context.getSharedPreferences("alipay", Context.MODE_MULTI_PROCESS)
                .edit()
                .remove(spAesUtil.getUserId(context))
                .apply();
        // User fields are overwritten with 0 or "" rather than removed, and SWITCH_ACCOUNT is set
        // to true.
        spAesUtil.putBoolean2(userInfoSp, "SWITCH_ACCOUNT", true);
        spAesUtil.putInt2(userInfoSp, "USER_ID", 0);
        spAesUtil.putBoolean2(userInfoSp, CommonData.USER_STATUS, false);
        spAesUtil.putInt2(userInfoSp, "USER_V001", 0);
        spAesUtil.putInt2(userInfoSp, "USER_V002", 0);
        spAesUtil.putString2(userInfoSp, CommonData.USER_NICKNAME, "");
        spAesUtil.putInt2(userInfoSp, CommonData.USER_SEX, 0);
        spAesUtil.putString2(userInfoSp, CommonData.USER_BIRTHDAY, "");
        spAesUtil.putString2(userInfoSp, CommonData.USER_PHONENUMBER, "");
        spAesUtil.putString2(userInfoSp, CommonData.USER_HEAD_ICON, "");
        spAesUtil.putString2(userInfoSp, "MM_ORDER", "");
        spAesUtil.putString2(userInfoSp, "USER_P002", "");
        // 清除来自外部打开的包名
        PrefsHelper.remove(context, "ext_app_info", "pkg");
        //清空后重置为默认值
        PrefsHelper.remove(context, "USERINFO", "has_cycle_payment");
        PrefsHelper.remove(context, "USERINFO", "cycle_payment_status");
        // In-memory state is reset too, so it keeps none of the previous user's values.
        PayUtil.activityRid = null;
        VipManager.resetVipCache();
    }

    public String getUserInfoString(Context context, String name) {
        return getUserInfoString(context, name, -1);
    }

    /**
     * Mutates and returns the same object; a null json returns null. An exception stops the
     * remaining puts but keeps those already added.
     */
    public JSONObject addCommonParams(Context context, JSONObject json) {
        JSONObject jsonObject = json;
        try {
            if (json != null) {
                AppUtils cache = AppUtils.getInstance();
                json.put("aid", PhoneInfoUser.getAndroidId(context));
                json.put("imei", PhoneInfoUser.getImei(context));
                json.put("imsi", PhoneInfoUser.getImsi(context));
                json.put("pkgName", context.getPackageName());
                json.put("model", PhoneInfoUser.getModel());
                json.put("screen", PhoneInfoUser.getScreen(context));
                json.put("compVer", DualaidApkInfoUser.getCompVersion(context));//插件版本号
                json.put("mainVer", DualaidApkInfoUser.getMainVersion(context));//主框架版本号
                json.put("otaVer", cache.getOtaVersion());//更新包版本号
                json.put("chid", cache.getMainChannelId());//主包渠道号
                json.put("subchid", cache.getSubChannelId());//主包子渠道号

                // Both keys carry the same SDK level.
                json.put("api", Build.VERSION.SDK_INT);
                json.put("apiLevel", Build.VERSION.SDK_INT);
                json.put("targetSdkVer", DualaidApkInfoUser.getTargetSdkVersion(context));//target sdk版本
                json.put("vercode", DualaidApkInfoUser.getApkVersion(context));//包的版本号
                json.put("vername", DualaidApkInfoUser.getApkVersionName(context));//包的版本名
                /**
                 * 今日头条用户ID
                 */
                SharedPreferences userInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                String uid = userInfo.getString("uid", null);
                // uid is added only when non-empty. rid is added only when the stored USER_ID is
                // positive, so after clearLocalUserInfo sets it to 0, no rid is sent.
                if (!TextUtils.isEmpty(uid)) {
                    json.put("uid", uid);
                }

                int uerid = SpAesUtil.getInstance().getUserInfoInt(context, "USER_ID");
                if (uerid > 0) {
                    json.put("rid", uerid);
                }

                cache.addUqidCqid(context, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * An empty name gives an empty object rather than null, so the string form is "{}". Type 1
     * adds forBindTicket; other types do not.
     */
    public JSONObject buildUserParams(Context context, String name, int type) {
        if (TextUtils.isEmpty(name)) {
            Log.d("UserUtil", "userName is null");
            return new JSONObject();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            addCommonParams(context, jsonObject);
            jsonObject.put("userName", name);
            jsonObject.put("support", 1);
            if (type == 1) {
                jsonObject.put("forBindTicket", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("UserUtil", "json exception");
            return new JSONObject();
        }
        return jsonObject;
    }

    /**
     * A null preferences object gives an empty object. userName is read from the store through
     * SpAesUtil.
     */
    public JSONObject buildSupportParams(SharedPreferences userInfoSp, Context context) {
        if (userInfoSp == null) {
            Log.d("UserUtil", "userInfo SP is null");
            return new JSONObject();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            addCommonParams(context, jsonObject);
            jsonObject.put("userName", SpAesUtil.getInstance().getString2(userInfoSp, "USER_NAME"));
            jsonObject.put("support", 1);
            jsonObject.put("support2", 1);//0：沙盘  1：正式支付配置
            jsonObject.put("supportCycle", 1);//标识是否支持连续包月商品
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("UserUtil", "json exception");
            return new JSONObject();
        }
    }

    /**
     * An empty name produces "{}".
     */
    public String getUserInfoString(Context context, String name, int type) {
        JSONObject jsonObject = buildUserParams(context, name, type);
        return jsonObject == null ? "" : jsonObject.toString();
    }

    public String getSupportParamsString(SharedPreferences userInfoSp, Context context) {
        JSONObject json = buildSupportParams(userInfoSp, context);
        return json == null ? "" : json.toString();
    }

    /**
     * Returns "" on a JSONException. pwd is sent exactly as passed.
     */
    public String buildLoginJson(Context context, String account, String pwd, int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            addCommonParams(context, jsonObject);
            jsonObject.put("userName", account);
            jsonObject.put("pwd", pwd);
            jsonObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("UserUtil", "json exception");
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Encrypts with the default key and decrypts the reply with CommonData.AESKey. An empty or
     * undecryptable reply is ignored, and od 1 skips handling. Failures are only logged, and the
     * caller gets no callback.
     */
    public void login(final Context context, String loginInfo, final String acountName, final String pass) {
        String content = AesUtils.encryptWithDefaultKey(loginInfo);
        Log.d("UserUtil", "content : " + content);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.loginUrl, content, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                String result = "";
                try {
                    Log.d("UserUtil", "response = " + response);
                    result = AesUtils.decryptWithKey(response, CommonData.AESKey);
                    if (TextUtils.isEmpty(result)) {
                        Log.d("UserUtil", "content is empty");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("UserUtil", "AES exception = " + e.getMessage());
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int od = jsonObject.optInt("od");
                    if (od == 1) {
                        Log.d("UserUtil", "od = 1");
                    } else {
                        handleLoginResponse(context, jsonObject, acountName, pass);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserUtil", "json exception");
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("UserUtil", "onFailed info = " + info);
            }
        });
    }

    /**
     * Only flag 1 acts; any other flag is ignored without notice.
     */
    private void handleLoginResponse(Context context, JSONObject jsonObject, String userName, String pass) {
        int flag = jsonObject.optInt("flag");
        Log.d("UserUtil", "flag = " + flag);
        if (flag == 1) {
            PayUtil.checkFreePay(context, true);
            ToastUtil.showToast(
                    context,
                    DeviceViewHelper.getStringByName(context, "login_success")
            );
            // Below API 11 this uses MODE_PRIVATE, since MODE_MULTI_PROCESS exists only from API
            // 11.
            SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE :
                    Context.MODE_MULTI_PROCESS);
            SpAesUtil spAesUtil = SpAesUtil.getInstance();
            spAesUtil.putBoolean2(sharedPreferences, "SWITCH_ACCOUNT", true);
            spAesUtil.putBoolean2(sharedPreferences, CommonData.USER_STATUS, true);
            spAesUtil.putString2(sharedPreferences, "USER_NAME", userName);
            // The "******" placeholder sent by autoLogin is not stored, so an existing saved
            // password stays in place.
            if (!"******".equals(pass)) spAesUtil.putString2(sharedPreferences, "USER_P002", pass);
            ProgressManager.setLoading(context, false);
            saveUserProfile(context, jsonObject);
            // OFFLINE_NOTICE is written directly, not through SpAesUtil.
            sharedPreferences.edit().putBoolean("OFFLINE_NOTICE", false).apply();
        }
    }

    /**
     * 保存用户详细数据
     */
    private void saveUserProfile(Context context, JSONObject jsonObject) {
        // Missing keys default to 0 or "". A reply without rid therefore stores USER_ID 0 and sets
        // activityRid to "0".
        int vip = jsonObject.optInt("vip");
        String nickname = jsonObject.optString("nickname");
        int sex = jsonObject.optInt("sex", 0);
        String birth = jsonObject.optString("birthday");
        String phone = jsonObject.optString("phoneNum");
        Log.d("UserUtil", "phoneNumber = " + phone);
        int uid = jsonObject.optInt("rid");

        SpAesUtil spAesUtil = SpAesUtil.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT
                < 11 ? Context.MODE_PRIVATE :
                Context.MODE_MULTI_PROCESS);
        spAesUtil.putInt2(sharedPreferences, "USER_V001", vip);
        spAesUtil.putString2(sharedPreferences, CommonData.USER_NICKNAME, nickname);
        spAesUtil.putInt2(sharedPreferences, CommonData.USER_SEX, sex);
        spAesUtil.putString2(sharedPreferences, CommonData.USER_BIRTHDAY, birth);
        spAesUtil.putString2(sharedPreferences, CommonData.USER_PHONENUMBER, phone);
        spAesUtil.putInt2(sharedPreferences, "USER_ID", uid);

        // String form of rid, for example 123 becomes "123".
        PayUtil.activityRid = "" + uid;
    }

    /**
     * Sends type 3 with the placeholder password. Unlike login, the od value is read but not
     * tested, so handleLoginResponse runs even when od is 1.
     */
    public void autoLogin(final Context context, final String name) {
        Log.d("UserUtil", "autoLogin: ");
        String loginInfo = getInstance().buildLoginJson(context, name, "******", 3);
        String content = AesUtils.encryptWithDefaultKey(loginInfo);

        HttpRequestHelper.getInstance().fetchWithParams(CommonData.loginUrl, content, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                String result = "";
                try {
                    Log.d("UserUtil", "response = " + response);
                    result = AesUtils.decryptWithKey(response, CommonData.AESKey);
                    if (TextUtils.isEmpty(result)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("UserUtil", "AES exception = " + e.getMessage());
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.optInt("od");
                    handleLoginResponse(context, jsonObject, name, "******");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("UserUtil", "json exception");
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("UserUtil", "onFailed info = " + info);
            }
        });
    }

    /**
     * Aliases that forward to getUserInfoString; the single-name form uses type -1.
     */
    public String buildRequestParams(Context context, String name, int type) {
        return getUserInfoString(context, name, type);
    }

    public String buildRequestJson(Context context, String name) {
        return getUserInfoString(context, name);
    }
}
