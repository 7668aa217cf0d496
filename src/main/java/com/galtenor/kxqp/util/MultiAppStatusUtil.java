/*
 * Decides whether a cloned app can proceed by checking that its real package is installed on the
 * device. When the package is missing, a dialog offers either to install it from an app store or
 * to cancel. Cancelling opens a second dialog that asks whether to delete the app's data. Choosing
 * delete runs `AppUninstaller` off the main thread and then reports `true` through
 * `ResultCallback` on the main thread. Keeping the data only closes the dialog.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.DensityUtil;

public class MultiAppStatusUtil {

    private static MultiAppStatusUtil instance;
    /**
     * Posts the uninstall result back to the main thread, so callbacks can touch the UI.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private MultiAppStatusUtil() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static MultiAppStatusUtil getInstance() {
        if (instance == null) {
            synchronized (MultiAppStatusUtil.class) {
                if (instance == null) {
                    instance = new MultiAppStatusUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the app can proceed without prompting. Returns false for a null app info,
     * or when a dialog was shown instead.
     */
    public boolean checkMultiAppInstallStatus(final Context context, final GaltenorAppInfo appInfo, final ResultCallback callback) {
        if (appInfo == null) {
            return false;
        }
        // A blank package name or "com.tencent.mm" counts as ready without an install check. For
        // example, an app info for "com.tencent.mm" returns true even if that package is absent.
        if (TextUtils.isEmpty(appInfo.getAppPackageName())
                || TextUtils.equals(appInfo.getAppPackageName(), "com.tencent.mm")) {
            return true;
        }

        Log.d("MultiAppStatusUtil", "checkMultiAppInstallStatus: context = " + context);
        if (AppUtils.isAppInstalled(context, appInfo.getAppPackageName())) {
            return true;
        } else {
            // The app's display name is inserted into the localized message template.
            String content =
                    String.format(DensityUtil.getString(context, "multi_app_install_status_content"), appInfo.getAppName());
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setMessage(content)
                    .setLeftText(DensityUtil.getString(context, "dialog_cancel"))
                    .setRightText(DensityUtil.getString(context, "install_now"))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            dismissDialog(dialog);
                            showClearDataDialog(context, appInfo, callback);
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            dismissDialog(dialog);
                            openMarket(context, appInfo.getAppPackageName(), "");
                        }
                    }).show(context);
            Log.d("MultiAppStatusUtil", "checkMultiAppInstallStatus: context = " + context);
            // If the builder's show call left the dialog hidden, it is shown here only for an
            // Activity that is not finishing. Outside touches are disabled so the user must pick a
            // button.
            if (dialog != null && !dialog.isShowing()) {
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
        return false;
    }

    /**
     * Returns without showing anything for a null app info. The callback is invoked only by the
     * delete choice, and only with `true`.
     */
    private void showClearDataDialog(Context context, GaltenorAppInfo appInfo, ResultCallback callback) {
        if (appInfo == null) {
            return;
        }
        Dialog clearDataDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setMessage(context.getString(R.string.dialog_for_clear_data_content))
                .setLeftText(context.getString(R.string.delete_data_for_app))
                .setRightText(context.getString(R.string.save_data_for_app))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        dismissDialog(dialog);
                        AppUninstaller uninstaller = new AppUninstaller();
                        // The task is queued on the serial executor, which only hands the
                        // uninstall to the computation pool. The callback runs after
                        // `uninstallApp` returns.
                        ThreadPoolManager.executeSerial(new Runnable() {
                            @Override
                            public void run() {
                                ThreadPoolManager.executeComputation(new Runnable() {
                                    @Override
                                    public void run() {
                                        uninstaller.uninstallApp(context, appInfo);
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onResult(true);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        dismissDialog(dialog);
                    }
                }).show(context);
        // Uses the same Activity liveness guard as the install dialog.
        if (clearDataDialog != null && !clearDataDialog.isShowing()) {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                clearDataDialog.setCanceledOnTouchOutside(false);
                clearDataDialog.show();
            }
        }
    }

    /**
     * Dismisses only a dialog that is still showing, so repeated clicks or an already closed
     * dialog are ignored.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 跳转到应用商店
     */
    public static void openMarket(Context context, String appPackageName, String marketPackageName) {
        // Does nothing for an empty package name. Failures to launch, such as no app able to
        // handle the link, are printed and swallowed.
        try {
            if (TextUtils.isEmpty(appPackageName)) {
                return;
            }
            final Uri uri = Uri.parse("market://details?id=" + appPackageName); // 跳转到应用商店
            final Intent it = new Intent("android.intent.action.VIEW", uri);
            // An empty store package leaves the choice of store to the system, which is how the
            // install button calls it.
            if (!TextUtils.isEmpty(marketPackageName)) {
                it.setPackage(marketPackageName);
            }
            // `FLAG_ACTIVITY_NEW_TASK` is required when the context is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives `true` after the app's data has been deleted by uninstalling it.
     */
    public interface ResultCallback {
        void onResult(boolean uninstall);
    }
}
