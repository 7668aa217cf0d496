/*
 * Gathers the app, device and account fields that the share and pay features send to a server, and
 * reads the local flags that decide which of those features the UI shows. One lazily created
 * instance holds a single cached preferences handle, while most methods open the "alipay" or
 * "hello" preference files on each call. queryAlipayStatus builds a query string from the same
 * fields that buildShareInfo collects, fetches it through VersionManager, decodes the reply with
 * PayUtil and maps its alipay object onto a PayResult. The remaining methods gate UI: an IMEI
 * notice, a delay on the install dialog for new users, and hiding the share and free-trial
 * entries.
 */
package com.galtenor.kxqp.pay.share;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayResult;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.SpAesUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Title:ShareUtil </p>
 */
public class ShareUtil {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ShareUtil instance;
    /**
     * Holds the "hello" preference file, opened from whichever context is passed to the first
     * shouldShowInstallDialog call that gets past the support check.
     */
    private SharedPreferences preferences;

    private ShareUtil() {
    }

    /**
     * The outer null check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from creating two instances.
     */
    public static ShareUtil getInstance() {
        if (instance == null) {
            synchronized (ShareUtil.class) {
                if (instance == null) {
                    instance = new ShareUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Same fields as buildShareInfo(Context), plus the request id.
     */
    public ShareInfo buildShareInfo(Context context, String rid) {
        ShareInfo info = buildShareInfo(context);
        info.setRid(rid);
        return info;
    }

    /**
     * Same fields as buildShareInfo(Context), plus both the code and the request id.
     */
    public ShareInfo buildShareInfoWithCode(Context context, String code, String rid) {
        ShareInfo info = buildShareInfo(context);
        info.setCode(code);
        info.setRid(rid);
        return info;
    }

    public ShareInfo buildShareInfo(Context context) {
        ShareInfo info = new ShareInfo();
        // The shared context is set and VersionManager is initialised before any version or uid
        // value is read from it below.
        AppUtils.getInstance().setContext(context);
        VersionManager vm = VersionManager.getInstance();
        vm.init(context);
        info.setSdkVer(String.valueOf(DualaidApkInfoUser.getOTAVersion(context)));
        info.setVersionCode(String.valueOf(DualaidApkInfoUser.getApkVersion(context)));
        info.setVersionName(DualaidApkInfoUser.getApkVersionName(context));
        info.setCompVer(vm.getCompVersion());
        info.setMainVer(String.valueOf(DualaidApkInfoUser.getCurrentMainVersion(context)));
        info.setChid(String.valueOf(DualaidApkInfoUser.getApkMainCh(context)));
        info.setSubChid(String.valueOf(DualaidApkInfoUser.getApkSubCh(context)));
        info.setUid(vm.getUidAsync());
        //获取支付宝用户id
        info.setUserId(SpAesUtil.getInstance().getUserId(context));
        info.setAid(PayUtil.getSdCardIdentify(context));
        info.setImei(PhoneInfoUser.getImei(context));
        // The share code is looked up under the current user id, so it follows whichever account
        // SpAesUtil holds.
        info.setShareCode(getInstance().getShareCode(context));
        return info;
    }

    /**
     * 通过支付宝id查询支付状态
     *
     * @param context
     * @return PayResult 支付宝信息
     */
    public PayResult queryAlipayStatus(Context context) throws Exception {
        // Stays at its default values unless the server reply holds an alipay object with a
        // non-zero status.
        PayResult payResult = new PayResult();
        AppUtils.getInstance().setContext(context);
        VersionManager vm = VersionManager.getInstance();
        vm.init(context);
        // Each appendParam call skips a value that is empty or the text "null", so the query
        // contains only the fields that are known.
        StringBuilder sb = new StringBuilder(CommonData.CHECK_PAY_URL);
        appendParam(sb, "?sdkver=", DualaidApkInfoUser.getOTAVersion(context));
        appendParam(sb, "&vc=", DualaidApkInfoUser.getApkVersion(context));
        appendParam(sb, "&vn=", DualaidApkInfoUser.getApkVersionName(context));
        appendParam(sb, "&compver=", vm.getCompVersion());
        appendParam(sb, "&mainver=", DualaidApkInfoUser.getCurrentMainVersion(context));
        appendParam(sb, "&chid=", DualaidApkInfoUser.getApkMainCh(context));
        appendParam(sb, "&subchid=", DualaidApkInfoUser.getApkSubCh(context));
        appendParam(sb, "&uid=", vm.getUidAsync());
        appendParam(sb, "&aid=", PayUtil.getSdCardIdentify(context));
        appendParam(sb, "&im=", PhoneInfoUser.getImei(context));
        appendParam(sb, "&new=", "1");
        // Unlike buildShareInfo, the stored user id is sent here as rid.
        appendParam(sb, "&rid=", SpAesUtil.getInstance().getUserId(context));
        appendParam(sb, "&issl=", "0");
        Log.d("ShareUtil", "url：" + sb.toString());
        // Both timeouts are 15 seconds; an empty result leaves payResult unchanged.
        String result = vm.fetchUrl(sb.toString(), false, 15000, 15000);
        Log.d("ShareUtil", "result:_" + result);
        if (!TextUtils.isEmpty(result)) {
            // The reply is decoded before it is parsed as JSON; a decoded body that is not a JSON
            // object throws out of this method.
            String last = PayUtil.decodeLylptpay(result, "utf-8");
            JSONObject jsonObject = new JSONObject(last);
            if (jsonObject.length() > 0) {
                String alipay = jsonObject.optString("alipay");
                if(!TextUtils.isEmpty(alipay)) {
                    JSONObject jsonObjectInner = new JSONObject(alipay);
                    int status = jsonObjectInner.optInt("status");
                    // For example, an inner object with status 2 and type 1 gives a result code of
                    // 2 and a result type of 1, while status 0 or a missing status sets nothing.
                    if (status != 0) {
                        payResult.setResultType(jsonObjectInner.optInt("type"));
                        payResult.setResultCode(
status);
                    }
                }
            } else {
                Log.d("ShareUtil", "jsonObject is null");
            }
        }
        return payResult;
    }

    /**
     * 打开连接
     *
     * @param url 地址
     * @return 连接
     */
    public HttpURLConnection openPostConnection(String url) {
        // Only configures the connection; it is not opened here, so the caller writes the form
        // body and reads the response.
        HttpURLConnection conn;
        try {
            URL postUrl = new URL(url);
            conn = (HttpURLConnection) postUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } catch (Exception e) {
            // Any failure, such as a malformed URL, yields null, so callers must check for it.
            conn = null;
        }
        return conn;
    }

    /**
     * Used for non-String values such as version numbers; String.valueOf turns a null into "null",
     * which the check rejects.
     */
    private StringBuilder appendParam(StringBuilder sb, String paramName, Object value) {
        StringBuilder result = sb;
        if (sb != null && !TextUtils.isEmpty(paramName)
                && !TextUtils.isEmpty(String.valueOf(value)) && !String.valueOf(value).equalsIgnoreCase("null")) {
            sb.append(paramName + value);
        }
        return result;
    }

    /**
     * Chosen by overload resolution for String values; returns the same builder so calls can
     * chain.
     */
    private StringBuilder appendParam(StringBuilder sb, String paramName, String value) {
        StringBuilder result = sb;
        if (sb != null && !TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(value) && !value.equalsIgnoreCase("null")) {
            sb.append(paramName + value);
        }
        return result;
    }

    /**
     * 获取分享码，没有就返回空
     */
    public String getShareCode(Context context) {
        String userId = SpAesUtil.getInstance().getUserId(context);
        // A stored id of the literal text "null" is treated as no id, so the key becomes plain
        // "share_code".
        if (!TextUtils.isEmpty(userId) && TextUtils.equals(userId, "null")) {
            userId = "";
        }
        SharedPreferences sp = context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        // Share codes are kept per user, so switching accounts returns that account's code, or
        // null if none was saved.
        return sp.getString("share_code" + userId, null);
    }

    /**
     * 获取分享的内容，没有就返回空
     */
    public String getShareContent(Context context) {
        SharedPreferences sp = context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        String content = sp.getString("share_content", null);
        DebugLog.log("ShareUtil", "getShareContent: " + content);
        return content;
    }

    /**
     * 获取是否开启删除百度广告
     * <p>
     * true 开启
     * false 不开启
     */
    public boolean isDeleteBaiduAd(Context context) {
        SharedPreferences sp = context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return sp.getBoolean("delete_baidu_ad", false);
    }

    /**
     * imei 可用（非空且不为 0，或无法解析为数字）时返回 true；
     * 否则弹出打开 imei 的提示框并返回 false.
     */
    public boolean checkImei(Context context) {
        String imei = PhoneInfoUser.getImei(context);
        Log.d("ShareUtil", "imei:" + imei);
        // A numeric IMEI of zero, such as "000", parses to 0 and counts as missing.
        if (!TextUtils.isEmpty(imei)) {
            try {
                long i = Long.parseLong(imei);
                if (i == 0) {
                    imei = "";
                }
            } catch (Exception e) {
                // An IMEI that is not a number, including one too long to fit a long, is accepted
                // without further checks.
                return true;
            }
        }
        if (TextUtils.isEmpty(imei)) {
            final Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context,
                    String.format(DeviceViewHelper.getString(context, "open_imei_dialog"),
                            DeviceViewHelper.getString(context, "app_name")), true, null,
                    DeviceViewHelper.getString(context, "share_register_but"),
                    new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {

                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
            // The dialog has just been created, so this dismiss only acts if the factory already
            // showed it; it is then shown again below.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            // Returns false right away, without waiting for the user to dismiss the notice.
            return false;
        }
        return true;
    }

    /**
     * 判断是否为老用户.
     * 新用户在设定的天数内返回 false；超过后记录 show_private_time 为 -1，之后直接返回 true.
     */
    public boolean shouldShowInstallDialog(Context context) {
        if (!PayUtil.isSupported(context)) {
            return false;
        }
        // Opened once and reused on every later call.
        if (preferences == null) {
            preferences = context.getSharedPreferences("hello", Context.MODE_PRIVATE);
        }
        boolean checkIsNewUser = DualaidApkInfoUser.checkIsNewUser(context);
        long showPrivateTime = preferences.getLong("show_private_time", 0);
        Log.d("ShareUtil", "showDialogForInstallApp checkOldMan: new_usr = " + checkIsNewUser + ", show_private_time = " + showPrivateTime);
        // A stored -1 means the waiting period already passed, so the new-user check is skipped.
        if (showPrivateTime == -1) {
            return true;
        }
        if (checkIsNewUser) {
            // Three days is used unless server config is enabled, in which case the stored server
            // value applies, falling back to 2.
            int days = 3;
            if (GlobalConfigManager.isServerConfigEnabled(context)) {
                days = PrefsHelper.getInt(context, "app_info", "check_new_user_in_a_few_days",
                        2);
            }
            DebugLog.log("ShareUtil", "checkOldMan: days=" + days);
            long current = System.currentTimeMillis();
            // The first call only records the time, so the dialog is never shown on that call.
            if (showPrivateTime == 0) {
                preferences.edit().putLong("show_private_time", current).apply();
                return false;
            }
            //(days - 1)*1000*60*60*24,例如想延迟2天，这里是给1天的延迟时间间隔
            long passDay = showPrivateTime;
            // Subtracting the time since local midnight gives the start of the recorded day in
            // local time.
            passDay -= (showPrivateTime + TimeZone.getDefault().getRawOffset()) % (1000 * 60 * 60 * 24);
            // Moves forward to the next local midnight.
            passDay += (1000 * 60 * 60 * 24);
            // For example, with days = 3 and a record made at 20:00 local time, this is 4 hours up
            // to midnight plus 2 days, or 52 hours.
            passDay = passDay - showPrivateTime + (days - 1) * 1000L * 60 * 60 * 24;
            //经过了多少时间毫秒，超过设定的安装引导时间，可以正常显示了
            if (Math.abs(current - showPrivateTime) <= passDay) {
                return false;
            }
            //记录为 -1，之后直接返回 true
            preferences.edit().putLong("show_private_time", -1).apply();
        }
        return true;
    }

    /**
     * Expects a JSON object; a missing newUserDays key leaves the stored value alone, and
     * malformed JSON is logged and ignored.
     */
    public void setServerNewUserDays(Context context, String file) {
        try {
            JSONObject obj = new JSONObject(file);
            int days = obj.optInt("newUserDays", -1);
            DebugLog.log("ShareUtil", "setServerControlNewUserDays: " + days);
            // A value of 0 is stored, but -1 cannot be stored because it stands for the key being
            // absent.
            if (days != -1) {
                PrefsHelper.putInt(context, "app_info", "check_new_user_in_a_few_days", days);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from the "hello" file, not the "alipay" file used by the other flags.
     */
    public boolean isDeleteDataMoveIcon(Context context) {
        SharedPreferences sp = context.getSharedPreferences("hello", Context.MODE_PRIVATE);
        boolean res = sp.getBoolean("isDeleteDataMoveIcon", false);
        if (res) {
            return true;
        }
        return false;
    }

    /**
     * The entry is hidden if any VIP or paid check passes or the server hides sharing.
     */
    public boolean canShowShareEntry(Context context) {
        if (VipManager.hasVip(context) || PayUtil.isPaid(context)
                || VipManager.hasAnyVip(context) || GlobalConfigManager.isShareHidden(context)) {
            return false;
        }
        return true;
    }

    /**
     * Decodes a fixed list using key 1 through decodeString.
     */
    public String getDecodedValue() {
        return decodeString("109,122,109,113,117,116,105,98,115,102", 1);
    }

    /**
     * 获取解密字符串
     *
     * @param str       要解密的字符串（用逗号","分割）
     * @param secretKey 每段要减的数
     */
    public String decodeString(String str, int secretKey) {
        StringBuffer sb = new StringBuffer();
        // Each comma-separated number is parsed and lowered by secretKey, so "66,67" with key 1
        // gives "AB"; a part that is not a number throws NumberFormatException.
        String[] strArr = str.split(",");
        for (int index = 0; index < strArr.length; index++) {
            sb.append((char) (Integer.parseInt(strArr[index]) - secretKey));
        }
        return sb.toString();
    }

    /**
     * Once true, the stored flag short-circuits, so the trial status is not checked again.
     */
    public boolean isFreeTrialHidden(Context context) {
        SharedPreferences sp = context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        boolean isHidden = sp.getBoolean("hide_free_trial", false);
        if (isHidden) {
            return true;
        }

        int status = FreeTrialStatus.getInstance(context).getCanFreeTrialStatus();
        // Status 2 or 3 makes hiding permanent by saving the flag.
        if (status == 2 || status == 3) {
            setFreeTrialHidden(context, true);
            return true;
        }

        return false;
    }

    public void setFreeTrialHidden(Context context, boolean hide) {
        SharedPreferences sp = context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        // commit writes synchronously, so a later read in the same process sees the new value.
        sp.edit().putBoolean("hide_free_trial", hide).commit();
    }
}
