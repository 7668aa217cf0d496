/*
 * Builds the coin-reward dialogs and the network calls behind them: the daily sign-in panel, a
 * rules page, an exchange prompt, and the add, consume, balance and rules requests. The sign-in
 * and rules dialogs are set to full width, then shown and dismissed through RewardAdManager2. The
 * rules dialog fills its WebView by calling loadCoinsRules, which sends a GET request built from
 * buildCommonParams; the balance lookup uses the same parameters. addCoins and consumeCoins differ
 * only in their endpoint and both go through submitTask, which POSTs an encoded JSON body on an IO
 * thread through openPostConnection and reports back on the main thread. Every method is static
 * and no state is kept between calls.
 */
package com.galtenor.kxqp.points;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.points.bean.SignConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.AsynNetUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInUtils {

    /**
     * 显示签到弹窗
     */
    public static Dialog showSignInDialog(final Context context, SignConfig config) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_show_sign_in, null);
        dialog.setContentView(view);
        ImageView ivClose = dialog.findViewById(R.id.view_close);
        TextView tvSignDate = dialog.findViewById(R.id.text_sign_date);
        TextView coinsCountText = dialog.findViewById(R.id.sign_in_coins_count);
        // findViewById returns null when the layout has no such id, hence the check; the day count
        // fills the placeholder in has_signed_date.
        if (tvSignDate != null) {
            String tipText = String.format(context.getString(R.string.has_signed_date), config.getDay());
            tvSignDate.setText(tipText);
        }
        //设置金币奖励框框
        ImageView ivCoins = dialog.findViewById(R.id.icon_coins_dialog);
        // The coin icon is loaded as a bitmap from a fixed remote image, with default_icon shown
        // until the load completes.
        Glide.with(context).asBitmap().load("https://oss.example/app_img/52/1601373662914190.png").placeholder(R.drawable.default_icon).into(ivCoins);
        TextView tv1 = dialog.findViewById(R.id.date_1);
        TextView tv2 = dialog.findViewById(R.id.date_2);
        TextView tv3 = dialog.findViewById(R.id.date_3);
        TextView tv4 = dialog.findViewById(R.id.date_4);
        TextView tv5 = dialog.findViewById(R.id.date_5);
        TextView tv6 = dialog.findViewById(R.id.date_6);
        TextView tv7 = dialog.findViewById(R.id.date_7);
        List<TextView> coinsDateViews = new ArrayList<>();
        coinsDateViews.add(tv1);
        coinsDateViews.add(tv2);
        coinsDateViews.add(tv3);
        coinsDateViews.add(tv4);
        coinsDateViews.add(tv5);
        coinsDateViews.add(tv6);
        coinsDateViews.add(tv7);
        List<String> coinsCountConfig = config.getConfig();
        if (coinsCountText != null) {
            // getDay() is the number of days already signed, so today's reward is at index day-1.
            // When the streak runs past the configured list, the last entry is reused: day 9 with
            // 7 entries gives index 8, which is clamped to 6.
            int currentIndex = config.getDay() - 1;
            if (currentIndex >= coinsCountConfig.size()) {
                currentIndex = coinsCountConfig.size() - 1;
            }
            coinsCountText.setText("+".concat(coinsCountConfig.get(currentIndex)));
        }
        Log.d("SignInUtils", "onSuccess: config=" + config.toString());
        // Slots with an index below getDay() get the signed background and keep their layout text.
        // The rest get the plain background and a "+N" label from the entry at the same index, so
        // config must hold an entry for every unsigned slot up to the seventh. Example: day 3
        // marks slots 0 to 2 as signed and labels slots 3 to 6 with entries 3 to 6.
        for (int i = 0; i < coinsDateViews.size(); i++) {
            TextView dateTextView = coinsDateViews.get(i);
            if (i < config.getDay()) {
                //表示签到过了
                dateTextView.setBackgroundResource(R.drawable.icon_signed);
            } else {
                //表示签到没有签到
                dateTextView.setBackgroundResource(R.drawable.bg_sign_in_coins_date);
                String text = "+" + coinsCountConfig.get(i);
                Log.d("SignInUtils", "onSuccess: text=" + text);
                dateTextView.setText(text);
            }
        }
        // The close button dismisses through RewardAdManager2, the same manager that shows the
        // dialog at the end of this method.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardAdManager2.getInstance(context).dismissDialog(dialog);
            }
        });
        // A transparent background lets the layout's own shapes show. The width is set to match
        // the screen while the height follows the content.
        Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
        // A tap outside cancels the dialog directly rather than going through RewardAdManager2.
        dialog.setCanceledOnTouchOutside(true);
        RewardAdManager2.getInstance(context).showDialog(dialog);
        // The returned dialog has already been handed to RewardAdManager2 for showing; callers can
        // keep it to dismiss it later.
        return dialog;
    }

    /**
     * 显示金币规则弹窗
     */
    public static Dialog showCoinMallRuleDialog(final Context context, int rule) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_show_coin_mall_rule, null);
        dialog.setContentView(view);
        ImageView ivClose = dialog.findViewById(R.id.view_close);
        WebView webView = dialog.findViewById(R.id.rules_web_view);
        TextView ruleTitle = dialog.findViewById(R.id.rules_title);
        // Only rule ids 3 and 4 set a title; any other id keeps the layout's own title but still
        // loads the rules for that id.
        switch (rule) {
            case 3:
                //金币商城规则
                ruleTitle.setText(R.string.coins_mall_rules);
                break;
            case 4:
                //金币详情规则
                ruleTitle.setText(R.string.coins_detail_rules);
                break;
            default:
                break;
        }
        // The WebView is filled asynchronously, so the dialog appears before the rules arrive and
        // stays blank if the request fails or returns no data.
        loadCoinsRules(context, rule, webView);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardAdManager2.getInstance(context).dismissDialog(dialog);
            }
        });
        Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
        dialog.setCanceledOnTouchOutside(true);
        RewardAdManager2.getInstance(context).showDialog(dialog);
        return dialog;
    }

    /**
     * Collects the query parameters shared by the GET requests. The LinkedHashMap keeps the
     * entries in insertion order: sdkver, vc and vn first, then whatever ServerConfigSync adds,
     * then aid, rid and pkg. rid is added only when a user id is stored. The raw Map type lets
     * callers add non-string values such as the int ruleId.
     */
    public static Map buildCommonParams(Context context) {
        String userRid = SpAesUtil.getInstance().getUserId(context);
        Map commonParams = new LinkedHashMap<>();
        commonParams.put("sdkver", DualaidApkInfoUser.getOTAVersion(context));
        commonParams.put("vc", DualaidApkInfoUser.getApkVersion(context));
        commonParams.put("vn", DualaidApkInfoUser.getApkVersionName(context));
        ServerConfigSync.fillCommonParams(context, commonParams);
        commonParams.put("aid", PhoneInfoUser.getDeviceId(context));
        if (userRid != null) {
            commonParams.put("rid", userRid);
        }
        commonParams.put("pkg", context.getPackageName());
        return commonParams;
    }

    /**
     * Opens a POST connection but does not connect it yet. It sets a form-encoded content type and
     * 30-second connect and read timeouts. Addresses whose scheme starts with https, matched
     * case-insensitively, get the socket factory from AsynNetUtils. Any failure, such as a
     * malformed address, is logged and returns null, so callers must check for null before
     * writing.
     */
    public static HttpURLConnection openPostConnection(String address) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(address);
            if (address.toLowerCase().startsWith("https")) {
                HttpsURLConnection ssl = (HttpsURLConnection) url.openConnection();
                ssl.setSSLSocketFactory(AsynNetUtils.getSslSocketFactory());
                connection = ssl;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return connection;
    }

    /**
     * 增加积分
     */
    public static void addCoins(final Context context, final int coinsType, final String reason, HttpRequestHelper.ResultCallback callback) {
        // addCoins and consumeCoins share submitTask and pass only a different endpoint, so
        // whether coins are added or removed is decided by that endpoint.
        String addUrl = CommonData.COINS_ADD_COINS_URL;
        SignInUtils.submitTask(context, coinsType, reason, addUrl, callback);
    }

    /**
     * 消耗积分
     */
    public static void consumeCoins(final Context context, int coinsType, String reason, HttpRequestHelper.ResultCallback callback) {
        String consumeUrl = CommonData.COINS_CONSUME_COINS_URL;
        SignInUtils.submitTask(context, coinsType, reason, consumeUrl, callback);
    }

    /**
     * Runs on an IO thread and reports to the callback on the main thread. The callback gets
     * exactly one onFailure or onSuccess in every path.
     */
    public static void submitTask(final Context context, final int coinsType, final String reason, final String requestAddress, HttpRequestHelper.ResultCallback callback) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                // The body starts from VersionManager's device parameters, then adds the login
                // status, the task type and the reason as taskId. A JSONException here is only
                // logged, and the request still goes out with whatever fields were put.
                VersionManager versionManager = VersionManager.getInstance();
                String userRid = SpAesUtil.getInstance().getUserId(context);
                JSONObject jsonInfos = versionManager.buildDeviceParams(context, userRid);
                try {
                    jsonInfos.put("loginStatus", SpAesUtil.getInstance().isUserStatus(context));
                    jsonInfos.put("taskType", coinsType);
                    jsonInfos.put("taskId", reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("SignInUtils", "onCreate: jsonInfos=" + jsonInfos.toString());
                // The JSON text is run through PayUtil.xorEncode with a fixed key, and the result
                // is sent as the whole request body.
                String content = PayUtil.xorEncode(jsonInfos.toString(), "YOUR_ENCRYPTION_KEY");
                HttpURLConnection urlConnect = openPostConnection(requestAddress);
                Log.d("SignInUtils", "onCreate: urlConnect=" + urlConnect + ",content=" + content);
                if (urlConnect != null) {
                    try {
                        DataOutputStream dos = new DataOutputStream(urlConnect.getOutputStream());
                        // writeBytes keeps only the low byte of each char, so the encoded string
                        // reaches the server intact only if every char fits in one byte.
                        dos.writeBytes(content);
                        dos.flush();
                        dos.close();

                        // getResponseCode sends the request and waits for the status. Only 200
                        // leads to reading the body; any other code falls through to the failure
                        // post below.
                        int responseCode = urlConnect.getResponseCode();
                        Log.d("SignInUtils", "responseCode = " + responseCode);
                        if (responseCode == 200) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnect.getInputStream()));
                            String result = "";
                            String line;
                            // readLine drops line breaks, so the body is joined into one string;
                            // JSON parsing does not depend on them.
                            while ((line = reader.readLine()) != null) {
                                result += line;
                            }
                            reader.close();
                            Log.d("SignInUtils", "onCreate: result=" + result);
                            // result is reassigned in the loop, so it is not effectively final and
                            // cannot be captured by the inner class; this copy can.
                            String finalResult = result;
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Gson gson = new Gson();
                                        Type retType = new TypeToken<ResponseData<String>>() {
                                        }.getType();
                                        // Only code 1 counts as success, and the callback then
                                        // gets the raw body rather than the parsed object. Any
                                        // other code is reported as code and msg joined by an
                                        // underscore: code 0 with msg "limit" gives "0_limit". An
                                        // empty body parses to null and throws on the field
                                        // access, so it is reported as "doTask fail", as is any
                                        // other parse error.
                                        ResponseData<String> responseData = gson.fromJson(finalResult, retType);
                                        if (responseData.code == 1) {
                                            if (callback != null) {
                                                callback.onSuccess(finalResult);
                                            }
                                        } else {
                                            if (callback != null) {
                                                callback.onFailure(responseData.code + "_" + responseData.msg);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (callback != null) {
                                            callback.onFailure("doTask fail");
                                        }
                                    }

                                }
                            });
                            // Returning here skips the failure post below; the finally block still
                            // disconnects first.
                            return;
                        }
                    } catch (Exception e) {
                        // An exception while writing or reading is only logged; once the
                        // connection is closed, control drops to the shared failure post.
                        e.printStackTrace();
                    } finally {
                        urlConnect.disconnect();
                    }
                }
                // Reached for a null connection, a status other than 200, or an I/O exception; all
                // three report the same generic message.
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure("doTask fail");
                        }
                    }
                });
            }
        });
    }

    /**
     * 展示金币任务或者签到规则
     */
    public static void loadCoinsRules(final Context context, int ruleId, final WebView webView) {
        // ruleId is put after the common parameters, so it is the last entry in the map.
        Map needParamsMap = buildCommonParams(context);
        needParamsMap.put("ruleId", ruleId);
        String request = UrlBuilder.buildUrl(CommonData.COINS_RULE_URL, needParamsMap);
        Log.d("SignInUtils", "onCreate: requestUrl=" + request);
        // A failed request is only logged, which leaves the WebView unchanged.
        HttpRequestHelper.getInstance().fetch(request, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("SignInUtils", "onSuccess: response=" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray dataArray = object.optJSONArray("data");
                    // Only the first element of "data" is used. A missing or empty array leaves
                    // the rule page empty.
                    if (dataArray == null || dataArray.length() == 0) {
                        return;
                    }
                    // The "rule" field of the first element is HTML and is loaded straight into
                    // the WebView as text/html in UTF-8.
                    JSONObject dataObj = (JSONObject) dataArray.opt(0);
                    String rule = dataObj.optString("rule");
                    Log.d("SignInUtils", "onSuccess: rule=" + rule);
                    if (webView != null) {
                        webView.loadData(rule, "text/html", "UTF-8");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("SignInUtils", "onFailed: info=" + info);
            }
        });
    }

    /**
     * 获取用户的金币数量
     */
    public static void getCoinsBalance(Context context, HttpRequestHelper.ResultCallback callback) {
        // Uses the same common parameters as the rules request and adds nothing; the raw response
        // goes straight to the caller's callback, which must parse it.
        Map params = buildCommonParams(context);
        String balanceUrl = CommonData.COINS_BALANCE_URL;
        String request = UrlBuilder.buildUrl(balanceUrl, params);
        Log.d("SignInUtils", "getCoinsBalance: requestUrl=" + request);
        HttpRequestHelper.getInstance().fetch(request, callback);
    }

    /**
     * 展示兑换弹窗
     * @param context 当前运行的上下文
     * @param title 兑换内容提示
     * @param msg 兑换提示信息
     * @param listener 点击之后监听事件
     */
    public static Dialog showExchangeDialog(Context context, String title, String msg, NoticeDialogUtil.DialogClickListener listener) {
        // The message view is inflated here and then wrapped by NoticeDialogUtil, which adds the
        // cancel and exchange-now buttons and wires them to the listener.
        View messageView = LayoutInflater.from(context).inflate(R.layout.dialog_show_exchange_task, null);
        TextView messageHint = messageView.findViewById(R.id.exchange_content_hint);
        TextView msgHint = messageView.findViewById(R.id.exchange_tip_hint);
        messageHint.setText(title);
        msgHint.setText(msg);
        Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(context, messageView, false,
                context.getString(R.string.dialog_cancel),
                context.getString(R.string.exchange_now), listener);
        // The null check covers createViewNoticeDialog returning null, in which case null is
        // returned. A dialog is shown only if it is not already showing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }
}
