package com.galtenor.kxqp.pay;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.SpAesUtil;

/**
 * VIP状态管理器
 * <p>
 * 职责：
 * 1. VIP身份查询（普通VIP、超级VIP等）
 * 2. VIP状态管理（保存、更新、缓存）
 * 3. VIP功能检查
 */
public class VipManager {

    /**
     * Cache shared by all callers. A read within 1000 ms of the last check returns the cached
     * value without reading storage.
     */
    private static long lastVipCheckTime = 0;
    private static int cachedVipValue = 0;

    /**
     * 用户是否已登录
     *
     * @param isEnableExpire 与其他检查的参数一致；登录状态没有缓存，不影响结果
     */
    public static boolean isLoggedIn(Context context, boolean isEnableExpire) {
        context = (context != null) ? context : GlobalConfigManager.getContext();
        return SpAesUtil.getInstance().isUserStatus(context);
    }

    /**
     * 是否完整VIP（VIP值为1、2、3），不含免广告VIP(5)、多开VIP(6)和超级VIP(7)
     */
    public static boolean isFullVip(Context context) {
        int vipType = getVipValue(context);
        return vipType == 1 || vipType == 2 || vipType == 3;
    }

    /**
     * 是否超级vip
     */
    public static boolean isSuperVip(Context context) {
        return getVipValue(context) == 7;
    }

    /**
     * 判断是否为VIP用户
     *
     * @param context 上下文
     * @return true表示是VIP
     */
    public static boolean hasVip(Context context) {
        return hasVipAccess(context, false);
    }

    /**
     * 判断是否有VIP访问权限
     *
     * @param context 上下文
     * @param isEnableExpire 为 true 时忽略缓存重新读取VIP值
     * @return true表示有权限，VIP值不大于0或为4时为false
     */
    public static boolean hasVipAccess(Context context, boolean isEnableExpire) {
        // A null context falls back to the global context. A USER_V002 flag of 1 grants access
        // before the VIP value is checked.
        context = (context != null) ? context : GlobalConfigManager.getContext();

        // 额外检查：用户是否为VIP用户
        if (isUserVip(context)) {
            return true;
        }

        // 1. 获取VIP类型
        int vipType = queryVipValue(context, isEnableExpire);

        // 2. 无VIP权限
        if (vipType <= 0 || vipType == 4) {
            return false;
        }

        return true;
    }

    /**
     * 设置VIP状态
     *
     * @param context 上下文
     * @param value VIP状态值
     */
    public static void saveVipStatus(Context context, int value) {
        context = (context != null) ? context : GlobalConfigManager.getContext();
        SpAesUtil.getInstance().saveUserV001(context, value);
        // 重置缓存
        resetVipCache();
        if (value == 4) {
            PrefsHelper.remove(context, "ext_app_info", "pkg");
        }
    }

    /**
     * 获取VIP状态值（1秒内使用缓存）
     *
     * @param context 上下文
     * @return VIP状态值
     */
    public static int getVipValue(Context context) {
        return queryVipValue(context, false);
    }

    /**
     * 获取VIP状态值
     *
     * @param context 上下文
     * @param isEnableExpire 为 true 时忽略缓存
     * @return VIP状态值
     */
    public static int queryVipValue(Context context, boolean isEnableExpire) {
        context = (context != null) ? context : GlobalConfigManager.getContext();

        long currentTime = System.currentTimeMillis();
        // 1秒内使用缓存
        if (!isEnableExpire && Math.abs(currentTime - lastVipCheckTime) < 1000) {
            DebugLog.debug("VipManager", "getVipValue: " + cachedVipValue);
            return cachedVipValue;
        }

        lastVipCheckTime = currentTime;
        cachedVipValue = SpAesUtil.getInstance().getUserV001(context);
        DebugLog.debug("VipManager", "value = " + cachedVipValue);

        // 值不为 4 时，保存为最后一次的VIP type
        if (cachedVipValue != 4) {
            saveLastVipType(context, cachedVipValue);
        }

        return cachedVipValue;
    }

