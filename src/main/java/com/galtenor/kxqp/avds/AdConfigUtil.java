/*
 * Pulls ad configuration from two server endpoints and saves it as flat per-slot preference keys
 * for the rest of the app to read. queryAdSwitcherNew first fetches a JSON splash strategy through
 * pullNewSplashConfigFromServer, then fetches XML and walks it with a pull parser, writing into
 * the shared "adSwitcher" preferences under prefixes built by InitFactory.getPref. Both fetches
 * return their results synchronously in the calling thread. The singleton keeps that preferences
 * handle, a busy flag that drops overlapping pulls, and the cached splash strategy.
 * getMapParamsForServer builds the request parameters, including the support-platform JSON and the
 * three-day launch total that recordLaunchCount keeps up to date.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.app.GameUtil;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.UpdateInfoBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.intercept.AdInterceptor;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.splash.bean.ParallelStrategyBean;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.ad.HtcBanner;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.VersionInfo.StringEncoder;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AdConfigUtil {

    private static final int AD_IS_SUPPORT = 1;
    private static final int AD_NOT_SUPPORT = 0;
    /**
     * Same preference key that the parse loop writes for the "otherParams" tag and that
     * checkNeedShowSplashAdClickButton reads back as JSON.
     */
    public static final String OTHER_PARAMS = "otherParams";
    private static final String TAG = "AdConfigUtil";
    /**
     * Busy flag. It is set only after every early return in queryAdSwitcherNew has passed, and
     * cleared at the end of the pull or on the banner-icon early return. While it is true, further
     * calls return without doing anything. It is a plain field, so it only guards calls that see
     * its current value.
     */
    private boolean loadAdConfiging = false;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AdConfigUtil sAdConfigUtil;

    /**
     * Handle to the "adSwitcher" private preferences. checkNeedShowSplashAdClickButton opens the
     * same file by name without going through this singleton.
     */
    private SharedPreferences adSwitchSp;

    /**
     * Parsed splash strategy. setParallelStrategyBean and pullNewSplashConfigFromServer set it,
     * and getParallelStrategyBean rebuilds it from splashConfig whenever that string is non-empty.
     */
    private ParallelStrategyBean mParallelStrategyBean = null;
    /**
     * Raw JSON of the last splash strategy, used to lazily fill the bean. It is loaded from the
     * "splashStrategy" preferences when empty.
     */
    private String splashConfig;


    private AdConfigUtil() {
        // The preferences are opened from GlobalConfigManager's context rather than from a
        // caller's context, so the singleton keeps no caller-supplied context.
        adSwitchSp = GlobalConfigManager.getContext().getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
    }

    /**
     * Lazy singleton with double-checked locking. The second null check inside the lock stops two
     * threads that both passed the first check from each building an instance.
     */
    public static AdConfigUtil getInstance() {
        if (sAdConfigUtil == null) {
            synchronized (AdConfigUtil.class) {
                if (sAdConfigUtil == null) {
                    sAdConfigUtil = new AdConfigUtil();
                }
            }
        }
        return sAdConfigUtil;
    }


    /**
     * Defaults isMainActivity to true. That value is only written to the debug log.
     */
    public void queryAdSwitcherNew(Context context) {
        queryAdSwitcherNew(context, true);
    }

    /**
     * Defaults isBack to false, so the base URL is always used and the upload check is skipped.
     */
    public void queryAdSwitcherNew(Context context, boolean isMainActivity) {
        queryAdSwitcherNew(context, isMainActivity, false);
    }

    public void queryAdSwitcherNew(Context context, boolean isMainActivity, boolean isBack) {
        DebugLog.debug(TAG, "queryAdSwitcherNew: " + isMainActivity + ", loadAdConfiging = "
                + loadAdConfiging + ", inBack = " + isBack);
        // A call made while another pull is in flight returns immediately, and nothing else in
        // this method runs.
        if (!loadAdConfiging) {
            String url = CommonData.NAD_CONTROLLER_NEW_URL;
            if(isBack){
                // Background pulls ask ServerConfigSync whether a pull is due. An empty answer
                // ends the call before the busy flag is set; a non-empty answer replaces the
                // request URL.
                url = ServerConfigSync.checkNeedUpload(context, url);
                if(TextUtils.isEmpty(url)){
                    return ;
                }
            }
            // A user counts as paying if any of the three pay or VIP checks passes. This decides
            // whether the ad tags in the reply are skipped.
            boolean isPayUser = PayUtil.isPaid(context) || VipManager.hasVip(context)
                    || VipManager.isVipWithRefresh(context);
            if (context != null) {
                try {
                    // Starts the service with the package-scoped check_free_pay action. Any
                    // exception, such as the platform refusing a service start, is printed and the
                    // pull carries on.
                    Intent intent = new Intent(context, SmtServService.class);
                    intent.setAction(context.getPackageName() + ".action.check_free_pay");
                    context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The interceptor's return value is used only in this log line, but it is still built
            // and run on every pull.
            DebugLog.debug(TAG, "queryAdSwitcherNew: intercept = "
                    + new AdInterceptor(context).intercept(null));

            DebugLog.debug(TAG, "queryAdSwitcherNew: checkPay = " + isPayUser);

            // For paying users, all saved ad switches are wiped. Only lastDelRedPocketTime is read
            // first and written back when it is positive, so it survives the clear. Both edits go
            // through the same preferences object in this order, so the restore lands after the
            // clear.
            if (isPayUser) {
                long lastTime = adSwitchSp.getLong("lastDelRedPocketTime", 0);
                DebugLog.debug(TAG, "lastDelRedPocketTime = " + lastTime);
                adSwitchSp.edit().clear().apply();
                if (lastTime > 0) {
                    adSwitchSp.edit().putLong("lastDelRedPocketTime", lastTime).apply();
                }
                boolean isOpenAd = ShareUtil.getInstance().isDeleteBaiduAd(context);
                DebugLog.debug(TAG, "queryAdSwitcherNew: openAd = " + isOpenAd);
                // When the ShareUtil check returns true for a paying user, no pull happens at all.
                // The switches have already been cleared at this point.
                if (isOpenAd) {
                    return;
                }
            }


            // Set here, after all early returns, so a call that bails out never leaves the flag
            // stuck at true.
            loadAdConfiging = true;

            // The splash strategy is fetched first and synchronously. Its failures are caught
            // inside that method, so the XML pull below runs whatever the outcome.
            pullNewSplashConfigFromServer(context);

            DebugLog.debug(TAG, "feng:query entered");
            // A fresh parameter map, then fixed capability values the server reads. Every key is
            // sent on each call.
            Map params = getMapParamsForServer(context);

            params.put("ad_type_max", 65);
            params.put("branch", 67);
            params.put("support", "3");
            params.put("mainSplashSupportZero", 1);
            params.put("mainSplashSupportMin", 1);
            params.put("apl", "baidu;wdj");
            params.put("s2s_support_activity", 1);

            try {
                String domain = UrlBuilder.build(url, params);
                DebugLog.debug(TAG, "queryAdSwitcherNew:-----getURL = " + domain);
                // A null reply is turned into an empty string so that the blank check below covers
                // both cases.
                String result = ServerConfigSync.fetchUrl(domain, false, 15000, 15000);
                String xml = "";
                if (result != null) {
                    xml = result;
                }
                // The success time is saved as soon as the fetch returns, before any parsing, and
                // it is keyed by the base URL even when isBack replaced the URL.
                ServerConfigSync.updatePullSuccessTime(context, CommonData.NAD_CONTROLLER_NEW_URL);
                DebugLog.debug(TAG, "qasNew result=" + result);
                DebugLog.debug(TAG, "qasNew xml=" + xml);
                // A blank reply gives a null stream. The platform pull parser rejects a null input
                // in setInput, so such a reply ends in the outer catch with nothing parsed.
                ByteArrayInputStream parameterInput = xml == null || xml.trim().equals(""
                ) ? null
                        : new ByteArrayInputStream(xml.getBytes());


                XmlPullParser xmlpull = Xml.newPullParser();
                xmlpull.setInput(parameterInput, "UTF-8");
                int eventType = xmlpull.getEventType();

                // One entry per "cl" tag. After the loop these are serialized into "cpuTabBean" in
                // the multi-process "adChannelTab" file.
                List<UpdateInfoBean> updateInfoBeanList = new ArrayList<UpdateInfoBean>();
                // Collects per-position con values from the banner and splash helpers. In this
                // method it is only logged after the loop.
                JSONArray adItemArray = new JSONArray();

                // Sum of the "ch" values of "cl" tags whose con is 1. It is saved as
                // bdChannelTypes after the loop.
                int bdChannels = 0;

                // banner count saved before this pull, and banner count of this pull
                int barTotal = 0;
                // Running banner slot counter. Each "bl" tag adds one, and a larger pos raises it
                // further; the result becomes b_total.
                int adConnter = 0;
                // The three counters below work the same way for "sl", splash-app and "cl" tags.
                // Each is reset to 0 when its parent tag ("sp", "ap" or "ch") appears.
                int splash_counter = 0;
                int splash_counter_app = 0;
                int ch_counter = 0;

                // Created on the first "ad" tag and filled with that tag's con/jn/jf attributes.
                // It stays null when no "ad" tag arrives, and is only logged.
                JSONArray adSettingArray = null;
                // Worked out once per pull. When false, AppStateHelper.refreshState runs on every
                // start tag of the reply.
                boolean openAd = ShareUtil.getInstance().shouldShowInstallDialog(context);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            String tagName = xmlpull.getName();
                            if (!openAd) {
                                AppStateHelper.refreshState();
                            }
                            // Paying users skip every tag except adIdSetting, including the "adpl"
                            // check below, so only the ad-id JSON is saved for them.
                            boolean breadk = isPayUser && !"adIdSetting".equals(tagName);
                            if (breadk) {
                                DebugLog.debug(TAG, "queryAdSwitcherNew: breadk = " + tagName);
                            } else {
                                // The "adpl" check is a separate if, not part of the chain below,
                                // and ignores case. It needs all three attributes: dis is saved
                                // under the pn value as key, and ti under pn + "ti". A non-numeric
                                // value throws, is printed, and only that tag is skipped.
                                if (tagName.equalsIgnoreCase("adpl")) {
                                    String pn = xmlpull.getAttributeValue(null, "pn");
                                    String disable = xmlpull.getAttributeValue(null, "dis");
                                    String ti = xmlpull.getAttributeValue(null, "ti");
                                    if (disable != null && pn != null && ti != null) {
                                        try {
                                            int pd = Integer.parseInt(disable);
                                            int tiValue = Integer.parseInt(ti);
                                            adSwitchSp.edit().putInt(pn, pd).apply();
                                            adSwitchSp.edit().putInt(pn + "ti", tiValue).apply();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Records the banner count left by the previous pull, both in
                                // InitFactory.b_total and in barTotal. After the loop, barTotal
                                // drives the removal of slots this pull no longer fills.
                                if (tagName.equals("bar")) {

                                    InitFactory.b_total = adSwitchSp.getInt("b_total", 0);
                                    barTotal = InitFactory.b_total;

                                    DebugLog.error(TAG, "b_total:" + InitFactory.b_total);
                                } else if (tagName.equals("sp")) {

                                    // Clears old splash slots before the "sl" children rewrite
                                    // them. The loop runs while i is within sp_total or within 8,
                                    // so it always covers at least slots 1 to 8. Example: sp_total
                                    // 3 clears 1..8, and sp_total 10 clears 1..10.
                                    InitFactory.sp_total = adSwitchSp.getInt("sp_total", 0);
                                    DebugLog.error(TAG, "sp_total" + InitFactory.sp_total);
                                    for (int i = 1; i <= InitFactory.sp_total || i <= 8; i++) {
                                        String pref = InitFactory.getPref("sl", i);
                                        removeDataByPref(adSwitchSp, pref);
                                    }

                                    splash_counter = 0;
                                    adSwitchSp.edit().putInt("sp_total", 0).apply();
                                } else if (tagName.equals("ap")) {

                                    // Same wipe-and-reset as for "sp", applied to slots built with
                                    // the KEY_SPLASH_APP_NAME prefix and the KEY_SP_APP_TOTAL
                                    // count.
                                    InitFactory.sp_app_total = adSwitchSp.getInt(InitFactory.KEY_SP_APP_TOTAL, 0);
                                    DebugLog.error(TAG, "ap = " + InitFactory.KEY_SP_APP_TOTAL + ", " + InitFactory.sp_app_total);
                                    for (int i = 1; i <= InitFactory.sp_app_total || i <= 8; i++) {
                                        String pref = InitFactory.getPref(InitFactory.KEY_SPLASH_APP_NAME, i);
                                        removeDataByPref(adSwitchSp, pref);
                                    }

                                    splash_counter_app = 0;
                                    adSwitchSp.edit().putInt(InitFactory.KEY_SP_APP_TOTAL, 0).apply();
                                } else if (tagName.equals("ch")) {
                                    // Same wipe-and-reset for the "cl" channel slots and ch_total.
                                    InitFactory.ch_total = adSwitchSp.getInt("ch_total", 0);
                                    DebugLog.error(TAG, "ch_total: " + ch_counter);
                                    DebugLog.error(TAG, "ch_total" + InitFactory.ch_total);
                                    for (int i = 1; i <= InitFactory.ch_total || i <= 8; i++) {
                                        String pref = InitFactory.getPref("cl", i);
                                        removeDataByPref(adSwitchSp, pref);
                                    }
                                    ch_counter = 0;
                                    adSwitchSp.edit().putInt("ch_total", 0).apply();

                                } else if (tagName.equals("bl")) {
                                    // The key prefix is built from the counter before pos can
                                    // raise it. Example: a first "bl" with pos="3" takes prefix
                                    // getPref("bl", 1), then the counter jumps to 3 and b_total
                                    // becomes 3, while the slot stores pos 3.
                                    adConnter++;

                                    int con = 0, con2 = 0, con3 = 0, position = 0;
                                    String pref = InitFactory.getPref(tagName, adConnter);
                                    // Attributes read with parseIntOrNegative fall back to that
                                    // helper's value when missing or non-numeric; flag and scti
                                    // below use explicit defaults of 0 and 5.
                                    position = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "pos"));
                                    if (adConnter < position) {
                                        adConnter = position;
                                    }
                                    // b_total is rewritten on every "bl" tag, so after the loop it
                                    // holds the final counter. The stale-slot cleanup compares
                                    // against that same counter.
                                    adSwitchSp.edit().putInt("b_total", adConnter).apply();
                                    DebugLog.error(TAG, "b_total:" + adConnter + " pref:" + pref);
                                    con = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "con"));
                                    con2 = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "con2"));
                                    con3 = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "con3"));
                                    int subcon = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "subcon"));
                                    int flag = ServerConfigSync.parseIntOrDefault(xmlpull.getAttributeValue(null, "flag"), 0);
                                    int scti = ServerConfigSync.parseIntOrDefault(xmlpull.getAttributeValue(null, "scti"), 5);
                                    String bid = xmlpull.getAttributeValue(null, "bid");
                                    // When GameUtil says the platform is not supported, any of the
                                    // three con values equal to 35 is stored as 33 instead. The
                                    // banner record below gets the remapped values.
                                    if (!GameUtil.isPlat35Supported()) {
                                        if (con == 35) {
                                            con = 33;
                                        }
                                        if (con2 == 35) {
                                            con2 = 33;
                                        }
                                        if (con3 == 35) {
                                            con3 = 33;
                                        }
                                    }
                                    adSwitchSp.edit().putInt(pref + "con", con).apply();
                                    adSwitchSp.edit().putInt(pref + "con2", con2).apply();
                                    adSwitchSp.edit().putInt(pref + "con3", con3).apply();
                                    // The old subcon is removed first, so a tag without a positive
                                    // subcon does not inherit the value from an earlier pull.
                                    adSwitchSp.edit().remove(pref + "subcon").apply();
                                    if (subcon > 0) {
                                        adSwitchSp.edit().putInt(pref + "subcon", subcon).apply();
                                    }
                                    adSwitchSp.edit().putInt(pref + "pos", position).apply();
                                    adSwitchSp.edit().putInt(pref + "flag", flag).apply();
                                    adSwitchSp.edit().putInt(pref + "scti", scti).apply();
                                    if (bid != null) {
                                        adSwitchSp.edit().putString(pref + "bid", bid).apply();
                                    }

                                    // Adds this slot's con values to adItemArray after the
                                    // platform remap.
                                    handleBannerInfo(adItemArray, position, con, con2, con3, subcon);

                                    // For con 3 the tag describes a custom banner. Its icon, link,
                                    // md5 and name are saved, and an HtcBanner is built from them.
                                    // If a non-empty icon URL is given, the banner is either
                                    // broadcast from the cached file or downloaded.
                                    if (con == 3) {
                                        String ic = xmlpull.getAttributeValue(null, "ic");
                                        String custom_url = xmlpull.getAttributeValue(null, "url");
                                        if (ic != null) {
                                            ic = ic.trim();
                                        }
                                        if (custom_url != null) {
                                            custom_url = custom_url.trim();
                                        }
                                        adSwitchSp.edit().putString(pref + "ic", ic).apply();
                                        adSwitchSp.edit().putString(pref + "url", custom_url).apply();
                                        adSwitchSp.edit().putString(pref + "md5",
                                                xmlpull.getAttributeValue(null, "md5")).apply();
                                        adSwitchSp.edit().putString(pref + "name",
                                                xmlpull.getAttributeValue(null, "name")).apply();
                                        HtcBanner banner = new HtcBanner(context);
                                        banner.setIcon(ic);
                                        banner.setUrl(custom_url);
                                        banner.setMd5(xmlpull.getAttributeValue(null, "md5"));
                                        banner.setName(xmlpull.getAttributeValue(null, "name"));
                                        banner.setPos(position);
                                        banner.setAd_source(3);
                                        banner.setAd_flag_upload(flag);
                                        banner.setAd_bid(bid);
                                        if (banner.isNotEmpty(banner.getIcon())) {
                                            String[] banner_name_suffix =
                                                    banner.getIcon().split("\\/");
                                            // String.split drops trailing empty strings, so an
                                            // icon made only of slashes, such as "///", yields
                                            // length 0. split never returns null.
                                            if (banner_name_suffix == null || banner_name_suffix.length == 0) {
                                                Log.e(TAG, "htcbanner ic :" + banner.getIcon());
                                                // This returns from the whole pull, not just this
                                                // tag. The later saves are skipped; the flag is
                                                // cleared first.
                                                loadAdConfiging = false;
                                                return;
                                            }
                                            // The cache file is the banner directory plus the last
                                            // URL segment. Example: ".../img/b1.png" maps to
                                            // banner dir + "b1.png".
                                            String banner_md5_path = HtcBanner.getBannerDir(context) + banner_name_suffix[banner_name_suffix.length - 1];

                                            File file_banner = new File(banner_md5_path);
                                            String real_md5 = GameUtil.getInstance().getFileMd5(banner_md5_path);
                                            // The cached image is reused only when the file exists
                                            // and both its computed MD5 and the server MD5 are
                                            // non-empty and equal. Otherwise the image is
                                            // downloaded, with the MD5 passed along.
                                            if (file_banner.exists() && banner.isNotEmpty(real_md5) && banner.isNotEmpty(banner.getMd5()) &&
                                                    real_md5.equals(banner.getMd5())) {
                                                banner.broadcastBanner();
                                            } else {
                                                banner.downloadImage(banner.getIcon(), banner.getMd5());
                                            }
                                        }
                                    }
                                } else if (tagName.equals("sl")) {
                                    // Only the "sl" tag with pos 1 is saved; splash tags for any
                                    // other position are ignored. Unlike "bl", the key prefix here
                                    // comes from pos rather than from the counter.
                                    boolean b_get = false;
                                    int position = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "pos"));
                                    if (position == 1) {
                                        b_get = true;
                                    }
                                    if (b_get) {
                                        splash_counter++;
                                        String pref = InitFactory.getPref(tagName, position);
                                        if (splash_counter < position) {
                                            splash_counter = position;
                                        }
                                        adSwitchSp.edit().putInt("sp_total", splash_counter).apply();
                                        splashDataHandle(context, adItemArray, xmlpull, adSwitchSp, position, pref);
                                    }
                                } else if (tagName.equals(InitFactory.KEY_SPLASH_APP_NAME)) {
                                    // Splash-app tags are written under the "sl" prefix at their
                                    // own pos, through the same splashDataHandle, so they share
                                    // key space with "sl" slots of the same index. Only the count
                                    // goes to KEY_SP_APP_TOTAL.
                                    splash_counter_app++;
                                    int index = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "pos"));
                                    String pref = InitFactory.getPref("sl", index);
                                    DebugLog.debug(TAG, "name = " + tagName + ", pref = " + pref
                                            + ", pos = " + index + ", sp_app_total = " +
                                            splash_counter_app);
                                    if (splash_counter_app < index) {
                                        splash_counter_app = index;
                                    }
                                    adSwitchSp.edit().putInt(InitFactory.KEY_SP_APP_TOTAL, splash_counter_app).apply();
                                    splashDataHandle(context, adItemArray, xmlpull, adSwitchSp, index, pref);
                                } else if (tagName.equals("cl")) {
                                    // The channel prefix comes from pos, while ch_counter only
                                    // feeds ch_total. Missing ch and flag attributes default to 0;
                                    // the other numbers use the parseIntOrNegative fallback.
                                    int con = 0, position = 0;
                                    ch_counter++;
                                    position = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "pos"));
                                    String pref = InitFactory.getPref(tagName, position);
                                    if (ch_counter < position) {
                                        ch_counter = position;
                                    }
                                    adSwitchSp.edit().putInt("ch_total", ch_counter).apply();
                                    DebugLog.error(TAG, "b_total:" + adConnter + " pref:" + pref);
                                    con = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "con"));
                                    int time = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "time"));
                                    int ch = ServerConfigSync.parseIntOrDefault(xmlpull.getAttributeValue(null,
                                            "ch"), 0);
                                    int flag = ServerConfigSync.parseIntOrDefault(xmlpull.getAttributeValue(null, "flag"), 0);
                                    String bid = xmlpull.getAttributeValue(null, "bid");
                                    adSwitchSp.edit().putInt(pref + "ch", ch).apply();
                                    adSwitchSp.edit().putString(pref + "title",
                                            xmlpull.getAttributeValue(null, "title")).apply();
                                    adSwitchSp.edit().putInt(pref + "con", con).apply();
                                    adSwitchSp.edit().putInt(pref + "pos", position).apply();
                                    adSwitchSp.edit().putInt(pref + "time", time).apply();
                                    adSwitchSp.edit().putInt(pref + "flag", flag).apply();
                                    if (bid != null) {
                                        adSwitchSp.edit().putString(pref + "bid", bid).apply();
                                    }
                                    // Only channels with con 1 add their ch value to the total
                                    // saved as bdChannelTypes.
                                    if (con == 1) {
                                        bdChannels += ch;
                                    }
                                    // The bean re-reads the attributes. Its ch and flag use
                                    // parseIntOrNegative, whereas the saved keys default them to
                                    // 0, so for a missing attribute the two can differ.
                                    UpdateInfoBean updateInfoBean = new UpdateInfoBean();
                                    updateInfoBean.setPos(ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null,
                                            "pos")));
                                    updateInfoBean.setTitle(xmlpull.getAttributeValue(null,
                                            "title"));
                                    updateInfoBean.setCon(ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null,
                                            "con")));
                                    updateInfoBean.setCh(ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null,
                                            "ch")));
                                    updateInfoBean.setTime(ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null,
                                            "time")));
                                    updateInfoBean.setLink(xmlpull.getAttributeValue(null,
                                            "link"));
                                    updateInfoBean.setFlag(ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null,
                                            "flag")));
                                    DebugLog.error(TAG, "pos:" + updateInfoBean.getPos()
                                            + ",title:" + updateInfoBean.getTitle() + ",con:" + updateInfoBean.getCon()
                                            + ",ch:" + updateInfoBean.getCh() + ",time:" + updateInfoBean.getTime()
                                            + ",link:" + updateInfoBean.getLink() + ",flag:" + updateInfoBean.getFlag());
                                    updateInfoBeanList.add(updateInfoBean);
                                } else if (tagName.equals("bdallice")) {
                                    // Saved as a JSON string {"con":..,"pos":..} under the key
                                    // "bdallice".
                                    int con = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "con"));
                                    int pos = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "pos"));
                                    JSONObject object = new JSONObject();
                                    object.put("con", con);
                                    object.put("pos", pos);
                                    adSwitchSp.edit().putString(tagName, object.toString()).apply();
                                    DebugLog.error(TAG, tagName + ":" + object.toString());
                                } else if (tagName.equals("order")) {
                                    //blcon,iccon,slcon
                                    String blcon = xmlpull.getAttributeValue(null, "blcon");
                                    String iccon = xmlpull.getAttributeValue(null, "iccon");
                                    String slcon = xmlpull.getAttributeValue(null, "spcon");
                                    // The "slcon" JSON key takes the value of the "spcon"
                                    // attribute. Absent attributes give null, and JSONObject.put
                                    // with a null value removes the key.
                                    JSONObject object = new JSONObject();
                                    object.put("blcon", blcon);
                                    object.put("iccon", iccon);
                                    object.put("slcon", slcon);
                                    adSwitchSp.edit().putString(tagName, object.toString()).apply();
                                    DebugLog.error(TAG, object.toString());
                                } else if (tagName.equals("ad")) {
                                    if (adSettingArray == null) {
                                        adSettingArray = new JSONArray();
                                    }
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("con", xmlpull.getAttributeValue(null, "con"));
                                    jsonObject.put("jn", xmlpull.getAttributeValue(null, "jn"));
                                    jsonObject.put("jf", xmlpull.getAttributeValue(null, "jf"));
                                    adSettingArray.put(jsonObject);
                                } else if (tagName.equals("baidubanner")) {
                                    // nextText reads the element text and leaves the parser on its
                                    // END_TAG, so the loop's next() continues after this element.
                                    // The int result is widened to long for putLong.
                                    long time = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    DebugLog.error(TAG, "------bdBannerDelayTime>>>" + time);
                                    adSwitchSp.edit().putLong("bdBannerDelayTime", time).apply();
                                } else if (tagName.equals("back")) {
                                    long rePullAdTime = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    DebugLog.error(TAG, "------rePullAdTime>>>" + rePullAdTime);
                                    adSwitchSp.edit().putLong("rePullAdTime", rePullAdTime).apply();
                                } else if (tagName.equals("reqcount")) {
                                    int reqConut = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    adSwitchSp.edit().putInt("splashRequestCount", reqConut).apply();
                                } else if (tagName.equals("stoptime")) {
                                    int outTime = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    adSwitchSp.edit().putInt("splashOutTime", outTime).apply();
                                } else if ("spouttime".equals(tagName)) {
                                    long netConnectTime = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    adSwitchSp.edit().putLong("splashNetConnectTime",
                                            netConnectTime).apply();
                                } else if ("spOldFailedStrategy".equals(tagName)) {
                                    int failedStrategy = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    adSwitchSp.edit().putInt("splashOldFailedStrategy",
                                            failedStrategy).apply();
                                } else if ("maxSubCon".equals(tagName)) {
                                    int maxSubCon = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                    DebugLog.debug(TAG, "maxSubCon = " + maxSubCon);
                                    adSwitchSp.edit().putInt("maxSubCon", maxSubCon).apply();
                                } else if ("useTemplet".equals(tagName)) {
                                    try {
                                        int templetValue = ServerConfigSync.parseIntOrNegative(xmlpull.nextText());
                                        DebugLog.debug(TAG, "templetValue = " + templetValue);
                                        adSwitchSp.edit().putInt("useTemplet", templetValue).apply();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if ("bln".equals(tagName)) {
                                    String value = xmlpull.nextText();
                                    DebugLog.debug(TAG, "queryAdSwitcherNew: bannerNewPolicy = " + value);
                                    adSwitchSp.edit().putString("bannerNewPolicy", value).apply();
                                } else if (TextUtils.equals(tagName, "bsc16022")) {
                                    // The status is written only when it differs from the stored
                                    // value; -1 is the default used for the comparison.
                                    int status = ServerConfigSync.parseIntOrNegative(xmlpull.getAttributeValue(null, "status"));
                                    DebugLog.debug(TAG, "queryAdSwitcherNew: status=" + status);
                                    if (adSwitchSp.getInt("sp_banner_show_status", -1) != status) {
                                        adSwitchSp.edit().putInt("sp_banner_show_status", status).apply();
                                    }
                                } else if (TextUtils.equals(tagName, "otherParams")) {
                                    // Stored as raw text. checkNeedShowSplashAdClickButton later
                                    // parses it as JSON. ShareUtil also receives it, but only when
                                    // its install-dialog check, worked out again here, is false.
                                    String value = xmlpull.nextText();
                                    DebugLog.debug(TAG, "queryAdSwitcherNew: otherParams = " + value);
                                    adSwitchSp.edit().putString("otherParams", value).apply();
                                    if (!ShareUtil.getInstance().shouldShowInstallDialog(context)) {
                                        ShareUtil.getInstance().setServerNewUserDays(context, value);
                                        Log.d(TAG, "queryAdSwitcherNew: checkOldMan");
                                    }
                                } else if (TextUtils.equals(tagName, "adIdSetting")) {
                                    // The only tag that paying users still process. Its text is
                                    // stored as-is by handleAdIdSetting.
                                    handleAdIdSetting(context, xmlpull.nextText());
                                } else if ("lookActivity".equals(tagName)) {
                                    // Per-position reward delays as JSON, split into separate
                                    // preference keys by handleRewardSetting.
                                    handleRewardSetting(context, xmlpull.nextText());
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            break;
                        }
                    }
                    // Advances to the next event. END_TAG and other event types fall through the
                    // switch untouched, and the loop ends at END_DOCUMENT.
                    eventType = xmlpull.next();
                }
                DebugLog.debug(TAG, "onStartCommand: adSetting = " + adItemArray.toString());
                // From Honeycomb on, the multi-process mode is used so that other processes
                // reading "adChannelTab" pick up the new values. Both writes use commit, which
                // writes synchronously before moving on.
                int adTabOldVersions = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
                SharedPreferences adChannel = context.getSharedPreferences("adChannelTab",
                        adTabOldVersions);
                // Written on every completed pull, so a reply with no qualifying channels resets
                // the stored total to 0.
                adChannel.edit().putInt("bdChannelTypes", bdChannels).commit();

                // Each bean becomes {pos,title,con,ch,time,link,flag}, kept in tag order. An empty
                // list stores "[]".
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < updateInfoBeanList.size(); i++) {
                    JSONObject object = new JSONObject();
                    UpdateInfoBean updateInfoBean = updateInfoBeanList.get(i);
                    object.put("pos", updateInfoBean.getPos());
                    object.put("title", updateInfoBean.getTitle());
                    object.put("con", updateInfoBean.getCon());
                    object.put("ch", updateInfoBean.getCh());
                    object.put("time", updateInfoBean.getTime());
                    object.put("link", updateInfoBean.getLink());
                    object.put("flag", updateInfoBean.getFlag());
                    DebugLog.error(TAG, "cpuTab jsonObject>>>" + object.toString());
                    jsonArray.put(object);
                }
                String json = jsonArray.toString();
                DebugLog.error(TAG, "cpuTab jsonArray>>>" + json);
                adChannel.edit().putString("cpuTabBean", json).commit();
                // Reaching this line means parsing succeeded, so the stream is non-null here.
                parameterInput.close();
                if (adSettingArray != null) {
                    DebugLog.error(TAG, adSettingArray.toString());
                }
                // drop banners left over from the previous config
                if (barTotal > 0 && barTotal > adConnter) {
                    // Example: barTotal 6 and adConnter 2 remove slots 3..6. The loop stops at 8
                    // even when barTotal is larger. Only the five keys that removeDataByPref
                    // handles are dropped.
                    for (int i = adConnter + 1; i <= barTotal && i <= 8; i++) {
                        String pref = InitFactory.getPref("bl", i);
                        removeDataByPref(adSwitchSp, pref);
                    }
                }
            } catch (Exception e) {
                // Network, XML and JSON failures all end here. Whatever was saved before the
                // failure stays saved.
                DebugLog.debug(TAG, "queryAppConfig e=" + e);
                e.printStackTrace();
            }
            // Cleared after both the success and the caught-failure paths, so the next call can
            // pull again.
            loadAdConfiging = false;
        }
    }

    /**
     * LinkedHashMap iterates in insertion order, so parameters come out in the order they are put
     * here, followed by whatever the caller adds.
     */
    private Map getMapParamsForServer(Context context) {
        Map params = new LinkedHashMap();
        params.put("sdkver", DualaidApkInfoUser.getOTAVersion(context));//ota版本号
        params.put("vc", DualaidApkInfoUser.getApkVersion(context));    //主程序版本号
        params.put("vn", DualaidApkInfoUser.getApkVersionName(context));    //主程序版本名
        params.put("first_vc", DualaidApkInfoUser.getFirstApkVersion(context));    //主程序首次安装时的版本号
        // Adds the parameters shared with other requests built through ServerConfigSync.
        ServerConfigSync.fillCommonParams(context,params);
        DebugLog.debug(TAG, "getMapParamsForServer chid=" + DualaidApkInfoUser.getApkMainCh(context)
                + "subchid=" + DualaidApkInfoUser.getApkSubCh(context));

        VersionManager versionManager = VersionManager.getInstance();
        // The version manager is initialised before the uid is read. A null uid leaves the key out
        // instead of sending an empty value.
        versionManager.init(context);
        String uid = versionManager.getUidAsync();
        if (uid != null) {
            params.put("uid", uid);
        }
        String imei = PhoneInfoUser.getImei(context);
        // Null identifiers are sent as empty strings, so the keys are always present.
        params.put("imei", imei == null ? "" : imei);//imei
        String imsi = PhoneInfoUser.getImsi(context);
        params.put("imsi", imsi == null ? "" : imsi);//imsi
        String pkg = context.getPackageName();
        params.put("pkg", pkg);//包名
        // The supported-platform JSON from getSupportPlat is passed through StringEncoder before
        // it goes into the query.
        params.put("support_ad_plat", StringEncoder.encode(getSupportPlat(context)));
        params.put("abTestBranch", GlobalConfigManager.getAbTestBranch(context));
        params.put("abTestBranchName", GlobalConfigManager.getAbTestBranchName(context));
        params.put("issl", "1");
        // Computing this count can also rewrite the stored launch history, dropping dates older
        // than three days.
        params.put("last3DaysLaunchCounts", getLast3DaysAppLaunchCount(context));
        params.put("firstTime", GlobalConfigManager.getFirstTime(context));
        params.put("wxLoginSuccess", checkWxHasLoginSuccess(context) ? 1 : 0);
        return params;
    }

    /**
     * If the cached string is empty it is loaded from the "splashStrategy" preferences. When the
     * result is non-empty, the bean is rebuilt with Gson on every call, replacing any bean passed
     * to setParallelStrategyBean. It returns whatever bean is held, which may be null when nothing
     * has been stored or set.
     */
    public ParallelStrategyBean getParallelStrategyBean(Context context) {
        DebugLog.debug(TAG, "start getSplashStrategeyBean: " + splashConfig);
        if (TextUtils.isEmpty(splashConfig)) {
            splashConfig = PrefsHelper.getString(context, "splashStrategy", "config", "");
        }
        DebugLog.debug(TAG, "getSplashStrategeyBean: config = " + splashConfig);

        if (!TextUtils.isEmpty(splashConfig)) {
            mParallelStrategyBean = new Gson().fromJson(splashConfig, ParallelStrategyBean.class);
        }
        DebugLog.debug(TAG, "end getSplashStrategeyBean: " + mParallelStrategyBean);
        return mParallelStrategyBean;
    }

    /**
     * The bean set here lasts only until the next getParallelStrategyBean call, which rebuilds
     * from splashConfig whenever that string is non-empty.
     */
    public void setParallelStrategyBean(ParallelStrategyBean parallelStrategyBean) {
        this.mParallelStrategyBean = parallelStrategyBean;
    }

    /**
     * 拉取一次开屏请求策略
     */
    private void pullNewSplashConfigFromServer(Context context) {
        // The request carries the same base parameters as the XML pull, plus supportS2S=1.
        String url = CommonData.SPLASH_AD_URL;
        Map mapParams = getMapParamsForServer(context);
        mapParams.put("supportS2S", 1);
        String scrollDomain = UrlBuilder.build(url, mapParams);

        String result = ServerConfigSync.fetchUrl(scrollDomain, false, 15000, 15000);
        DebugLog.debug(TAG, "pullNewSplashConfigFromServer:-----getURL = " + scrollDomain
                + ", \n result = " + result);

        // Only the "data" object of the reply is used. It is persisted and cached only when Gson
        // returns a bean, and it is also the source of the interstitial timings below.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject rootObj = new JSONObject(result);
                JSONObject dataObj = rootObj.optJSONObject("data");
                if (dataObj != null) {
                    ParallelStrategyBean parallelStrategyBean =
                            new Gson().fromJson(dataObj.toString(), ParallelStrategyBean.class);
                    DebugLog.debug(TAG, "pullNewSplashConfigFromServer: " + parallelStrategyBean);
                    if (parallelStrategyBean != null) {
                        PrefsHelper.putString(context, "splashStrategy", "config", dataObj.toString());
                        splashConfig = dataObj.toString();
                        this.setParallelStrategyBean(parallelStrategyBean);


                    }

                    // Maps time.insert onto three interstitial slots: slot 1 takes
                    // time/min_time/jump_time, slot 2 the app_* keys, and slot 3 the short_* keys.
                    // optInt gives 0 for a missing key, so absent values are stored as 0.
                    JSONObject timeObj = dataObj.optJSONObject("time");
                    if (timeObj != null) {
                        JSONObject interstitialObj = timeObj.optJSONObject("insert");
                        if (interstitialObj != null) {
                            int codeTime = interstitialObj.optInt("time");
                            int codeMinTime = interstitialObj.optInt("min_time");
                            int codeJumpTime = interstitialObj.optInt("jump_time");
                            int hotTime = interstitialObj.optInt("app_time");
                            int hotMinTime = interstitialObj.optInt("app_min_time");
                            int hotJumpTime = interstitialObj.optInt("app_jump_time");
                            int shortTime = interstitialObj.optInt("short_time");
                            int shortMinTime = interstitialObj.optInt("short_min_time");
                            int shortJumpTime = interstitialObj.optInt("short_jump_time");

                            String keyInterstitial1 = InitFactory.getPref("interstitial", 1);
                            String keyInterstitial2 = InitFactory.getPref("interstitial", 2);
                            String keyInterstitial3 = InitFactory.getPref("interstitial", 3);
                            adSwitchSp.edit().putInt(keyInterstitial1 + "time",
                                    codeTime).apply();
                            adSwitchSp.edit().putInt(keyInterstitial1 + "minInterTime",
                                    codeMinTime).apply();
                            adSwitchSp.edit().putInt(keyInterstitial1 + "interstitial_jump_time",
                                    codeJumpTime).apply();

                            adSwitchSp.edit().putInt(keyInterstitial2 + "time",
                                    hotTime).apply();
                            adSwitchSp.edit().putInt(keyInterstitial2 + "minInterTime",
                                    hotMinTime).apply();
                            adSwitchSp.edit().putInt(keyInterstitial2 + "interstitial_jump_time",
                                    hotJumpTime).apply();

                            adSwitchSp.edit().putInt(keyInterstitial3 + "time",
                                    shortTime).apply();
                            adSwitchSp.edit().putInt(keyInterstitial3 + "minInterTime",
                                    shortMinTime).apply();
                            adSwitchSp.edit().putInt(keyInterstitial3 + "interstitial_jump_time",
                                    shortJumpTime).apply();

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text must be a JSON object keyed by positions "1" to AvdIdManager.POSITION_MAX. Each
     * present value is stored as reward_<i> in "reward_setting"; a missing key or a value of -1 is
     * skipped. Example: {"2":30} stores only reward_2=30. Text that is not JSON is caught, and
     * nothing is stored.
     */
    private void handleRewardSetting(Context context, String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            for (int i = 1; i <= AvdIdManager.POSITION_MAX; i++) {
                int delayTime = jsonObject.optInt("" + i, -1);
                if (delayTime != -1) {
                    PrefsHelper.putInt(context, "reward_setting",
                            "reward_" + i, delayTime);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text returns without writing, so the previous id JSON stays. Otherwise the raw text is
     * committed under idJsonNew in a separate multi-process preferences file, without being
     * parsed.
     */
    private void handleAdIdSetting(Context context, String idJson) {
        DebugLog.debug(TAG, "handleAdIdSetting: " + idJson);
        if (TextUtils.isEmpty(idJson)) {
            return;
        }

        try {
            DebugLog.debug(TAG, "handleAdIdSetting: " + idJson);
            context.getSharedPreferences("baidu", Build.VERSION.SDK_INT < Build.VERSION_CODES
                    .HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putString("idJsonNew", idJson)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the base key and its con, pos, bid and flag keys, each with a synchronous commit.
     * Other per-slot keys, such as con2, con3, scti or time, are left in place.
     */
    private void removeDataByPref(SharedPreferences sp, String pref) {
        sp.edit().remove(pref).commit();
        sp.edit().remove(pref + "con").commit();
        sp.edit().remove(pref + "pos").commit();
        sp.edit().remove(pref + "bid").commit();
        sp.edit().remove(pref + "flag").commit();
    }

    /**
     * Builds one object per banner slot. Example: position 2 gives banner_2_con, banner_2_con2 and
     * banner_2_con3, and banner_2_subCon only when subcon is positive. A JSON error drops just
     * that entry.
     */
    private void handleBannerInfo(JSONArray adItemArray, int position, int con, int con2, int con3,
            int subcon) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("banner_" + position + "_con", con);
            jsonObject.put("banner_" + position + "_con2", con2);
            jsonObject.put("banner_" + position + "_con3", con3);
            if (subcon > 0) {
                jsonObject.put("banner_" + position + "_subCon", subcon);
            }
            adItemArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splash counterpart of handleBannerInfo, with keys such as splash_1_con. The record is built
     * from the con values after splashDataHandle's overrides.
     */
    private void handleSplashInfo(JSONArray jsonArray, int position, int con, int con2, int con3,
            int subCon) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("splash_" + position + "_con", con);
            jsonObject.put("splash_" + position + "_con2", con2);
            jsonObject.put("splash_" + position + "_con3", con3);
            if (subCon > 0) {
                jsonObject.put("splash_" + position + "_subCon", subCon);
            }
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 开屏数据处理
     */
    private void splashDataHandle(Context context, JSONArray adSettingArray,
            XmlPullParser xmlPullParser, SharedPreferences sp, int position, String pref) {
        // Reads the slot attributes and applies two overrides before saving under pref. If a game
        // is installed or being installed, all three con values become 17. If pref is the literal
        // "sl_2" and the user is in either splash group, they become 31; that check runs second,
        // so it wins when both apply.
        DebugLog.debug(TAG, "splashDataHandle pos = " + position + ", pref = " + pref);
        int con = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "con"));
        int con2 = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "con2"));
        int con3 = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "con3"));
        int subcon = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "subcon"));
        int time = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "time"));
        int flag = ServerConfigSync.parseIntOrDefault(xmlPullParser.getAttributeValue(null, "flag"), 0);
        String bid = xmlPullParser.getAttributeValue(null, "bid");
        int minInterTime = ServerConfigSync.parseIntOrDefault(xmlPullParser.getAttributeValue(null, "minInterTime")
                , 0);
        int splashStartMinute = ServerConfigSync.parseIntOrDefault(xmlPullParser.getAttributeValue(null,
                "startTime"), 0);

        boolean installedGame = GameUtil.hasInstalledGame(context);
        boolean isInstallGame = GameUtil.isInstallGame(context);
        if (installedGame || isInstallGame) {
            con = con2 = con3 = 17;
        }
        boolean splashForNormalUser = TextUtils.equals("sl_2", pref)
                && (GlobalConfigManager.isSplashGroupOne(context) || GlobalConfigManager.isSplashGroupTwo(context));
        if (splashForNormalUser) {
            con = con2 = con3 = 31;
        }


        sp.edit().putInt(pref + "con", con).commit();
        sp.edit().putInt(pref + "con2", con2).commit();
        sp.edit().putInt(pref + "con3", con3).commit();
        // Removing subcon before the optional put keeps a stale value from surviving a tag that
        // has no positive subcon.
        sp.edit().remove(pref + "subcon").commit();
        if (subcon > 0) {
            sp.edit().putInt(pref + "subcon", subcon).commit();
        }

        handleSplashInfo(adSettingArray, position, con, con2, con3, subcon);

        sp.edit().putInt(pref + "pos", position).commit();
        // The slot named by KEY_SPLASH_APP_NAME_3 stores codetime and hottime instead of time;
        // every other slot stores only time.
        if (TextUtils.equals(pref, InitFactory.KEY_SPLASH_APP_NAME_3)) {
            int codeTime = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "codetime"));
            int hotTime = ServerConfigSync.parseIntOrNegative(xmlPullParser.getAttributeValue(null, "hottime"));
            DebugLog.debug(TAG, "codeTime = " + codeTime + "，hotTime = " + hotTime);
            sp.edit().putInt(pref + "codetime", codeTime).commit();
            sp.edit().putInt(pref + "hottime", hotTime).commit();
        } else {
            sp.edit().putInt(pref + "time", time).commit();
        }
        sp.edit().putInt(pref + "flag", flag).commit();
        if (bid != null) {
            sp.edit().putString(pref + "bid", bid).commit();
        }
        // The startTime attribute is stored under the key splashStartMinute. Both values default
        // to 0 when missing and go out in a single commit.
        sp.edit().putInt(pref + "minInterTime", minInterTime)
                .putInt(pref + "splashStartMinute", splashStartMinute)
                .commit();
    }

    /**
     * 获取广告平台支持情况
     */
    public String getSupportPlat(Context context) {
        // Builds one {AdPlat, banner, splash, reward} object per platform code, with 1 meaning
        // supported and 0 not. Reward is 1 only for codes 17 and 31, the two built with the
        // four-argument form. Codes 31 and 37–47 are listed only when the "jrttnew" plugin version
        // is at least 20.
        JSONArray jsonArray = new JSONArray();
        boolean isXiaoMi = false;

        putToJsonArray(jsonArray, getAdPlatStatus(1, 1, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(15, 1, 1));

        putToJsonArray(jsonArray, getAdPlatStatus(17, 1, 1, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(18, 1, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(28, 1, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(29, 0, 1));
        int apkVersion = GameUtil.getPluginVersion(context, "jrttnew");
        if (apkVersion >= 20) {
            putToJsonArray(jsonArray, getAdPlatStatus(31, 1, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(37, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(38, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(39, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(40, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(41, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(42, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(43, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(44, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(45, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(46, 1, 1));
            putToJsonArray(jsonArray, getAdPlatStatus(47, 1, 1));
        }
        putToJsonArray(jsonArray, getAdPlatStatus(32, 0, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(33, 1, 0));
        putToJsonArray(jsonArray, getAdPlatStatus(34, 1, 0));
        putToJsonArray(jsonArray, getAdPlatStatus(35, 1, 0));
        putToJsonArray(jsonArray, getAdPlatStatus(36, 1, 0));
        putToJsonArray(jsonArray, getAdPlatStatus(53, 1, 1));

        // Brand or manufacturer must match the literal, ignoring case. On such devices, code 50 is
        // added with splash support only when the named system package's version code is at or
        // above the fixed threshold.
        isXiaoMi = Build.BRAND.equalsIgnoreCase("xiaomi") || Build.MANUFACTURER
                .equalsIgnoreCase("xiaomi");
        if (isXiaoMi) {

            int apkCode = GameUtil.getApkVersionCode(context, "com.miui.systemAdSolution");
            boolean isSplashSupport = apkCode >= 2020010300;
            DebugLog.debug(TAG, "getSupportPlat: apkVersion=" + apkCode + ", isSplashSupport="
                    + (isSplashSupport ? 1 : 0));
            putToJsonArray(jsonArray, getAdPlatStatus(50, 1, isSplashSupport ? 1 : 0));
        }

        putToJsonArray(jsonArray, getAdPlatStatus(52, 1, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(62, 0, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(63, 0, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(61, 0, 1));
        putToJsonArray(jsonArray, getAdPlatStatus(64, 1, 1));
        return jsonArray.toString();
    }

    /**
     * Skips the null that getAdPlatStatus returns when building its object throws.
     */
    private void putToJsonArray(JSONArray jsonArray, JSONObject jsonObject) {
        if (jsonObject != null) {
            jsonArray.put(jsonObject);
        }
    }

    /**
     * Three-argument form with reward support set to 0.
     */
    private JSONObject getAdPlatStatus(int adPlat, int banner, int splash) {
        return getAdPlatStatus(adPlat, banner, splash, 0);
    }

    private JSONObject getAdPlatStatus(int adPlat, int banner, int splash, int reward) {
        try {
            JSONObject json = new JSONObject();
            json.put("AdPlat", adPlat);
            json.put("banner", banner);
            json.put("splash", splash);
            json.put("reward", reward);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns true only when the stored otherParams is a JSON object whose adFloatSwitch reads as
     * "1"; optString turns a numeric 1 into "1". A missing or empty stored value fails to parse as
     * JSON, and the method returns false.
     */
    public static boolean checkNeedShowSplashAdClickButton(Context context) {
        SharedPreferences adSwitcherPrefs = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        String mOtherParams = adSwitcherPrefs.getString("otherParams", "");
        Log.d(TAG, "checkNeedShowSplashAdClickButton: otherParams=" + mOtherParams);
        try {
            JSONObject object = new JSONObject(mOtherParams);
            String adFloatSwitch = object.optString("adFloatSwitch");
            Log.d(TAG, "checkNeedShowSplashAdClickButton: " + adFloatSwitch);
            if (TextUtils.equals(adFloatSwitch, "1")) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 获取用户最近3天的启动次数
     */
    private static int getLast3DaysAppLaunchCount(Context context) {
        //获取今天、昨天、前天的年月日
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The three day keys are made by subtracting 24-hour steps from now and formatting
        // yyyy-MM-dd in the default time zone. It returns the sum of those three days' counts.
        // When the sum is positive, the stored JSON is rewritten to hold only the non-zero days
        // among the three, if that changes it; when the sum is zero, older entries stay. A stored
        // value that is empty or not JSON gives 0.
        long currentTime = System.currentTimeMillis();

        String todayTime = sdf.format(new Date(currentTime));
        //昨日
        String yesterdayTime = sdf.format(new Date(currentTime - 24 * 60 * 60 * 1000L));
        //前日
        String dayBeforeYesTime = sdf.format(new Date(currentTime - 2 * 24 * 60 * 60 * 1000L));
        Log.d(TAG, "getLast3DaysAppLaunchCount: " + todayTime + ", " + yesterdayTime + ", " + dayBeforeYesTime
                + ", " + currentTime);
        String oldCountJsonStr = PrefsHelper.getString(context, "app_info",
                "user_launch_app_count", "");
        try {
            JSONObject oldCountJson = new JSONObject(oldCountJsonStr);
            int todayCount = oldCountJson.optInt(todayTime, 0);
            //昨日
            int yesterdayCount = oldCountJson.optInt(yesterdayTime, 0);
            //前日
            int dayBeforeYesCount = oldCountJson.optInt(dayBeforeYesTime, 0);
            Log.d(TAG, "getLast3DaysAppLaunchCount: " + todayCount + ", " + yesterdayCount + ", "
                    + dayBeforeYesCount);

            JSONObject countJson = new JSONObject();
            //只保留最近3天的记录
            if (todayCount > 0) {
                countJson.put(todayTime, todayCount);
            }
            if (yesterdayCount > 0) {
                countJson.put(yesterdayTime, yesterdayCount);
            }
            if (dayBeforeYesCount > 0) {
                countJson.put(dayBeforeYesTime, dayBeforeYesCount);
            }

            int maxLaunchCount = 0;
            maxLaunchCount += todayCount;
            maxLaunchCount += yesterdayCount;
            maxLaunchCount += dayBeforeYesCount;
            // Example: stored {today:2, five days ago:4} returns 2 and saves {today:2}. Stored
            // {five days ago:4} alone returns 0 and is left unchanged.
            boolean needRefresh = maxLaunchCount > 0 && !TextUtils.equals(
                    oldCountJson.toString(), countJson.toString());
            if (needRefresh) {
                PrefsHelper.putString(context, "app_info",
                        "user_launch_app_count", countJson.toString());
            }
            return maxLaunchCount;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 启动APP，记录用户启动次数
     */
    public static void recordLaunchCount(Context context) {
        //获取今天的年月日
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Adds one to today's entry in the launch-count JSON and saves it back. Counts stop rising
        // at 1000: 999 becomes 1000, and 1000 stays 1000. Old days are not pruned here;
        // getLast3DaysAppLaunchCount trims them.
        long currentTime = System.currentTimeMillis();

        Date date = new Date(currentTime);
        date.getTime();
        String todayTime = sdf.format(date);
        Log.d(TAG, "recordLaunchCount: dateTime = " + todayTime + ", " + currentTime);
        String lastCount = PrefsHelper.getString(context, "app_info",
                "user_launch_app_count", "");
        try {
            JSONObject lastCountJson;
            // An empty stored value starts a fresh object. A non-JSON value throws, is printed,
            // and leaves the stored string untouched.
            if (TextUtils.isEmpty(lastCount)) {
                lastCountJson = new JSONObject();
            } else {
                lastCountJson = new JSONObject(lastCount);
            }
            int launchTime = lastCountJson.optInt(todayTime, 0);
            launchTime = launchTime < 1000 ? launchTime + 1 : launchTime;
            lastCountJson.put(todayTime, launchTime);
            PrefsHelper.putString(context, "app_info",
                    "user_launch_app_count", lastCountJson.toString());
            DebugLog.debug(TAG, "recordLaunchCount: " + lastCountJson);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once the stored counter in "abi_config" is positive; a missing key counts as 0.
     */
    private static boolean checkWxHasLoginSuccess(Context context) {
        int wxLoginEntranceCount = PrefsHelper.getInt(context, "abi_config",
                "wx_login_success_count_0", 0);
        Log.d(TAG, "checkWxHasLoginSuccess: " + wxLoginEntranceCount);
        return wxLoginEntranceCount > 0;
    }

}
