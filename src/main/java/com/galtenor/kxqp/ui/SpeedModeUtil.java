/*
 * Manages speed mode. An instance shows a reminder dialog that can open SpeedModeActivity and
 * relays state-change messages posted to its main-thread handler to a SpeedModeCallback. The
 * static helpers set the GMS state through PackageManagerProxy and keep the "settings" preferences
 * flags speed_mode_on, speed_mode_auto_set and the per-package "<pkg>_never_remind" in step with
 * it. setContext must be called before showEnableDialog or any handler message, since both read
 * the context field. The callback passed to showEnableDialog is stored only when the right button
 * is tapped, so until then the handler does not save the flag or notify anyone.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.statistics.StatisticUtil;
import com.galtenor.kxqp.util.AddPathRecordUtil;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 *
 * @description 加速模式相关
 */
public class SpeedModeUtil {

    /**
     * Only one reminder dialog is kept; a showing one is dismissed before a new one is built.
     */
    private Dialog enableDialog;

    private Context context;

    /**
     * Set only by the right-button path; the handler saves speed_mode_on and notifies only while
     * this is non-null.
     */
    private SpeedModeCallback callback;

    private static final String[] gmsPackageNames = new String[]{"com.google.android.play.games", "com.android.vending"};

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Acts only on what == 1, with arg1 == 1 meaning show a toast and arg2 == 1 meaning on. For
     * example, arg1 1 and arg2 0 dismisses the progress dialog, toasts speed_mode_off, stores
     * speed_mode_on false and passes 0 to the callback.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 1) {
                ProgressDialogHelper.getInstance().dismissProgressDialog();
                int need = msg.arg1;
                int turnState = msg.arg2;
                if (need == 1) {
                    Toast.makeText(context, turnState == 1 ? R.string.speed_mode_on : R.string.speed_mode_off, Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    // commit writes synchronously, so the flag is stored before the callback is
                    // invoked.
                    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("speed_mode_on", turnState == 1).commit();
                    callback.onSpeedModeChanged(turnState == 1 ? 1 : 0);
                }
            }
        }
    };

    /**
     * 开启加速模式弹框
     */
    public void showEnableDialog(String pkg, int userId, SpeedModeCallback callback) {
        Log.d("SpeedModeUtil", "showEnableDialog " + pkg + ", " + userId + ", mEnableDialog = " + enableDialog);
        if (enableDialog != null && enableDialog.isShowing()) {
            enableDialog.dismiss();
            enableDialog = null;
        }
        String message = context.getResources().getString(R.string.app_need_speed_mode);
        String leftBtn = context.getResources().getString(R.string.no_check);
        String rightBtn = context.getResources().getString(R.string.go_to_close);

        AddPathRecordUtil.getInstance(context).getPath(userId,pkg);
        enableDialog = NoticeDialogUtil.createNoticeDialog(context, true, message, false, leftBtn, rightBtn,
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The left button reports 1 to the passed callback without storing it in
                        // the field or changing any setting.
                        if (callback != null) {
                            callback.onSpeedModeChanged(1);
                        }
                        StatisticUtil.reportTurboIgnore(context, pkg, userId);
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Stored so later handler messages reach this callback.
                        SpeedModeUtil.this.callback = callback;
                        Intent intent = new Intent(context, SpeedModeActivity.class);
                        context.startActivity(intent);
                        if (callback != null) {
                            callback.onSettingsOpened();
                        }
                        //手动打开加速模式
                        StatisticUtil.reportTurboDismiss(context, pkg, userId);
                    }
                },true, new NoticeDialogUtil.CheckedCallback() {
                    @Override
                    public void onChecked(boolean isChecked) {
                        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // The checkbox sets or removes a per-package never-remind flag, which
                        // enableSpeedModeIfNeeded can clear again.
                        String key = pkg + "_never_remind";
                        if (isChecked) {
                            //不提示
                            preferences.edit().putBoolean(key, true).apply();
                        } else {
                            preferences.edit().remove(key).apply();
                        }
                    }
                });
        if (enableDialog != null) {
            // With cancelable false, the back key cannot dismiss the dialog.
            enableDialog.setCancelable(false);
        }
        if (enableDialog != null && !enableDialog.isShowing()){
            enableDialog.show();

            //展示加速模式的统计
            StatisticUtil.reportTurboDialogShow(context,pkg,userId);
        }
    }

    /**
     * 首次检测时自动开启加速模式
     * @param context
     */
    public static void checkInitSpeedModeStatus(Context context) {
        // Runs once per install state: while speed_mode_auto_set is false, a pool task sets GMS
        // state 0 and stores speed mode on plus the auto-set flag. The flags are saved even when
        // setGmsState returns false, and an exception leaves them unset so the next call tries
        // again.
        if (context == null) {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean alreadyAutoSet = preferences.getBoolean("speed_mode_auto_set", false);
        Log.d("SpeedModeUtil", "checkInitSeepModeStatus: speed_mode_auto = " + alreadyAutoSet);
        if (!alreadyAutoSet) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = PackageManagerProxy.getInstance().setGmsState(0);
                        Log.d("SpeedModeUtil", "checkInitSeepModeStatus: speed_mode_auto success = " + result);
                        preferences.edit().putBoolean("speed_mode_on", true).putBoolean("speed_mode_auto_set", true).apply();
                    } catch (Exception e) {
                        Log.e("SpeedModeUtil", "has exception = " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 检测过程中需要打开GMS的情况，则关闭加速模式
     */
    public static void checkNeedEnableGms(Context context, String pkgName) {
        // Acts only for packages in GMS_PACKAGES whose current state is 0: it sets state 1 and, if
        // speed mode was on, stores it as off. Any exception is logged and swallowed.
        try {
            if (Arrays.asList(AppConstants.GMS_PACKAGES).contains(pkgName)) {
                PackageManagerProxy packageManagerProxy = PackageManagerProxy.getInstance();
                Integer oldState = packageManagerProxy.getGmsState();
                DebugLog.i("SpeedModeUtil", "checkNeedEnableGms: old = " + oldState);
                boolean needToggleSpeedOff = false;
                boolean gmsState = false;
                if (oldState.intValue() == 0) {
                    gmsState = packageManagerProxy.setGmsState(1);
                    SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    needToggleSpeedOff = preferences.getBoolean("speed_mode_on", false);
                    if (needToggleSpeedOff){
                        preferences.edit().putBoolean("speed_mode_on", false).apply();
                    }
                }
                DebugLog.i("SpeedModeUtil", "checkNeedEnableGms: gmsState = " + gmsState
                        + ", speed_mode_on = " + needToggleSpeedOff
                        + ", pkgName = " + pkgName);
            }
        }catch (Exception e){
            Log.e("SpeedModeUtil","checkNeedEnableGms: has exception = " + e.getMessage());
        }
    }

    /**
     * 是GMS应用时，清除已在列表中应用的不再提示标记并添加谷歌游戏
     * @param context
     * @param pkgName
     * @param userId
     */
    public static boolean enableSpeedModeIfNeeded(Context context, String pkgName, int userId){
        // For a GMS app, clears its never-remind flag when the app already appears in
        // InitialData's list for userId, then calls addGoogleGames; the return value only tells
        // whether the package is a GMS app.
        boolean result = GameUtil.getInstance().isGmsApp(pkgName, context);
        if (result){
            SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String never_remind_flag = pkgName + "_never_remind";
            if (preferences.getBoolean(never_remind_flag, false)){
                ArrayList<GaltenorAppInfo> list = InitialData.getInstance(context).getAppList(-1,userId);
                if (list != null && list.size() > 0) {
                    Iterator<GaltenorAppInfo> ir_all = list.iterator();
                    while (ir_all.hasNext()) {
                        GaltenorAppInfo ea = ir_all.next();
                        if (ea.getAppPackageName().equals(pkgName)) {//clear never tips flag when the app is in the list
                            preferences.edit().remove(never_remind_flag).apply();
                            break;
                        }
                    }
                }
            }
            GameUtil.getInstance().addGoogleGames(context, userId);
        }
        return result;
    }

    /**
     * onSpeedModeChanged receives 1 for on and 0 for off; onSettingsOpened does nothing by default
     * and fires right after SpeedModeActivity is started.
     */
    public static abstract class SpeedModeCallback{
        public abstract void onSpeedModeChanged(int turnedState);
        public void onSettingsOpened(){};
    }
}
