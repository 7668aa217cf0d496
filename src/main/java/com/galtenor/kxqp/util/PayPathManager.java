/*
 * Records which entry point led the user to a purchase and turns that into analytics events. The
 * path and an ad index are kept in the "pay_path_sp_file" preferences store through setPayPath and
 * setPayIndex, so they survive until a reporting method reads them. The doStatistic methods read
 * the path back, map it to a label through getPathDescription, and report builder-based events
 * with the path as sub id. Among the reporting methods, only doStatisticOperation clears the
 * stored path. VIP-rights path types live only in memory on the singleton. reportPassBackParams
 * joins the path with device and config values into a string for the payment layer.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.PayHandleUtil;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

/**
 * 计费点来源路径的工具类.
 */
public class PayPathManager {

    /**
     * Lazily created shared instance, built on the first getInstance call.
     */
    private static PayPathManager instance;
    /**
     * Held in memory only, so it is back to 0 after a process restart. A value of 0 means no
     * VIP-rights conversion is reported. doStatisticForPaySuccessUserStatus resets it to 0 after
     * reporting it once.
     */
    private int vipRightsPathType = 0;     //VIP权益路径类型 ,0 为不需要统计
    /**
     * Reported as the extra id alongside the path type. It is never reset after reporting, so a
     * later setVipRightsPathType call without a sub type reuses the previous sub value.
     */
    private int vipRightsSubPathType = 0;     //VIP权益二级路径类型

    /**
     * Private, so instances come only from getInstance.
     */
    private PayPathManager() {

    }

    /**
     * 设置VIP权益路径类型
     */
    public void setVipRightsPathType(int pathTypeForVipRightsInId){
        // Changes only the primary type; the sub type set earlier is kept.
        this.vipRightsPathType = pathTypeForVipRightsInId;
    }

    /**
     * 设置VIP权益路径类型及二级路径类型
     */
    public void setVipRightsPathTypes(int pathTypeForVipRightsInId , int subPathTypeForVipRightsInId){
        this.vipRightsPathType = pathTypeForVipRightsInId;
        this.vipRightsSubPathType = subPathTypeForVipRightsInId;
    }

    /**
     * The outer null test skips locking once the instance exists. The inner test, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static PayPathManager getInstance() {
        if (instance == null) {
            synchronized (PayPathManager.class) {
                if (instance == null) {
                    instance = new PayPathManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置支付来源路径
     */
    public void setPayPath(Context context, int path) {
        DebugLog.log("PayPathUtil", "setPayPath: " + path);
        // Stored under "PAY_PATH" so later reporting calls can read it after this object's callers
        // are gone. Any previous path is overwritten.
        PrefsHelper.putInt(context, "pay_path_sp_file", "PAY_PATH", path);
    }

    /**
     * 获取支付来源路径
     */
    public int getPayPath(Context context) {
        // Returns 0 when nothing is stored or after clearPayPath. No switch case matches 0, so
        // reports then carry sub id 0 and a null description.
        int payPath = PrefsHelper.getInt(context, "pay_path_sp_file", "PAY_PATH", 0);
        Log.d("PayPathUtil", "getPathId: " + payPath);
        return payPath;
    }

    /**
     * 清除支付路径
     */
    public void clearPayPath(Context context) {
        Log.d("PayPathUtil", "clearPayPath: ");
        // After removal, getPayPath returns its default 0.
        PrefsHelper.remove(context, "pay_path_sp_file", "PAY_PATH");
    }

    /**
     * 存储每个入口的进入的广告Index
     */
    public void setPayIndex(Context context, int index) {
        // Kept under its own key in the same file. It is cleared only by clearPayIndex, which
        // doStatisticOperation calls only for path 2.
        PrefsHelper.putInt(context, "pay_path_sp_file", "pay_index_", index);
    }

    /**
     * 获取每个入口的进入的广告Index
     */
    public int getPayIndex(Context context) {
        // Returns 0 when no index has been stored.
        return PrefsHelper.getInt(context, "pay_path_sp_file", "pay_index_", 0);
    }

    /**
     * 清除广告Index
     */
    public void clearPayIndex(Context context) {
        PrefsHelper.remove(context, "pay_path_sp_file", "pay_index_");
    }

