/*
 * Decides whether a splash ad may be shown for a position and which ad factory should serve it.
 * The constructor reads up to three platform ids for its position from the "adSwitcher"
 * preferences and builds factories in that order. The static isAdTimeOk checks membership, ad
 * eligibility, the parallel strategy and the stored time gaps. getSplashAd then updates a per-key
 * failure count and last-shown stamp, held in "adSwitcher" and "adSwitcherTime", and rotates
 * through the first three factories by that count. It returns null when the failure limit stops
 * the attempt.
 */
package com.galtenor.kxqp.ui.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galtenor.kxqp.avds.AdConfigUtil;
import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.FactoryData;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.splash.bean.ParallelStrategyBean;
import com.galtenor.kxqp.util.Reflecting;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.SplashAppTimeUtil;
import com.galtenor.kxqp.util.SplashShortcutTimeUtil;

import java.util.ArrayList;

@SuppressWarnings("all")
public class AdManager {
    private Context context;

    public static int defaultLimit = 5;
    /**
     * Filled only by initFactories, in configured platform order; getSplashAd picks from its first
     * three entries.
     */
    private ArrayList<AvdsFactory> factories = new ArrayList<>();
    /**
     * After construction this holds the last value returned by initAdFactory; getSplashAd returns
     * it unchanged whenever no list entry is selected.
     */
    AvdsFactory currentFactory;
    /**
     * Key prefixes treat 2 as "icon_" and every other value as "shortcut_".
     */
    int position;
    private final SharedPreferences prefs;
    private String packageName;

    public AdManager(Context context, int position) {
        this.context = context;
        ClassLoader cl = Reflecting.mClassLoader;
        // Only the first AdManager sets the shared static class loader; later ones keep it.
        if (cl == null) {
            Reflecting.mClassLoader = context.getApplicationContext().getClassLoader();
        }
        packageName = context.getPackageName();
        this.position = position;
        prefs = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        initFactories(context);
    }

    private void initFactories(Context context) {
        // When this check fails the list stays empty, so getSplashAd returns the null
        // currentFactory.
        if(!ShareUtil.getInstance().shouldShowInstallDialog(context)){
            return;
        }

        factories.clear();
        //根据用户配置的广告进行排序
        int con = prefs.getInt(InitFactory.getPref("sl", position) + "con", -1);
        int con2 = prefs.getInt(InitFactory.getPref("sl", position) + "con2", -1);
        int con3 = prefs.getInt(InitFactory.getPref("sl", position) + "con3", -1);
        DebugLog.debug("AdManagerOfApp", "initFactories: " + con + ", " + con2 + ", " + con3);
        ArrayList<Integer> usedIds = new ArrayList<>();
        ArrayList<Integer> platOrder = new ArrayList<>();
        // If the second or third id is missing, the fetched order is used with con put in front.
        // Otherwise each id is inserted at index 0 in reverse, so con=5, con2=7, con3=9 gives [5,
        // 7, 9].
        if (con2 == -1 || con3 == -1) {
            ArrayList<Integer> orderAdsFactory = FactoryData.getOrderAdsFactory(false, context, 4);
            // Replaced with an empty list so the insert at index 0 cannot fail on null.
            if (orderAdsFactory == null) {
                orderAdsFactory = new ArrayList<>();
            }
            platOrder = orderAdsFactory;
            platOrder.add(0, con);
        } else {
            platOrder.add(0, con3);
            platOrder.add(0, con2);
            platOrder.add(0, con);
        }
        DebugLog.debug("AdManagerOfApp", "initFactories: integers = " + platOrder);
        // Without a first id no factory is built, even if the fetched order has entries.
        if (con != -1) {
            if (platOrder != null) {
                for (Integer conIndex : platOrder) {
                    usedIds.add(conIndex);
                    // Ids for which no factory is returned are skipped, so later factories move up
                    // a slot; an id listed twice gives two entries.
                    currentFactory = InitFactory.initAdFactory(context, conIndex);
                    if(currentFactory != null){
                        currentFactory.setAd_source(conIndex);
                        factories.add(currentFactory);
                    }
                }
            }
        }
    }

