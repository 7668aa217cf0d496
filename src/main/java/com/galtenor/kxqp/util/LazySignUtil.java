/*
 * Reads the bundled area/job JSON asset, builds the JSON request payload that describes the app,
 * device and user, shows bottom wheel-picker dialogs for choosing a job or a province and city,
 * and schedules a daily sign reminder. queryLazySignNotice checks the "lazy_sign" gate, asks the
 * server for the reminder settings, stores the returned "updated" time and may post a notification
 * through pushSign. It then hands off to resetAlarm, which turns that stored time into the next
 * alarm. The two methods share the "lazy_sign" preferences: key "6" equal to "0" turns both off,
 * "push_change_time" holds an anchor time in seconds, and "set_push_time" holds the next alarm in
 * milliseconds.
 */
package com.galtenor.kxqp.util;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.spush.NotificationHelper;
import com.android.spush.PushItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.user.LoginFragment;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.ui.view.WheelView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Describe:简单登录相关参数设置
 */
public class LazySignUtil {

    /**
     * The dialog is passed back so the caller decides whether to dismiss it; onConfirm receives
     * one item from the job dialog and two items (province, then city) from the city dialog.
     */
    public interface DialogCallback {
        void onCancel(Dialog dialog);
        void onConfirm(Dialog dialog, WheelView.WheelItem... wheelItems);
    }

