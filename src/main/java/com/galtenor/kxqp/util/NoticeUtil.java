/*
 * Shows a follow-up dialog after a desktop shortcut is created, opens a settings page where the
 * user can grant the launcher permission, and registers a receiver for the system-dialog-close
 * broadcast. showPermissionDialog picks the message and button texts from the type, the device
 * brand, the feature-O config and VIP status. It then wires the button clicks to save the
 * "not_remind" preference, report a statistics event and, in the permission case, call
 * openAppDetailSettings. Static fields hold the last dialog, the checkbox state that the click
 * handlers read, and one receiver shared by register and unregister.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.bean.LabelBean;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.receiver.HomeKeyEventReceiver;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

/**
 * <ul>
 * 用于创建桌面快捷方式之后的后续提示逻辑
 * <li>{@link #showPermissionDialog(Context, int, String)} 弹出提示对话框</li>
 * <li>{@link #openAppDetailSettings(Context)} 打开应用详情页</li>
 * <li>{@link #registerHomeKeyReceiverSimple(Context)}、 {@link #registerHomeKeyReceiver(Context, Runnable)}、{@link #unregisterHomeKeyReceiver(Context)}、
 * home键监听注册和取消注册</li>
 * </ul>
 */
public class NoticeUtil {
    /**
     * Receiver shared by every register call. It is created on the first register and set back to
     * null by unregister, so unregister must use the same context the receiver was registered
     * with.
     */
    private static HomeKeyEventReceiver homeKeyReceiver;
    //是否不再提醒
    private static Boolean remindNever;
    /**
     * The dialog shown last. It is kept so that a new call can dismiss one that is still visible
     * before showing another.
     */
    private static Dialog permissionDialog;
    /**
     * 弹出创建桌面快捷方式后续提示
     *
     * @param context
     * @param type     1:添加到桌面的提示  其它:授权提示
     * @param pkg      包名
     */
    public static void showPermissionDialog(final Context context, int type, final String pkg) {
        Log.d("NoticeUtil", "showPermissionDialog: type:" + type + " pkg:" + pkg);
        // A finishing Activity cannot host a new dialog window, so the call returns. Any context
        // that is not an Activity goes on.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }
        // "not_remind" is written by the click handlers when the checkbox was ticked. Once it is
        // true, every later call returns here without showing anything.
        final SharedPreferences sp = context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS);
        boolean notRemind = sp.getBoolean("not_remind", false);
        if (notRemind) {
            return;
        }
        // Reset on each call, so the click handlers save only this dialog's checkbox state.
        // onChecked updates it.
        remindNever = false;

        // Brand and model are joined with an underscore, lower-cased and stripped of spaces. For
        // example, brand "vivo" and model "vivo X9s" give "vivo_vivox9s", which matches.
        boolean vivox9s = TextUtils.equals("vivo_vivox9s", (PhoneInfoUser.getBrand() + "_" + PhoneInfoUser.getModel()).trim().toLowerCase().replace(" ", ""));
        boolean notRemindNever = false;
        // True only for that device on Android 8.0 (O) or later. openAppDetailSettings makes the
        // same test.
        if (vivox9s && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notRemindNever = true;
        }

        final boolean notShowCheckBox = notRemindNever;
        // Type 1 selects the "added to desktop" variant, and any other value selects the
        // permission variant.
        boolean title = type == 1 ? true : false;
        String leftBtnText = "";
        String rightBtnText = "";
        String msg = "";
        String _name = context.getResources().getString(R.string.app_name);
        if (title) {
            // The template's placeholder is filled with the app name. The feature-O config selects
            // the alternate string set.
            msg = String.format(context.getResources().getString(GlobalConfigManager.isFeatureO(context) ? R.string.shortcut_first_notice2 : R.string.shortcut_first_notice), _name);
            rightBtnText = context.getResources().getString(GlobalConfigManager.isFeatureO(context) ? R.string.goto_desktop2 : R.string.goto_desktop);
        } else {
            // The brand is matched by substring, so any brand containing "vivo" gets the
            // vivo-specific permission text.
            final String brand = PhoneInfoUser.getBrand().toLowerCase();
            boolean isVivo = brand.contains("vivo");
            boolean isOppo = brand.contains("oppo");

            msg = String.format(context.getResources().getString(isVivo ? R.string.shortcut_permission_vivo : R.string.shortcut_permission), _name);
            if (GlobalConfigManager.isFeatureO(context)) {
                leftBtnText = context.getResources().getString(R.string.shortcut_has_added);
            } else {
                leftBtnText = context.getResources().getString(R.string.has_started);
            }
            // Under feature-O, VIP users get a settings button on the right. Other users get an
            // acknowledgement button that only closes the dialog (see onClickRight).
            if (GlobalConfigManager.isFeatureO(context)) {
                if (VipManager.isVipWithRefresh(context)) {
                    //用户是vip 去授权
                    rightBtnText = context.getResources().getString(R.string.go_setting);
                } else {
                    rightBtnText = context.getResources().getString(R.string.i_got_it);
                }
            } else {
                rightBtnText = context.getResources().getString(R.string.go_started);
            }
        }