    /**
     * Returns false on the first check for a position, when no stamp exists yet; with isToOld it
     * stamps the current time so later checks measure from it.
     */
    public static boolean isAdTimeOk(int position, String pref, Context context, boolean isToOld) {
        if(!ShareUtil.getInstance().shouldShowInstallDialog(context)){
            return false;
        }

        if (context == null) return false;
        // 会员用户不显示开屏广告
        if(VipManager.isVipWithRefresh(context) || VipManager.isUserSvip(context)
                || VipManager.isVipWithSubscription(context)){
            return false;
        }
        if (!PhoneInfoUser.canShowAd(context)) {
            return false;
        }
        ParallelStrategyBean parallelStrategyBean = AdConfigUtil.getInstance().getParallelStrategyBean(context);
        // Only positions 2 and 3 need a matching splash entry; other positions pass this check.
        if(parallelStrategyBean != null && parallelStrategyBean.isEnable()) {
            switch (position) {
                case 2:
                    if(parallelStrategyBean.getSplash() == null || parallelStrategyBean.getSplash().getApp() == null) {
                        return false;
                    }
                    break;

                case 3:
                    if(parallelStrategyBean.getSplash() == null || parallelStrategyBean.getSplash().getShortX() == null) {
                        return false;
                    }
                    break;
            }
        }

        boolean result = true;
        SharedPreferences switchPref = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
        SharedPreferences timeSwitchPref = context.getSharedPreferences("adSwitcherTime", Context.MODE_PRIVATE);

        //shortcut的间隔时间，直接发过来的是分钟，如果发来的是 30，表示 30 分钟，两次启动间隔时间须大于 30 分钟
        int ti = switchPref.getInt(pref + "time", -1);
        DebugLog.debug("AdManagerOfApp", "pref = " + pref);
        if (TextUtils.equals(pref, InitFactory.KEY_SPLASH_APP_NAME_3)) {
            ti = switchPref.getInt(pref + "codetime", -1);
        }
        int minInterTime = switchPref.getInt(pref + "minInterTime", 0);//分钟
        // -2 marks "never stored", kept apart from -1, which the config itself may send.
        int splashStart = switchPref.getInt(pref + "splashStartMinute", -2);//分钟
        //将旧的全局配置迁移到按位置保存的配置
        int oldMinInterTime = switchPref.getInt("minInterTime", 0);
        // Global values move to this pref's keys and the globals are removed, so only the first
        // pref checked after a change inherits them.
        if (minInterTime == 0 && oldMinInterTime > 0) {
            switchPref.edit().putInt(pref + "minInterTime", oldMinInterTime).remove("minInterTime").apply();
        }
        int oldSplashStart = switchPref.getInt("splashStartMinute", -2);
        if (splashStart == -2 && oldSplashStart != -2) {
            switchPref.edit().putInt(pref + "splashStartMinute", oldSplashStart).remove("splashStartMinute").apply();
        }

        // Re-read because apply() updates the in-memory preferences at once.
        minInterTime = switchPref.getInt(pref + "minInterTime", 0);
        splashStart = switchPref.getInt(pref + "splashStartMinute", -2);
        DebugLog.debug("AdManagerOfApp", "position = " + position + ", minInterTime = " + minInterTime
                + ", splashStartMinute = " + splashStart);
        //上一次开屏的毫秒时间
        long lastTime = switchPref.getLong(pref + "lasttime", 0);
        StringBuilder stringBuilder = new StringBuilder();
        String tmpStr = position == 2 ? "icon_" : "shortcut_";
        stringBuilder.append(tmpStr).append("lasttime");
        long lastTime2 = timeSwitchPref.getLong(stringBuilder.toString(), 0);
        // If only the old key holds a stamp it is copied into the "adSwitcherTime" store;
        // otherwise that store's value wins, even when it is 0.
        if (lastTime2 == 0 && lastTime != 0) {
            timeSwitchPref.edit().putLong(stringBuilder.toString(), lastTime).apply();
        } else {
            lastTime = lastTime2;
        }
        DebugLog.debug("AdManagerOfApp", "ti = " + ti + " , " + pref + "lasttime :" + lastTime);
        long currTime = System.currentTimeMillis();
        long difftime = currTime - lastTime;
        // Taking the absolute value makes a clock set backwards still count as elapsed time.
        difftime = Math.abs(difftime);
        DebugLog.debug("AdManagerOfApp", "lasttime2 = " + lastTime + ", difftime2 = " + (difftime / 1000 / 60)
                +", isInitial = " + isToOld);
        //没有请求过
        if (lastTime == 0) {
            if (isToOld) {//记录时间
                switchPref.edit().putLong(pref + "lasttime", currTime).apply();
                timeSwitchPref.edit().putLong(stringBuilder.toString(), currTime).apply();
            }
            result = false;
        } else if (splashStart == -1 || splashStart == -2) {//没有指定开启时间
            //非开屏代码位、间隔时间不大于 0 或未达到间隔时间
            if ((position != 2 && position != 3) || ti <= 0 || difftime <= ti * 60 * 1000L) {
                result = false;
            }
            // A zero interval means every launch at positions 2 and 3 may show.
            if (ti == 0 && (position == 2 || position == 3)) {
                //间隔 0
                result = true;
            }
        } else {
            //开屏
            if (position == 2) {//应用开屏
                SplashAppTimeUtil.recordStartTime(context, splashStart);
                result = SplashAppTimeUtil.shouldShowSplash(context, ti, lastTime, minInterTime);
            } else {//快捷方式开屏
                SplashShortcutTimeUtil.recordStartTime(context, splashStart);
                DebugLog.debug("AdManagerOfApp", "shortcut time = " + ti + ", lasttime2 = " + lastTime + ", minInterTime = " + minInterTime);
                if (ti != -1) {
                    result = SplashShortcutTimeUtil.shouldShowSplash(context, ti, lastTime, minInterTime);
                } else {
                    result = false;
                }
            }
        }

        if (result) {//开屏逻辑运行到此处，能开屏，让与插屏有间隔时间
            // A minInterTime of 0 never blocks, and an unset main stamp of 0 makes the gap huge,
            // so it passes too.
            long mainSplashLas = timeSwitchPref.getLong("main_splash_lasttime", 0);
            long diffSplash = System.currentTimeMillis() - mainSplashLas;
            diffSplash = Math.abs(diffSplash);
            if (diffSplash < minInterTime * 60 * 1000) {
                result = false;
            }

            DebugLog.debug("AdManagerOfApp", "diffMainTime = " + (diffSplash / 1000 / 60) + "， timeIsOk = " + result + ", miniTime = " + minInterTime);
        }
        DebugLog.e("AdManagerOfApp", "curr-last:" + difftime);
        DebugLog.e("AdManagerOfApp", "\t pref:" + pref + " timeIsOk:" + result);
        DebugLog.debug("AdManagerOfApp", "isSplashTime: timeIsOk = " + result);
        return result;
    }


