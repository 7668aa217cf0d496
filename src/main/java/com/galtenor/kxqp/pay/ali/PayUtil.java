/*
 * Static helpers that decide and record a device's paid and free-period state for the app's VIP
 * features. Paid state comes from checkSpecialPay, which compares a stored marker (the "cid" entry
 * in the "special" preferences, else the special result file) with Base64 XOR encodings of the
 * device's identifiers. Free state comes from checkFreePayFull, which uses FreeTrialStatus or the
 * "alipay" preference timestamps and then records VIP start and expiry times. Both answers are
 * cached in static fields behind one-second throttles, so resetPayState, setCachedPayType and
 * resetLastCheckTime are how callers force fresh checks. The rest parses server order
 * configuration into OrderItemNewBean lists, maps order types to VIP status, stores encoded prices
 * and identities, and verifies RSA signatures.
 */
package com.galtenor.kxqp.pay.ali;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.OrderItemNewBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialManager2;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VersionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {
    public static String vipPrice = "54.00";//vip价格
    public static String superVipPrice = "9.00";//vip价格
    public static String monthlyPrice = "12.80";//vip连续包月
    public static String displayPriceYearly = "￥168";//vip显示年费(无码)
    public static String displayPriceMonthly = "￥16.8";//vip显示连续包月(无码)
    /**
     * Lazily opened handle on the "alipay" preferences, shared by checkFreePayFull and
     * hasActivityFreeTime; whichever of them runs first fixes the open mode (private or
     * multi-process) for the rest of the process.
     */
    private static SharedPreferences aliPrefs;
    private static String signType = "RSA2";
    private static String signAlgorithm = "SHA256WithRSA";
    /**
     * Wall-clock millis of the last full checkFreePayFull run; 0 means never, which always lets
     * the next call past the throttle, and resetLastCheckTime sets it back to 0.
     */
    private static long lastCheckTime;
    /**
     * Last result of checkFreePayFull, returned unchanged when the context is null or when a
     * non-forced call arrives within one second of the previous run.
     */
    private static boolean freePayResult;
    /**
     * 缓存的特权支付检查状态
     * 为 0 特权检查
     * 为 1 已经支付
     * 为 2 还未支付
     */
    private static int cachedPayType = 0;
    private static char[] base62Chars =
        "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();

    /**
     * Throttle stamp for isPayCached; only the non-forced path updates it, so forced checks do not
     * restart the one-second window.
     */
    private static long lastVipCheckTimeMs = 0L;
    /**
     * Result of the latest isPayBySpecial call, shared by the forced and throttled paths of
     * isPayCached.
     */
    private static boolean cachedIsPay = false;
    private static String payType = "";
    /**
     * User id used as the preference key for activity-granted free time; filled from SpAesUtil on
     * first use and fetched again only while it is null, so an empty id stays cached.
     */
    public static String activityRid = null;
    /**
     * Both switches start as true and are overwritten by parseOrderList, where a missing or non-1
     * value for "oppoPaySwitch" or "adSwitch" turns them off.
     */
    private static boolean oppoPaySwitch = true;
    private static boolean adSwitch  = true;
    private static int payTypeId;
    /**
     * Never null: setOrderInfo maps null to an empty string.
     */
    private static String orderInfo = "";
    private static int checkedType;

    /*
     * 获取Oppo查询订单开关
     */
    public static boolean isOppoPaySwitchOn() {
        return oppoPaySwitch;
    }

    /*
     * 获取广告开关
     */
    public static boolean isAdSwitchOn() {
        return adSwitch;
    }

    /**
     * 设置支付方式
     * @param type
     */
    public static void setPayType(String type) {
        payType = type;
        DebugLog.d("PayUtil", "setPayType = " + type);
    }

    /**
     * 重置支付状态
     */
    public static void resetPayState() {
        // Clearing cachedPayType to 0 makes the next checkSpecialPay re-read the preferences and
        // the special file instead of returning its cached answer.
        setPayType("");
        setCachedPayType(0);
    }

    /**
     * <p>verify the service returned sign.</p>
     * @param content - the content which need sign
     * @param sign - the sign content
     * @param key - the base64 encoded public key
     * @param charsetName - the name of charset
     * @return
     */
    public static boolean verifySign(String content, String sign, String key, String charsetName) {
        // Any failure, such as malformed Base64, a key that is not an X.509 RSA public key, or an
        // unknown charset, is caught and leaves the result false, so false means either a bad
        // signature or unusable input.
        boolean isVerify = false;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(key, 0);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            // signAlgorithm is SHA256WithRSA, so sign must be an RSA signature over the SHA-256
            // digest of content encoded with charsetName.
            Signature signature = Signature.getInstance(signAlgorithm);
            signature.initVerify(pubKey);
            signature.update(content.getBytes(charsetName));
            isVerify = signature.verify(Base64.decode(sign, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isVerify;
    }


    /**
     * Result is "<external storage>/.android/.system/.pay_result" when external storage is
     * mounted, otherwise "<app data dir>/.pay_result".
     */
    public static String getPayResultPath(Context context) {
        StringBuilder sb = new StringBuilder();
        String basePkgname = context.getPackageName();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sb.append(context.getApplicationInfo().dataDir);
            sb.append("/");
        } else {
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append("/.android/.system/");
        }

        sb.append(".pay_result");
        return sb.toString();
    }


    //特殊手机会无法创建文件夹，因此特殊处理
    public static String getSpecialResultPath(Context context) {
        StringBuilder sb = new StringBuilder();
        // Unlike getPayResultPath, this also falls back to the app data directory when
        // GlobalConfigManager reports external storage disabled, so the resolved path follows that
        // setting; checkSpecialPay, writeSpecialResult and clearSpecialResult all go through here.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
            !GlobalConfigManager.isExternalStorageEnabled(context)) {
            sb.append(context.getApplicationInfo().dataDir);
            sb.append("/");
        } else {
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append("/.android/.system/");
        }

        sb.append(".pay_special_result");
        return sb.toString();
    }

    public static String encodeWithLylid(String string) {
        return xorEncode(string, "lylid");
    }

    /**
     * Key used by isMatchingCid to build the pay marker candidates, while the "lylid" key above is
     * used for the stored identity in getSdCardIdentify.
     */
    public static String encodeWithLylptpay(String string) {
        return xorEncode(string, "lylptpay");
    }

    /**
     * XORs every UTF-8 byte of the text with each key byte in turn, which nets out to one XOR with
     * the XOR of all key bytes, then Base64-encodes the result. For example, a two-byte key
     * 0x01,0x03 turns byte 0x10 into 0x10^0x01^0x03 = 0x12. Any exception, including a null input,
     * yields null.
     */
    public static String xorEncode(String str2Encode, final String encodeKey) {
        String secret = null;
        try {
            byte[] key = encodeKey.getBytes("utf-8");
            byte[] source = str2Encode.getBytes("utf-8");
            for (int i = 0; i < key.length; i++) {
                byte keyByte = key[i];
                for (int j = 0; j < source.length; j++) {
                    source[j] = (byte) (source[j] ^ keyByte);
                }
            }
            // Flag 0 is Base64.DEFAULT, which breaks lines every 76 output characters and ends
            // with a newline, which is why callers such as isMatchingCid trim the result before
            // comparing it.
            secret =  Base64.encodeToString(source, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secret;
    }

    public static String decodeLylid(String msg, String resultCharset) {
        return xorDecode(msg, "lylid", resultCharset);
    }

    public static String decodeLylptpay(String msg, String resultCharset) {
        return xorDecode(msg, "lylptpay", resultCharset);
    }

    /**
     * Reverses xorEncode: Base64-decodes, applies the same key XOR passes (XOR undoes itself),
     * then returns text for resultCharset "utf-8" or re-encoded Base64 for "base64"; any other
     * resultCharset, or any exception, returns null.
     */
    public static String xorDecode(String source, String encodeKey, String resultCharset) {
        String resultString = null;
        try {
            byte[] key = encodeKey.getBytes("utf-8");
            byte[] bytes = Base64.decode(source, 0);
            for (int i = 0; i < key.length; i++) {
                byte keyByte = key[i];
                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = (byte) (bytes[j] ^ keyByte);
                }
            }

            if (resultCharset.equalsIgnoreCase("utf-8")) {
                resultString = new String(bytes, "utf-8");
            } else if (resultCharset.equalsIgnoreCase("base64")) {
                resultString = Base64.encodeToString(bytes, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultString;
    }

    /**
     * 得到设备安卓快审特征码
     *
     * @param context
     * @return 设备安卓快审特征码
     */
    public static String getDeviceCode(Context context) {
        // Returns null only for a null context; otherwise delegates to
        // VersionInfo.DeviceInfo.getDeviceId.
        if (context != null) {
            return VersionInfo.DeviceInfo.getDeviceId(context);
        } else {
            return null;
        }
    }

    /**
     * 得到设备安卓快审特征码，没有的话获取安卓快审特征码
     *
     * @param ctx
     * @return 设备安卓快审特征码
     */
    public static String getDeviceCodeOrFallback(Context ctx) {
        // The stored id wins; only a null or empty stored value falls back to getDeviceCode.
        String deviceCode = VersionInfo.DeviceInfo.getStoredDeviceId(ctx);
        if (deviceCode == null || deviceCode.length() == 0) {
            deviceCode = getDeviceCode(ctx);
        }
        return deviceCode;
    }

    public static void resetLastCheckTime() {
        lastCheckTime = 0L;
    }

    public static int getExtraFreeSeconds(Context context) {
        return 0;
    }

    public static boolean isSupported(Context ctx) {
        return true;
    }

    /**
     * 检查是否属于vip特权用户
     *
     * @param ctx
     * @return TRUE=是vip特权支付用户
     */
    public static boolean checkFreePay(Context ctx, boolean force) {
        return checkFreePayFull(ctx, force, true);
    }


    /*
     * 判断是否允许免支付
     * @param context 上下文
     * @return 是否为免支付
     */
    public static boolean isFreePayAllowed(Context context) {
        // Non-forced, so within one second of the last check it returns freePayResult without
        // recomputing.
        return checkFreePayFull(context, false, true);
    }

    /*
     * 判断是否允许免支付
     * @param context 上下文
     * @param force 是否强制检查
     * @param needInsertVipTime  是否更新vip时间记录，否则通过服务写入结果
     * @return 是否为免支付
     */
    public static boolean checkFreePayFull(Context ctx, boolean force, boolean needInsertVipTime) {
        // A null context cannot read any state, so the last cached result is returned without
        // recomputation.
        if (ctx == null) {
            DebugLog.d("PayUtil", "checkFreePay: context is null "+ freePayResult);
            return freePayResult;
        }

        if (!force) {
            // Math.abs also keeps the cache when the clock has moved backwards by less than a
            // second; while lastCheckTime is 0 the throttle is skipped.
            long delta = System.currentTimeMillis() - lastCheckTime;
            // 防止短时间内反复多次计算
            if(lastCheckTime > 0 && Math.abs(delta) < 1 * 1000) {
                return freePayResult;
            }
        }

        // Stamped before the work so that calls arriving during or just after this run reuse
        // freePayResult.
        lastCheckTime = System.currentTimeMillis();

        //免费试用状态判断
        boolean result = false;
        FreeTrialStatus ftStatus = FreeTrialStatus.getInstance(ctx);
        int vipFreeTrialStatus = ftStatus.getVipFreeTrialStatus();
        // A nonzero free-trial status decides the result on its own; this path skips the
        // preference timestamps, the VIP time records and the service write below.
        if (vipFreeTrialStatus != 0) {
            result = ftStatus.isVipStatusActive(vipFreeTrialStatus);
            freePayResult = result;
            return freePayResult;
        }

        if (aliPrefs == null) {
            aliPrefs = ctx.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        }
        boolean givenByActivity = false;
        // hasActivityFreeTime can also initialise aliPrefs; its answer is cancelled a few lines
        // down when there is no free_time start.
        givenByActivity = hasActivityFreeTime(ctx);
        long freeTimeThreshold = FreeTrialManager2.trialPeriodSeconds;
        int extraFreeSeconds = getExtraFreeSeconds(ctx);
        if (extraFreeSeconds > 0) {
            freeTimeThreshold = 30L * 24 * 60 * 60;
        }
        int startTs = 0;
        int changeTime = 0;
        int freePayFlag = 0;

        // free_time and free_time_change are int epoch seconds; a missing key reads 0.
        startTs = aliPrefs.getInt("free_time", 0);
        changeTime = aliPrefs.getInt("free_time_change", 0);
        freePayFlag = aliPrefs.getInt("free_pay_flag", 0);
        if( 0 == startTs ){
            givenByActivity = false;
        }
        // Epoch seconds truncated to int, matching the int timestamps stored in the preferences.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        DebugLog.d("PayUtil", "current:" + currentTime + "  free_time_change:" + changeTime + ", free_time = "
            + startTs + ", outTime = " + freeTimeThreshold + ", flag = " + freePayFlag);
        boolean isFreePay = false;
        // When the change time is already past, free means the start is within the threshold of
        // now or free_pay_flag is 1; when the change time is now or ahead, the window runs from
        // start to change time and the flag is ignored. Example with threshold 100 and start 1000
        // at now 1050: change 0 gives |1050-1000| = 50 < 100, free; change 2000 gives |2000-1000|
        // = 1000, not free.
        if (changeTime < currentTime) {
            isFreePay = Math.abs(currentTime - startTs) < freeTimeThreshold || freePayFlag == 1;
        } else {
            isFreePay = Math.abs(changeTime - startTs) < freeTimeThreshold;
        }

        if (givenByActivity) {
            //活动赠送，暂时手动判断
            isFreePay = true;
        }
        freePayResult = isFreePay;
        DebugLog.d("PayUtil", "checkFreePay: result = " + isFreePay);

        // With needInsertVipTime the start and expiry stamps are written here; otherwise the
        // result goes to SmtServService as {"result":"true"} or {"result":"false"} for it to
        // record.
        if (needInsertVipTime) {
            updateVipTimes(ctx, isFreePay);
        } else {
            sendWriteInfoIntent(ctx, JsonBuilder.getInstance().newObject()
                    .put("result",""+isFreePay).build());
        }

        // The outcome is saved as free-trial status 1 (free) or 2 (not free) and the three source
        // keys are removed; a later run of the preference path would find start, change and flag
        // all 0, which gives false for any threshold smaller than the current epoch seconds.
        ftStatus.setVipFreeTrialStatus(isFreePay ? 1 : 2);
        aliPrefs.edit()
            .remove("free_time")
            .remove("free_time_change")
            .remove("free_pay_flag")
            .apply();
        return isFreePay;
    }

    /**
     * Sends type 2 with the info string to SmtServService under an action built from the package
     * name; empty info sends nothing, and a failing startService (for example when background
     * service starts are refused) is only printed.
     */
    private static void sendWriteInfoIntent(Context context, String info) {
        if (!TextUtils.isEmpty(info)) {
            try {
                Intent intent = new Intent(context, SmtServService.class);
                intent.setAction(context.getPackageName() + ".action.write.info");
                intent.putExtra("type", 2);
                intent.putExtra("info", info);
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps two millisecond stamps in "open_freePay": when free access was first seen, set once
     * and never overwritten, and when it was first seen to end. A free result clears the expiry
     * stamp so the next loss of free access records a new one; a non-free result records expiry
     * only if VIP was ever started and no expiry is stored yet.
     */
    public static void updateVipTimes(Context context, boolean isFreePay) {
        if (isFreePay) {
            //从未成为过vip时记录成为vip的时间
            long isVipTime = PrefsHelper.getLong(context,"open_freePay","free_pay_is_vip_time",0L);
            if(isVipTime == 0){
                PrefsHelper.putLong(context, "open_freePay", "free_pay_is_vip_time", System.currentTimeMillis());
            }
            PrefsHelper.remove(context, "open_freePay", "free_pay_is_vip_due_time");
        } else {
            long isVipDueTime = PrefsHelper.getLong(context,"open_freePay","free_pay_is_vip_due_time",0L);
            long isVipTime = PrefsHelper.getLong(context,"open_freePay","free_pay_is_vip_time",0L);
            DebugLog.d("PayUtil", "checkFreePay: due = " + isVipDueTime + ", time = " + isVipTime);
            if(isVipDueTime == 0 && isVipTime != 0){
                //当前vip到期, 不是从未充值状态
                PrefsHelper.putLong(context, "open_freePay", "free_pay_is_vip_due_time", System.currentTimeMillis());
            }
        }
    }

    //是否满足两天补偿条件
    public static boolean checkIn2FreeDays(Context context){
        boolean is2Free = false;

        // Devices failing the GameUtil compatibility check and installs whose first version is 538
        // or older never qualify.
        if (!GameUtil.isCompatDevice(context)) {
            return false;
        }
        if (DualaidApkInfoUser.getFirstApkVersion(context) <= 538) {
            return false;
        }

        long isVipTime = PrefsHelper.getLong(context,"open_freePay","free_pay_is_vip_time",0L);
        long isVipDueTime = PrefsHelper.getLong(context,"open_freePay","free_pay_is_vip_due_time",0L);

        // isFreePayAllowed runs checkFreePayFull with needInsertVipTime true and may write the
        // expiry stamp, which is why the due time is read again below instead of reusing
        // isVipDueTime.
        boolean isFreePayAllowed = isFreePayAllowed(context);
        if(!isFreePayAllowed){
            // When not free now, a VIP period shorter than two minutes (120,000 ms) does not
            // count; with no stamps at all, 0 - 0 also lands here and returns false.
            if(Math.abs(isVipDueTime - isVipTime) < 2 * 60 * 1000){
                return false;
            }
        }

        // 432,000,000 ms is five days and 172,800,000 ms is two days.
        long timeFiveDays = 432000000;
        long timeTwoDays = 172800000;
        long dueTime = PrefsHelper.getLong(context,"open_freePay","free_pay_is_vip_due_time",0L);
        long currDueTime = System.currentTimeMillis() - dueTime;
        long vipDuration = System.currentTimeMillis() - isVipTime;
        DebugLog.d("PayUtil", "checkIn2FreeDays: " + dueTime + ", " + currDueTime + ", " + timeTwoDays);
        // Only VIP that started within the last five days qualifies; with no start stamp
        // vipDuration equals the current epoch millis and this returns false.
        if(vipDuration > timeFiveDays) {
            return false;
        }
        // True when an expiry is recorded and lies between 0 and two days in the past. Example:
        // start 4 days ago and expiry 1 day ago give vipDuration 4 days (< 5) and currDueTime 1
        // day, so true; an expiry 3 days ago gives false.
        is2Free = dueTime > 0 && currDueTime > 0 && currDueTime < timeTwoDays;
        return is2Free;
    }



    public static boolean hasActivityFreeTime(Context ctx){
        // Opened multi-process on API 11 and later so values written by another process are seen;
        // the field is shared with checkFreePayFull.
        if(aliPrefs == null){
            aliPrefs = ctx.getSharedPreferences("alipay",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }

        if (activityRid == null) {
            activityRid = SpAesUtil.getInstance().getUserId(ctx);
        }

        DebugLog.d("PayUtil", "sRid = " + activityRid);
        if (TextUtils.isEmpty(activityRid)) {

            return false;
        }

        // A positive int stored under the user id itself marks an activity grant; 0 or a missing
        // key means none.
        int get_start_ts = aliPrefs.getInt(activityRid, 0);
        DebugLog.d("PayUtil", "activity_free_time = " + get_start_ts);
        if (get_start_ts > 0) {
            return true;
        }

        return false;
    }


    /**
     * 是否为vip用户：已付费，或vip特权（含vip试用）有效
     */
    public static boolean isVipUser(Context ctx, boolean force) {
        // Short-circuits: when already paid, checkFreePay does not run, so the VIP time stamps are
        // not updated on that call.
        return isPayCached(ctx, force) || checkFreePay(ctx, force);
    }

    public static boolean isVipUser(Context ctx) {
        return isVipUser(ctx, false);
    }

    /**
     * 是否为特权免支付用户，参数同 checkFreePayFull
     */
    public static boolean isKxtsUser(Context ctx, boolean force, boolean needInsertVipTime) {
        return checkFreePayFull(ctx, force, needInsertVipTime);
    }

    /**
     * 是否已付费
     * @param ctx
     * @return false 表示未支付
     */
    public static boolean isPaid(Context ctx) {
        return isPayCached(ctx, false);
    }

    /**
     * 是否已付费或 vip 有效
     * @param ctx 上下文
     * @return true 已支付或 vip 有效
     */
    @Deprecated
    public static boolean isPaidOrVip(Context ctx) {
        boolean isPaid = isPayCached(ctx, false);
        // Same short-circuit: VipManager is consulted only when not paid.
        return isPaid || VipManager.isVipWithRefresh(ctx);
    }

    /*
     * 得到当前支付状态
     */
    public static boolean isPayCached(Context ctx, boolean isForce) {
        if (ctx == null) {
            return false;
        }

        // Forced calls recompute and refresh cachedIsPay but leave lastVipCheckTimeMs alone.
        if (isForce) {
            boolean isPay = isPayBySpecial(ctx);
            cachedIsPay = isPay;
            DebugLog.d("PayUtil", "isPay = " + isPay);
            return isPay;
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            boolean isPay = cachedIsPay;
            // 1秒内重复调用时直接使用缓存结果
            if((lastVipCheckTimeMs == 0L) || (Math.abs(currentTimeMillis - lastVipCheckTimeMs) >= 1000L)) {
                lastVipCheckTimeMs = currentTimeMillis;
                isPay = isPayBySpecial(ctx);
                cachedIsPay = isPay;
            }
            DebugLog.d("PayUtil", "isPay flag = " + isPay);
            return isPay;
        }
    }

    /*
     * 判断当前支付状态
     * 主要涉及文件判断是否包含 id信息
     */
    public static boolean isPayBySpecial(Context context) {
        boolean isPay = false;
        if (checkSpecialPay(context)) {
            isPay = true;
        }

        return isPay;
    }

    /**
     * Lines are joined with no separator, so line breaks in the file, such as those Base64.DEFAULT
     * inserts, are dropped; the reader uses the platform default charset.
     */
    public static String readFileContent(File file) throws IOException {
        StringBuilder desCiphertext = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        String tempStr;
        while ((tempStr = reader.readLine()) != null) {
            desCiphertext.append(tempStr);
        }
        reader.close();
        return desCiphertext.toString();
    }


    public static void clearPayResult(Context context) {
        // Deletes the pay result file and blanks four keys in "alipay"; each commit writes
        // synchronously, and an exception stops the remaining steps with only a printed trace.
        String pathName = getPayResultPath(context);
        File file = new File(pathName);
        try {
            if (file.exists()) {
                file.delete();
            }
            SharedPreferences sp =context.getSharedPreferences("alipay",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("aliTrade", "").commit();
            editor.putString("ourTrade", "").commit();
            editor.putString("timestamp", "").commit();
            editor.putString("cid", "").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void clearSpecialResult(Context context) {
        String pathName = getSpecialResultPath(context);
        try {
            File file = new File(pathName);
            if (file.exists()) {
                file.delete();
            }
            SharedPreferences sp = context.getSharedPreferences("special",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            // Clears every key in "special", including the stored cid, so checkSpecialPay cannot
            // match at the preference step; cachedPayType itself is not reset here.
            sp.edit().clear().apply();
        } catch (Exception e) {
            DebugLog.d("PayUtil","clearSpecialFile exception");
            e.printStackTrace();
        }
    }


    public static void writeSpecialResult(Context context, String info) {
        String pathName = getSpecialResultPath(context);

        try {
            File file = new File(pathName);
            // A new file first gets its parent directories; an existing one is deleted and
            // recreated, so the file holds only the latest trimmed info.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }
            file.createNewFile();

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            BufferedWriter bw = new BufferedWriter(out);
            String content = info.toString().trim();
            bw.write(content);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one identity in two places, the "sdCardIdentify" entry of the "userInfo" preferences
     * and the .idcard file, stored encoded with the "lylid" key and returned decoded. The
     * preference wins and re-creates a missing file; with only the file, its content is copied
     * into the preferences; with neither, a new identity is built, saved in both and returned. Any
     * exception returns an empty string.
     */
    public static String getSdCardIdentify(Context context) {
        SharedPreferences sp = context.getSharedPreferences("userInfo",
            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String spIdentify = sp.getString("sdCardIdentify", null);
        try {
            String pathName = getIdCardPath(context);
            File file = new File(pathName);
            //读取sp正常的情况
            if (spIdentify != null) {
                if (!file.exists()) {
                    writeIdCard(context, spIdentify.trim());
                }
                return decodeLylid(spIdentify.trim(), "utf-8");
            } else {
                //读取文件
                if (!file.exists()) {
                    String deviceCode = getDeviceCode(context);
                    long timeMs = System.currentTimeMillis();
                    // The new identity is the device code followed by the current epoch millis,
                    // for example "abc" and 12345 give "abc12345"; a null device code yields
                    // "null12345" by Java string concatenation.
                    final String identity = deviceCode + timeMs;
                    String encoded = encodeWithLylid(identity.trim());
                    sp.edit().putString("sdCardIdentify", encoded).commit();
                    writeIdCard(context, encoded);
                    return identity;
                } else {
                    //读取文件，转换为sp，返回identify
                    StringBuilder desCiphertext = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    String tempStr;
                    while ((tempStr = reader.readLine()) != null) {
                        desCiphertext.append(tempStr);
                    }
                    reader.close();

                    String content = desCiphertext.toString();

                    // An empty file returns "" and stores nothing, so the next call reads the file
                    // again.
                    if (!TextUtils.isEmpty(content)) {
                        //写入sp
                        sp.edit().putString("sdCardIdentify", content.trim()).commit();
                        //返回内容
                        return decodeLylid(content.trim(), "utf-8");
                    } else {
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same layout as the pay result path but under ".android/.systems/" when external storage is
     * mounted, else the app data directory; the file name is .idcard.
     */
    public static String getIdCardPath(Context context) {
        StringBuilder sb = new StringBuilder();
        String basePkgname = context.getPackageName();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sb.append(context.getApplicationInfo().dataDir);
            sb.append("/");
        } else {
            sb.append(Environment.getExternalStorageDirectory().toString());
            sb.append("/.android/.systems/");
        }
        sb.append(".idcard");
        return sb.toString();
    }

    public static void writeIdCard(Context context, String idCard) {
        // Null or empty input writes nothing and leaves any existing file untouched.
        if (TextUtils.isEmpty(idCard)) {
            return;
        }
        String pathName = getIdCardPath(context);
        try {
            File file = new File(pathName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }

            file.createNewFile();
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            BufferedWriter bw = new BufferedWriter(out);
            String content = idCard.toString();
            bw.write(content);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 验证支付
     * 先检查sp中保存的cid，再检查本地特殊文件中的cid
     *
     * @param context
     * @return 特权状态  TRUE表示已经支付
     */
    public static boolean checkSpecialPay(Context context) {
        // Only state 0 does any work; once the check settles on 1 or 2, every later call returns
        // that answer until setCachedPayType or resetPayState sets it back to 0.
        if (cachedPayType == 0) {//防止重复判断
            // A null context returns false without caching, so a later call with a context still
            // runs the full check.
            if (context == null) {
                return false;
            }

            SharedPreferences sp = context.getSharedPreferences("special", Context.MODE_PRIVATE);
            //sp存在
            String spUniquePath = sp.getString("cid", null);
            // The preference copy is tried first; on a mismatch the file is checked as well rather
            // than failing.
            if (!TextUtils.isEmpty(spUniquePath)) {
                if (isMatchingCid(context, spUniquePath)) {
                    cachedPayType = 1;
                    return true;
                } else {
                    DebugLog.d("PayUtil", "sp is not multi");
                }
            } else {
                DebugLog.d("PayUtil", "sp is empty");
            }

            try {
                File file = new File(getSpecialResultPath(context));
                if (file.exists()) {
                    String spKey = "";
                    try {
                        StringBuilder desCiphertext = new StringBuilder();
                        BufferedReader reader = new BufferedReader
                            (new InputStreamReader(new FileInputStream(file)));
                        String tempStr;
                        while ((tempStr = reader.readLine()) != null) {
                            desCiphertext.append(tempStr);
                        }
                        reader.close();

                        spKey = desCiphertext.toString();
                        // File lines are joined and trimmed before matching; a match is copied
                        // into the preferences so the next full check succeeds at the preference
                        // step.
                        if(!TextUtils.isEmpty(spKey) && isMatchingCid(context, spKey.trim())){
                            //本地读取的文件，写入sp
                            sp.edit().putString("cid", spKey.trim()).apply();
                            cachedPayType = 1;
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.d("PayUtil", "检查文件时异常");
                    }
                } else {
                    DebugLog.d("PayUtil", "本地不存在文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PayUtil", "checkSpecial: has exception = " + e.getMessage());
            }
            // Reaching here means neither source matched, read failures included, so the not-paid
            // state 2 is cached.
            if (cachedPayType == 0) {
                cachedPayType = 2;
            }
        }
        return (cachedPayType == 1);
    }

    /**
     * Accepts the stored value if it equals the "lylptpay" encoding of any of: the stored-or-live
     * device code, the live device code alone, or any IMEI from PhoneInfoUser. With no device code
     * at all nothing is compared and the result is false, even if an IMEI would match.
     */
    public static boolean isMatchingCid(Context context, String compareCid){
        boolean isMatching = false;

        String deviceCode = getDeviceCodeOrFallback(context);

        if(!TextUtils.isEmpty(deviceCode)){
            final String currentCid = encodeWithLylptpay(deviceCode.trim());
            if (TextUtils.equals(currentCid, compareCid)) {
                return true;
            }

            // encodeWithLylptpay returns null on any exception, hence the null guard before
            // trimming.
            String codeFromTime = encodeWithLylptpay(getDeviceCode(context));
            if (compareCid.equals(codeFromTime != null ? codeFromTime.trim() : codeFromTime)) {
                return true;
            }

            String[] imeis = PhoneInfoUser.getImeis(context);
            for (String imei : imeis) {
                String code = encodeWithLylptpay(imei);
                if (code != null && compareCid.equals(code.trim())) {
                    return true;
                }
            }
        }

        return isMatching;
    }

    public static void setCachedPayType(int payType) {
        cachedPayType = payType;
    }

    /**
     * 保存vip月价格(由于有码，内存不好进行保存)
     */
    public static void saveVipPrice(Context context, String price) {
        if (context == null) {
            return;
        }
        // Stored as given; getVipPrice decodes it with CommonData.AESKey as the XOR key, so
        // callers must pass a value already encoded by xorEncode with that key.
        SharedPreferences sp =context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        sp.edit().putString("vip_price", price).apply();
    }

    /**
     * 读取vip月价格
     * @param context
     */
    public static String getVipPrice(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp =context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        String price = sp.getString("vip_price", "");
        if (!TextUtils.isEmpty(price)) {
            // xorDecode returns null on undecodable input, so this can return null rather than "".
            return xorDecode(price, CommonData.AESKey, "utf-8");
        }
        return "";
    }

    /**
     * 保存vip价格防沉迷（即原价）
     * @param context
     * @param price
     */
    public static void saveVipPreventPrice(Context context, String price) {
        if (context == null) {
            return;
        }
        SharedPreferences sp =context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        // Same rule as saveVipPrice: getVipPreventPrice decodes with CommonData.AESKey, so the
        // value must already be encoded with that key.
        sp.edit().putString("vip_prevent_price", price).apply();
    }

    /**
     * 读取vip原价格
     * @param context
     * @return
     */
    public static String getVipPreventPrice(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp =context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        String price = sp.getString("vip_prevent_price", "");
        if (!TextUtils.isEmpty(price)) {
            return xorDecode(price, CommonData.AESKey, "utf-8");
        }
        return "";
    }

    /**
     * 获取配置列表
     * @param orderInfoJson
     * @param innerkey
     * @return
     */
    public static List<OrderItemNewBean> parseOrderList(String orderInfoJson, String innerkey){
        // Null or empty input returns null, as does JSON without the list key; an array that
        // exists but is empty gives an empty list.
        if(TextUtils.isEmpty(orderInfoJson)){
            return null;
        }
        List<OrderItemNewBean> orderBeanList = null;
        try {
            JSONObject jsonObject = new JSONObject(orderInfoJson);
            String key = TextUtils.isEmpty(innerkey) ? "orderInfoList" : innerkey;
            // Side effect on the shared switches: a configuration without these keys turns both
            // off, since optInt returns 0.
            adSwitch = jsonObject.optInt("adSwitch") == 1 ? true : false;
            oppoPaySwitch = jsonObject.optInt("oppoPaySwitch") == 1 ? true : false;

            DebugLog.d("PayUtil", "handleOrderInfoFromServer: " + oppoPaySwitch);

            final String oreruserver = "order_rule";
            final String future_price = "future_price";

            JSONArray jsonArray = jsonObject.optJSONArray(key);
            if (jsonArray != null) {
                orderBeanList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element of the array must be a JSON object.
                    JSONObject tempObject = jsonArray.optJSONObject(i);
                    OrderItemNewBean bean = new OrderItemNewBean();

                    String orderId = tempObject.optString("orderId");
                    DebugLog.d("PayUtil", "orderId = " + orderId);
                    bean.setOrderId(orderId);
                    bean.setIsPayTest(tempObject.optString("isPayTest"));

                    String orderContent = tempObject.optString("orderContent");
                    DebugLog.d("PayUtil", "orderContent = " + orderContent);
                    bean.setOrderContent(orderContent);
                    bean.setOrderName(tempObject.optString("orderName"));
                    bean.setOrderCurrentPrice(tempObject.optString("orderCurrentPrice"));
                    bean.setOrderOldPrice(tempObject.optString("orderOldPrice"));
                    bean.setOrderTime(tempObject.optString("orderTime"));

                    bean.setOrderTitle(tempObject.optString("orderTitle"));
                    bean.setOrderType(tempObject.optString("orderType"));
                    bean.setOrderUnit(tempObject.optString("orderUnit"));
                    bean.setOrderTitle(tempObject.optString("orderTitle"));
                    bean.setOrderSubTitle(tempObject.optString("orderSubTitle"));
                    bean.setOrderDsc(tempObject.optString("orderDsc"));
                    bean.setTColor(tempObject.optString("tColor"));
                    bean.setBColor(tempObject.optString("bColor"));
                    // Server names differ from the bean setters here: discountMsg fills
                    // orderExtra, isShowDisCount 1 sets hasDiscount, order_rule fills orderSource
                    // and future_price fills orderRemark.
                    bean.setOrderExtra(tempObject.optString("discountMsg"));
                    bean.setHasDiscount(tempObject.optInt("isShowDisCount") == 1 ? true : false);
                    bean.setOrderSource(tempObject.optString(oreruserver));
                    bean.setOrderRemark(tempObject.optString(future_price));
                    DebugLog.d("PayUtil", "handleOrderInfoFromServer: " + bean.toString());

                    orderBeanList.add(bean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderBeanList;
    }

    /**
     * 获取配置列表
     * @param orderInfoJson
     * @return
     */
    public static List<OrderItemNewBean> parseOrderList(String orderInfoJson){
        return parseOrderList(orderInfoJson, null);
    }

    /**
     * 根据订单类型设置对应的Vip
     * @param orderItemNewBean
     */
    public static void openVipByOrder(OrderItemNewBean orderItemNewBean, Context context){
        if(orderItemNewBean == null){
            return;
        }
        String orderType = orderItemNewBean.getOrderType();
        DebugLog.d("PayUtil", "orderType = " + orderType);
        // Mapping: "102" saves 3, "103" saves 5, "104" saves 6; "105" returns without saving; any
        // other type, null included, saves status 0.
        int vipStatus = 0;
        if (TextUtils.equals(orderType, "102")) {
            //3.月费象限gou买
            vipStatus = 3;
        } else if (TextUtils.equals(orderType, "103")) {
            //5.触屏版gou买
            vipStatus = 5;
        } else if (TextUtils.equals(orderType, "104")) {
            //6.端游版gou买
            vipStatus = 6;
        } else if (TextUtils.equals(orderType, "105")) {
            return;
        }
        VipManager.saveVipStatus(context, vipStatus);
    }

    /**
     * 判断是否为同一天
     * @param timestamp1
     * @param timestamp2
     */
    public static boolean isSameDay(long timestamp1, long timestamp2){
        // Compares calendar dates in the default time zone, so 23:59 and 00:01 of the next local
        // day count as different days though two minutes apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date1 = sdf.format(new Date(timestamp1));
        String date2 = sdf.format(new Date(timestamp2));
        if(TextUtils.equals(date1, date2)){
            return true;
        }
        return false;
    }

    //废弃旧版随机优惠卷
    public static void scrapRandomCoupon(Context context){
        final String randomConpun = "random_coupon";
        final String couponId = "coupon_id";
        final String couponDiscount = "coupon_discount";
        final String couponEndTime = "coupon_end_time";
        // A stored coupon id of 0 means there is nothing to scrap, so no request is made.
        int mCouponId = PrefsHelper.getInt(context, randomConpun, couponId, 0);
        if(mCouponId == 0){
            //是否有优惠卷
            return;
        }
        // Asynchronous: the stored coupon is cleared only after the server replies with code 1;
        // the callback holds the context until then, and a failure leaves the local data in place.
        VersionManager.getInstance().queryRandomCoupon(context, 3, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if(!TextUtils.isEmpty(result)){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if(code == 1){
                            //清空本地数据
                            PrefsHelper.putInt(context, randomConpun, couponId, 0);
                            PrefsHelper.putFloat(context, randomConpun, couponDiscount, 0f);
                            PrefsHelper.putLong(context, randomConpun, couponEndTime, 0L);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String result) {
                DebugLog.d("PayUtil", "scrapRandomCoupon onFailed: " + result);
            }
        });
    }

    public static boolean isYearOrder(OrderItemNewBean quickPaySelectOrder) {
        // orderTime is parsed as a whole number, so empty or non-numeric text throws
        // NumberFormatException; 360 and up counts as yearly, e.g. "365".
        return Integer.valueOf(quickPaySelectOrder.getOrderTime()) >= 360;
    }

    public static boolean isMonthOrder(OrderItemNewBean quickPaySelectOrder) {
        // Monthly means 28 to 31 inclusive, so "30" is monthly while "90" is neither monthly nor
        // yearly.
        int time = Integer.valueOf(quickPaySelectOrder.getOrderTime());
        return time >= 28 && time <= 31;
    }

    public static boolean isCyclePaymentOn(Context ctx) {
        // Only the value 1 counts as on; a missing key reads 0.
        return PrefsHelper.getInt(ctx, "USERINFO", "cycle_payment_status", 0) == 1;
    }

    /**
     * 缓存的订单配置（含 orderInfoList、svipList 和 paySwitch），页面关闭时清空
     */
    public static String getOrderInfo(Context context) {
        // The context is not used; the value is the static kept by setOrderInfo.
        return orderInfo;
    }

    public static void setOrderInfo(String info) {
        orderInfo = info == null ? "" : info;
    }

    /**
     * 记录当前选中的支付方式，页面关闭时重置为 0
     */
    public static void setCheckedType(int type) {
        checkedType = type;
    }

    /**
     * 设备标记：特定华为机型为 2，其他华为设备为 1，否则为 0
     */
    public static int getDeviceFlag(Context context) {
        if (PhoneInfoUser.isHuaweiModel()) {
            return 2;
        }
        return PhoneInfoUser.isHuaweiPhone() ? 1 : 0;
    }

    /**
     * 是否为开通vip的订单（与 openVipByOrder 的订单类型一致）
     */
    public static boolean isPayableOrder(OrderItemNewBean orderItemNewBean) {
        // A null bean throws NullPointerException; "105" and every other type are not payable.
        String orderType = orderItemNewBean.getOrderType();
        return TextUtils.equals(orderType, "102") || TextUtils.equals(orderType, "103")
            || TextUtils.equals(orderType, "104");
    }
}
