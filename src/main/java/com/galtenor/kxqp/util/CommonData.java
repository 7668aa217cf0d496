/*
 * Holds the app's server addresses, endpoint URLs, key strings and VIP codes as static fields,
 * built by string concatenation when the class loads: host fields first, then base URLs that add a
 * scheme, then endpoints that add a path to a base. Each endpoint keeps the string it was built
 * with, so changing a host later does not reach it. requestUrl calls changeSwitchDomain to replace
 * six hosts, rebuilds the bases, and reassigns most endpoints from them. changeSwitchTestUrl and
 * ChangeDebugPayUrl overwrite a few endpoints with fixed test addresses, and a later requestUrl
 * run replaces most of those again, so those switches take effect only if they run after it.
 */
package com.galtenor.kxqp.util;

import android.util.Log;

import com.galtenor.app.ListUtil;

/**
 * Every member is static and most fields are not final, so any code in the process can read or
 * reassign them. Static state exists separately in each process, so a process that never calls
 * requestUrl keeps the addresses built at class load.
 */
public class CommonData {
    /**
     * Log tag for the static block, changeSwitchDomain and requestUrl; the two test switches write
     * no log lines.
     */
    private static final String TAG = "CommonData";
    /**
     * Shares the value 1 with VIP_TYPE_LIFE and RSN, so compare it only with codes from its own
     * group.
     */
    public static final int SUPER_VIP_TYPE = 1;
    //意向促销显示时间
    public static final String DUE_321_TIME = "DUE_321_TIME";

    public static String ServerHost = "user.service.example/";
    public static String ServerHost2 = "main.service.example/";
    /**
     * changeSwitchDomain never touches cdnServerHost, h5ServerHost or multiOpenServerHost, so
     * their bases are built once and requestUrl reuses them unchanged.
     */
    public static String cdnServerHost = "static.service.example/";
    public static String h5ServerHost = "web.service.example/";

    public static String multiOpenServerHost = "www.service.example/";  //多开官网
    /**
     * changeSwitchDomain reassigns this field and the three hosts below it. It gives RD and AD the
     * same host, so after requestUrl their bases are equal.
     */
    public static String USERICON_DUALAID_CN_HOST = "files.service.example/";
    public static String CUSTOMER_MULTIAID_CN_HOST = "support.service.example/";
    public static String RD_MULTIOPEN_CN_HOST = "partner.service.example/";
    public static String AD_MULTIOPEN_CN_HOST = "ads.service.example/";
    public static String AESKey = "AES_KEY_16_CHARS";
    /**
     * Field initializers run top to bottom, so this concatenation sees the ServerHost value
     * declared above. A field can read only fields declared earlier; moving a host below the line
     * that uses it is rejected by the compiler as an illegal forward reference.
     */
    public static String ServerHostUrlSsl = "https://" + ServerHost;

    /**
     * This field is private and deprecated, yet many ServerHost endpoints below are built from it.
     * It holds the same string as ServerHostUrlSsl at load time and again after requestUrl, so
     * endpoints built from either name get the same prefix.
     */
    @Deprecated
    private static String ServerHostUrl = ServerHostUrlSsl;

    public static String ServerHost2UrlSsl = "https://" + ServerHost2;
    /**
     * A public alias with the same string as ServerHost2UrlSsl. Endpoints mix the two names, but
     * both use the https scheme.
     */
    @Deprecated
    public static String ServerHost2Url = ServerHost2UrlSsl;

    public static String cdnServerHostUrlSsl = "https://" + cdnServerHost;
    @Deprecated
    public static String cdnServerHostUrl = cdnServerHostUrlSsl;

    public static String h5ServerHostUrlSsl = "https://" + h5ServerHost;
    /**
     * Feeds QUESTION_SURVEY_FOR_RENEW_ACTION. requestUrl does not rebuild it, but the h5 host
     * never changes, so its value still holds after the switch.
     */
    @Deprecated
    public static String h5ServerHostUrl = h5ServerHostUrlSsl;

    /**
     * This base has no deprecated alias. It serves the agreement, rule and complaint pages, and
     * requestUrl does not change it.
     */
    public static String multiOpenServerHostUrlSsl = "https://" + multiOpenServerHost;  //多开官网

    @Deprecated
    public static String userIconServerHostUrl = "http://" + USERICON_DUALAID_CN_HOST;
    public static String userIconServerHostUrlSsl = "https://" + USERICON_DUALAID_CN_HOST;

    @Deprecated
    public static String customerServerHostUrl = "http://" + CUSTOMER_MULTIAID_CN_HOST;
    public static String customerServerHostUrlSsl = "https://" + CUSTOMER_MULTIAID_CN_HOST;
    /**
     * Base for the four report endpoints. Its alias rdServerHostUrl feeds only
     * SEARCH_ACTIVITY_URL.
     */
    public static String rdServerHostUrlSsl = "https://" + RD_MULTIOPEN_CN_HOST;
    @Deprecated
    public static String rdServerHostUrl = rdServerHostUrlSsl;
    /**
     * Base for ZM_AD_URL. The alias adServerHostUrl holds the same string and feeds URl_GET_IP and
     * ICON_APISERVER_URL.
     */
    public static String adServerHostUrlSsl = "https://" + AD_MULTIOPEN_CN_HOST;
    @Deprecated
    public static String adServerHostUrl = adServerHostUrlSsl;

    public static String registerUrl = ServerHostUrl + "register.php";

    /**
     * ChangeDebugPayUrl also overwrites this field, together with registerUrl, switchDeviceUrl,
     * diffloginUidUrl and VIP_TEST_PRICE_URL.
     */
    public static String loginUrl = ServerHostUrl + "login.php";
    public static String userInfoUrl = ServerHostUrl + "userinfo.php";
    public static String switchDeviceUrl = ServerHostUrl + "difflogin.php";

    public static String diffloginUidUrl = ServerHostUrl + "difflogin_uid.php";

    public static String INDENTIFY_URL = ServerHostUrl + "sendmsgnew.php";

