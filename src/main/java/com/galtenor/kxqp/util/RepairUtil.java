package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.util.List;

/**
 * 文件修复工具类
 */
public class RepairUtil {
    private static final List<String> repairWhitelist = AppConstants.whitelistPkgs;
    /**
     * Set by checkRepairable and never cleared in this class, so it reflects the last package that
     * was checked, not a running repair.
     */
    private static boolean repairing;

    public static boolean isRepairing() {
        return repairing;
    }

    public static boolean checkRepairable(String pkg) {
        boolean result = false;
        for (String s : repairWhitelist) {
            if (s.equals(pkg)) {
                result = true;
                break;
            }
        }
        repairing = result;
        return repairing;
    }

    public static void startRepair(final Context context, final GaltenorAppInfo info) {
        startRepair(context, info, null);
    }

    public static void startRepair(final Context context, final GaltenorAppInfo info, final RepairCallback callback) {
        final Runnable repairRunnable = new Runnable() {
            private ProgressDialogHelper progressHelper;

            @Override
            public void run() {
                // This posts asynchronously, so the repair below can finish before the dialog
                // runs. progressHelper is assigned on the main thread and read in the later post;
                // both posts go to the main thread in order, so it is set by then.
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        progressHelper = ProgressDialogHelper.getInstance();
                        progressHelper.setContext(context);
                        progressHelper.showProgressDialog("repairing");
                    }
                });
                TaskUtils.checkDexFiles(context, null, info);
                final boolean success = GameUtil.oneKeyRepair(context, info);
                //修复完成，提示信息
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        //修复成功
                        if (success) {
                            if (callback != null) {
                                callback.onComplete();
                            }
                            if (progressHelper != null) {
                                progressHelper.dismissProgressDialog();
                            }
                            ToastUtil.showToast(context, R.string.repair_success);
                        }
                    }
                });
            }
        };

        //串行线程中提交修复任务
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                //计算线程中执行修复
                ThreadPoolManager.executeComputation(repairRunnable);
            }
        });
    }

    /**
     * OPPO设备上抖音首次启动时修复
     *
     * @return 是否开始修复
     */
    public static boolean shouldRepairDouyin(Context context, GaltenorAppInfo info, RepairCallback callback) {
        Log.d("RepairUtil", "checkVivoRepair: " + DeviceInfo.getManufacturer() + ", " + info.getAppPackageName());
        // This only checks that the once flag is unset; it is not written here, so repeated
        // launches repair again unless other code sets it.
        if ("oppo".equalsIgnoreCase(DeviceInfo.getManufacturer())
                && TextUtils.equals("com.ss.android.ugc.aweme", info.getAppPackageName())) {
            boolean repairOnce = PrefsHelper.getBoolean(context, "app_info", "repair_douyin_once", false);
            Log.d("RepairUtil", "checkVivoRepair: repairOnce=" + repairOnce);
            if (!repairOnce) {
                startRepair(context, info, callback);
                return true;
            }
        }

        return false;
    }


    public interface RepairCallback {
        void onComplete();
    }

    public static boolean isRepairable(String pkg) {
        return checkRepairable(pkg);
    }
}
