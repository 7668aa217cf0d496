/*
 * Sends a phone-number identification request to a server and offers format checks for usernames
 * and phone numbers. requestIdentify has buildRequestJson assemble a JSON body from the phone
 * number, a position code and device, version and channel details. postIdentify encrypts that body
 * with AesUtils' default key and posts it to CommonData.INDENTIFY_URL through HttpRequestHelper.
 * The caller's AccountCallback receives the server reply, the helper's failure text, or a fixed
 * message when the body could not be built.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserAccountUtil {

    private UserAccountUtil() {
    }

    /**
     * onSuccess gets the response string from HttpRequestHelper unchanged; onFailed gets either
     * that helper's failure info or the fixed "no parameters" message from postIdentify.
     */
    public interface AccountCallback {
        void onSuccess(String result);

        void onFailed(String info);
    }


    private static UserAccountUtil instance;

    /**
     * The outer check skips the lock once the instance exists; the inner check, made under the
     * class lock, keeps two threads that both saw null from each creating one.
     */
    public static UserAccountUtil getInstance() {
        if (instance == null) {
            synchronized (UserAccountUtil.class) {
                if (instance == null) {
                    instance = new UserAccountUtil();
                }
            }
        }
        return instance;
    }

    /**
     * A null context makes context.getPackageName throw inside buildRequestJson's try block, so
     * the JSON is null and the callback fails without any request being sent.
     */
    public void requestIdentify(final String phoneNum, int position, final AccountCallback callback, Context context) {
        // 创建JSON对象
        String jsonStr = buildRequestJson(phoneNum, position, context);
        postIdentify(callback, jsonStr);
    }

    private void postIdentify(final AccountCallback callback, String jsonStr) {
        // An empty or null body only comes from an exception in buildRequestJson; the failure is
        // reported on the calling thread before any network work.
        if (TextUtils.isEmpty(jsonStr)) {
            Log.d("UserAccountUtil", "未获取到参数");
            callback.onFailed("未获取到参数");
            return;
        }
        // The whole JSON string is encrypted as one value and sent as the request content.
        final String content = AesUtils.encryptWithDefaultKey(jsonStr);

        HttpRequestHelper.getInstance().fetchWithParams(CommonData.INDENTIFY_URL, content, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(final String result) {
               callback.onSuccess(result);
            }

            @Override
            public void onFailure(final String info) {
                Log.d("UserAccountUtil", "onFailed info = " + info);
                callback.onFailed(info);
            }
        });
    }


    /**
     * 组装json参数
     */
    private String buildRequestJson(String phoneNum, int position, Context context) {
        // Stays null if any put or device lookup below throws, which postIdentify treats as
        // failure.
        String result = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("phoneNum", phoneNum);
            jo.put("position", position);

            AppUtils appUtils = AppUtils.getInstance();
            String aid = PhoneInfoUser.getAid(context);
            String imei = PhoneInfoUser.getImei(context);
            String imsi = PhoneInfoUser.getImsi(context);
            String pkgName = context.getPackageName();
            String model = PhoneInfoUser.getModel();
            String screen = PhoneInfoUser.getScreen(context);
            int compVersion = DualaidApkInfoUser.getCompVersion(context);
            int mainVersion = DualaidApkInfoUser.getMainVersion(context);
            int otaVersion = appUtils.getOtaVersion();
            int chid = appUtils.getMainChannelId();
            int subChid = appUtils.getSubChannelId();

            jo.put("aid", aid);
            jo.put("imei", imei);
            jo.put("imsi", imsi);
            jo.put("pkgName", pkgName);
            jo.put("model", model);
            jo.put("screen", screen);
            jo.put("compVer", compVersion);
            jo.put("mainVer", mainVersion);
            jo.put("otaVer", otaVersion);
            jo.put("chid", chid);
            jo.put("subchid", subChid);

            // rid is added only for positions 2 and 3, when SpAesUtil reports a logged-in user and
            // the stored id is neither empty nor "0"; for example position 2, logged in, id "0"
            // sends no rid key.
            if (position == 3 || position == 2) {
                if (context != null) {
                    boolean loginStatus = SpAesUtil.getInstance().isUserStatus(context);
                    Log.d("UserAccountUtil", "loginStatus = " + loginStatus);
                    if (loginStatus) {
                        String rid = SpAesUtil.getInstance().getUserId(context);
                        Log.d("UserAccountUtil", "rid = " + rid);
                        if (!TextUtils.isEmpty(rid) && !TextUtils.equals(rid, "0")) {
                            jo.put("rid", rid);
                        }

                    } else {
                        Log.d("UserAccountUtil", "loginStatus is false");
                    }

                } else {
                    Log.d("UserAccountUtil", "context is null");
                }
            }

            result = jo.toString();
        } catch (Exception e) {
            Log.d("UserAccountUtil", "has exception");
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 验证6-20位,数字或大小写字母
     */
    public boolean isValidUsername(String username) {
        // The whole string must be 6 to 20 ASCII letters or digits: "abc12" (5) fails, "abc123"
        // passes, "abc_123" fails on the underscore; a null username throws from pattern.matcher.
        Pattern pattern = Pattern.compile("^[0-9A-Za-z]{6,20}$");
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

    /**
     * 手机号验证
     *
     * @return 验证通过返回true
     */
    public boolean isPhoneNumber(String str) {
            // Only the digit count is checked, with no prefix or range rule.
            return isElevenDigitPhone(str);
    }

    /**
     * 判断是否是11位数字
     */
    public  boolean isElevenDigitPhone(String phoneNum) {
        // matches() must cover the whole input, so only exactly 11 ASCII digits pass:
        // "13800138000" passes, "138001380000" (12) and "1380013800a" fail.
        Pattern pattern = Pattern.compile("\\d{11}$");
        // 通过模式创建一个matcher,将输入的待校验数据与模式对象做关联
        Matcher matcher = pattern.matcher(phoneNum);
        // 判断输入数据是否与模式对象相符合
        return matcher.matches();
    }

}