    public static String GETBACKPWD_URL = ServerHostUrl + "modifypwd.php";

    public static String BOUND_PHONE_URL = ServerHostUrl + "bindmobile.php";

    public static String EMAIL_IDENTIFY_URL = ServerHostUrl + "emailCode.php";

    public static String BIND_EMAIL_PHONE_URL = ServerHostUrl + "bindEmailPhone.php";

    public static String MY_TICKET_URL = ServerHostUrl + "commodity_activity_ticket.php";

    /**
     * Built from the Ssl base rather than the private alias, with the same result.
     * changeSwitchTestUrl overwrites it, and requestUrl puts the host-based value back.
     */
    public static String ACTIVITY_ICON_URL = ServerHostUrlSsl + "icon_activitynew.php";

    public static String ACTIVITY_FREE_URL = ServerHostUrl + "activity_free.php";

    /**
     * Sits on the cdn base, so the host switch does not move it even though requestUrl reassigns
     * it.
     */
    public static String CHECK_VERSION_URL = cdnServerHostUrlSsl + "daversionv2/index.html";

    public static String ALIPAY_CONTINUE = ServerHost2Url + "thirdpay/alipay/alimonth.php";

    public static String GDT_SPLASH_SETTING = ServerHost2Url + "background_img.php";

    public static String SHARE_ADD_VIP_URL = ServerHostUrl + "share_add_vip.php";
    //看广告获取vip
    public static String AD_AWARD_URL = ServerHostUrl + "readAdsGetVip.php";

    public static String LIB_SEAL_URL = ServerHost2Url + "lib_seal.php";
    //点点赚
    public static String LAZY_SIGN_URL = ServerHost2Url + "lazysign/signed.php";
    //FLS H5点点赚
    public static String LAZY_SIGN_H5_URL = cdnServerHostUrlSsl + "signH5";

    public static String LAZY_SIGN_MALL_URL = ServerHost2Url + "lazysign/lazyApp.php";

    public static String LAZY_SIGN_TOKEN_URL = ServerHost2Url + "lazysign/lazy.php";

    /**
     * A literal with its own query string. It is not derived from any host field and no method
     * here reassigns it.
     */
    public static String LAZY_SIGN_SIGN_URL = "https://sign.brand-h.example/?signDirect=1";

    public static String YYB_CONFIG_URL = ServerHostUrl + "yyb_allocation.php";

    //报告给服务器厂商推送
    public static String PUSH_ID_REPORT_URL = ServerHostUrl + "manufacturerPushId.php";
    public static String GIUID_REPORT_URL = ServerHostUrl + "getui.php";

    /**
     * ChangeDebugPayUrl points this at a test address. requestUrl reassigns it, so the order of
     * those two calls decides which value remains.
     */
    public static String VIP_TEST_PRICE_URL = ServerHostUrl + "commodity_price.php";

    public static String MAJIA_APP_PRICE_URL = ServerHostUrl + "vestPrice.php";

    public static String HW_GIFT_URL = ServerHostUrl + "personalCenterSwitch.php";

    public static String SEARCH_URL = ServerHost2Url + "search.php";

    public static String APP_SERVICE_PROTOCOL_URL = multiOpenServerHostUrlSsl + "agreement/";

    public static String MISSION_CONFIG_URL = ServerHost2Url + "banner/bubble.php";

    public static String ALI_APP_CONFIG_URL = ServerHostUrl + "aliDist.php";

    public static String OFF_STANDARD_POSITION_URL = ServerHost2UrlSsl + "nostandard.php";

    public static String STRATEGY_URL = cdnServerHostUrlSsl + "landpage/letter/index.html";
    //随机抵用券
    public static String RANDOM_COUPON_URL = ServerHost2Url + "coupon.php";

    public static String GDT_GAME_CENTER_URL = "http://infotrack.gdt.qq.com/game_center";

    //一元购
    public static String ONE_YUAN_GET_VIP_URL = ServerHostUrl + "one_get_vip.php";

    public static String SHARE_REGISTER_URL = ServerHost2Url + "v2/alipayshare.php";

    public static String SHARE_RULE_URL = multiOpenServerHostUrlSsl + "rule/index.html";

    public static String SHARE_URL = ServerHost2UrlSsl + "invit/share.php";

    public static String GET_IMAGE_UPLOAD_INFO_URL = ServerHostUrl + "qitoken.php";

    public static String CUSTOMER_CONSULT = ServerHost2UrlSsl + "customer.php";

    public static String FILE_UPLOAD = ServerHostUrl + "libcatch.php";

    public static String CUSTOMIZED_APK_URL = ServerHostUrl + "apk_put_in.php";

    /**
     * Ends with an open query parameter, so callers append the search text directly. Nothing in
     * this file encodes that text.
     */
    public static String BAIDU_SEARCH_URL = "https://m.baidu.com/from=YOUR_FROM_ID/s?word=";

    public static String NEWBIE_URL = h5ServerHostUrlSsl + "newread/index.html";

    public static String APP_CONFIG_URL = ServerHostUrl + "check_black.php";

    public static String PRIVACY_URL = h5ServerHostUrlSsl + "multi-privacy/";

    /**
     * This fixed literal and the other numbered PRIVACY and APP_SERVICE_PROTOCOL fields sit
     * outside every host field. The host switch and requestUrl leave them unchanged.
     */
    public static String PRIVACY_16_URL = "http://www.brand-a.example/privacy/";
    public static String PRIVACY_17_URL = "https://www.brand-e.example/privacy/";
    public static String PRIVACY_18_URL = "http://brand-f.example/privacy/18";
    public static String PRIVACY_20_URL = "https://www.brand-g.example/privacy/";
    public static String PRIVACY_25_URL = "http://brand-c.example/yyfs/privacy/";

    public static String APP_COMPLAINT_URL = multiOpenServerHostUrlSsl + "App-complaints/index.html";