    /**
     * Uses isToOld=true, so the first call for a position records its start time.
     */
    public static boolean isAdTimeOk(int position, String pref, Context context) {
        return isAdTimeOk(position, pref, context, true);
    }

    public AvdsFactory getSplashAd(String adPref) {
        // A positive stored count overwrites the static InitFactory.failedMaxCount, which affects
        // every later reader of it.
        int count = prefs.getInt("splashRequestCount", 0);
        if(count > 0){
            InitFactory.failedMaxCount = count;
        }
        int failed_count = prefs.getInt(adPref + "failedcount", 0);
        // Strategy 0 counts failures, 1 retries after a time gap, and any other value leaves the
        // stored count untouched.
        int oldFailedStrategy = prefs.getInt("splashOldFailedStrategy", 0);
        DebugLog.e("AdManagerOfApp", "splashOldFailedStrategy>>>" + oldFailedStrategy + ", " + failed_count);
        SharedPreferences timeSwitchPref = context.getSharedPreferences("adSwitcherTime", Context.MODE_PRIVATE);
        if(oldFailedStrategy == 0) {
            //达到次数最大限制
            if (failed_count >= InitFactory.failedMaxCount) {
                prefs.edit().putInt(adPref + "failedcount", 0).putLong(adPref + "lasttime", System.currentTimeMillis()).apply();
                StringBuilder stringBuilder = new StringBuilder();
                String tmpStr = position == 2 ? "icon_" : "shortcut_";
                stringBuilder.append(tmpStr).append("lasttime");
                timeSwitchPref.edit().putLong(stringBuilder.toString(), System.currentTimeMillis()).apply();
                DebugLog.e("AdManagerOfApp", "failed to:" + failed_count);
                return null;
            } else {
                prefs.edit().putInt(adPref + "failedcount", ++failed_count).apply();
            }
        }else if(oldFailedStrategy == 1){
            //新策略。开屏失败后，到达规定时间再尝试
            long lastTime = prefs.getLong(adPref + "lasttime", 0);
            StringBuilder stringBuilder = new StringBuilder();
            String tmpStr = position == 2 ? "icon_" : "shortcut_";
            stringBuilder.append(tmpStr).append("lasttime");
            long lastTime2 = timeSwitchPref.getLong(stringBuilder.toString(), 0);
            long currTime = System.currentTimeMillis();
            // Measured from the "adSwitcherTime" stamp that isAdTimeOk also uses.
            long difftime = currTime - lastTime2;
            //临时读取一下时间间隔的配置
            int ti = prefs.getInt(adPref + "time", -1);
            //达到次数最大限制
            if (failed_count >= InitFactory.failedMaxCount) {
                //时间间隔大于0，失败次数达到指定次数，且到点时间差，就开屏一次，并重置时间差
                if(lastTime2 != 0 && ti > 0 && difftime > (ti*2*(position == 2?1:60)*60*1000L)){
                    prefs.edit().putLong(adPref + "lasttime", System.currentTimeMillis()).apply();
                    timeSwitchPref.edit().putLong(stringBuilder.toString(), System.currentTimeMillis()).apply();
                    //重置失败次数
                    prefs.edit().putInt(adPref + "failedcount",1).apply();
                    failed_count=1;
                }else{
                    // Gap not yet reached: restart the gap from now, clear the count and show
                    // nothing.
                    prefs.edit().putLong(adPref + "lasttime", System.currentTimeMillis()).apply();
                    timeSwitchPref.edit().putLong(stringBuilder.toString(), System.currentTimeMillis()).apply();
                    prefs.edit().putInt(adPref + "failedcount", 0).apply();
                    DebugLog.e("AdManagerOfApp", "failed to:" + failed_count);
                    return null;
                }
            } else {
                //未到时间差时累加失败次数
                if(lastTime2 == 0 || ti <= 0 || difftime <= (ti*2*(position == 2?1:60)*60*1000L)) {
                    DebugLog.e("AdManagerOfApp", "failed to:" + failed_count);
                    prefs.edit().putInt(adPref + "failedcount", ++failed_count).apply();
                }else{
                    //回拨上次时间并将失败次数设置为1
                    timeSwitchPref.edit().putLong(stringBuilder.toString(), System.currentTimeMillis() - (ti*(position == 2?1:60)*60*1000L)).apply();
                    prefs.edit().putInt(adPref + "failedcount",1).apply();
                    failed_count = 1;
                }
            }
        }

        if (factories != null) {
            // Count mod 3 picks the slot: 1 uses index 0, 2 uses index 1, 0 uses index 2. With
            // fewer factories it falls back to index 0, and with none currentFactory is kept.
            int integer = failed_count % 3;
            if (integer == 1) {
                if (factories.size() > 0) {
                    currentFactory = factories.get(0);
                }
            } else if (integer == 2) {
                if (factories.size() > 1) {
                    currentFactory = factories.get(1);
                } else if (factories.size() > 0) {
                    currentFactory = factories.get(0);
                }

            } else if (integer == 0) {
                if (factories.size() > 2) {
                    currentFactory = factories.get(2);
                } else if (factories.size() > 0) {
                    currentFactory = factories.get(0);
                }
            }
        }
        DebugLog.debug("AdManagerOfApp", failed_count + " , " + factories.size() + " , fetSplashAd: splashFactory = " + currentFactory);
        DebugLog.debug("AdManagerOfApp", "fetSplashAd\t failed_count:" + failed_count);
        return currentFactory;
    }
}