        final String finalLeftBtnText = leftBtnText;
        final int finalType = type;

        // A previous dialog that is still showing is closed first, so only one is on screen. A
        // failure to dismiss is printed and ignored.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            try {
                permissionDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("NoticeUtil", "showPermissionDialog: pkg:" + pkg);
        // The title stays empty unless feature-O is on. The left button is hidden for type 1, and
        // for non-VIP users under feature-O, so in those cases only the right button can close the
        // dialog.
        NoticeDialogUtil.NoticeDialogBuilder dialogBuider = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(GlobalConfigManager.isFeatureO(context) ? context.getResources().getString(title ? R.string.add_shortcut_desktop : R.string.add_shortcut_desktop_result) : "")
                .setMessage(String.format(msg, _name))
                .setMessageLeftAligned(true)
                .setHideLeft(title || (GlobalConfigManager.isFeatureO(context) && !VipManager.isVipWithRefresh(context)))
                .setLeftText(finalLeftBtnText)
                .setRightText(rightBtnText)
                .setCheckboxText(GlobalConfigManager.isFeatureO(context) ? context.getResources().getString(R.string.remind_never2) : "")
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        // A click that arrives after the dialog has gone does nothing, so no
                        // preference write or event follows it.
                        if (dialog != null && dialog.isShowing()) {
                            // A ticked checkbox saves the suppression flag. An unticked one
                            // removes the key, so the default of false applies next time.
                            if (remindNever) {
                                sp.edit().putBoolean("not_remind", true).apply();
                            } else {
                                sp.edit().remove("not_remind").apply();
                            }
                            dialog.dismiss();
                            // Only the permission variant with a non-empty package name reports
                            // the success event, with a delay of 10000.
                            if (!title && !TextUtils.isEmpty(pkg)) {
                                StatisticsManager2.getInstance()
                                        .newEvent()
                                        .setEventName("创建桌面快捷方式成功")
                                        .setDelay(10000)
                                        .setPkgName(pkg)
                                        .report(context);
                            }
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            // For type 1 the right button dismisses the dialog and finishes the
                            // host Activity. With a context that is not an Activity, the click
                            // leaves the dialog open.
                            if (finalType == 1) {
                                boolean result = context instanceof Activity;
                                Log.d("NoticeUtil", "result = " + result);
                                if (result) {
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                }
                            } else {
                                // Under feature-O the checkbox choice is saved here as well. Only
                                // VIP users are then sent to settings, and a failure event is
                                // reported.
                                if (GlobalConfigManager.isFeatureO(context)) {
                                    if (remindNever) {
                                        sp.edit().putBoolean("not_remind", true).apply();
                                    } else {
                                        sp.edit().remove("not_remind").apply();
                                    }

                                    if (VipManager.isVipWithRefresh(context)) {
                                        //用户是vip 去授权
                                        openAppDetailSettings(context);
                                        dialog.dismiss();
                                        if (!TextUtils.isEmpty(pkg)) {
                                            StatisticsManager2.getInstance()
                                                    .newEvent()
                                                    .setEventName("创建桌面快捷方式失败")
                                                    .setDelay(11000)
                                                    .setPkgName(pkg)
                                                    .report(context);
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                } else {
                                    // Without feature-O, each right click opens settings and
                                    // reports the failure event with a delay of 11000.
                                    openAppDetailSettings(context);
                                    dialog.dismiss();
                                    if (!TextUtils.isEmpty(pkg)) {
                                        StatisticsManager2.getInstance()
                                                .newEvent()
                                                .setEventName("创建桌面快捷方式失败")
                                                .setDelay(11000)
                                                .setPkgName(pkg)
                                                .report(context);
                                    }
                                }
                            }
                        }
                    }
                }).setShowCheckbox(!title).setCheckedCallback(title ? null : new NoticeDialogUtil.CheckedCallback() {
                    // The checkbox exists only in the permission variant. This callback keeps the
                    // static flag in step with the box, and both click handlers read that flag.
                    @Override
                    public void onChecked(boolean isChecked) {
                        remindNever = isChecked;
                    }
                });
        // If the builder returns a dialog that is not yet showing, it is shown here, and touches
        // outside it do not cancel it.
        permissionDialog = dialogBuider.show(context);
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.show();
        }
    }

    /**
     * 打开机型的授权页面，没有时打开应用的详情页面
     *
     * @param context
     */
    public static void openAppDetailSettings(Context context) {
        AppUtils.getInstance();
        // The device key is built as in showPermissionDialog. It is used to look up a
        // device-specific permission page.
        String deviceInfo = (PhoneInfoUser.getBrand() + "_" + PhoneInfoUser.getModel()).toString().trim().toLowerCase().replace(" ","");
        Log.d("NoticeUtil", "deviceInfo = " + deviceInfo);
        // For a found entry, subtitle and hint are used as the package and class name of the
        // activity to start.
        LabelBean info = LauncherPermissionConfig.getPermissionInfo(deviceInfo);
        boolean vivox9s = TextUtils.equals("vivo_vivox9s", deviceInfo);
        // On the vivo X9s with Android 8.0 or later, the generic app-details page is used even
        // when an entry exists.
        if (vivox9s && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vivox9s = true;
        } else {
            vivox9s = false;
        }
        // The device page is started only if isActivityExists reports it. Otherwise the method
        // falls back to the details page.
        if (!vivox9s && info != null && LauncherPermissionConfig.isActivityExists(context, info.getSubtitle(), info.getHint())) {
            Intent privatePermissionIntent = new Intent();
            privatePermissionIntent.setComponent(new ComponentName(info.getSubtitle(), info.getHint()));
            context.startActivity(privatePermissionIntent);
        } else {
            Intent localIntent = new Intent();
            // NEW_TASK lets this start from a context that is not an Activity.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // On API 9 and above, this opens the standard app-details screen for this app's
                // own package URI.
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                localIntent.setAction(Intent.ACTION_VIEW);
                localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            // A failure to start is printed and logged, and the method returns normally.
            try {
                context.startActivity(localIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("NoticeUtil", "exception = " + e.getMessage());
            }
        }
    }

    /**
     * 注册home键广播接收器
     *
     * @param context
     */
    public static void registerHomeKeyReceiverSimple(Context context) {
        // Registers with no Home callback.
        registerHomeKeyReceiver(context, null);
    }

    /**
     * 注册home键广播接收器
     *
     * @param context
     * @param home
     */
    public static void registerHomeKeyReceiver(Context context, Runnable home) {
        Log.d("NoticeUtil", "registerReceive: " + context + ", " + homeKeyReceiver);
        // A null context registers nothing.
        if (context != null) {
            if (homeKeyReceiver == null) {
                homeKeyReceiver = new HomeKeyEventReceiver();
            }
            // A repeat call replaces the callback on the shared receiver.
            homeKeyReceiver.setOnHomePressed(home);
            // Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system broadcasts when system
            // dialogs are asked to close, for example on a Home press.
            context.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * 取消注册home键广播接收器
     *
     * @param context
     */
    public static void unregisterHomeKeyReceiver(Context context) {
        Log.d("NoticeUtil", "unRegisterReceive: " + context + ", " + homeKeyReceiver);
        // Does nothing if no receiver is stored, so a second unregister in a row is a no-op.
        if (context != null && homeKeyReceiver != null) {
            context.unregisterReceiver(homeKeyReceiver);
            // The callback is cleared before the field is dropped, so the receiver object keeps no
            // Runnable.
            homeKeyReceiver.setOnHomePressed(null);
            homeKeyReceiver = null;
        }
    }
}