    /**
     * requestUrl does not reassign this field. It depends only on the h5 host, which never
     * changes, so its value stays correct.
     */
    public static String SDK_DESCRIPTION_URL = h5ServerHostUrlSsl + "multi-privacy/SDK";

    public static String GLOBAL_CONFIG_URL = ServerHostUrl + "multiOpenMain.php";

    public static String CANCELLATION_RUL = ServerHostUrl + "logout.php";

    public static String MULTI_APP_URL = ServerHost2UrlSsl + "boundPkg.php";

    public static String PAY_MULTI_APP_URL = ServerHost2UrlSsl + "engine/boundPrice.php";

    public static String APP_SERVICE_PROTOCOL_16_URL = "http://www.brand-a.example/agreement/";

    public static String APP_SERVICE_PROTOCOL_17_URL = "http://www.brand-b.example/agreement/";

    public static String APP_SERVICE_PROTOCOL_18_URL = "http://www.brand-c.example/agreement/";

    public static String APP_SERVICE_PROTOCOL_20_URL = "http://www.brand-d.example/agreement/";

    public static String APP_SERVICE_PROTOCOL_25_URL = "http://brand-c.example/yyfs/agreement/";

    public static String NO_AD_FREE_TRIAL_URL = ServerHost2Url + "admultitrial.php";
    //麻甲实物渠道
    public static String MAJIA_SUBSTANCE_CHANNEL_URL = ServerHost2UrlSsl + "hot.php";
    //实物渠道
    public static String SUBSTANCE_CHANNEL_URL = ServerHost2UrlSsl + "substance_channel.php";
    //续费问卷地址
    public static String QUESTION_SURVEY_FOR_RENEW_ACTION = h5ServerHostUrl + "questionSurvey";

    public static String NO_AD_UPGRADE_URL = ServerHost2UrlSsl + "adbag.php";

    public static String SLIDESHOW_CONFIG_URL = ServerHostUrlSsl + "userBanner.php";

    public static String VM_FLAG_PULL_URL = ServerHostUrl + "chkAtr.php";

    public static String BAI_TIAO_INSTALLMENT_URL = ServerHost2UrlSsl + "jd/querybt.php";

    /**
     * requestUrl reassigns this field last. changeSwitchTestUrl also overwrites it, so the later
     * of the two calls wins.
     */
    public static String SPLASH_AD_URL = userIconServerHostUrlSsl + "nadList.php";
    //新手vip购买礼包
    public static String NEW_USER_GIFT_URL = ServerHostUrl + "newUserGift.php";
    //折扣vip提示弹框
    public static String VIP_RIGHTS_DIALOG_URL = ServerHostUrlSsl + "discountVipAlert.php";
    //vip免费试用
    public static String FREE_TRIAL_URL = ServerHost2Url + "userTrial.php";
    //广告控制开关
    public static String NAD_CONTROLLER_NEW_URL = ServerHost2Url + "nadcontrollernew.php";
    //获取推荐应用列表
    public static String GET_RECOMMEND_APPS = ServerHostUrlSsl + "getRecomApps.php";
    //获取推荐应用的蓝色文字title
    public static String RECOMMEND_APP_TIPS_URL = ServerHostUrlSsl + "recommendMsg.php";
    //金币策略
    public static String COINS_RULE_URL = ServerHost2Url + "coins/rule.php";
    //签到金币策略
    public static String COINS_SIGN_CONFIG_URL = ServerHost2Url + "coins/signConfig.php";
    //增加用户金币记录
    public static String COINS_ADD_COINS_URL = ServerHost2Url + "coins/addCoins.php";
    //查询用户金币余额
    public static String COINS_BALANCE_URL = ServerHost2Url + "coins/balance.php";
    //获取用户金币流水
    public static String COINS_LOG_URL = ServerHost2Url + "coins/log.php";
    //消耗用户金币记录
    public static String COINS_CONSUME_COINS_URL = ServerHost2Url + "coins/consumeCoins.php";
    //获取金币任务配置
    public static String COINS_TASK_CONFIG_URL = ServerHost2Url + "coins/taskConfig.php";
    //获取金币兑换配置
    public static String COINS_EXCHANGE_CONFIG_URL = ServerHost2Url + "coins/exchangeConfig.php";
    //高赞动图配置文件请求接口
    public static String HIGH_PRAISE_CONFIG_URL = ServerHostUrl + "praise_to_members.php";

    public static String LAUNCHER_VIP_GUIDE_URL = ServerHostUrl + "gear_trial.php";
    //获取push消息
    public static String PUSH_MESS_URL = ServerHost2Url + "pushmess.php";

    /**
     * Ends with "?", so callers append query parameters straight after it, with no "&" before the
     * first one.
     */
    public static String ZM_AD_URL = adServerHostUrlSsl + "terrace_api.php?";
    //获取升级svip的渠道
    public static String UPGRADE_SVIP_URL = ServerHost2UrlSsl + "svip/svipmoney.php";
    //获取升级svip文案
    public static String UPGRADE_SVIP_RULE_URL = ServerHost2UrlSsl + "rule.php";
    //银联订单状态
    public static String UNION_PAY_STATUS_URL = ServerHost2UrlSsl + "unionpay/unistatus.php";

    /**
     * A fixed literal that no method here reassigns, so the host switch does not move it.
     */
    public static String BASE_STATIC_URL = "http://stats.service.example/newuserdata.php";
    //获取特殊机型多开助手渠道应用列表
    public static String START_APP_CONFIG_URL = ServerHost2UrlSsl + "spcapp.php";

    public static String OFFLINE_PKG_URL = ServerHost2Url + "offlinepkg.php";

    public static String BACK_UP_APP_CONFIG_URL = ServerHostUrlSsl + "back_up_pkg_list.php";

    public static String CONFIG_VIP_TRIAL_URL = ServerHostUrl + "popUpTrial.php";

    public static String DA_GEN_USER_URL = ServerHostUrlSsl + "dagenuser.php";