    /**
     * Reads the asset line by line into one string, dropping line breaks; any exception, such as a
     * missing asset, makes the method return an empty string instead of partial content.
     */
    public static String readAreaJson(Context context) {
        StringBuilder result = new StringBuilder();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(context.getAssets().open("area_job" +
                    ".json"));
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
            }
            bufReader.close();
            inputStreamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return result.toString();
    }

    /**
     * Same payload as buildParams with no caller-supplied entries.
     */
    public static String buildDefaultParams(Context context) {
       return buildParams(context, null);
    }

    /**
     * Returns an empty string for a null context, and also when any step below throws, because
     * result is only assigned after the whole object is built.
     */
    public static String buildParams(Context context, Map<String, String> params) {
        if (context == null) {
            return "";
        }
        String result = "";
        try {
            GameUtil gameUtil = GameUtil.getInstance();
            // The shared GameUtil instance receives this context before its channel id getters are
            // called.
            gameUtil.setContext(context);
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", context.getPackageName());
            jsonObject.put("chid", gameUtil.getMainChannelId());
            jsonObject.put("subchid", gameUtil.getSubChannelId());
            jsonObject.put("vercode", pi.versionCode);
            jsonObject.put("vername", pi.versionName);
            jsonObject.put("mainver", DualaidApkInfoUser.getMainVersion(context));
            jsonObject.put("compver", DualaidApkInfoUser.getCompVersion(context));
            jsonObject.put("phone_model", android.os.Build.MODEL);
            jsonObject.put("os_ver", android.os.Build.VERSION.RELEASE);
            String userId = SpAesUtil.getInstance().getUserId(context);
            jsonObject.put("userId", userId);
            // On Honeycomb and later MODE_MULTI_PROCESS makes the preferences reload values
            // written by other processes; older platforms lack that flag and fall back to
            // MODE_PRIVATE.
            SharedPreferences settings = context.getSharedPreferences("USERINFO",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            // Nickname falls back in order: stored nickname, then masked phone number, then
            // USER_NAME, masked only when it looks like a phone number.
            String nickName;
            if (!TextUtils.isEmpty(SpAesUtil.getInstance().getString2(settings, CommonData.USER_NICKNAME))) {
                nickName = SpAesUtil.getInstance().getString2(settings, CommonData.USER_NICKNAME);
            } else {
                String phoneNumber = SpAesUtil.getInstance().getString2(settings, CommonData.USER_PHONENUMBER);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Masking keeps the first three characters and everything from index 7 on,
                    // e.g. "13812345678" becomes "138" + "****" + "5678"; a stored number shorter
                    // than 7 characters throws here and the outer catch makes the method return
                    // "".
                    nickName =
                            phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
                } else {
                    String USER_NAME = SpAesUtil.getInstance().getString2(settings,"USER_NAME");
                    if (LoginFragment.isPhoneNumber(USER_NAME)) {
                        nickName = USER_NAME.substring(0, 3) + "****" + USER_NAME.substring(7);
                    } else {
                        nickName = USER_NAME;
                    }
                }
            }
            // With org.json, putting a null value removes the key, so a missing nickname or sex is
            // left out of the payload rather than sent as null.
            jsonObject.put("nickName", nickName);
            String sex = SpAesUtil.getInstance().getString2(settings, CommonData.USER_SEX);
            jsonObject.put("sex", sex);

            // Android id, IMEI and IMSI are added only when non-empty, so devices that do not
            // report them send fewer keys.
            String aid = PhoneInfoUser.getAndroidId(context);
            if (!TextUtils.isEmpty(aid)) {
                jsonObject.put("aid", aid);
            }
            String imei = PhoneInfoUser.getImei(context);
            if (!TextUtils.isEmpty(imei)) {
                jsonObject.put("imei", imei);
            }
            String imsi = PhoneInfoUser.getImsi(context);
            if (!TextUtils.isEmpty(imsi)) {
                jsonObject.put("imsi", imsi);
            }
            // Caller entries are written last, so a key such as "pkg" in params replaces the value
            // set above.
            if (params != null) {
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jsonObject.put(key, params.get(key));
                }
            }
            result = jsonObject.toString();
            Log.d("LazySignUtil", "getParam: params:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The callback is called without a null check, so this method needs a non-null callback,
     * unlike showCityDialog.
     */
    public static void showJobDialog(Context context,
                                     List<WheelView.WheelItem> items, final DialogCallback callback) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        Window window = dialog.getWindow();
        //设置窗口背景
        window.setBackgroundDrawableResource(R.color.dialog_bg_color);
        //设置窗口宽高
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置宽度
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        //设置高度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置gravity
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_job, null);
        TextView tvLeft = contentView.findViewById(R.id.tv_left);
        tvLeft.setText(R.string.exit_dialog_no);
        TextView tvRight = contentView.findViewById(R.id.tv_right);
        tvRight.setText(R.string.exit_dialog_yes);
        final WheelView jobWheel = contentView.findViewById(R.id.wv_jobs);
        jobWheel.setItems(items);
        // The listener does nothing; the chosen job is read from the wheel only when the confirm
        // button is pressed.
        jobWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, WheelView.WheelItem wheelItem, boolean isClick) {

            }
        });

        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel(dialog);
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onConfirm(dialog, jobWheel.getSeletedItem());
            }
        });

        dialog.setContentView(contentView);

        // This has to follow setContentView: the view was inflated with a null parent, so it only
        // gets layout params once the dialog window attaches it, and getLayoutParams() would
        // return null before that.
        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        //控制器的宽度为屏幕宽度
        contentView.getLayoutParams().width = width;
        dialog.show();
    }

    /**
     * Province order on the left wheel follows the iteration order of the map's key set, so the
     * caller's map type decides the order in which provinces are listed.
     */
    public static void showCityDialog(Context context,
                                    final Map<WheelView.WheelItem, List<WheelView.WheelItem>> provinces,
                                    final DialogCallback callback) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        Window window = dialog.getWindow();
        //设置窗口背景
        window.setBackgroundDrawableResource(R.color.dialog_bg_color);
        //设置窗口宽高
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置宽度
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        //设置高度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置gravity
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_city, null);
        TextView tvLeft = contentView.findViewById(R.id.tv_left);
        tvLeft.setText(R.string.exit_dialog_no);
        TextView tvRight = contentView.findViewById(R.id.tv_right);
        tvRight.setText(R.string.exit_dialog_yes);
        final WheelView provinceWheel = contentView.findViewById(R.id.wv_prince);
        final WheelView cityWheel = contentView.findViewById(R.id.wv_city);
        List<WheelView.WheelItem> provinceItems = new ArrayList<>();
        provinceItems.addAll(provinces.keySet());
        provinceWheel.setItems(provinceItems);
        // Fills the city wheel for whichever province the left wheel selects first, before any
        // scrolling happens.
        cityWheel.setItems(provinces.get(provinceWheel.getSeletedItem()));
        provinceWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, WheelView.WheelItem wheelItem, boolean isClick) {
                // The city list follows the province whether it was tapped or scrolled to.
                cityWheel.setItems(provinces.get(wheelItem));
                cityWheel.refresh();
            }
        });

        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null callback both buttons do nothing and the dialog stays open.
                if (callback != null) {
                    callback.onCancel(dialog);
                }
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onConfirm(dialog, provinceWheel.getSeletedItem(), cityWheel.getSeletedItem());
                }
            }
        });

        dialog.setContentView(contentView);

        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        //控制器的宽度为屏幕宽度
        contentView.getLayoutParams().width = width;
        dialog.show();
    }

    /**
     * Does nothing while the "6" gate is "0". On the first call it seeds the reminder anchor with
     * the current time. Only a logged-in user with a non-empty id causes a network query. Both
     * branches end in resetAlarm, so the alarm is rescheduled even when the query fails or is
     * skipped.
     */
    public static void queryLazySignNotice(Context context, boolean needShowNotify) {
        String data2 = PrefsHelper.getString(context, "lazy_sign", "6", "0");
        if (data2.equals("0")) {
            return;
        }
        // A stored value of 0 means no anchor time has been saved yet.
        boolean isNeverChange = (PrefsHelper.getLong(context, "lazy_sign", "push_change_time", 0L) == 0l) ? true : false;

        boolean hasLogin = SpAesUtil.getInstance().isUserStatus(context);
        String rid = SpAesUtil.getInstance().getUserId(context);
        Log.d("LazySignUtil", "queryLazySignNotice: isEmpty:" + isNeverChange + " " + PrefsHelper.getLong(context,
                "lazy_sign", "push_change_time", 0L));
        // Seeds the anchor in seconds, so the first reminder falls at this same clock time on the
        // next day.
        if (isNeverChange) {
            PrefsHelper.putLong(context, "lazy_sign", "push_change_time",
                    System.currentTimeMillis() / 1000);
        }
        if (hasLogin && !TextUtils.isEmpty(rid)) {
            GameUtil gameUtil = GameUtil.getInstance();
            gameUtil.setContext(context);
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                JSONObject params = new JSONObject();
                params.put("pkg", context.getPackageName());
                params.put("mainCh", gameUtil.getMainChannelId());
                params.put("subCh", gameUtil.getSubChannelId());
                params.put("mainVer", DualaidApkInfoUser.getMainVersion(context));
                params.put("compVer", DualaidApkInfoUser.getCompVersion(context));
                params.put("verCode", pi.versionCode);
                params.put("verName", pi.versionName);
                params.put("androidId", PhoneInfoUser.getAndroidId(context));
                params.put("imei", PhoneInfoUser.getImei(context));
                params.put("rid", rid);
                params.put("functions", "push");
                // The request body is encoded with PayUtil.xorEncode, and the response is decoded
                // with the same key as UTF-8 before it is parsed.
                String encodeParams = PayUtil.xorEncode(params.toString(), "LAZY_SIGN_KEY_PLACEHOLDER");
                String data = NetUtils.postWithDefaults(CommonData.LAZY_SIGN_URL, encodeParams);
                if (!TextUtils.isEmpty(data)) {
                    String decodeData = PayUtil.xorDecode(data, "LAZY_SIGN_KEY_PLACEHOLDER", "utf-8");
                    Log.d("LazySignUtil", "queryLazySignNotice: data:" + decodeData);
                    JSONObject resultData = new JSONObject(decodeData);
                    int code = resultData.optInt("code");
                    if (code == 1) {
                        JSONObject jsonData = resultData.optJSONObject("data");
                        if (jsonData != null) {
                            // A missing or non-numeric "updated" makes parseLong throw; the catch
                            // then skips the notification and keeps the old anchor, but resetAlarm
                            // below still runs.
                            long changeTime = Long.parseLong(jsonData.optString("updated"));
                            // Zero from the server keeps the current anchor instead of clearing
                            // it.
                            if (changeTime != 0) {
                                PrefsHelper.putLong(context, "lazy_sign", "push_change_time", changeTime);
                            }
                            // optString turns a numeric status 1 into "1" as well, so either form
                            // from the server enables the notification.
                            if (needShowNotify && TextUtils.equals(jsonData.optString("status"), "1")) {
                                pushSign(context, jsonData.optString("title"), jsonData.optString("content")
                                        , jsonData.optString("link"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            resetAlarm(context);
        } else {
            resetAlarm(context);
        }
    }

    /**
     * Cancels any earlier reminder alarm and sets a new one. A stored alarm time that is still in
     * the future is reused. Otherwise it schedules the anchor's hour, minute and second on today's
     * date plus 24 hours, and stores that result in "set_push_time".
     */
    public static void resetAlarm(Context context) {
        String data2 = PrefsHelper.getString(context, "lazy_sign", "6", "0");
        if (data2.equals("0")) {
            return;
        }
        // The cancel call only finds the earlier alarm because this intent has the same action and
        // component and the same request code 0 as the one used to set it.
        Intent intent = new Intent(context.getPackageName() + ".action.LAZY_PUSH_ALARM");
        intent.setClassName(context, SmtServService.class.getName());
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(pendingIntent);

        long alarmTime = System.currentTimeMillis();
        long newTime = 0;
        long lastTime = PrefsHelper.getLong(context, "lazy_sign", "set_push_time", 0L);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reusing a pending future time keeps repeated calls from moving the alarm a further day
        // out, since the branch below always adds 24 hours.
        if (lastTime != 0 && lastTime > alarmTime) {
            Log.d("LazySignUtil", "resetAlarm: 按照上次的时间：" + format.format(lastTime));
            try {
                mAlarmManager.set(AlarmManager.RTC, lastTime, pendingIntent);
            } catch (Exception e) {
                Log.e("LazySignUtil", "resetAlarm: " + e.getMessage());
            }
            return;
        } else {
            // The anchor is in seconds, from either the seeding above or the server's "updated"
            // value, hence the multiplication by 1000 below.
            long changeTime = PrefsHelper.getLong(context, "lazy_sign", "push_change_time", 0L);
            if (changeTime == 0) {
                changeTime = System.currentTimeMillis() / 1000;
                //需要以此为基准，次日的同一时间开始提醒
                PrefsHelper.putLong(context, "lazy_sign", "push_change_time", changeTime);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(changeTime * 1000);
            int changeHour = calendar.get(Calendar.HOUR_OF_DAY);
            int changeMin = calendar.get(Calendar.MINUTE);
            int changeSecond = calendar.get(Calendar.SECOND);

            // Only the clock time of the anchor is kept. For example, an anchor at 08:30:15 gives
            // today at 08:30:15 plus 24 hours, which is tomorrow 08:30:15 whether the current time
            // is 07:00 or 21:00.
            calendar.setTimeInMillis(alarmTime);
            calendar.set(Calendar.HOUR_OF_DAY, changeHour);
            calendar.set(Calendar.MINUTE, changeMin);
            calendar.set(Calendar.SECOND, changeSecond);
            newTime = calendar.getTimeInMillis();
            format.format(changeTime * 1000);
            newTime += 24 * 60 * 60 * 1000;
            format.format(newTime);
            format.format(System.currentTimeMillis());

            try {
                // An RTC alarm does not wake a sleeping device; it is delivered when the device
                // next wakes.
                mAlarmManager.set(AlarmManager.RTC, newTime, pendingIntent);
                // The time is stored only if set did not throw, so a failed set leaves the earlier
                // value in place.
                PrefsHelper.putLong(context, "lazy_sign", "set_push_time", newTime);
            } catch (Exception e) {
                Log.e("LazySignUtil", "resetAlarm: " + e.getMessage());
            }
        }
    }

    /**
     * Builds an intent that opens PayWebViewActivity with the sign H5 address and the notification
     * flag, posts it as an activity-type notification with the server's title and text, and then
     * records a statistics event.
     */
    private static void pushSign(Context context, String title, String content, String url) {
        Log.d("LazySignUtil", "pushSign: ");
        Intent intent = new Intent(context, PayWebViewActivity.class);
        intent.putExtra("from", "sign");
        intent.putExtra("notifition", true);
        intent.putExtra("click_url", CommonData.LAZY_SIGN_H5_URL);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, 0);
        NotificationHelper.createNotification(context,
                PushItem.ACTIVITY_TYPE, title,
                content, intent, 0, false);

        StatisticsManager2.getInstance().newBuilder().setType(160).setValue(5).build().report(context);
    }
}
