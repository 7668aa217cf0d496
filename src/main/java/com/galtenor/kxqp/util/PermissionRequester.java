/*
 * Asks for storage and phone-state runtime permissions. After a denial, it shows notice dialogs
 * that either request again or open this app's settings page. Request methods cast the Context to
 * Activity and pass a request code to ActivityCompat.requestPermissions. handlePermissionDenied,
 * showPermissionResultDialog and handleDenied take the results back, and on denial their button
 * either re-requests or opens settings. checkFreeFireInstallPermissionWithFallback shows a hint
 * before installing one fixed package when the app may not install unknown apps; that hint can be
 * switched off. pendingCallback is shared static state overwritten by each request that is sent.
 */
package com.galtenor.kxqp.util;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

    private static boolean phoneStateGranted;
    private static boolean storageGranted;

    public static int stage = 1;

    public static boolean rationaleShown;

    public static String pendingAction;

    public static Bundle pendingExtras;

    /**
     * Set to the callback of the latest request that was actually sent, which may be null.
     */
    public static PermissionRequestCallback pendingCallback;

    private static boolean permissionHandled;

    public interface PermissionRequestCallback {
        void onGranted();
        void onDenied();
    }

    public static boolean getPermissionHandled() {
        return permissionHandled;
    }

    public static void setPermissionHandled(boolean permissionHandled) {
        PermissionRequester.permissionHandled = permissionHandled;
    }

    public static boolean requestStoragePermission(Context context) {
        // Uses request code 2 and no callback.
        return requestStoragePermissionWithCallback(context, null);
    }

    public static boolean requestStoragePermissionWithCallback(Context context, PermissionRequestCallback callback) {
        return requestStoragePermissions(context, 2, callback);
    }

    public static boolean requestStoragePermissions(Context context , int code, PermissionRequestCallback callback) {
        // Returns the grant state from before any request. False means a system prompt was
        // started, not that the user refused. The context must be an Activity, or the cast below
        // throws.
        boolean granted = GlobalConfigManager.checkStoragePermission(context, false);
        if (!granted) {
            //获取权限
            pendingCallback = callback;
            // Write and read storage are requested together under one code.
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions((Activity) context, permissions, code);
        }
        return granted;
    }

    public static boolean requestPhoneStatePermission(Context context) {
        return checkPhoneStatePermission(context, null);
    }


    /**
     * The return value works the other way from requestStoragePermissions. It is true only when a
     * READ_PHONE_STATE request was sent, and false when the permission was already granted or the
     * request threw.
     */
    public static boolean checkPhoneStatePermission(Context context, PermissionRequestCallback callback) {
        boolean phoneState = GlobalConfigManager.checkPhoneStatePermission(context);
        List<String> noPermission = new ArrayList<>();
        if (!phoneState) {
            noPermission.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (noPermission.size() > 0) {
            pendingCallback = callback;
            // The list holds at most one entry here.
            String[] permission = noPermission.toArray(new String[0]);
            try {
                // Request code 3 matches the case in showPermissionResultDialog that asks for
                // phone state again.
                ActivityCompat.requestPermissions((Activity) context, permission, 3);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PermissionUtil", "checkPhoneStatePermission: has exception = " + e.getMessage() );
            }
        }
        return false;
    }

    public static boolean handlePermissionDenied(final Context context, final int requestCode, final String permission, int grantResults) {
        // The rationale flag is read before the grant check. It picks both the message and the
        // button's action: true requests the same permission again with the same code, and false
        // opens this app's settings page.
        final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        Log.d("PermissionUtil", "shouldShow=" + shouldShow
                + ": permissions=" + permission
                + ", grantResults=" + grantResults);
        // A granted result returns true with no dialog; any other result shows the notice and
        // returns false.
        if (grantResults == PERMISSION_GRANTED) {
            return true;
        } else {
            Dialog mDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setContent(ResourceUtil.getString(context, shouldShow ? "permission_sd_01" : "permission_sd_02"))
                    .setSingleButton(true)
                    .setShowButtons(true)
                    .setRightButtonText(ResourceUtil.getString(context, shouldShow ? "permission_go_01" : "permission_go_02"))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (shouldShow) {
                                //获取权限
                                ActivityCompat.requestPermissions((Activity) context,
                                        new String[]{permission},
                                        requestCode);
                            } else {
                                Intent intent = IntentUtil.createAppSettingsIntent(context.getPackageName());
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onClickLeft(Dialog dialog) {

                        }
                    }).build(context);
            // Touches outside the notice do not close it.
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
            return false;
        }
    }


    public static void showPermissionResultDialog(final Context context, String[] permissions,
                                                  int[] grantResults, final int requestCode) {
        boolean shouldShow = false;
        int flag = 0;
        // grantResults needs at least as many entries as permissions, because both are indexed by
        // i.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            Log.d("PermissionUtil",
                    "onRequestPermissionsResult: permission = " + permission);
            // ORed over all permissions, so one permission with a rationale is enough to request
            // again instead of sending the user to settings.
            shouldShow |= ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
            // Denials add up as bits: phone state adds 2 and write storage adds 1. Read storage
            // and other permissions are not counted. For example, both denied gives 3 and the
            // combined message.
            if (TextUtils.equals(permission, Manifest.permission.READ_PHONE_STATE)) {
                if (grantResult != PERMISSION_GRANTED) {
                    flag += 2;
                }
            }

            if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResult != PERMISSION_GRANTED) {
                    flag += 1;
                }
            }
        }
        String key;
        if (flag == 1) {
            key = "permission_for_main_sd";
        } else if (flag == 2) {
            key = "permission_for_main_phone";
        } else if (flag == 3) {
            key = "permission_for_main_sd_phone";
        } else {
            // A flag of 0 means both counted permissions were granted, so no dialog is shown.
            Log.d("PermissionUtil",
                    "onRequestPermissionsResult: has all permission");
            return;
        }
        String currentAppName = ResourceUtil.getString(context, "app_name");
        // The chosen string resource is a format string whose placeholder is filled with the app
        // name.
        String content = String.format(ResourceUtil.getString(context, key), currentAppName);
        final int flags = flag;
        final boolean shouldShow2 = shouldShow;
        Dialog mDialog = new NoticeDialogUtil.NoticeDialogBuilder().setContent(content)
                .setShowButtons(true)
                .setLeftButtonText(context.getResources().getString(R.string.wont))
                .setRightButtonText(context.getResources().getString(R.string.permission_go_01))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Declining stores the current time only for a single denial; flag 3
                        // stores nothing.
                        if (flags == 1) {
                            PrefsHelper.putLong(context, "user_phone_info", "permission_storage", System.currentTimeMillis());
                        } else if (flags == 2) {
                            PrefsHelper.putLong(context, "user_phone_info", "permission_read_phone_info", System.currentTimeMillis());
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (shouldShow2) {
                            // Codes 2 and 4 request storage again and code 3 requests phone state
                            // again. Any other code does nothing on this path.
                            switch (requestCode) {
                                case 2:
                                case 4:
                                    requestStoragePermission(context);
                                    break;
                                case 3:
                                    requestPhoneStatePermission(context);
                                    break;
                            }
                        } else {
                            Intent intent = IntentUtil.createAppSettingsIntent(context.getPackageName());
                            if (intent != null) {
                                context.startActivity(intent);
                            }
                        }
                    }

                }).build(context);
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    /**
     * 使用FreeFire游戏安装应用前的一个处理，Android 11 及以上需要从设置中开启安装未知应用权限
     * @param pkg 待安装的包名
     * @param callback 取消回调
     * @return 是否已弹出提示框
     */
    public static boolean checkFreeFireInstallPermission(final Context context, String pkg,
                                                  final NoticeDialogUtil.CancelCallback callback) {
        return checkFreeFireInstallPermissionWithFallback(context, pkg, callback, null);
    }

    public static boolean checkFreeFireInstallPermissionWithFallback(final Context context, String pkg,
                                                  final NoticeDialogUtil.CancelCallback callback,
                                                  NoticeDialogUtil.CancelCallback fallback) {
        // Runs only on API levels above Q (29); on older versions the method returns false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // The suppression flag set by the dialog's check box below.
            boolean ignore = PrefsHelper.getBoolean(context, "global_config_from_server",
                    "freefire_install_permission_hint", false);
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            DebugLog.log("PermissionUtil", "checkFreeFireInstallPermission: ignore="
                    + ignore + ", " + hasInstallPermission);
            // All three must hold: the package is the fixed one, the hint is not suppressed, and
            // installing unknown apps is not yet allowed for this app.
            if (TextUtils.equals("com.dts.freefireth", pkg)
                    && !ignore && !hasInstallPermission) {
                // The dialog is built inside a Runnable given to ThreadPoolManager.postToMain. The
                // true returned below therefore means the dialog was scheduled, not that it is
                // already showing.
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Dialog mDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                                .setShowButtons(true)
                                .setTitle(context.getString(R.string.hint))
                                .setContent(context.getString(R.string.start_freefire_tips))
                                .setShowCheckBox(true)
                                .setCheckBoxText(context.getString(R.string.remind_never))
                                .setOnCheckedListener(new NoticeDialogUtil.CheckedCallback() {
                                    @Override
                                    public void onChecked(boolean isChecked) {
                                        // Writes on every toggle, so unchecking the box before
                                        // closing brings the hint back.
                                        PrefsHelper.putBoolean(context, "global_config_from_server",
                                                        "freefire_install_permission_hint", isChecked);
                                    }
                                })
                                .setLeftButtonText(context.getString(R.string.not_care))
                                .setRightButtonText(context.getString(R.string.go_settings))
                                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                                    @Override
                                    public void onClickLeft(Dialog dialog) {
                                        if (dialog != null) dialog.dismiss();
                                        // The callback is invoked without a null check, so callers
                                        // must pass one.
                                        callback.onCancel();
                                    }

                                    @Override
                                    public void onClickRight(Dialog dialog) {
                                        if (dialog != null) dialog.dismiss();
                                        // A package: URI opens the system page where the user lets
                                        // this app install unknown apps.
                                        Uri uri = Uri.parse("package:" + context.getPackageName());
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                uri);
                                        context.startActivity(intent);
                                    }
                                })
                                .setCancelCallback(fallback)
                                .build(context);
                        Log.d("PermissionUtil", "run: mDialog=" + mDialog
                                + ", " + context);
                        if (mDialog != null) mDialog.show();
                    }
                });
                return true;
            }
        }
        return false;
    }

    public static void handleDenied(Context context, String[] permissions, int[] grantResults, int requestCode) {
        // Plain delegate to showPermissionResultDialog with the same arguments.
        showPermissionResultDialog(context, permissions, grantResults, requestCode);
    }
}