    public static String URL_CFG = ServerHost2UrlSsl + "v5/aliaid.php";
    public static String URL_FOR_SIGN = ServerHost2UrlSsl + "v5/alipay_rsasign.php";
    public static String URL_FOR_SERVER = ServerHost2UrlSsl + "v5/orderinfo.php";
    /**
     * A fixed address that requestUrl does not rebuild, unlike its neighbours built from
     * ServerHost2UrlSsl.
     */
    public static String URL_FOR_CYCLE_PAY = "https://gateway.service.example/alimon/trade.php";
    public static String URL_FOR_MARKETING_PAY = ServerHost2UrlSsl + "v5/marketing.php";

    public static String WX_PAY_URL = ServerHost2UrlSsl + "wepay1/unifiedorder.php";

    /**
     * A static final String set from a literal is a compile-time constant that the compiler copies
     * into calling code. Changing it therefore needs those callers recompiled, and no runtime
     * switch can alter it.
     */
    public static final String MAJIA_16_WX_PAY_URL = "https://pay.brand-a.example/wxmj/unifiedorder.php";
    public static final String MAJIA_17_WX_PAY_URL = "https://pay.brand-b.example/wxmj/unifiedorder.php";
    public static final String MAJIA_18_WX_PAY_URL = "https://pay.brand-c.example/wxmj/unifiedorder.php";
    public static final String MAJIA_20_WX_PAY_URL = "https://pay.brand-d.example/wxmj/unifiedorder.php";

    /**
     * A fixed literal that requestUrl does not reassign. YIN_LIAN_PAY_MAJIA_URL and
     * YIN_LIAN_PAY_20_URL hold identical strings.
     */
    public static String YIN_LIAN_PAY_URL ="https://gateway.service.example/unionpay/unipaycreate.php";

    public static String YIN_LIAN_PAY_MAJIA_URL="https://main.service.example/unionpayvest/unipaycreate.php";

    public static String YIN_LIAN_PAY_20_URL="https://main.service.example/unionpayvest/unipaycreate.php";

    /**
     * Built from the deprecated ad alias, which equals adServerHostUrlSsl, so it uses https.
     */
    public static String URl_GET_IP = adServerHostUrl + "get_ip.php";

    public static String ACTIVATION_URL = rdServerHostUrlSsl + "project/controller/tou/ReportDo.php";
    public static String ACTIVE_URL = rdServerHostUrlSsl + "project/controller/tou/ReportAct.php";
    public static String PAY_URL = rdServerHostUrlSsl + "project/controller/tou/ReportPay.php";
    public static String REGISTER_URL = rdServerHostUrlSsl + "project/controller/tou/ReportReg.php";
    /**
     * requestUrl does not reassign this field. After the switch it keeps the class-load rd host,
     * while the four report endpoints above move to the new one.
     */
    public static String SEARCH_ACTIVITY_URL = rdServerHostUrl + "tou/search/act.php";

    /**
     * These log endpoints are fixed literals. requestUrl assigns them the same strings again, so
     * their values never change.
     */
    public static String ANR_REPORT_URL = "http://logs.service.example/tracelog.php";
    public static String SERVER_URL = "http://logs.service.example/log.php";
    public static String CRASH_LOG_URL = "http://logs.service.example/uploadlog.php";
    public static String CRASH_LOG_URL_VIP = "http://logs.service.example/uploadlogvip.php";
    //双开崩溃日志
    public static String VM_CRASH_LOG = "http://logs.service.example/uploadlog_multiaccount.php";
    public static String VM_CRASH_LOG_VIP = "http://logs.service.example/uploadlogvip_multiaccount.php";

    public static String CHECKVERSIONURL = ServerHost2UrlSsl + "chkversion.php";
    public static String CHECKVERSIONURL_MULTI_PAY = ServerHost2UrlSsl + "engine/chkver.php";
    public static String CHKSDKUPDATE_URL = ServerHostUrlSsl + "chksdkupdate.php";
    /**
     * Holds the same string as PPCONFIG_URL; both are rebuilt identically in requestUrl.
     */
    public static String FILEURL = ServerHost2UrlSsl + "ppConfig.php";

    public static String JD_URL_CFG = ServerHost2UrlSsl + "jd/uniorder.php";

    public static String STATISTICS_URL = ServerHostUrlSsl + "statistics.php";
    public static String MULTI_FLAG_URL = userIconServerHostUrlSsl + "multiflag.php";

    public static String CHECK_PAY_URL = ServerHost2UrlSsl + "alipayregrequest.php";
    public static String UNINSTALL_FEEDBACK_URL = ServerHostUrlSsl + "uninstallfeedback.php";
    public static String USERFEEDBACK_URL = ServerHostUrlSsl + "userfeedback.php";
    public static String BASEURL = ServerHost2UrlSsl + "adstatis.php";
    public static String NEW_OFFLINEAD_URL = ServerHostUrlSsl + "newofflinead.php";
    public static String DYNAMICK_SDK_URL = ServerHost2Url + "dynamicsdk.php";
    public static String DYNAMICK_SDK_RES_URL = ServerHost2Url + "dynamicphoneres.php";

    public static String OPENSTATE_URL = ServerHost2UrlSsl + "openstate.php";

    public static String RECOMMBWLIST_URL = ServerHost2UrlSsl + "recommbwlist.php";
    public static String SHAREADDR_URL = ServerHost2UrlSsl + "shareaddr.php";
    public static String ICON_RED_PACKET_URL = ServerHost2UrlSsl + "icon_red_packet.php";
    public static String FUNCTIONSWITCH_URL = ServerHost2Url + "functionswitch.php";
    public static String SDKSWITCHINFO_URL = ServerHost2Url + "sdkswitchinfo.php";
    public static String BLACKLIST_URL = ServerHost2Url + "blackList.php";
    public static String IPCFG_URL = ServerHost2UrlSsl + "ipcfg.php";
    public static String PPCONFIG_URL = ServerHost2UrlSsl + "ppConfig.php";
    public static String ICON_PULL_TIME_URL = ServerHost2Url + "icon_pull_time.php";
    public static String APPPREBLACK_URL = ServerHost2Url + "apppreblack.php";
    public static String PREVENT_SEAL_URL = ServerHostUrlSsl + "prevent_seal.php";
    public static String BOUNDTIME_URL = ServerHost2UrlSsl + "boundTime.php";
    public static String ICON_APISERVER_URL = adServerHostUrl + "icon_apiserver.php";
    public static String DYZIP_URL = ServerHost2UrlSsl + "dyzip.php";