    /**
     * 重置VIP状态缓存
     */
    public static void resetVipCache() {
        lastVipCheckTime = 0;
    }

    /**
     * 判断是否为VIP用户
     *
     * @param context 上下文
     * @return true表示是VIP用户
     */
    public static boolean hasVipLocal(Context context) {
        return checkVipAccess(context, true, false);
    }

    /**
     * 判断VIP值是否为5
     *
     * @param context 上下文
     * @param isEnableExpire 为 true 时免广告试用可用也返回true
     * @return true表示有VIP权限
     */
    public static boolean isSubscriptionVip(Context context, boolean isEnableExpire) {
        context = (context != null) ? context : GlobalConfigManager.getContext();
        if (isEnableExpire && FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
            return true;
        }
        return getVipValue(context) == 5;
    }

    /**
     * 判断是否为VIP用户
     *
     * @param context 上下文
     * @return true表示是VIP用户
     */
    public static boolean checkVip(Context context, boolean isEnableExpire) {
        return checkVipAccess(context, isEnableExpire, true);
    }

    /**
     * 检查VIP权限
     *
     * @param context 上下文
     * @param isEnableExpire 是否先做 PayUtil 的权限检查
     * @param isCheckSuperVip 是否检查超级VIP
     * @return true表示有VIP权限
     */
    public static boolean checkVipAccess(Context context, boolean isEnableExpire, boolean isCheckSuperVip) {
        return checkVipAccessFull(context, isEnableExpire, isCheckSuperVip, true);
    }

    /**
     * 检查VIP权限
     * <p>
     * 业务逻辑：
     * 1. 如果 enableExpire 为 true，先做 PayUtil 的权限检查，通过则返回true
     * 2. VIP类型为1、2、3时返回true，否则再检查会员、本地VIP和超级VIP
     *
     * @param context            上下文
     * @param enableExpire       是否先做 PayUtil 的权限检查
     * @param isCheckSuperVip    是否检查超级VIP
     * @param canPassBackIfVipExpire 传给 PayUtil 检查；为 true 时把为 1 的 vip_status 改为 2
     * @return true表示有VIP权限
     */
    public static boolean checkVipAccessFull(Context context, boolean enableExpire, boolean isCheckSuperVip, boolean canPassBackIfVipExpire) {
        context = (context != null) ? context : GlobalConfigManager.getContext();
        // 1. 先做 PayUtil 的权限检查
        if (enableExpire) {
            // When the PayUtil check fails and pass-back is allowed, a vip_status of 1 becomes 2.
            // This is the value isFirstEnterDueFreePay reads.
            if (PayUtil.checkFreePayFull(context, false, canPassBackIfVipExpire)) {
                return true;
            }

            if (canPassBackIfVipExpire) {
                int lastVipType = PrefsHelper.getInt(context, "v_p_temp", "vip_status", 0);
                if (lastVipType == 1) {
                    // 将 vip_status 设置为 2
                    PrefsHelper.putInt(context, "v_p_temp", "vip_status", 2);
                }
            }
        }

        // 2. 获取VIP类型
        int vipType = getVipValue(context);
        // Only 1, 2 and 3 pass here directly. 6 passes through the membership check, and 7 passes
        // only if super VIP is requested.
        if (vipType == 1 || vipType == 2 || vipType == 3) {
            return true;
        }

        // 检查会员
        if (isVipBySubscription(context)) {
            return true;
        }

        // 走到这里说明getVipValue() 没有拿到 1、2、3
        if (isUserVip(context)) {
            return true;
        }

        // 检查超级VIP（如果需要）
        if (isCheckSuperVip) {
            return isSuperVip(context);
        }

        return false;
    }

