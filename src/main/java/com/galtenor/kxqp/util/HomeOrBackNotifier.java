package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ShortCutActivity;
import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.statistics.StatisticUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules and posts the one-shot notification shown after the user returns to the home screen.
 * All state lives in the "HomeOrBackNotificationOpertor" prefs file, so it survives process
 * restarts.
 */
public class HomeOrBackNotifier {

    public static String NOTIFICATION_SERVICE = "notification";

    /**
     * 获取显示Launcher通知的action
     * @param pkgName 包名
     * @return Action
     */
    public static String getShowLauncherAction(String pkgName) {
        return pkgName + ".action_show_lancher_notification";
    }

    /**
     * 展示退回桌面后的通知
     * @param context 上下文
     */
    public static void showLauncherNotification(Context context) {
        // The sent flag defaults to true, so nothing is scheduled until something has explicitly
        // cleared it with setNotificationSent(context, false).
        boolean lastState = isNotificationSent(context);
        Log.d("HomeOrBackNotificationO", "showLancherNotification: " + lastState);
        if (!lastState && isBackHome(context)) {
            GaltenorAppInfo info;
            String lauName = getLauncherInfo(context);
            info = parseAppInfo(context, lauName);
            long delay;
            // No last-launched app was found. Fall back to the last install record, then the last
            // installed record, with the default 10 s delay.
            if (info == null) {
                delay = 10 * 1000L;

                lauName = getLastInstallInfo(context);
                info = parseAppInfo(context, lauName);
                if (info == null) {
                    String lastName = getLastInstalledInfo(context);
                    // Skip the second lookup when both records hold the same JSON, since it would
                    // find the same nothing.
                    if (!TextUtils.equals(lastName, lauName)) {
                        info = parseAppInfo(context, lastName);
                    }
                }
                if (info != null) {
                    int status = info.getDownloadStatus();
                    // A fallback app with download status 1 shortens the wait to 2 s.
                    if (status == 1) {
                        delay = 2 * 1000L;
                    }
                }
            } else {
                // For the last-launched app, the time already spent paused is subtracted. For
                // example, 5 s for a running app minus 3.5 s elapsed leaves 1.5 s, which is then
                // raised to 2 s.
                if (PlatSdk.getInstance().isRunning(context, info.getAppPackageName(), info.getUid())) {
                    delay = 5 * 1000L;
                    long pausePoint = AddAppUseTimeUtil.getElapsedSincePause();
                    delay = delay - pausePoint;
                } else {
                    delay = 10 * 1000L;
                    long pausePoint = AddAppUseTimeUtil.getElapsedSincePause();
                    delay = delay - pausePoint;
                }
            }
            // A non-positive delay means the window has already passed. The notification is then
            // marked as sent and never shown for this return home.
            if (delay > 0) {
                if (delay < 2 * 1000L) {
                    delay = 2 * 1000L;
                }
                // The delay is persisted so scheduleLauncherNotification can re-post the same wait
                // later. It is cleared to 0 once the notification is marked sent.
                PrefsHelper.putLong(context, "HomeOrBackNotificationOpertor", "duration_time", delay);
                postLauncherNotification(context, delay);
            } else {
                Log.d("HomeOrBackNotificationO", "showLancherNotification: " + delay);
                setNotificationSent(context, true);
            }
        }
    }

    /**
     * 延迟前后台切换的通知展示
     * @param context 上下文
     */
    public static void scheduleLauncherNotification(Context context) {
        // Re-posts with the stored delay. A stored 0 (already sent or never set) posts nothing.
        if (isBackHome(context)) {
            long delay = PrefsHelper.getLong(context, "HomeOrBackNotificationOpertor", "duration_time", 0L);
            postLauncherNotification(context, delay);
        }
    }

    /**
     * Hands the delay to SmtServService as an app-specific action. startService can throw when the
     * app is in the background, so failures are only logged.
     */
    private static void postLauncherNotification(Context context, long delay) {
        if (delay > 0) {
            try {
                Intent service = new Intent(context, SmtServService.class);
                service.setAction(getShowLauncherAction(context.getPackageName()));
                service.putExtra("duration", delay);
                context.startService(service);
            } catch (Exception e) {
                Log.e("HomeOrBackNotificationO", "handle: " + e);
            }
        }
    }