    public static String URL_STR = ServerHost2UrlSsl + "adventure.php";

    /**
     * Stays false until ChangeDebugPayUrl runs. Nothing in this file sets it back.
     */
    public static boolean DEBUG_PAY_URL = false;
    /**
     * requestUrl does not reassign this field. After the switch it keeps the class-load
     * ServerHost2 value, and the test value from changeSwitchTestUrl survives a later requestUrl.
     */
    public static String FLS_CONFIG_URL = ServerHost2UrlSsl + "lazysign/profit.php";

    public static String PROCESS_LIMIT_CONFIG_URL = "https://dyn.service.example/static_api/1/pkgBroadcastNum.json";

    /**
     * A literal that requestUrl does not rebuild. Once changeSwitchTestUrl replaces it, the test
     * value stays for the rest of the process.
     */
    public static String URL_API_REQ_CHECK = "https://gateway.service.example/apiReqCheck.php";

    /**
     * This field and URL_AUTO_RENEWAL rest on the h5 base and are built only once, at class load.
     */
    public static String URL_MEMBERSHIP = h5ServerHostUrlSsl + "membership";

    public static String URL_AUTO_RENEWAL = h5ServerHostUrlSsl + "autorenewal";


    /**
     * The key strings below are compared by value, and several values differ from their field
     * names; for example, USER_PWD holds "USER_P002". Search other code by the string, not the
     * name.
     */
    public static final String USER_ID = "USER_ID";

    public static final String USER_PWD = "USER_P002";

    /**
     * Not final, unlike USER_ID, so code can reassign it and it is read at run time instead of
     * being copied into callers.
     */
    public static String USER_HEAD_ICON = "USER_HEAD_ICON";

    public static final String USER_INFO = "USERINFO";

    public static final String USER_NAME = "USER_NAME";

    /**
     * USER_VIP and USER_SUPER_VIP are two separate keys, with values that differ only in the last
     * digit.
     */
    public static final String USER_VIP = "USER_V001";
    public static final String USER_SUPER_VIP = "USER_V002";

    public static String USER_STATUS = "USER_S003";

    public static String USER_PHONENUMBER = "USER_PH004";

    public static String USER_EMAIL = "USER_EMAIL";
    public static String USER_SEX = "USER_SEX";
    //序列化数据
    public static final String USER_TEMP_INFO = "USER_TEMP_INFO";

    public static String USER_NICKNAME = "USER_NICKNAME";
    public static String USER_BIRTHDAY = "USER_BIRTHDAY";
    public static String USER_PROVINCE = "USER_PROVINCE";
    public static String USER_CITY = "USER_CITY";
    public static String USER_JOB = "USER_JOB";

    /**
     * MSG_TIME, MSG_CODE and LOCK_PASS end with an underscore, unlike the other keys in this
     * group.
     */
    public static final String MSG_TIME = "MSG_TIME_";

    public static final String MSG_CODE = "MSG_CODE_";

    public static final String LOCK_PASS = "lockPass_";

    //在线状态
    public static final int RSN = 1;
    //弹出vip首界面
    public static final String USER_VIP_FIRST_CLICK = "USER_VIP_FIRST_CLICK";
    // vip状态,是否已提示过添加
    public static final String VIP_CLOSE_TIME = "vip_close_time";
    //vip状态，获取当前vip状态
    public static final String VIP_CURRENT_TIME = "vip_current_time";
    //通知
    public static final String SWITCH_ACCOUNT = "SWITCH_ACCOUNT";
    //是否已过期
    public static final String HASEXPIRATION = "HASEXPIRATION";
    //交叉营销代金券订单号
    public static final String MM_ORDER = "MM_ORDER";
    //离线状态
    public static final String OFFLINE_NOTICE = "OFFLINE_NOTICE";
    //验证码
    public static final String MSG_INDENTIFY_CODE = "MSG_INDENTIFY_CODE";
    /**
     * 用户为永久VIP
     */
    public static final int VIP_TYPE_LIFE = 1;
    /**
     * 用户为一年期VIP
     */
    public static final int VIP_TYPE_YEAR = 2;
    /**
     * 用户为月度VIP
     */
    public static final int VIP_TYPE_MONTH = 3;

    /**
     * 用户VIP过期
     */
    public static final int VIP_TYPE_OVERDUE = 4;
    /**
     * 用户并非VIP
     */
    public static final int VIP_TYPE_NO = 0;

    static {
        // Runs once when the class initializes in each process, after every field initializer
        // above it. Its log line therefore marks the point at which all class-load URLs exist.
        Log.d(TAG, "static initializer: ");
    }

    /**
     * Only reassigns six host fields. No base or endpoint is recomputed here, so calling this
     * alone changes nothing that callers read through URL fields; requestUrl calls it and then
     * does the rebuilding.
     */
    public static void changeSwitchDomain(){
        Log.d(TAG, "changeSwitchDomain: ");

        // After these assignments ServerHost, ServerHost2 and the user-icon and customer hosts
        // share one value, and RD and AD share another. Endpoints from different bases can
        // therefore end up on the same host.
        ServerHost = "gateway.service.example/";
        ServerHost2 = "gateway.service.example/";
        USERICON_DUALAID_CN_HOST = "gateway.service.example/";
        CUSTOMER_MULTIAID_CN_HOST = "gateway.service.example/";
        RD_MULTIOPEN_CN_HOST = "ops.service.example/";
        AD_MULTIOPEN_CN_HOST = "ops.service.example/";

    }

