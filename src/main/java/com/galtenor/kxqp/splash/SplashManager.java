/*
 * Turns splash-ad lifecycle actions into statistics events and holds splash state for the whole
 * process. A lazily created singleton keeps an enabled flag and a completion callback that other
 * code sets and reads. recordStatistic reads the platform and ad id from an info map, builds an
 * event through StatisticsManager2 and writes a readable debug line. It then reports the event
 * either immediately or through the normal path.
 */
package com.galtenor.kxqp.splash;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.JsonBuilder;

import java.util.Map;

public class SplashManager {

    /**
     * The null check is repeated inside the class lock so that threads which raced past the first
     * check do not each create an instance.
     */
    private static SplashManager instance;
    private boolean enabled= false;
    /**
     * Only stored and handed back here; nothing in this class invokes it.
     */
    private SplashCallback callback;

    private SplashManager() {
    }

    public static SplashManager getInstance() {
        if (instance == null) {
            synchronized (SplashManager.class) {
                if (instance == null) {
                    instance = new SplashManager();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SplashCallback getCallback() {
        return this.callback;
    }

    public void setCallback(SplashCallback callback) {
        this.callback = callback;
    }

    /**
     * 统计
     *
     * @param context 上下文
     * @param pos     统计动作
     * @param infoMap 广告信息
     * @param type    展示类型枚举
     * @param isImm   是否是立即统计方式
     */
    public void recordStatistic(final Context context, int pos, Map<String, Object> infoMap, int type, boolean isImm) {
        // A null map ends the call with just an error log, so no event is reported.
        if (infoMap == null) {
            Log.e("SplashManager", "handleSplashStatistic: map is null");
            return;
        }
        // adPlat must be present and print as an integer: a missing key becomes the text "null",
        // and parseInt then throws NumberFormatException, which is not caught here. A missing adId
        // is sent as the text "null".
        int adPlat = Integer.parseInt(String.valueOf(infoMap.get("adPlat")));
        String adId = String.valueOf(infoMap.get("adId"));
        String posStr = null;
        // Default event: id 163, with the platform as sub id and the ad id and action code in the
        // JSON extra. It is the one reported unless a show or click case replaces it below.
        StatisticsManager2 statisticsManager2 = StatisticsManager2.getInstance()
                .newEvent().setEventId(163).setSubId(adPlat).setType(type)
                .setExtra(JsonBuilder.getInstance().newObject().put("adId", adId).put("action", pos).build());
        // pos only picks the log label here. Codes outside 1000–1006 leave posStr null, which
        // prints as "null", but the default event is still reported.
        switch (pos){
            case 1000:
                posStr = "请求";
                break;
            case 1001:
                posStr = "请求成功";
                break;
            case 1002:
                posStr = "请求失败";
                break;
            case 1003:
                posStr = "请求超时";
                break;
            case 1004:
                posStr = "展示";
                try {
                    // For a show, a positive tempLetId replaces the whole event with id 171 keyed
                    // by that id, so event 163 is not sent for it. For example, tempLetId "12"
                    // gives an impression with sub id 12. An absent, zero or negative value keeps
                    // event 163, and a non-numeric one is caught and printed, which also keeps
                    // 163.
                    Object adLetIdObj = infoMap.get("tempLetId");
                    if (adLetIdObj != null) {
                        int adLetId = Integer.parseInt(String.valueOf(adLetIdObj));
                        if (adLetId > 0) {
                            statisticsManager2 = StatisticsManager2.getInstance()
                                    .newEvent().setEventId(171).setSubId(adLetId).setType(type).buildImpression();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case 1005:
                posStr = "点击";
                try {
                    // Same replacement as for a show, but built as a click instead of an
                    // impression.
                    Object adLetIdObj = infoMap.get("tempLetId");
                    if (adLetIdObj != null) {
                        int adLetId = Integer.parseInt(String.valueOf(adLetIdObj));
                        if (adLetId > 0) {
                            statisticsManager2 = StatisticsManager2.getInstance()
                                    .newEvent().setEventId(171).setSubId(adLetId).setType(type).buildClick();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case 1006:
                posStr = "曝光";
                break;
            default:
                break;
        }

        String typeStr = "";
        // type went into the event unchanged; here it only selects a log label, and values other
        // than 1, 2 and 3 log an empty label.
        switch (type){
            case 1:
                typeStr = "主界面";
                break;
            case 2:
                typeStr = "应用开屏";
                break;
            case 3:
                typeStr = "快捷方式";
                break;
            default:
        }

        DebugLog.log("SplashManager", "handleSplashStatistic: \t"+adPlat+", \t"+adId+", \t\t"+pos+":"+posStr +
            ", \t\t"+type+":"+typeStr+", \t\t"+(isImm?"实时":"非实时"));

        if (statisticsManager2 != null) {
            // isImm chooses reportNow over report; both receive the application context rather
            // than the context the caller passed.
            if (isImm) {
                statisticsManager2.reportNow(context.getApplicationContext());
            } else {
                statisticsManager2.report(context.getApplicationContext());
            }
        }
    }

    public interface SplashCallback{
        void onComplete();
    }

}
