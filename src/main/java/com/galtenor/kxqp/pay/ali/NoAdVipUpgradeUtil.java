/*
 * Shows a one-button upgrade offer for the no-ad membership when the server allows it, takes
 * payment through PayInterfaceUtil and then refreshes and stores the user's VIP status.
 * showNoAdUpgradeDialog resets the result flag and hands a pay listener to
 * checkNeedShowUpgradeDialog. That method queries the server, builds the offer dialog on the main
 * thread, and the dialog's button opens the pay dialog with that listener attached. The listener
 * maps each payment result to success, cancel or other, and on success calls queryVipStatus, which
 * stores the new status and notifies the registered NoAdVipCallback. Every flow shares one
 * singleton's fields, so onResume must be called from the host's resume for the delayed fallback
 * status check to run.
 */
package com.galtenor.kxqp.pay.ali;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.OrderItemNewBean;
import com.galtenor.kxqp.common.progress.ProgressManager;
import com.galtenor.kxqp.pay.PayInterfaceUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.UserUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the state of the current upgrade flow, so starting a new flow
 * overwrites the previous flow's callback and scene id.
 */
public class NoAdVipUpgradeUtil {
    private static NoAdVipUpgradeUtil instance;
    /**
     * Replaced on each checkNeedShowUpgradeDialog call; queryVipStatus and the offer request
     * report only to the most recently registered callback.
     */
    private NoAdVipCallback callback;
    /**
     * Set when the pay listener reports state 4, and cleared by the next onResume, which then
     * schedules a single delayed status check.
     */
    private boolean needCheckResumePayResult;
    /**
     * Read by the payment-success report inside onPayData, so it carries the scene of the latest
     * offer request rather than of the dialog that started the payment.
     */
    private int sceneId;
    /**
     * Shared progress helper; checkNeedShowUpgradeDialog points it at the current context before
     * showing it.
     */
    private ProgressDialogHelper loadingDialog = ProgressDialogHelper.getInstance();
    /**
     * Reset at the start of each showNoAdUpgradeDialog call, and set when onPayData receives a
     * type 2 or 5 result; onResume's delayed check skips the status query while it is true.
     */
    private boolean hasWxPayCallBack;

    public static NoAdVipUpgradeUtil getInstance() {
        // Creates the instance lazily; the second null check inside the lock keeps two threads
        // that both passed the first check from each creating one.
        if (instance == null) {
            synchronized (NoAdVipUpgradeUtil.class) {
                if (instance == null) {
                    instance = new NoAdVipUpgradeUtil();
                }
            }
        }
        return instance;
    }