    /**
     * 用户点击确认购买后的统计
     */
    public void doStatisticOperationDefault(Context context) {
        // Fixes clickSurePay to true, so the reported event id is 1.
        doStatisticOperation(context, true);
    }

    /**
     * 支付路径统计（读取支付路径后即清除）
     */
    @Deprecated
    public void doStatisticOperation(Context context, boolean clickSurePay) {
        PayPathManager pathUtil = PayPathManager.getInstance();

        int payPath = pathUtil.getPayPath(context);

        // The path is removed before the switch runs, whichever case follows, so it is consumed
        // once. A second call in the same flow reads 0 and reports nothing.
        clearPayPath(context);

        Log.d("PayPathUtil", "doStatisticOpreation: " + payPath);

        // The event id records the button: true gives 1, false gives 2.
        int clickSurePayOrNot = clickSurePay ? 1 : 2;

        // Paths 1 to 7 report event type 108 and paths 8 to 14 report event type 176, each with
        // its own state setter. Path 15 reports only on a confirmed purchase, and every other
        // value reports nothing. For example, path 9 with clickSurePay false gives type 176, event
        // id 2 and state 2.
        switch (payPath) {
            case 1:
                // Only paths 1 and 2 send the stored ad index as sub id.
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot)
                        .setSubId(getPayIndex(context)).setState4().report(context);
                break;
            case 2:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot)
                        .setSubId(getPayIndex(context)).setState3().report(context);
                // Only path 2 clears the ad index after using it; path 1 leaves it for later
                // calls.
                clearPayIndex(context);
                break;
            case 3:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot).setState1().report(context);
                break;
            case 4:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot).setState2().report(context);
                break;
            case 5:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot).setState5().report(context);
                break;
            case 6:
                Log.d("PayPathUtil", "doStatisticOpreation: banner remove ad");
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot).setState6().report(context);
                break;
            case 7:
                Log.d("PayPathUtil", "doStatisticOpreation: stream remove ad");
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(108).setEventId(clickSurePayOrNot).setState7().report(context);
                break;
            case 8:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState1().report(context);
                break;
            case 9:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState2().report(context);
                break;
            case 10:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState3().report(context);
                break;
            case 11:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState4().report(context);
                break;
            case 12:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState5().report(context);
                break;
            case 13:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState6().report(context);
                break;
            case 14:
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                        .setEventType(176).setEventId(clickSurePayOrNot).setState7().report(context);
                break;
            case 15:
                // Reports only when the purchase was confirmed, using event id 65000 with the
                // fixed sub id 14; false reports nothing.
                if (clickSurePay) {
                    com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                            .setDescription("活动banner点击过来的").setEventId(65000).setSubId(14).setState1().report(context);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 会员信息页面用户点击时的统计
     *
     * @param isClickUserHead 1 或 2
     */
    public void doStatisticForMyTicket(Context context, int isClickUserHead) {
        // The path is read but not cleared, so later reporting calls still see it.
        PayPathManager pathUtil = PayPathManager.getInstance();
        int payPath = pathUtil.getPayPath(context);
        String pathDescription = getPathDescription(context);
        Log.d("PayPathUtil", "doStatisticForMyTicket: " + payPath + ", " + pathDescription + ", isClickUserHead=" + isClickUserHead);
        // Values other than 1 or 2 are logged but report nothing.
        if (isClickUserHead == 1) {
            com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(69000)
                    .setSubId(payPath).setState1().reportEvent(context);
        } else if (isClickUserHead == 2) {
            com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(69000)
                    .setSubId(payPath).setState2().reportEvent(context);
        }
    }

    /**
     * 用户中心点击时的统计
     *
     * @param clickNum 点击次数
     */
    public void doStatisticForUseCenterClick(Context context, int clickNum) {
        PayPathManager pathUtil = PayPathManager.getInstance();
        int payPath = pathUtil.getPayPath(context);
        String pathDescription = getPathDescription(context);
        Log.d("PayPathUtil", "doStatisticForUseCenterClick: " + payPath + ", " + pathDescription + ", " + clickNum);
        // clickNum goes in as the extra id with state 2. doStatisticForPayResult uses the same
        // event id 68000 with state 1.
        com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(68000)
                .setSubId(payPath).setExtraId(clickNum).setState2().reportEvent(context);
    }

    /**
     * 支付结果统计
     */
    public void doStatisticForPayResult(Context context) {
        PayPathManager pathUtil = PayPathManager.getInstance();
        int payPath = pathUtil.getPayPath(context);
        String pathDescription = getPathDescription(context);
        Log.d("PayPathUtil", "doStatisticForPayResult: " + payPath + ", " + pathDescription);
        // Reports state 1 of event 68000, sharing that id with the user-centre click report, which
        // uses state 2.
        com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(68000)
                .setSubId(payPath).setState1().reportEvent(context);
    }

    /**
     * 统计付费成功的用户状态
     */
    public void doStatisticForPaySuccessUserStatus(Context context) {
        PayPathManager pathUtil = PayPathManager.getInstance();
        int payPath = pathUtil.getPayPath(context);
        String pathDescription = getPathDescription(context);
        Log.d("PayPathUtil", "doStatisticForPayResult: " + payPath + ", " + pathDescription + ",pathTypeForVipRightsInAdd="+vipRightsPathType);

        // Status is "2" when queryVipValue returns a positive value and "1" otherwise. It is
        // reported whatever the stored path is.
        com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                .setDescription("支付成功-用户状态").setEventId(99000)
                .setParams(com.galtenor.kxqp.util.JsonBuilder.getInstance().newObject().put("status",
                        (com.galtenor.kxqp.pay.VipManager.queryVipValue(context,true)>0)?"2":"1").build()).reportEvent(context);

        //统计权益按钮点击后的支付成功
        if (vipRightsPathType != 0) {
            // Reported once per set: the path type is reset to 0 below, so a second payment
            // success without a new set skips this event.
            com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder()
                    .setDescription("限时购买按钮支付成功的转化数").setEventId(93000)
                    .setSubId(vipRightsPathType).setExtraId(vipRightsSubPathType).setState1().report(context);
            vipRightsPathType = 0;
        }

        getPayIndex(context);
        // Event 65000 with the path as sub id and state 1. doStatisticOperation uses the same
        // event id for path 15, but with sub id 14.
        com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(65000)
                .setSubId(payPath).setState1().reportEvent(context);
    }

    /**
     * 确认支付时的状态统计
     *
     * @param validOrNot 1 或 2
     */
    public void doStatisticForClickSurePay(Context context, int validOrNot) {
        PayPathManager pathUtil = PayPathManager.getInstance();
        int payPath = pathUtil.getPayPath(context);
        // Queried before branching, but used only when validOrNot is 2.
        int vipValue = com.galtenor.kxqp.pay.VipManager.queryVipValue(context, true);
        String pathDescription = getPathDescription(context);
        Log.d("PayPathUtil", "doStatisticForClickSurePay: " + payPath + ", vipValue = " + vipValue + ", " + pathDescription + ", " + validOrNot);
        // 1 reports state 1. 2 reports state 2 when vipValue is 0 and state 3 otherwise. Other
        // values report nothing. For example, validOrNot 2 with vipValue 5 gives state 3.
        if (validOrNot == 1) {
            com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(66000)
                    .setSubId(payPath).setState1().reportEvent(context);
        } else if (validOrNot == 2) {
            if (vipValue == 0) {
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(66000)
                        .setSubId(payPath).setState2().reportEvent(context);
            } else {
                com.galtenor.kxqp.sdk.StatisticsManager2.getInstance().builder().setDescription(pathDescription).setEventId(66000)
                        .setSubId(payPath).setState3().reportEvent(context);
            }
        }
    }


    /**
     * 获取支付来源路径的字符串描述
     */
    public String getPathDescription(Context context) {
        // Stays null for path 0 or any value outside 1 to 30, and callers pass that null on as the
        // event description.
        String payPathDescription = null;
        PayPathManager pathUtil = PayPathManager.getInstance();
        int payPath = pathUtil.getPayPath(context);
        // Labels are used only as event descriptions; the event type and state choice in
        // doStatisticOperation is a separate mapping on the same path number.
        switch (payPath) {
            case 1:
                payPathDescription = "通知栏";
                break;
            case 2:
                payPathDescription = "消息中心";
                break;
            case 3:
                payPathDescription = "活动位";
                break;
            case 4:
                payPathDescription = "隐私空间";
                break;
            case 5:
                payPathDescription = "主界面人像";
                break;
            case 6:
                payPathDescription = "主界面VIP人像";
                break;
            case 7:
                payPathDescription = "banner去广告";
                break;
            case 8:
                payPathDescription = "信息流去广告";
                break;
            case 9:
                payPathDescription = "主界面顶部钻石";
                break;
            case 10:
                payPathDescription = "过期后弹窗";
                break;
            case 11:
                payPathDescription = "过期前弹窗";
                break;
            case 12:
                payPathDescription = "优惠券到期提醒";
                break;
            case 13:
                payPathDescription = "添加列表界面点击添加多开应用";
                break;
            case 14:
                payPathDescription = "活动banner点击过来的";
                break;
            case 15:
                payPathDescription = "FFH APP跳转过来的";
                break;
            case 16:
                payPathDescription = "过期后点击多开的APP弹窗";
                break;
            case 17:
                payPathDescription = "更多高级设置中关闭双开资讯";
                break;

            case 18:
                payPathDescription = "应用加锁增加至长按app的的功能入口,非vip统计";
                break;
            case 19:
                payPathDescription = "新主界面的隐私空间,非vip";
                break;
            case 20:
                payPathDescription = "BP1添加应用流程优化,展示vip权益弹窗的'限时购买'的展示及点击";
                break;
            case 21:
                payPathDescription = "BM2 视频激励 ActionBar 点击'开通11元会员'";
                break;
            case 22:
                payPathDescription = "BM2 视频激励 ActionBar 点击'开通8.8去广告'";
                break;

            case 23:
                payPathDescription = "BM1BP1合并弹窗(限时购买 免费试用)";
                break;
            case 24:
                payPathDescription = "BM1BP1合并弹窗(限时购买 看视频,送会员)";
                break;
            case 25:
                payPathDescription = "BM1BP1合并弹窗(限时购买)";
                break;
            case 26:
                payPathDescription = "快捷方式启动重复应用";
                break;
            case 27:
                payPathDescription = "试用过期后触发付费弹窗";
                break;
            case 28:
                payPathDescription = "添加应用列表会员权益显示";
                break;
            case 29:
                payPathDescription = "优惠券界面入口";
                break;
            case 30:
                payPathDescription = "齿轮页面限时购买按钮";
                break;
            default:
                break;
        }
        return payPathDescription;
    }

    /**
     * 支付透传参数
     */
    public static void reportPassBackParams(Context context) {
        //支付透传参数
        StringBuffer sbPassBack = new StringBuffer();
        // The decimal path is converted by PayHandleUtil; an empty result is replaced by "0"
        // below.
        String payPath = PayHandleUtil.convertDecimalTo62Hex(String.valueOf(PayPathManager.getInstance().getPayPath(context)));
        // Nine fields are joined with "_" in this order: path, numeric device id converted the
        // same way, config tag with "DEF_" removed, device info, extra info, context info (or "i"
        // when empty), TouTiaoApiUtil parameter, suffix and package name.
        sbPassBack.append(TextUtils.isEmpty(payPath) ? "0" : payPath).append("_").
                append(PayHandleUtil.convertDecimalTo62Hex(String.valueOf(DeviceInfo.getNumericId()))).append("_").
                append(com.galtenor.kxqp.swipe.GlobalConfigManager.getConfigTag(context).replace("DEF_", "")).append("_").
                append(DeviceInfo.getInfo()).append("_").
                append(DeviceInfo.getExtraInfo()).append("_").
                append(TextUtils.isEmpty(DeviceInfo.getContextInfo(context)) ? "i" : DeviceInfo.getContextInfo(context)).append("_").
                append(TouTiaoApiUtil.getParam(context)).append("_").
                append(DeviceInfo.getSuffix()).append("_").
                append(context.getPackageName());
        // The string is handed to PayHandleUtil rather than returned.
        PayHandleUtil.setPassBackParams(sbPassBack.toString());
    }

}
