/*
 * Builds payment order numbers and provides small helpers for the payment code: a base-62 number
 * encoder, a key-based XOR cipher wrapped in Base64, manifest and device lookups, URL key=value
 * building and GMT+8 time formatting. getOutTradeNo gathers the version code, channel ids, device
 * id, stored uid, user id, product id and a random int, and passes the numeric parts through
 * convertDecimalTo62Hex. One static pass-back string is held between setPassBackParams and
 * getPassBackParams and is shared by all callers. The two status checks ask PayType for a pay
 * instance and report whether one came back.
 */
package com.galtenor.kxqp.pay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;

public class PayHandleUtil {

    private static final String TAG = "PayHandleUtil";
    //加密key
    public static final String LYL_KEY = "PAY_KEY_PLACEHOLDER";
    /**
     * Process-wide; it stays null until setPassBackParams is called, and each call replaces the
     * earlier value.
     */
    private static String sPassBackParams;

    public static String getOutTradeNo(Context context, String productId) {
        return getOutTradeNo(context, productId, null);
    }


    public static void setPassBackParams(String params){
        sPassBackParams = params;
    }

    /**
     * Returns the stored value; the context argument is not read.
     */
    public static String getPassBackParams(Context context){
        return sPassBackParams;

    }

    /**
     * 获取充值订单号
     *
     * @param context 上下文
     * @param productId 商品号
     * @param imei 未使用
     * @return 订单号，最长64个字符
     */
    public static String getOutTradeNo(Context context, String productId, String imei) {
        // The result has the shape
        // A<versionCode>_<main>_<sub>_<deviceId>_<uid>_i_<userId>_<product>_<random>, with the
        // channel, uid, user and product parts in base 62 when they parse as numbers.
        StringBuffer stringBuffer = new StringBuffer();
        //第一部分：大写A加应用版本号
        stringBuffer.append("A");
        stringBuffer.append(getManifestMeta(context, "VersionCode"));
        stringBuffer.append("_");
        //第二部分：主渠道、子渠道，均转化为62进制
        stringBuffer.append(convertDecimalTo62Hex(ChannelInfo.getMainChId(context) + ""));
        stringBuffer.append("_");
        stringBuffer.append(convertDecimalTo62Hex(ChannelInfo.getSubChId(context) + ""));
        stringBuffer.append("_");
        //第三部分：设备标识
        stringBuffer.append(DeviceInfo.getDeviceId(context));

        stringBuffer.append("_");
        //uid，转化为62进制
        String uid = context.getSharedPreferences("userInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS).getString("uid", null);
        // A missing uid reaches convertDecimalTo62Hex as null, fails to parse and comes back as
        // null, so StringBuffer appends the text "null".
        stringBuffer.append(convertDecimalTo62Hex(uid));
        stringBuffer.append("_");

        //4 固定标记 i
        stringBuffer.append("i");
        stringBuffer.append("_");

        //5 用户id
        String userId = SpAesUtil.getInstance().getUserId(context);
        log(TAG, "rid = " + userId);
        // Empty ids and "0" both give a literal 0 here, because convertDecimalTo62Hex would turn
        // "0" into an empty string.
        if (TextUtils.isEmpty(userId)) {
            stringBuffer.append("0");
            stringBuffer.append("_");
        } else {
            if (TextUtils.equals(userId, "0")) {
                stringBuffer.append("0");
                stringBuffer.append("_");
            } else {
                stringBuffer.append(convertDecimalTo62Hex(userId));
                stringBuffer.append("_");
            }
        }

        //6 商品号
        String goodsHex = convertDecimalTo62Hex(productId);
        Log.d(TAG, "flag = " + productId+ ", to62Hex = " + goodsHex);
        stringBuffer.append(goodsHex);
        stringBuffer.append("_");

        //7 加一个随机数
        int random = new Random().nextInt();
        stringBuffer.append(random);

        String result = stringBuffer.toString();
        // Only the first 64 characters are kept, so a long device id pushes the tail parts (random
        // number, then product) out first.
        if (result.length() > 64) {
            result = result.substring(0, 64);
        }
        return result;
    }

    /**
     * Base-62 digit alphabet: indices 0-9 are digits, 10-35 are lower case letters and 36-61 are
     * upper case letters.
     */
    private static char charSetArray[] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * 把一个十进制的数转换成62进制字符串
     *
     * @param num 十进制数字
     * @return 62进制字符串，转换失败时返回原字符串
     */
    public static String convertDecimalTo62Hex(String num) {
        try {
            // Null or non-numeric input throws here and lands in the catch, which returns the
            // input unchanged.
            Long decNumber = Long.valueOf(num);
            Stack<Character> hexStack = new Stack<Character>();
            StringBuilder hexAppender = new StringBuilder(0);

            Long tempNum = decNumber;
            Long thisNum;
            // Zero never enters the loop, so "0" yields an empty string. Example: 125 leaves
            // remainder 1 with quotient 2, and 2 leaves remainder 2, so the stack pops to "21".
            while (tempNum != 0) {
                //1.除以62 取余得到索引
                thisNum = new Long(tempNum - (tempNum / 62) * 62);
                int index = thisNum.intValue();
                //2.索引位置取字符
                hexStack.add(charSetArray[index]);
                //3.商放入下一轮计算
                tempNum = (tempNum / 62);

            }

            // Digits were pushed least-significant first, so popping reverses them into normal
            // reading order.
            while (!hexStack.isEmpty())
                hexAppender.append(hexStack.pop());

            return hexAppender.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return num;
        }
    }

    /**
     * 解密字符串
     */
    public static String decrypt(String secretStr, String outType) {
        return decrypt(secretStr, LYL_KEY, outType);
    }

    /**
     * 解密字符串
     */
    public static String decrypt(String secretStr, String key, String outType) {
        try {
            byte[] keyBuffer = key.getBytes("utf-8");
            byte[] encryptBuffer = Base64.decode(secretStr, Base64.DEFAULT);
            //KeyBuffer像一段像绳子一样，把加密部分绑在一起，重复利用
            //每一段，跟 原文的 每一个字节进行异或加密/解密
            for (int i = 0; i < keyBuffer.length; i++) {
                // Each key byte is XORed over the whole buffer in turn, so the net effect is a
                // single XOR of every byte with the XOR of all key bytes. Running it again with
                // the same key undoes it, which is why this loop matches the one in encrypt.
                byte keyByte = keyBuffer[i];
                for (int j = 0; j < encryptBuffer.length; j++) {
                    encryptBuffer[j] = (byte) ((int) encryptBuffer[j] ^ (int) keyByte);//异或（^）
                }
            }
            // Any outType other than utf-8 or base64 falls through to null, as do decoding errors.
            if (outType.equalsIgnoreCase("utf-8")) {
                return new String(encryptBuffer, "utf-8");
            } else if (outType.equalsIgnoreCase("base64")) {
                return Base64.encodeToString(encryptBuffer, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 用LYL_KEY加密
     * 千万不要两次加密
     */
    public static String encrypt(String secretStr) {
        return encrypt(secretStr, LYL_KEY);
    }

    /**
     * 加密字符串
     *
     * @param secretStr 明文
     * @return 加密后的字符串
     */
    public static String encrypt(String secretStr, String KEY) {
        try {
            byte[] keyBuffer = KEY.getBytes("utf-8");
            // The plaintext is read as UTF-8, so decrypt with outType utf-8 returns the same text.
            byte[] encryptBuffer = secretStr.getBytes("utf-8");
            //KeyBuffer像一段像绳子一样，把加密部分绑在一起，重复利用
            //每一段，跟 原文的 每一个字节进行异或加密
            for (int i = 0; i < keyBuffer.length; i++) {
                byte keyByte = keyBuffer[i];
                for (int j = 0; j < encryptBuffer.length; j++) {
                    encryptBuffer[j] = (byte) ((int) encryptBuffer[j] ^ (int) keyByte);//异或（^）
                }
            }

            // Base64.DEFAULT output contains line breaks, which Base64.decode in decrypt skips.
            return Base64.encodeToString(encryptBuffer, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static void log(String tag, Object msg) {
        Log.d(tag, "MSG:" + msg);
    }

    public static String getManifestMeta(Context context, String name) {
        // Returns "" when the package lookup fails, when metaData is absent (the exception is
        // swallowed), or when the name is not one of the three handled keys.
        String value = "";
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (ai != null) {
                if (name.equals("VersionCode")) {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    if (packageInfo != null) {
                        value = String.valueOf(packageInfo.versionCode);
                    }
                } else if (name.equals("MainChId")) {
                    // A missing key gives String.valueOf(null), which is the text "null".
                    value = String.valueOf(ai.metaData.get("MainChId"));
                } else if (name.equals("SubChId")) {
                    value = String.valueOf(ai.metaData.get("SubChId"));
                }
            }

        } catch (Exception e) {
        }
        return value;
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        // On API 23+ with target SDK 23+ and READ_PHONE_STATE not granted, returns null without
        // asking DeviceInfo.
        if (Build.VERSION.SDK_INT >= 23 && context.getApplicationInfo().targetSdkVersion >= 23
                && context != null && PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        return DeviceInfo.getImei(context);

    }

    public static String buildKeyValue(String key, String value, boolean isEncode) {
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append("=");
        // Example: key "a" with encoded value "x y&z" gives a=x+y%26z. If UTF-8 were unsupported,
        // the raw value is appended instead.
        if (isEncode) {
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                sb.append(value);
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    public static String getBeiJinTime(long timestamp) {
        String date = null;
        try {
            Date d = new Date(timestamp);
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Uses a fixed GMT+8 offset whatever the device zone is, and Locale.US keeps the
            // digits ASCII. Returns null if formatting throws.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            date = sdf.format(d);
        } catch (Exception e) {

        }
        return date;
    }

    public static boolean checkWeChatPayStatus(Context context) {
        // True only if PayType could load and instantiate the YINLIAN pay class; the lookup may
        // trigger plugin loading as a side effect.
        BasePay weChatPay = PayType.getPayByType(context, PayType.YINLIAN);
        Log.d(TAG, "checkWeChatPayStatus: " + weChatPay);
        if (weChatPay != null) {
            return true;
        } else {
            return false;
        }
    }
    public static boolean checkJdPayStatus(Context context) {
        // Same check, for the JD pay type.
        BasePay jdPay = PayType.getPayByType(context, PayType.JD);
        Log.d(TAG, "checkJdPayStatus pay = " + jdPay);
        if (jdPay != null){
            return true;
        }else{
            return false;
        }
    }
}