    //切换到测试环境接口
    public static void changeSwitchTestUrl() {
        // Four of these six fields (NAD_CONTROLLER_NEW_URL, SPLASH_AD_URL, ACTIVITY_ICON_URL,
        // SHARE_URL) are reassigned by requestUrl, so a later requestUrl undoes them.
        // FLS_CONFIG_URL and URL_API_REQ_CHECK keep these addresses until something else assigns
        // them.
        NAD_CONTROLLER_NEW_URL="http://10.0.0.95:8028/nadcontrollernew.php";
        SPLASH_AD_URL="http://10.0.0.95:8028/nadList.php";
        ACTIVITY_ICON_URL="http://10.0.0.95:8026/icon_activitynew.php";
        FLS_CONFIG_URL="http://10.0.0.95:8027/lazysign/profit.php";
        URL_API_REQ_CHECK="http://10.0.0.95:8029/multiapi/apiReqCheck.php";
        SHARE_URL="http://10.0.0.95:8027/invit/share.php";
    }


    /**
     * Sets the flag, then points five account and price endpoints at test addresses. requestUrl
     * reassigns all five but leaves the flag true, so after requestUrl the flag and those URLs
     * disagree unless this method runs last.
     */
    public static void ChangeDebugPayUrl() {
        DEBUG_PAY_URL = true;

        loginUrl = "http://test.service.example/rgs/multiapi/login.php";
        registerUrl = "http://test.service.example/rgs/multiapi/register.php";
        diffloginUidUrl = "http://test.service.example/rgs/multiapi/difflogin_uid.php";
        switchDeviceUrl = "http://test.service.example/rgs/multiapi/difflogin.php";
        VIP_TEST_PRICE_URL = "http://test.service.example/rgs/multiapi/commodity_price.php";
    }

