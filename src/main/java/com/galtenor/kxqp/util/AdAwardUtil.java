/*
 * Keeps the reward-video state that the server sends in the "gdt_splash" preferences file, and
 * builds the JSON body for reward events. parseServerInfo reads the raw JSON cached under
 * "server_info" and copies its fields into separate typed keys. The getters read those keys back,
 * with 0 or "" as defaults, and shouldShowAd combines three of them into one decision. getParams
 * does not use the cache; it gathers channel, user, device and local-time fields. The short alias
 * methods at the end each pass straight through to one getter, so both names return the same
 * stored value.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdAwardUtil {
    /**
     * Returns true when no limit is set (max 0), or when a positive limit has not been reached or
     * pending days remain; a negative max returns false. Example: max 5, watched 3 gives true; max
     * 5, watched 5, pending 0 gives false; the same with pending 2 gives true.
     */
    public static boolean shouldShowAd(Context context) {
        int maxVideos = getMaxVideos(context);
        int alreadWatchedTimes = getVideoCounts(context);
        int pendingDays = getPendingDays(context);
        if (maxVideos > 0) {
            if (alreadWatchedTimes == 0 || alreadWatchedTimes < maxVideos || pendingDays > 0) {
                return true;
            }
        }
        if (maxVideos == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the event payload as a JSON string, or returns null if a JSONException occurs while
     * filling it.
     */
    public static String getParams(Context context, String eventCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("chid", DualaidApkInfoUser.getApkMainCh(context));
            params.put("subchid", DualaidApkInfoUser.getApkSubCh(context));
            params.put("uid", VersionManager.getInstance().getUid());
            // getDisplayName(false, 0) gives the zone's short standard-time name. The same string
            // is sent as "gmt" and reused as a zone ID below, and TimeZone.getTimeZone falls back
            // to GMT for an ID it cannot parse.
            String gttString = TimeZone.getDefault().getDisplayName(false, 0);
            params.put("gmt", gttString);
            params.put("aid", DeviceInfo.getAid(context));
            // getUserId returns "0" rather than an empty string when no id is stored, so "rid" is
            // then sent as "0".
            String uid = SpAesUtil.getInstance().getUserId(context);
            if (!TextUtils.isEmpty(uid)) {
                params.put("rid", uid);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone(gttString));
            String date = format.format(new Date());
            Log.d("AdAwardUtil", "getParams: date = " + date);
            params.put("clientTime", date);
            params.put("type", eventCode);
            // support is a fixed flag, written as a JSON number rather than a string.
            params.put("support", 1);
            Log.d("AdAwardUtil", "getParams: " + params.toString());
            return params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when nothing is cached or the JSON cannot be parsed, and true once the fields
     * are written. optString yields "" for an absent key, so an absent numeric or image field
     * leaves its previously stored value in place.
     */
    public static boolean parseServerInfo(Context context) {
        String serverInfo = PrefsHelper.getString(context, "gdt_splash", "server_info", "");
        if (TextUtils.isEmpty(serverInfo)) {
            return false;
        } else {
            Log.d("AdAwardUtil", "parsAdmobJson: serverInfo = " + serverInfo);
            try {
                JSONObject jObject = new JSONObject(serverInfo);
                String watchedVideoCounts = jObject.optString("watchedVideoCounts");
                String MaxVideos = jObject.optString("MaxVideos");
                String MinVideos = jObject.optString("MinVideos");
                String rules = jObject.optString("rules");
                String pendingDays = jObject.optString("pendingDays");
                String hasReceviedVIPDays = jObject.optString("hasReceviedVIPDays");
                String Background_pic = jObject.optString("Background_pic");
                String Max_pic = jObject.optString("Max_pic");
                if (!TextUtils.isEmpty(Background_pic)) {
                    PrefsHelper.putString(context, "gdt_splash", "ad_bg_img_url", Background_pic);
                }
                if (!TextUtils.isEmpty(Max_pic)) {
                    PrefsHelper.putString(context, "gdt_splash", "banner_img_url", Max_pic);
                }
                // Integer.parseInt throws NumberFormatException for non-numeric text. Only
                // JSONException is caught below, so that exception reaches the caller, and any
                // keys written before it stay written.
                if (!TextUtils.isEmpty(watchedVideoCounts)) {
                    PrefsHelper.putInt(context, "gdt_splash", "video_counts", Integer.parseInt(watchedVideoCounts));
                }
                if (!TextUtils.isEmpty(MaxVideos)) {
                    PrefsHelper.putInt(context, "gdt_splash", "max_videos", Integer.parseInt(MaxVideos));
                }
                if (!TextUtils.isEmpty(MinVideos)) {
                    PrefsHelper.putInt(context, "gdt_splash", "min_videos", Integer.parseInt(MinVideos));
                }
                // rules is written even when empty, so a server reply without it clears the
                // previously stored rules.
                PrefsHelper.putString(context, "gdt_splash", "rules", rules);
                if (!TextUtils.isEmpty(pendingDays)) {
                    PrefsHelper.putInt(context, "gdt_splash", "pending_days", Integer.parseInt(pendingDays));
                }
                if (!TextUtils.isEmpty(hasReceviedVIPDays)) {
                    PrefsHelper.putInt(context, "gdt_splash", "receved_vip_days", Integer.parseInt(hasReceviedVIPDays));
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public static String getBannerImgUrl(Context context) {
        return PrefsHelper.getString(context, "gdt_splash", "banner_img_url", "");
    }

    public static String getAdBgImgUrl(Context context) {
        return PrefsHelper.getString(context, "gdt_splash", "ad_bg_img_url", "");
    }

    /**
     * Each getter reads the key that parseServerInfo wrote; 0 or "" means the server never sent
     * the value or sent it as 0 or empty.
     */
    public static int getVideoCounts(Context context) {
        return PrefsHelper.getInt(context, "gdt_splash", "video_counts", 0);
    }

    public static int getMaxVideos(Context context) {
        return PrefsHelper.getInt(context, "gdt_splash", "max_videos", 0);
    }

    public static int getMinVideos(Context context) {
        return PrefsHelper.getInt(context, "gdt_splash", "min_videos", 0);
    }

    public static String getRules(Context context) {
        return PrefsHelper.getString(context, "gdt_splash", "rules", "");
    }

    public static int getReceivedVipDays(Context context) {
        return PrefsHelper.getInt(context, "gdt_splash", "receved_vip_days", 0);
    }

    public static int getPendingDays(Context context) {
        return PrefsHelper.getInt(context, "gdt_splash", "pending_days", 0);
    }

    /**
     * buildParams and the getters below are aliases with no extra logic. Note that
     * getCanGetVipDays returns pending days, and getVipImageUrl returns the banner image URL.
     */
    public static String buildParams(Context context, String eventCode) {
        return getParams(context, eventCode);
    }

    public static int getWatchedCount(Context context) {
        return getVideoCounts(context);
    }

    public static int getMaxWatchCount(Context context) {
        return getMaxVideos(context);
    }

    public static int getMinWatchCount(Context context) {
        return getMinVideos(context);
    }

    public static int getCanGetVipDays(Context context) {
        return getPendingDays(context);
    }

    public static String getVipImageUrl(Context context) {
        return getBannerImgUrl(context);
    }

    public static String getAdBgUrl(Context context) {
        return getAdBgImgUrl(context);
    }
}