    /**
     * Call from the service's intent handling. Returns true only when it consumed the
     * show-launcher action, so other actions can fall through. The sent flag is re-read when the
     * timer fires, not when it is posted.
     */
    public static boolean handleShowLauncherAction(Context context, Intent intent, Handler handler) {
        if (TextUtils.equals(intent.getAction(), getShowLauncherAction(context.getPackageName()))) {
            long delay = intent.getLongExtra("duration", 0L);
            Log.d("HomeOrBackNotificationO", "handleActionShowLancherNotification: " + delay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean lastState = isNotificationSent(context);
                        sendLauncherNotification(context, lastState);
                    } catch (Exception e) {
                        Log.e("HomeOrBackNotificationO", "run: " + e);
                    }
                }
            }, delay);
            return true;
        }
        return false;
    }

    /**
     * Resolves which app to advertise and shows the notification. The content text is chosen by
     * whether the last-launched app exists, before any fallback replaces info.
     */
    public static void sendLauncherNotification(Context context, boolean lastState) {
        if (!lastState) {
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService("notification");

                GaltenorAppInfo info;
                String title = DeviceViewHelper.getStringByName(context, "back_home_notification_title");
                final String contents[] = new String[1];
                String lauName = getLauncherInfo(context);
                info = parseAppInfo(context, lauName);
                String notifyCont;
                if (info == null) {
                    notifyCont = DeviceViewHelper.getStringByName(context, "back_home_notification_content1");
                } else {
                    notifyCont = DeviceViewHelper.getStringByName(context, "back_home_notification_content2");
                }
                contents[0] = notifyCont;
                if (info == null) {
                    lauName = getLastInstallInfo(context);
                    info = parseAppInfo(context, lauName);
                    if (info == null) {
                        String lastName = getLastInstalledInfo(context);
                        if (!TextUtils.equals(lastName, lauName)) {
                            info = parseAppInfo(context, lastName);
                        }
                        if (info == null) {
                            // Final fallback: the last entry of the full app list.
                            ArrayList<GaltenorAppInfo> allApps = InitialData.getInstance(context).getAllApps();
                            if (allApps != null && allApps.size() > 0) {
                                info = allApps.get(allApps.size() - 1);
                            }
                        }
                    }
                }
                if (info == null) {
                    Log.d("HomeOrBackNotificationO", "showLancherNotification: null");
                    return;
                }
                final GaltenorAppInfo finalInfo = info;

                // The application lookup runs off the main thread. Nothing is shown unless the
                // platform is loaded and the app is still known to the package manager, and in
                // that case the sent flag is left unchanged.
                ThreadPoolManager.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        ThreadPoolManager.executeIo(new Runnable() {
                            @Override
                            public void run() {
                                if (!AppUtils.isPtLoaded()) {
                                    return;
                                }
                                ApplicationInfo applicationInfo = PackageManagerProxy.getInstance().getApplicationInfo(
                                        finalInfo.getUid(), finalInfo.getAppPackageName(), 0);
                                Log.d("HomeOrBackNotificationO", "run: applicationInfo = " + applicationInfo);
                                if (applicationInfo != null) {
                                    ThreadPoolManager.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Marked sent first, so a repeated post cannot show a
                                            // second notification.
                                            if (isNotificationSent(context)) {
                                                return;
                                            }
                                            setNotificationSent(context, true);

                                            Log.d("HomeOrBackNotificationO", "showLancherNotification: " + finalInfo);
                                            // The content string is a format pattern that receives
                                            // the app name.
                                            contents[0] = String.format(contents[0], finalInfo.getAppName());

                                            Intent bootIntent = new Intent(context, ShortCutActivity.class);
                                            bootIntent.putExtra("gameid", finalInfo.getGameId());
                                            bootIntent.putExtra("savePath", finalInfo.getPath());
                                            bootIntent.putExtra("gamelib", finalInfo.getAppPackageName());
                                            bootIntent.putExtra("user", finalInfo.getUid());
                                            bootIntent.putExtra("from", NOTIFICATION_SERVICE);
                                            // Request code 0 plus FLAG_UPDATE_CURRENT reuses one
                                            // PendingIntent, so each notification overwrites the
                                            // extras of the previous one.
                                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, bootIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            new NotificationUtil.NotificationBuilder()
                                                    .setIconName("icon")
                                                    .setTitle(title)
                                                    .setText(contents[0])
                                                    .setNotificationId(0)
                                                    .setImportance(NotificationManager.IMPORTANCE_HIGH)
                                                    .setNoClear(false)
                                                    .setContentIntent(contentIntent)
                                                    .setNotify(true)
                                                    .build(context);

                                            String pkg = finalInfo.getAppPackageName();
                                            int uid = finalInfo.getUid();
                                            try {
                                                StatisticUtil.reportNotificationShow(context, uid, pkg);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Log.e("HomeOrBackNotificationO", "showLauncherNotification: " + e);
            }
        }
    }

    /**
     * Reads a {"pkg","uid"} record written by the setters below. Returns null for null or empty
     * input, malformed JSON, or an app that is not found. A missing uid reads as 0.
     */
    private static GaltenorAppInfo parseAppInfo(Context context, String launcherInfo) {
        if (!TextUtils.isEmpty(launcherInfo)) {
            try {
                JSONObject object = new JSONObject(launcherInfo);
                String pkg = object.optString("pkg");
                int uid = object.optInt("uid");
                return InitialData.getInstance(context).findAppInfo(-1, uid, pkg);
            } catch (Exception e) {
                Log.e("HomeOrBackNotificationO", "getClickGaltenorAppInfo: " + e);
            }
        }
        return null;
    }

    /**
     * 记录是否已经返回桌面，已返回桌面时尝试展示通知
     */
    public static void setBackHome(Context context, boolean backHome) {
        // A null context or a finishing Activity is swapped for the application context, so the
        // prefs write and the notification do not depend on a dying Activity.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            context = GlobalConfigManager.getAppContext();
        }
        if (context == null) {
            return;
        }
        PrefsHelper.putBoolean(context, "HomeOrBackNotificationOpertor", "already_back_home", backHome);
        if (backHome) {
            showLauncherNotification(context);
        }
    }

    public static boolean isBackHome(Context context) {
        return PrefsHelper.getBoolean(context, "HomeOrBackNotificationOpertor", "already_back_home", false);
    }

    public static void setNotificationSent(Context context, boolean sent) {
        if (sent){
            PrefsHelper.putLong(context, "HomeOrBackNotificationOpertor", "duration_time", 0L);
        }
        PrefsHelper.putBoolean(context, "HomeOrBackNotificationOpertor", "already_send_notification", sent);
    }

    public static boolean isNotificationSent(Context context) {
        return PrefsHelper.getBoolean(context, "HomeOrBackNotificationOpertor", "already_send_notification", true);
    }

    public static void setLauncherInfo(Context context, String pkg, int uid) {
        JSONObject object = new JSONObject();
        try {
            Log.d("HomeOrBackNotificationO", "setLauncherInfo: " + pkg);
            object.put("pkg", pkg);
            object.put("uid", uid);
            PrefsHelper.putString(context, "HomeOrBackNotificationOpertor", "app_last_launch_app", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String getLauncherInfo(Context context) {
        String s = PrefsHelper.getString(context, "HomeOrBackNotificationOpertor", "app_last_launch_app",null);
        Log.d("HomeOrBackNotificationO", "getLauncherInfo: " + s);
        return s;
    }

    private static String getLastInstallInfo(Context context) {
        String s = PrefsHelper.getString(context, "HomeOrBackNotificationOpertor", "app_last_install_info",null);
        Log.d("HomeOrBackNotificationO", "getLastInstallInfo: " + s);
        return s;
    }

    public static void setLastInstallInfo(Context context, String pkg, int uid) {
        JSONObject object = new JSONObject();
        try {
            Log.d("HomeOrBackNotificationO", "setLastInstallInfo: " + pkg);
            object.put("pkg", pkg);
            object.put("uid", uid);
            PrefsHelper.putString(context, "HomeOrBackNotificationOpertor", "app_last_install_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String getLastInstalledInfo(Context context) {
        String s = PrefsHelper.getString(context, "HomeOrBackNotificationOpertor", "app_last_installed_info",null);
        Log.d("HomeOrBackNotificationO", "getLastInstalledInfo: " + s);
        return s;
    }

    public static void setLastInstalledInfo(Context context, String pkg, int uid) {
        JSONObject object = new JSONObject();
        try {
            Log.d("HomeOrBackNotificationO", "setLastInstalledInfo: " + pkg);
            object.put("pkg", pkg);
            object.put("uid", uid);
            PrefsHelper.putString(context, "HomeOrBackNotificationOpertor", "app_last_installed_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new install while already home may trigger the notification immediately.
        if (isBackHome(context)) {
            showLauncherNotification(context);
        }
    }

    /** Records the app being started as the last launched one. */
    public static void notifyAppStart(Context context, String pkg, int uid) {
        setLauncherInfo(context, pkg, uid);
    }
}