    /**
     * Order matters: hosts are switched first, then bases, then endpoints, because each step reads
     * fields set by the one before. The cdn, h5 and multiOpen bases are not rebuilt, since their
     * hosts never change. Running it twice gives the same values, because the hosts are set to
     * fixed strings.
     */
    public static void requestUrl() {
        // Tags the start and end log lines with the result of ListUtil.getProcessName(), since
        // each process runs this separately on its own copy of the fields.
        Log.d(TAG, "requestUrl: start " + ListUtil.getProcessName());

        // Must come first; every base below reads the host fields that this call replaces.
        changeSwitchDomain();

        // The private alias must be rebuilt too, before any endpoint. Many endpoints are built
        // from it, and without this line they would keep the old host.
        ServerHostUrlSsl = "https://" + ServerHost;
        ServerHostUrl = ServerHostUrlSsl;

        ServerHost2UrlSsl = "https://" + ServerHost2;
        ServerHost2Url = ServerHost2UrlSsl;

        userIconServerHostUrl = "http://" + USERICON_DUALAID_CN_HOST;
        userIconServerHostUrlSsl = "https://" + USERICON_DUALAID_CN_HOST;
        customerServerHostUrl = "http://" + CUSTOMER_MULTIAID_CN_HOST;
        customerServerHostUrlSsl = "https://" + CUSTOMER_MULTIAID_CN_HOST;
        rdServerHostUrlSsl = "https://" + RD_MULTIOPEN_CN_HOST;
        rdServerHostUrl = rdServerHostUrlSsl;
        adServerHostUrlSsl = "https://" + AD_MULTIOPEN_CN_HOST;
        adServerHostUrl = adServerHostUrlSsl;

        registerUrl = ServerHostUrl + "register.php";

        loginUrl = ServerHostUrl + "login.php";
        userInfoUrl = ServerHostUrl + "userinfo.php";
        switchDeviceUrl = ServerHostUrl + "difflogin.php";

        diffloginUidUrl = ServerHostUrl + "difflogin_uid.php";

        INDENTIFY_URL = ServerHostUrl + "sendmsgnew.php";

        GETBACKPWD_URL = ServerHostUrl + "modifypwd.php";

        BOUND_PHONE_URL = ServerHostUrl + "bindmobile.php";

        EMAIL_IDENTIFY_URL = ServerHostUrl + "emailCode.php";

        BIND_EMAIL_PHONE_URL = ServerHostUrl + "bindEmailPhone.php";

        MY_TICKET_URL = ServerHostUrl + "commodity_activity_ticket.php";

        // Overwrites any test value from changeSwitchTestUrl.
        ACTIVITY_ICON_URL = ServerHostUrlSsl + "icon_activitynew.php";

        ACTIVITY_FREE_URL = ServerHostUrl + "activity_free.php";

        // The cdn base is not rebuilt, so this produces the same string as at class load.
        CHECK_VERSION_URL = cdnServerHostUrlSsl + "daversionv2/index.html";

        ALIPAY_CONTINUE = ServerHost2Url + "thirdpay/alipay/alimonth.php";

        GDT_SPLASH_SETTING = ServerHost2Url + "background_img.php";

        SHARE_ADD_VIP_URL = ServerHostUrl + "share_add_vip.php";
        AD_AWARD_URL = ServerHostUrl + "readAdsGetVip.php";

        LIB_SEAL_URL = ServerHost2Url + "lib_seal.php";

        LAZY_SIGN_URL = ServerHost2Url + "lazysign/signed.php";
        //签到H5
        LAZY_SIGN_H5_URL = cdnServerHostUrlSsl + "signH5";

        LAZY_SIGN_MALL_URL = ServerHost2Url + "lazysign/lazyApp.php";

        LAZY_SIGN_TOKEN_URL = ServerHost2Url + "lazysign/lazy.php";

        //轮询到应用宝
        YYB_CONFIG_URL = ServerHostUrl + "yyb_allocation.php";

        //报告给服务器厂商推送
        PUSH_ID_REPORT_URL = ServerHostUrl + "manufacturerPushId.php";
        GIUID_REPORT_URL = ServerHostUrl + "getui.php";
        //VIP价格测试接口
        VIP_TEST_PRICE_URL = ServerHostUrl + "commodity_price.php";
        //麻甲价格测试接口
        MAJIA_APP_PRICE_URL = ServerHostUrl + "vestPrice.php";
        //是否展示华为礼包
        HW_GIFT_URL = ServerHostUrl + "personalCenterSwitch.php";

        SEARCH_URL = ServerHost2Url + "search.php";

        // multiOpenServerHostUrlSsl is unchanged, so this and the other pages on that base keep
        // their class-load strings.
        APP_SERVICE_PROTOCOL_URL = multiOpenServerHostUrlSsl + "agreement/";

        MISSION_CONFIG_URL = ServerHost2Url + "banner/bubble.php";

        ALI_APP_CONFIG_URL = ServerHostUrl + "aliDist.php";

        OFF_STANDARD_POSITION_URL = ServerHost2UrlSsl + "nostandard.php";

        STRATEGY_URL = cdnServerHostUrlSsl + "landpage/letter/index.html";

        RANDOM_COUPON_URL = ServerHost2Url + "coupon.php";

        //一元购
        ONE_YUAN_GET_VIP_URL = ServerHostUrl + "one_get_vip.php";

        SHARE_REGISTER_URL = ServerHost2Url + "v2/alipayshare.php";

        SHARE_RULE_URL = multiOpenServerHostUrlSsl + "rule/index.html";

        // Overwrites the test value that changeSwitchTestUrl may have set.
        SHARE_URL = ServerHost2UrlSsl + "invit/share.php";

        //图片上传七牛云服务器返回的凭证url
        GET_IMAGE_UPLOAD_INFO_URL = ServerHostUrl + "qitoken.php";

        //客服欢迎页url
        CUSTOMER_CONSULT = ServerHost2UrlSsl + "customer.php";

        FILE_UPLOAD = ServerHostUrl + "libcatch.php";

        CUSTOMIZED_APK_URL = ServerHostUrl + "apk_put_in.php";

        NEWBIE_URL = h5ServerHostUrlSsl + "newread/index.html";

        APP_CONFIG_URL = ServerHostUrl + "check_black.php";

        PRIVACY_URL = h5ServerHostUrlSsl + "multi-privacy/";

        APP_COMPLAINT_URL = multiOpenServerHostUrlSsl + "App-complaints/index.html";

        GLOBAL_CONFIG_URL = ServerHostUrl + "multiOpenMain.php";

        CANCELLATION_RUL = ServerHostUrl + "logout.php";

        MULTI_APP_URL = ServerHost2UrlSsl + "boundPkg.php";

        PAY_MULTI_APP_URL = ServerHost2UrlSsl + "engine/boundPrice.php";

        //新手vip购买礼包
        NEW_USER_GIFT_URL = ServerHostUrl + "newUserGift.php";

        VIP_RIGHTS_DIALOG_URL = ServerHostUrlSsl + "discountVipAlert.php";

        //vip免费试用
        FREE_TRIAL_URL = ServerHost2Url + "userTrial.php";

        //广告控制开关
        NAD_CONTROLLER_NEW_URL = ServerHost2Url + "nadcontrollernew.php";

        //获取推荐应用列表
        GET_RECOMMEND_APPS = ServerHostUrlSsl + "getRecomApps.php";

        //获取推荐应用的蓝色文字title
        RECOMMEND_APP_TIPS_URL = ServerHostUrlSsl + "recommendMsg.php";
        //无广告vip免费试用
        NO_AD_FREE_TRIAL_URL = ServerHost2Url + "admultitrial.php";
        //麻甲实物渠道
        MAJIA_SUBSTANCE_CHANNEL_URL = ServerHost2UrlSsl + "hot.php";
        //实物渠道
        SUBSTANCE_CHANNEL_URL = ServerHost2UrlSsl + "substance_channel.php";
        //续费问卷地址
        QUESTION_SURVEY_FOR_RENEW_ACTION = h5ServerHostUrl + "questionSurvey";
        //升级无广告版链接
        NO_AD_UPGRADE_URL = ServerHost2UrlSsl + "adbag.php";
        //广告轮播
        SLIDESHOW_CONFIG_URL = ServerHostUrlSsl + "userBanner.php";
        //双开标识拉取
        VM_FLAG_PULL_URL = ServerHostUrl + "chkAtr.php";
        //白条
        BAI_TIAO_INSTALLMENT_URL = ServerHost2UrlSsl + "jd/querybt.php";
        //金币策略
        COINS_RULE_URL = ServerHost2Url + "coins/rule.php";
        //签到金币策略
        COINS_SIGN_CONFIG_URL = ServerHost2Url + "coins/signConfig.php";
        //增加用户金币记录
        COINS_ADD_COINS_URL = ServerHost2Url + "coins/addCoins.php";
        //查询用户金币余额
        COINS_BALANCE_URL = ServerHost2Url + "coins/balance.php";
        //获取用户金币流水
        COINS_LOG_URL = ServerHost2Url + "coins/log.php";
        //消耗用户金币记录
        COINS_CONSUME_COINS_URL = ServerHost2Url + "coins/consumeCoins.php";
        //获取金币任务配置
        COINS_TASK_CONFIG_URL = ServerHost2Url + "coins/taskConfig.php";
        //获取金币兑换配置
        COINS_EXCHANGE_CONFIG_URL = ServerHost2Url + "coins/exchangeConfig.php";
        //高赞动图配置文件请求接口
        HIGH_PRAISE_CONFIG_URL = ServerHostUrl + "praise_to_members.php";
        //渠道推广
        LAUNCHER_VIP_GUIDE_URL = ServerHostUrl + "gear_trial.php";
        //获取push消息
        PUSH_MESS_URL = ServerHost2Url + "pushmess.php";

        // Uses the rebuilt ad base, which now holds the same string as the rd base.
        ZM_AD_URL = adServerHostUrlSsl + "terrace_api.php?";
        //获取特殊机型多开助手渠道应用列表
        START_APP_CONFIG_URL = ServerHost2UrlSsl + "spcapp.php";

        OFFLINE_PKG_URL = ServerHost2Url + "offlinepkg.php";

        BACK_UP_APP_CONFIG_URL = ServerHostUrlSsl + "back_up_pkg_list.php";

        CONFIG_VIP_TRIAL_URL = ServerHostUrl + "popUpTrial.php";

        DA_GEN_USER_URL = ServerHostUrlSsl + "dagenuser.php";

        //VIP支付宝支付
        URL_CFG = ServerHost2UrlSsl + "v5/aliaid.php";
        URL_FOR_SIGN = ServerHost2UrlSsl + "v5/alipay_rsasign.php";
        URL_FOR_SERVER = ServerHost2UrlSsl + "v5/orderinfo.php";
        URL_FOR_MARKETING_PAY = ServerHost2UrlSsl + "v5/marketing.php";

        //微信支付
        WX_PAY_URL = ServerHost2UrlSsl + "wepay1/unifiedorder.php";

        // adServerHostUrl was rebuilt above, so this sees the switched host and not the class-load
        // one.
        URl_GET_IP = adServerHostUrl + "get_ip.php";

        ACTIVATION_URL = rdServerHostUrlSsl + "project/controller/tou/ReportDo.php";
        ACTIVE_URL = rdServerHostUrlSsl + "project/controller/tou/ReportAct.php";
        PAY_URL = rdServerHostUrlSsl + "project/controller/tou/ReportPay.php";
        REGISTER_URL = rdServerHostUrlSsl + "project/controller/tou/ReportReg.php";

        // Assigns the same literals as the field declarations, so these values do not depend on
        // the host switch.
        ANR_REPORT_URL = "http://logs.service.example/tracelog.php";
        SERVER_URL = "http://logs.service.example/log.php";
        CRASH_LOG_URL = "http://logs.service.example/uploadlog.php";
        CRASH_LOG_URL_VIP = "http://logs.service.example/uploadlogvip.php";
        //双开崩溃日志
        VM_CRASH_LOG = "http://logs.service.example/uploadlog_multiaccount.php";
        VM_CRASH_LOG_VIP = "http://logs.service.example/uploadlogvip_multiaccount.php";

        CHECKVERSIONURL = ServerHost2UrlSsl + "chkversion.php";
        CHECKVERSIONURL_MULTI_PAY = ServerHost2UrlSsl + "engine/chkver.php";
        CHKSDKUPDATE_URL = ServerHostUrlSsl + "chksdkupdate.php";
        // Produces the same string as PPCONFIG_URL a few lines below.
        FILEURL = ServerHost2UrlSsl + "ppConfig.php";

        JD_URL_CFG = ServerHost2UrlSsl + "jd/uniorder.php";

        //客户端统计
        STATISTICS_URL = ServerHostUrlSsl + "statistics.php";
        //拉取用户多开标识
        MULTI_FLAG_URL = userIconServerHostUrlSsl + "multiflag.php";
        //支付宝连续包月协议管控
        CHECK_PAY_URL = ServerHost2UrlSsl + "alipayregrequest.php";

        //反馈卸载原因
        UNINSTALL_FEEDBACK_URL = ServerHostUrlSsl + "uninstallfeedback.php";
        //用户反馈
        USERFEEDBACK_URL = ServerHostUrlSsl + "userfeedback.php";
        BASEURL = ServerHost2UrlSsl + "adstatis.php";
        NEW_OFFLINEAD_URL = ServerHostUrlSsl + "newofflinead.php";
        DYNAMICK_SDK_URL = ServerHost2Url + "dynamicsdk.php";
        DYNAMICK_SDK_RES_URL = ServerHost2Url + "dynamicphoneres.php";

        OPENSTATE_URL = ServerHost2UrlSsl + "openstate.php";

        RECOMMBWLIST_URL = ServerHost2UrlSsl + "recommbwlist.php";

        SHAREADDR_URL = ServerHost2UrlSsl + "shareaddr.php";

        ICON_RED_PACKET_URL = ServerHost2UrlSsl + "icon_red_packet.php";

        FUNCTIONSWITCH_URL = ServerHost2Url + "functionswitch.php";
        SDKSWITCHINFO_URL = ServerHost2Url + "sdkswitchinfo.php";
        BLACKLIST_URL = ServerHost2Url + "blackList.php";
        IPCFG_URL = ServerHost2UrlSsl + "ipcfg.php";
        PPCONFIG_URL = ServerHost2UrlSsl + "ppConfig.php";
        ICON_PULL_TIME_URL = ServerHost2Url + "icon_pull_time.php";
        APPPREBLACK_URL = ServerHost2Url + "apppreblack.php";
        PREVENT_SEAL_URL = ServerHostUrlSsl + "prevent_seal.php";
        BOUNDTIME_URL = ServerHost2UrlSsl + "boundTime.php";
        // Relies on adServerHostUrl having been reassigned earlier in this method.
        ICON_APISERVER_URL = adServerHostUrl + "icon_apiserver.php";
        DYZIP_URL = ServerHost2UrlSsl + "dyzip.php";

        URL_STR = ServerHost2UrlSsl + "adventure.php";

        //获取升级svip的渠道
        UPGRADE_SVIP_URL = ServerHost2UrlSsl + "svip/svipmoney.php";
        //获取升级svip文案
        UPGRADE_SVIP_RULE_URL = ServerHost2UrlSsl + "rule.php";
        //银联订单状态
        UNION_PAY_STATUS_URL = ServerHost2UrlSsl + "unionpay/unistatus.php";
        // Built from userIconServerHostUrlSsl, which was rebuilt near the top of this method.
        // Being last, it overwrites any earlier test value.
        SPLASH_AD_URL = userIconServerHostUrlSsl + "nadList.php";
        // Once this line runs, callers reading the rebuilt fields get the switched hosts. Fields
        // this method does not reassign keep whatever they held before.
        Log.d(TAG, "requestUrl: end " + ListUtil.getProcessName());
    }


}