    public void onResume(Context context) {
        Log.d("NoAdVipUpgradeUtil", "resume: needCheckResumePayResult = " + needCheckResumePayResult);
        if (needCheckResumePayResult) {
            // Cleared before posting so repeated resumes schedule at most one fallback check per
            // flagged payment.
            needCheckResumePayResult = false;
            //延迟检查，若仍未收到微信支付回调则主动查询会员状态
            ThreadPoolManager.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("NoAdVipUpgradeUtil", "resume: hasWxPayCallBack: " + hasWxPayCallBack);
                    if (!hasWxPayCallBack) {
                        // A null follow-up means a qualifying VIP value is reported through the
                        // upgrade callback.
                        queryVipStatus(context, null);
                    }
                }
            }, 1000);
        }
    }

    public void showNoAdUpgradeDialog(final Context context, int sceneId, NoAdVipCallback callback) {
        Log.d("NoAdVipUpgradeUtil", "checkNeedShowNoAdUpgradeVipDialog: " + sceneId);
        // Cleared for each new flow so a type 2 or 5 result from an earlier payment cannot
        // suppress this flow's fallback query.
        hasWxPayCallBack = false;
        checkNeedShowUpgradeDialog(context, sceneId, callback, new PayInterfaceUtil.PayStateListener() {
            @Override
            public void onPayResult(int state) {
                // State 4 arms the resume check: the next onResume queries VIP status one second
                // later unless a type 2 or 5 result has arrived by then.
                if (state == 4) {
                    needCheckResumePayResult = true;
                }
                Log.d("NoAdVipUpgradeUtil", "onPayDialogDismiss: ");
                // The loading dialog shown by onPayStarted stays up 3000 ms after the result, and
                // the delayed task checks for null again before dismissing it.
                if (loadingDialog != null && loadingDialog.isProgressDialogShowing()) {
                    ThreadPoolManager.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismissProgressDialog();
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onPayStarted() {
                Log.d("NoAdVipUpgradeUtil", "payStart: ");
                if (loadingDialog != null) {
                    loadingDialog.showProgressDialog("loading");
                }
            }

            @Override
            public void onPayData(final Map<String, Object> map) {
                // Results may arrive on any thread, so all handling is posted to the main looper,
                // where the progress state and toasts are updated.
                Log.d("NoAdVipUpgradeUtil", "payFinish: isMainProcess=" + (Looper.myLooper() == Looper.getMainLooper()));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProgressManager.setLoading(context, false);
                            if (map == null) {
                                return;
                            }

                            // The "type" value must be an Integer; if the key is missing, unboxing
                            // throws, the outer catch logs it and no toast is shown.
                            int type = (int) map.get("type");
                            String result = String.valueOf(map.get("result"));
                            Log.d("NoAdVipUpgradeUtil", "payFinish: type = " + type + ", result = " + result);
                            // Starting at 0 sends any unmatched type or result code to the generic
                            // failure toast; for example, type 1 with result "4000" leaves error
                            // at 0.
                            int error = 0;//1 支付成功 2 支付取消 0 其他
                            if (type == 1) {
                                if (TextUtils.equals(result, "9000")) {
                                    error = 1;
                                } else if (TextUtils.equals(result, "6001")) {
                                    error = 2;
                                }
                            } else if (type == 2 || type == 5) {
                                // Set before the result is checked, so any type 2 or 5 result,
                                // including a failure, stops onResume's fallback query.
                                hasWxPayCallBack = true;
                                // 支付结果返回码: 0 成功, 2 用户取消, 其余视为失败
                                if (TextUtils.equals(result, "0")) {
                                    error = 1;
                                } else if (TextUtils.equals(result, "1")) {
                                    error = 0;
                                } else if (TextUtils.equals(result, "2")) {
                                    error = 2;
                                }
                            } else if (type == 4) {
                                // Type 4 reads the separate "oppo_result" key instead of "result";
                                // only the exact string "success" counts, and a missing value
                                // counts as failure.
                                if (TextUtils.equals("success", (String) map.get("oppo_result"))) {
                                    error = 1;
                                } else {
                                    error = 0;
                                }
                            } else if (type == 3) {
                                try {
                                    // Type 3 expects JSON in "result"; a missing payStatus gives
                                    // an empty string that falls to the default branch, and text
                                    // that is not JSON throws, which is caught and leaves error at
                                    // 0.
                                    String payStatus = new JSONObject(result).optString("payStatus");
                                    switch (payStatus) {
                                        case "JDP_PAY_SUCCESS":
                                            error = 1;
                                            break;
                                        case "JDP_PAY_CANCEL":
                                        case "JDP_PAY_NOTHING":
                                            error = 2;
                                            break;
                                        case "JDP_PAY_FAIL":
                                        default:
                                            error = 0;
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // 0 means no toast: a success shows none and instead reports the
                            // payment and refreshes the status.
                            int messageRes = 0;
                            if (error == 1) {
                                //广告会员补差价支付成功上报
                                StatisticsManager2.getInstance().newEvent()
                                        .setDesc("去广告会员补差价,实际支付成功次数")
                                        .setEventId(89000)
                                        .setSceneId(NoAdVipUpgradeUtil.this.sceneId)
                                        .setType(3)
                                        .build()
                                        .report(context);
                                // The null follow-up routes the refreshed status to the upgrade
                                // callback.
                                queryVipStatus(context, null);
                            } else if (error == 2) {
                                messageRes = R.string.pay_cancel;
                            } else {
                                messageRes = R.string.pay_over_exception1;
                            }

                            if (messageRes > 0) {
                                ToastUtil.showToastRes(context, messageRes, ToastUtil.duration);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("NoAdVipUpgradeUtil", "payFinish: e = " + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    public void checkNeedShowUpgradeDialog(final Context context, int sceneId, NoAdVipCallback callback, PayInterfaceUtil.PayStateListener payStateListener) {
        Log.d("NoAdVipUpgradeUtil", "checkNeedShowNoAdUpgradeVipDialog: " + sceneId);
        // Both are stored on the singleton before the request, so a second call made while this
        // request is pending changes the scene id and callback this response will use.
        this.sceneId = sceneId;
        this.callback = callback;
        loadingDialog.setContext(context);
        // The loading dialog stays up until the server answers, and every branch below dismisses
        // it.
        loadingDialog.showProgressDialog("loading");
        VersionManager.getInstance().queryNoAdVipUpgrade(context, sceneId, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("NoAdVipUpgradeUtil", "onSuccess: response=" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject data = jsonObject.optJSONObject("data");
                    // If "data" or "colour" is absent, the null dereference throws; the catch
                    // below dismisses loading and reports onUpgradeFailed.
                    if (data.optBoolean("flag")) {
                        String tips = data.optString("tips");
                        String button = data.optString("button");
                        String tag = data.optString("tag");
                        String ruleTitle = data.optString("rule_title");
                        String ruleContent = data.optString("rule_content");
                        JSONArray colourArray = data.optJSONArray("colour");
                        // Each entry is a piece of text that buildColorSpannable colours red in
                        // the rules content.
                        String[] colour = new String[colourArray.length()];
                        for (int i = 0; i < colour.length; i++) {
                            colour[i] = colourArray.optString(i);
                        }
                        String adPriId = data.optString("ad_pri_id");
                        String price = data.optString("price");

                        // The network callback may run off the main thread, so the dialog is built
                        // and shown on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismissProgressDialog();
                                showUpgradeDialog(context, tips, button, tag, ruleTitle, ruleContent, colour, adPriId, price, payStateListener);
                            }
                        });
                    } else {
                        // A false or missing "flag" means no offer is shown, and the caller hears
                        // onUpgradeFailed.
                        loadingDialog.dismissProgressDialog();
                        if (NoAdVipUpgradeUtil.this.callback != null) {
                            NoAdVipUpgradeUtil.this.callback.onUpgradeFailed();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Here and in onFailure, the loading dialog is dismissed whether or not a
                    // callback is registered.
                    loadingDialog.dismissProgressDialog();
                    if (NoAdVipUpgradeUtil.this.callback != null) {
                        NoAdVipUpgradeUtil.this.callback.onUpgradeFailed();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d("NoAdVipUpgradeUtil", "onFailed: " + error);
                loadingDialog.dismissProgressDialog();
                if (NoAdVipUpgradeUtil.this.callback != null) {
                    NoAdVipUpgradeUtil.this.callback.onUpgradeFailed();
                }
            }
        });
    }

    private void showUpgradeDialog(final Context context, String tip, String btnStr, String tag, String ruleTitle, String ruleContent, String[] ruleColorStr, final String adPriId, final String price, PayInterfaceUtil.PayStateListener payStateListener) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_show_vip_rights, null);
        dialog.setContentView(layout);

        ImageView ivMulti = layout.findViewById(R.id.iv_multi);
        ImageView ivNoAd = layout.findViewById(R.id.iv_no_ad);
        ImageView ivPrivacySpace = layout.findViewById(R.id.iv_privacy_space);
        ImageView ivFfh = layout.findViewById(R.id.iv_ffh);
        TextView tvFfh = layout.findViewById(R.id.tv_ffh);
        // The fourth icon's label and its image both switch on the same
        // GlobalConfigManager.isDisplayStyle201 check.
        tvFfh.setText(GlobalConfigManager.isDisplayStyle201(context) ? R.string.dedicated_customer_service : R.string.vip_anti_title);
        // Glide shows the default icon until each remote image loads.
        Glide.with(context).asBitmap().load("https://static.example/app_img/16/1587453622153679.png").placeholder(R.drawable.default_icon).into(ivMulti);
        Glide.with(context).asBitmap().load("https://static.example/app_img/17/1587453651638513.png").placeholder(R.drawable.default_icon).into(ivNoAd);
        Glide.with(context).asBitmap().load("https://static.example/app_img/18/1587453683284991.png").placeholder(R.drawable.default_icon).into(ivPrivacySpace);
        Glide.with(context).asBitmap().load(GlobalConfigManager.isDisplayStyle201(context) ? "https://static.example/app_img/72/1624883642819685.png" : "https://static.example/app_img/19/1587453711673103.png").placeholder(R.drawable.default_icon).into(ivFfh);

        LinearLayout llLeft = layout.findViewById(R.id.ll_left);
        View llRight = layout.findViewById(R.id.ll_right);
        TextView btnSuperscript = layout.findViewById(R.id.btn_superscript);
        TextView vipRightsContent = layout.findViewById(R.id.vip_rights_content);
        TextView tvLeft = layout.findViewById(R.id.tv_left);
        //去广告补差价只要一个按钮
        llRight.setVisibility(View.GONE);
        llLeft.setBackgroundResource(R.drawable.dialog_bt_right_selector);
        tvLeft.setText(btnStr);
        tvLeft.setTextColor(context.getResources().getColor(R.color.color_ffffff));

        // An empty tip keeps the text the layout already holds.
        if (!TextUtils.isEmpty(tip)) {
            vipRightsContent.setText(tip);
        }

        Drawable drawable = context.getResources().getDrawable(R.drawable.feedback_icon);
        // setCompoundDrawables draws the drawable only within the bounds already set on it, so the
        // fixed 30 by 30 pixel bounds are needed for the icon to appear.
        drawable.setBounds(0, 0, 30, 30);
        btnSuperscript.setCompoundDrawables(drawable, null, null, null);
        btnSuperscript.setCompoundDrawablePadding(DensityUtil.dpToPx(context, 3.0F));
        btnSuperscript.setText(tag);
        btnSuperscript.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coloured rules text is rebuilt from ruleContent and ruleColorStr on every
                // tap.
                showRuleDialog(context, ruleTitle, buildColorSpannable(ruleContent, ruleColorStr));
            }
        });
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offer dialog is closed before the pay dialog opens.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                //广告会员补差价弹窗升级按钮点击量上报
                StatisticsManager2.getInstance().newEvent()
                        .setDesc("去广告会员补差价弹窗,升级按钮的点击次数")
                        .setEventId(89000)
                        .setSceneId(sceneId)
                        .setType(2)
                        .build()
                        .report(context);

                // The order uses the server's ad_pri_id as its id, the server price, and the
                // button text as its description.
                OrderItemNewBean bean = new OrderItemNewBean();
                bean.setOrderId(adPriId);
                bean.setOrderCurrentPrice(price);
                bean.setOrderContent(btnStr);
                PayInterfaceUtil payInterface = PayInterfaceUtil.getInstance();
                // The context must be a FragmentActivity here; any other Context throws
                // ClassCastException when the button is tapped.
                payInterface.showPayDialog((FragmentActivity) context, bean, null);
                if (payStateListener != null) {
                    // The listener is set on the shared PayInterfaceUtil instance, and only when
                    // one was passed.
                    payInterface.setStateListener(payStateListener);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        setDialogWindowStyle(dialog);

        // Event 89000 is reported with type 1 when the dialog is shown, type 2 on a button tap and
        // type 3 on a successful payment.
        if (!dialog.isShowing()) {
            dialog.show();
            //广告会员补差价弹窗每次展示的次数量上报
            StatisticsManager2.getInstance().newEvent()
                    .setDesc("去广告会员补差价弹窗的展示次数")
                    .setEventId(89000)
                    .setSceneId(sceneId)
                    .setType(1)
                    .build()
                    .report(context);
        }
    }

    /**
     * 查询用户会员状态
     * @param context 上下文
     * @param then if given, hears the answer once it is stored, in place of the upgrade callback
     */
    public void queryVipStatus(final Context context, final HttpRequestHelper.ResultCallback then) {
        // Status is read and written in the "USERINFO" preferences. When the support params are
        // empty, a toast is shown and the method returns without calling the follow-up.
        final SharedPreferences sp = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        String param = UserUtil.getInstance().getSupportParamsString(sp, context);
        if (TextUtils.isEmpty(param)) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, R.string.server_exception);
            return;
        } else {
            Log.d("NoAdVipUpgradeUtil", "  " + param);
        }
        // Params are encrypted with the default AES key before being sent to
        // CommonData.switchDeviceUrl.
        String encryptParams = AesUtils.encryptWithDefaultKey(param);
        String url = CommonData.switchDeviceUrl;
        HttpRequestHelper.getInstance().fetchWithParams(url, encryptParams, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("NoAdVipUpgradeUtil", "success " + response);
                if (TextUtils.isEmpty(response)) {
                    Log.d("NoAdVipUpgradeUtil", "server return empty");
                    // An empty response goes to the follow-up's onFailure, with that empty string
                    // as the error.
                    if (then != null) then.onFailure(response);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int flag = jsonObject.optInt("flag");//1 查询成功
                    int vip = jsonObject.optInt("vip");
                    Log.d("NoAdVipUpgradeUtil", "flag = " + flag + "v_p = " + vip);
                    // Both times are stored before flag is checked, so they are saved even when
                    // the query reports failure. A value that is not numeric throws, which skips
                    // everything after it, but the follow-up still gets onSuccess.
                    String currentTime = jsonObject.optString("endtime");
                    String timeNow = jsonObject.optString("current");
                    if (!TextUtils.isEmpty(currentTime)) {
                        sp.edit().putLong("vip_close_time", Long.parseLong(currentTime)).commit();
                    }
                    if (!TextUtils.isEmpty(timeNow)) {
                        sp.edit().putLong("vip_current_time", Long.parseLong(timeNow)).commit();
                    }
                    if (flag == 1) {
                        // On devices where GameUtil.isNonCompatDevice is true, only a vip above 0
                        // other than 4 is stored; elsewhere any vip is stored, 0 and 4 included.
                        if (GameUtil.isNonCompatDevice(context)) {
                            if (vip > 0 && vip != 4) {//4 不保存
                                SpAesUtil.getInstance().putInt2(sp, "USER_V001", vip);
                            }
                        } else {
                            SpAesUtil.getInstance().putInt2(sp, "USER_V001", vip);
                        }
                        // Only a vip above 1 other than 4 is saved as a VIP status. For example,
                        // vip 3 with no follow-up reaches onVipUpgraded, while vip 5 is saved but
                        // triggers no callback; onUpgradeFailed is never called from this method.
                        if (vip != 4 && vip > 1) {
                            Log.d("NoAdVipUpgradeUtil", "vip = " + vip);
                            VipManager.saveVipStatus(context, vip);
                            SpAesUtil.getInstance().setSwitchAccount(context, true);
                            if (then == null && callback != null) {
                                if (vip != 5) {
                                    callback.onVipUpgraded();
                                }
                            }
                            boolean diffResult = false;
                            try {
                                // A day is 86400 units, so the two times are treated as seconds.
                                // For example, endtime 1000000 and current 700000 give 300000 /
                                // 86400 ≈ 3.47, which is over 3 and sets the flag; a gap of
                                // exactly 259200 gives 3.0 and does not.
                                long diffTime = Math.abs(Long.parseLong(currentTime) - Long.parseLong(timeNow));
                                long day = 24 * 60 * 60;
                                double result = diffTime * 1.0 / day;
                                if (result > 3) {
                                    diffResult = true;
                                }
                                Log.d("NoAdVipUpgradeUtil", "diffTime = " + diffTime + ", result = " + result + ", diffResult = " + diffResult);
                                if (diffResult) {
                                    // The key is the user id followed by "HASEXPIRATION", so the 0
                                    // is stored separately for each user.
                                    sp.edit().putInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.d("NoAdVipUpgradeUtil", "先不管");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("NoAdVipUpgradeUtil", "json exception");
                }
                // The follow-up gets onSuccess after the response is handled, even when parsing
                // failed or flag was not 1.
                if (then != null) then.onSuccess(response);
            }

            @Override
            public void onFailure(String error) {
                Log.d("NoAdVipUpgradeUtil", "failed = " + error);
                if (then != null) then.onFailure(error);
            }
        });
    }

    /**
     * 用于对规则文本中的红色文本设置颜色，规则文本中的 # 替换为换行
     */
    private SpannableString buildColorSpannable(String content, String[] ruleColorStr) {
        // "#" has no special meaning in a regular expression here, so every "#" becomes a line
        // break before the colour texts are searched for.
        content = content.replaceAll("#", "\n");
        SpannableString ss = new SpannableString(content);
        for (String colorText : ruleColorStr) {
            Log.d("NoAdVipUpgradeUtil", "getSpannableRule: colorText=" + colorText);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            // Only the first occurrence of each entry is coloured. For example, "a#b red" becomes
            // "a\nb red", and entry "red" is found at 4, giving a span from 4 to 7; an entry that
            // is not found is skipped.
            int start = content.indexOf(colorText);
            if (start < 0) {
                continue;
            }
            int end = start + colorText.length();
            ss.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return ss;
    }

    private void showRuleDialog(Context context, String ruleTitle, SpannableString ruleContent) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_rule, null);
        dialog.setContentView(layout);
        setDialogWindowStyle(dialog);
        TextView tvTitle = layout.findViewById(R.id.tv_title);
        tvTitle.setText(ruleTitle);
        TextView tvDetail = layout.findViewById(R.id.tv_detail);
        // An empty rules text keeps the layout's default detail text.
        if (!TextUtils.isEmpty(ruleContent)) {
            tvDetail.setText(ruleContent);
        }
        ImageView ivDismiss = layout.findViewById(R.id.iv_dismiss);
        ivDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Either the close icon or a tap outside the dialog dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void setDialogWindowStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        // Both dialogs get a full-width, content-height, centred window; styling is skipped when
        // the dialog has no window.
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.dialog_bg_color);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
        }
    }

    /**
     * onUpgradeFailed comes from checkNeedShowUpgradeDialog when the offer flag is false, the
     * response cannot be parsed or the request fails; onVipUpgraded comes from queryVipStatus when
     * no follow-up is given and the vip value qualifies.
     */
    public static abstract class NoAdVipCallback {
        protected abstract void onVipUpgraded();

        protected abstract void onUpgradeFailed();
    }

}
