package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.galtenor.app.AppUtils;
import com.galtenor.app.ShortCutActivity;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.model.GlobalConfigBean;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import java.io.File;
import java.util.List;

public class InnerApkUpdateUtil {

    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * Decides whether to prompt for updating the bundled APK of an SD-card-imported app. The
     * callback receives 1 to continue launching, or 0 on a back press in ShortCutActivity or a
     * failed download. Results are always delivered on the main thread.
     */
    public static void checkNeedUpdateInnerApk(Context context, final GaltenorAppInfo appInfo, final ResultCallback callback) {
        if (context == null || appInfo == null) {
            callBackForResult(callback, 1);
            return;
        }
        if (!appInfo.isImportFromSdCard() || appInfo.getSafe()) {
            callBackForResult(callback, 1);
            return;
        }
        GlobalConfigBean globalConfigBean = GlobalConfigManager.getGlobalConfig(context);
        if (globalConfigBean == null) {
            callBackForResult(callback, 1);
            return;
        }
        GlobalConfigBean.DataBean dataBean = globalConfigBean.getData();
        final GlobalConfigBean.DataBean.Pkg64ListBean pkg64Bean = findPkg64ListBean(dataBean, appInfo.getAppPackageName());
        Log.d("InnerApkUpdateUtil", "checkNeedUpdateInnerApk: pkg64Bean = " + pkg64Bean);
        // ui_force_type 0 or empty means no prompt. 1 adds a "don't remind for this version"
        // checkbox, and 3 hides the continue button. parseInt throws on non-numeric config.
        if (pkg64Bean == null || TextUtils.isEmpty(pkg64Bean.getUi_force_type())
                || Integer.parseInt(pkg64Bean.getUi_force_type()) == 0) {
            callBackForResult(callback, 1);
            return;
        }
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeComputation(new Runnable() {
                    @Override
                    public void run() {
                        if (context == null || appInfo == null) {
                            callBackForResult(callback, 1);
                            return;
                        }
                        String apkPath = null;
                        ApplicationInfo applicationInfo = PackageManagerProxy.getInstance().getApplicationInfo(appInfo.getUid(),
                                appInfo.getAppPackageName(), -1);
                        if (applicationInfo != null) {
                            apkPath = applicationInfo.sourceDir;
                            // sourceDir is ignored when the file is gone, and the APK inside the
                            // package is used instead.
                            if (!new File(apkPath).exists()) {
                                apkPath = null;
                            }
                        }
                        //从应用运行环境取不出来就从包内取
                        if (TextUtils.isEmpty(apkPath)) {
                            String innerPath;
                            if (appInfo.isImportFromSdCard()) {
                                innerPath = Arm64Utils.getInnerApkPath(context, appInfo.getAppPackageName());
                            } else {
                                innerPath = appInfo.getPath();
                            }
                            if (new File(innerPath).exists()) {
                                apkPath = innerPath;
                            }
                        }
                        int apkVersion = 0;
                        // Only APKs under this app's own package path are versioned. Any other
                        // path leaves version 0, which skips the prompt.
                        if (!TextUtils.isEmpty(apkPath) && apkPath.contains(context.getPackageName())) {
                            apkVersion = AppUtils.getApkVersionCode(context, apkPath);
                        }
                        //本地版本为空，就不提示
                        Log.d("InnerApkUpdateUtil", "checkNeedUpdateInnerApk: apkPath = " + apkPath + ", " + apkVersion);
                        if (apkVersion == 0) {
                            callBackForResult(callback, 1);
                            return;
                        }

                        // A configured ver of 0 means "use the installed version", but only for
                        // dual 32/64-bit packages. Otherwise the remote version stays 0 and no
                        // update is needed.
                        int pkgVer = Integer.parseInt(pkg64Bean.getVer());
                        if (pkgVer == 0) {
                            //判断32&64的场景
                            boolean isDualPkg = Arm64Utils.isDualArchType(context, appInfo.getAppPackageName(), apkPath);
                            if (isDualPkg) {
                                pkgVer = AppUtils.getInstalledVersionCode(context, appInfo.getAppPackageName());
                                Log.d("InnerApkUpdateUtil", "checkNeedUpdateInnerApk 32&64 = " + pkgVer);
                            }
                        }
                        String forceUpdate = pkg64Bean.getUi_force();
                        boolean need = apkVersion < pkgVer;
                        Log.d("InnerApkUpdateUtil", "checkNeedUpdateInnerApk: apkVersion = " + apkVersion + ", "
                                + forceUpdate + ", " + pkgVer + ", " + need);
                        //强制更新场景，插件版本高于本地版本，弹窗提示更新
                        if (need) {
                            final String ui_force_type = pkg64Bean.getUi_force_type();
                            final String ui_force_content = pkg64Bean.getUi_force_content();
                            Log.d("InnerApkUpdateUtil", "checkNeedUpdateInnerApk: ui_force_type = " + ui_force_type + ", " + ui_force_content);

                            //如果勾选了本版本不再提示，且保存的版本和当前配置版本一致，就不提示
                            if (!TextUtils.isEmpty(ui_force_type) && Integer.parseInt(ui_force_type) == 1
                                    && PrefsHelper.getInt(context, "inner_app", "_exceed_install_not_remind" + appInfo.getAppPackageName(), 0) == pkgVer) {
                                callBackForResult(callback, 1);
                                return;
                            }

                            final boolean[] checkedState = new boolean[]{false};
                            final int remoteVer = pkgVer;
                            final int localVer = apkVersion;
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                                            .setMessageLeftAligned(true)
                                            .setMessage(TextUtils.isEmpty(ui_force_content) ? context.getString(R.string.app_wechat_need_update) : ui_force_content)
                                            .setHideLeft(!TextUtils.isEmpty(ui_force_type) && Integer.parseInt(ui_force_type) == 3)
                                            .setLeftText(context.getString(R.string.mutli_wechat_continue_launch))
                                            .setRightText(context.getString(R.string.update_now))
                                            .setShowCheckbox(!TextUtils.isEmpty(ui_force_type) && Integer.parseInt(ui_force_type) == 1)
                                            .setCheckedCallback(new NoticeDialogUtil.CheckedCallback() {
                                                @Override
                                                public void onChecked(boolean checked) {
                                                    checkedState[0] = checked;
                                                }
                                            })
                                            .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                                                @Override
                                                public void onClickLeft(Dialog dialog) {
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                    }
                                                    // Unchecking stores 0, which clears any earlier
                                                    // suppression.
                                                    PrefsHelper.putInt(context, "inner_app",
                                                            "_exceed_install_not_remind" + appInfo.getAppPackageName(),
                                                            checkedState[0] ? remoteVer : 0);
                                                    callBackForResult(callback, 1);
                                                }

                                                @Override
                                                public void onClickRight(Dialog dialog) {
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                    }
                                                    updateInnerApk(context, appInfo, pkg64Bean, localVer, callback);
                                                }
                                            })
                                            .show(context);
                                    Log.d("InnerApkUpdateUtil", "checkNeedUpdateInnerApk: dialog = " + dialog);
                                    // The builder may return a dialog that is not yet showing. It
                                    // is shown here only for a live Activity. Otherwise the method
                                    // returns without any callback.
                                    if (dialog != null && !dialog.isShowing()) {
                                        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
                                            return;
                                        }
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                                                Log.d("InnerApkUpdateUtil", "onKey: keyCode = " + keyCode + ", " + context);
                                                if (keyCode != KeyEvent.KEYCODE_BACK) {
                                                    return false;
                                                }
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                                // Only BACK dismisses the dialog, and inside
                                                // ShortCutActivity it reports 0. Other keys leave the
                                                // dialog up for a button.
                                                if (keyCode == KeyEvent.KEYCODE_BACK && context instanceof ShortCutActivity) {
                                                    callBackForResult(callback, 0);
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                }
                            });
                            return;
                        }
                        //没有需要更新的版本
                        callBackForResult(callback, 1);
                    }
                });
            }
        });
    }

    private static GlobalConfigBean.DataBean.Pkg64ListBean findPkg64ListBean(GlobalConfigBean.DataBean dataBean, String pkg) {
        if (dataBean == null) {
            return null;
        }
        // A config entry is looked up only for packages listed in support32pkg.
        List<String> support32List = dataBean.getSupport32pkg();
        if (support32List != null && support32List.contains(pkg)) {
            List<GlobalConfigBean.DataBean.Pkg64ListBean> pkg64List = dataBean.getPkg64List();
            if (pkg64List != null) {
                for (GlobalConfigBean.DataBean.Pkg64ListBean bean : pkg64List) {
                    if (TextUtils.equals(bean.getPkg(), pkg)) {
                        return bean;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Callbacks are always re-posted to the main thread, even when the caller is already on it.
     */
    private static void callBackForResult(final ResultCallback callback, final int result) {
        Log.d("InnerApkUpdateUtil", "callBackForResult: " + callback + ", " + result);
        if (callback == null) {
            return;
        }
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Runs on the main thread from the dialog button. The arm64 path downloads a new APK, the
     * dual-arch path copies the local APK inward, and any other case just continues.
     */
    private static void updateInnerApk(final Context context, final GaltenorAppInfo appInfo, GlobalConfigBean.DataBean.Pkg64ListBean pkg64Bean
            , final int localVer, final ResultCallback callback) {
        String apkPath = AppUtils.getInstalledApkPath(context, appInfo.getAppPackageName());
        boolean arm32_64 = Arm64Utils.isDualArchType(context, appInfo.getAppPackageName(), apkPath);
        int apkVersionWithInner = AppUtils.getApkVersionCode(context, Arm64Utils.getInnerApkPath(context, appInfo.getAppPackageName()));
        boolean arm64 = Arm64Utils.needsArm64Install(context, appInfo.getAppPackageName());
        Log.d("InnerApkUpdateUtil", "run: arm64 = " + arm64 + ", arm32_64 = " + arm32_64);
        if (arm64) {
            Log.d("InnerApkUpdateUtil", (pkg64Bean != null ? pkg64Bean.getVer() : 0) + ", " + localVer + ", " + apkVersionWithInner);
            // Nothing to do when the remote version does not exceed either the local version or
            // the bundled version. The user sees a "latest version" toast and the result is 1.
            if (pkg64Bean == null || (Integer.parseInt(pkg64Bean.getVer()) <= localVer || Integer.parseInt(pkg64Bean.getVer()) <= apkVersionWithInner)) {
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                        callBackForResult(callback, 1);
                    }
                });
                return;
            }
            ArmBean armBean = Arm64Utils.findArmBean(context, appInfo.getAppPackageName());
            armBean.setUid(appInfo.getUid());
            armBean.setClickPkg(appInfo.getAppPackageName());
            Arm64Utils.checkNeedDownloadApk(context, armBean, false, appInfo, true, new Arm64Utils.ProgressCallback() {
                @Override
                public void onSuccess() {
                    Log.d("InnerApkUpdateUtil", "onSuccess: ");
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                            callBackForResult(callback, 1);
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    Log.d("InnerApkUpdateUtil", "onFailed: " + message);
                    callBackForResult(callback, 0);
                }
            });
        } else if (arm32_64) {
            int apkVersionWithLocalPath = AppUtils.getApkVersionCode(context, apkPath);
            Log.d("InnerApkUpdateUtil", "apkVersionWithLocalPath: = " + apkVersionWithLocalPath + ", " + localVer + ", " + apkVersionWithInner);
            // The copy is needed only when the installed APK is newer than both the local version
            // and the bundled version.
            if (apkVersionWithLocalPath <= localVer || apkVersionWithLocalPath <= apkVersionWithInner) {
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(context, context.getResources().getString(R.string.now_is_the_last_version));
                        callBackForResult(callback, 1);
                    }
                });
                return;
            }

            final ProgressDialogHelper progressHelper = ProgressDialogHelper.getInstance();
            progressHelper.setContext(context);
            progressHelper.showProgressDialog("inner_apk_has_update_ing");
            // Copying, dex checks and repair block, so they run on the IO pool while the progress
            // dialog is shown.
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    FileCopyUtil.copyApkToData(context, appInfo.getAppPackageName(), true);
                    TaskUtils.checkDexFiles(context, null, appInfo);
                    AppUtils.oneKeyRepair(context, appInfo);
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            progressHelper.dismissProgressDialog();
                            ToastUtil.showToast(context, context.getResources().getString(R.string.inner_apk_has_update_last));
                            callBackForResult(callback, 1);
                        }
                    });
                }
            });
        } else {
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    callBackForResult(callback, 1);
                }
            });
        }
    }
}