    /**
     * 按是否为VIP检查 vip_status：VIP 时为 1、否则为 2 时返回 true
     *
     * @param context 上下文
     */
    public static boolean isFirstEnterDueFreePay(Context context) {
        DebugLog.debug("VipManager", "checkIsFirstEnterInDueFreePay: ");
        int vipStatus = PrefsHelper.getInt(context, "v_p_temp", "vip_status", 0);
        boolean result;
        // This reads vip_status before the VIP check, which may change 1 to 2. So a user who is
        // not VIP and whose status was just changed gets true.
        if (!isVipWithRefresh(context)) {
            result = vipStatus == 2;
        } else {
            result = vipStatus == 1;
        }
        DebugLog.debug("VipManager", "checkIsFirstEnterInDueFreePay: result = " + result);
        return result;
    }

    /**
     * 等同于 checkVip(context, true)
     */
    public static boolean isVipWithRefresh(Context context) {
        return checkVip(context, true);
    }

    /**
     * 等同于 isSubscriptionVip(context, true)
     */
    public static boolean isVipWithSubscription(Context context) {
        return isSubscriptionVip(context, true);
    }

    /**
     * 等同于 isMembershipVip(context, true)
     */
    public static boolean isVipBySubscription(Context context) {
        return isMembershipVip(context, true);
    }

    /**
     * USERINFO 中 USER_V002 为 1 时是VIP用户
     *
     * @param context 上下文对象
     * @return true 表示是VIP用户
     */
    public static boolean isUserVip(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        int value = SpAesUtil.getInstance().getInt2(sharedPreferences, "USER_V002");
        return value == 1;
    }

    /**
     * USERINFO 中 USER_V002 为 4 时是超级VIP用户
     *
     * @param context 上下文对象
     * @return true 表示是超级VIP用户
     */
    public static boolean isUserSvip(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        int value = SpAesUtil.getInstance().getInt2(sharedPreferences, "USER_V002");
        return value == 4;
    }

    /**
     * 判断多重试用是否有效
     *
     * @param context 上下文
     * @return true表示有效
     */
    public static boolean isGlobalVip(Context context) {
        return FreeTrialStatus.getInstance(context).isMultiFreeTrialActive();
    }

    /**
     * 判断是否会员VIP用户（VIP值为6）
     *
     * @param isEnableExpire 为 true 时多重试用有效也返回true
     * @return true表示是VIP用户
     */
    public static boolean isMembershipVip(Context context, boolean isEnableExpire) {
        if (isEnableExpire && FreeTrialStatus.getInstance(context).isMultiFreeTrialActive()) {
            return true;
        }
        return getVipValue(context) == 6;
    }

    /**
     *  获取最后一次的VIP type
     * @param context 上下文
     * @return 最后一次的VIP type，默认值为 0
     */
    public static int getLastVipType(Context context) {
        return PrefsHelper.getInt(context, "v_p_temp", "v_p_last_type", 0);
    }

    /**
     * 保存最后一次的VIP type 到 SP
     * @param context 上下文
     * @param vipType VIP类型
     */
    public static void saveLastVipType(Context context, int vipType) {
        PrefsHelper.putInt(context, "v_p_temp", "v_p_last_type", vipType);
    }

    /**
     *  获取用于展示的vip value，checkVip 不通过且 PayUtil 权限检查通过时返回-1
     * @param context 上下文
     */
    public static int getVipValueForDisplay(Context context) {
        int value = queryVipValue(context, true);
        // The VIP value is refreshed first. Then -1 is returned when checkVip fails but PayUtil
        // still grants access.
        if (!checkVip(context, false)
                && PayUtil.checkFreePay(context, true)) {
            return -1;
        }
        return value;
    }

    /**
     * 判断是否有VIP、PayUtil 权限或会员
     */
    public static boolean hasAnyVip(Context context) {
        return checkVip(context, true)
                || PayUtil.isFreePayAllowed(context)
                || isVipBySubscription(context);
    }
}
