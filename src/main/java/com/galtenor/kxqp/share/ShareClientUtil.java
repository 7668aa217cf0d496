package com.galtenor.kxqp.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galtenor.app.SharePreferredActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareInfo;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.SpAesUtil;

import org.json.JSONObject;

/**
 * "Share the app" for the client: asks the share server for the user's share information, keeps
 * the user's code where ShareUtil reads it, and invites the user (at most once a day) to share
 * the app from SharePreferredActivity.
 */
public class ShareClientUtil {
    static final String PREFS = "share_client";
    static final String KEY_LAST_SHOWN_DAY = "last_shown_day";

    public static void fetchToServerForShareInfo(Context context, HttpRequestHelper.ResultCallback callback) {
        ShareInfo info = ShareUtil.getInstance().buildShareInfo(context);
        String postJson = PayUtil.xorEncode(info.toPostJson("1"), ShareUtil.getInstance().getDecodedValue());
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.SHARE_URL, postJson, callback);
    }

    /**
     * Reads the server's answer: the "sharepay" object and the share text.
     */
    public static ShareInfo getShareInfo(String result) {
        ShareInfo info = new ShareInfo();
        if (TextUtils.isEmpty(result)) {
            return info;
        }
        try {
            JSONObject object = new JSONObject(result);
            JSONObject sharePay = object.optJSONObject("sharepay");
            if (sharePay == null && !TextUtils.isEmpty(object.optString("sharepay"))) {
                sharePay = new JSONObject(object.optString("sharepay"));
            }
            if (sharePay != null) {
                info.setCode(sharePay.optString("code", null));
                info.setInviteCode(sharePay.optString("sharecode", null));
                info.setOtherCode(sharePay.optString("othercode", null));
                info.setShareNum(sharePay.optString("snum", null));
                info.setSign(sharePay.optInt("sign", -1));
                info.setTime(sharePay.optInt("time", 0));
                info.setIsIn("1".equals(sharePay.optString("isin")));
                info.setMsg(sharePay.optString("msg", null));
                info.setRemaining(sharePay.optInt("remaining", 0));
                info.setReceiveState(sharePay.optInt("receive", 0));
                info.setCouponNum(sharePay.optInt("couponNum", 0));
                info.setVersion(sharePay.optInt("version", 0));
            }
            if (!TextUtils.isEmpty(object.optString("shareContent"))) {
                info.setShareContent(object.optString("shareContent"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Keeps the user's share code, count, time and sign under the keys that ShareUtil.getShareCode,
     * ShareForPay and the user centre read.
     */
    public static void saveData(Context context, ShareInfo info) {
        if (info == null || TextUtils.isEmpty(info.getInviteCode())) {
            return;
        }
        String userId = SpAesUtil.getInstance().getUserId(context);
        if (TextUtils.isEmpty(userId) || TextUtils.equals(userId, "null")) {
            userId = "";
        }
        context.getSharedPreferences("alipay", Context.MODE_PRIVATE).edit()
                .putString("share_code" + userId, info.getInviteCode())
                .putInt("share_num" + userId, info.getShareNum() == null || !info.getShareNum().matches("\\d+") ? 0 : Integer.parseInt(info.getShareNum()))
                .putInt("share_time" + userId, info.getTime()).putInt("share_sign" + userId, info.getSign()).apply();
    }

    /**
     * @return true when the invitation has not been shown today
     */
    public static boolean checkNeedShowDialogForShareClient(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_LAST_SHOWN_DAY, -1) != today();
    }

    /**
     * @param afterPay whether the invitation follows a purchase
     */
    public static void showDialogForShareClient(final Context context, boolean afterPay) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_SHOWN_DAY, today()).apply();
        Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, context.getString(R.string.share_description),
                false, context.getString(R.string.dialog_cancel), context.getString(R.string.ic_share),
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, SharePreferredActivity.class);
                        intent.putExtra("from", "client_share");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
        if (dialog != null) {
            dialog.show();
        }
    }

    static long today() {
        return (System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                / (24L * 60 * 60 * 1000);
    }
}
