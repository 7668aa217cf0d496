/*
 * Sets up the statistics library: it fixes the library's timing, logging and upload settings,
 * passes in app name, channel, version and product id, and then registers device and user fields
 * as common info under fixed keys. On one channel it also adds a track id when one is found. When
 * an OAID exists it is recorded, and only in the main process while the app is in the foreground
 * and the SDK switch is on, the OAID and several version and channel values are handed to the SDK
 * controller. StaticSdk itself only holds a context and is reached through a lazily created shared
 * instance.
 */
package com.galtenor.kxqp.sdk.staticslio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtilBuild;
import com.galtenor.app.ListUtil;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.huawei.HuaweiSdkController;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.staticslio.StatisticsManager;

public class StaticSdk {
    private Context context;
    public static StaticSdk instance;

    public StaticSdk(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call only, so later calls ignore their context argument
     * and keep the first caller's context.
     */
    public static StaticSdk getInstance(Context context) {
        if (instance == null) {
            instance = new StaticSdk(context);
        }
        return instance;
    }

    public void initStatistics(String mAppName, String ch, String compileVersion, int productId) {
        // The process name is compared with the package name further down to tell the main process
        // from the others.
        String processName = ListUtil.getProcessName();
        Log.d("StaticSdk", "initBasicInfo: processName = " + processName);
        StatisticsManager.getInstance(context);
        StatisticsManager.setProductId(5000);
        //设置新用户有效时间为10天
        StatisticsManager.setNewUserValidTime(864000000L);
        // 设置静默间隔时间和最大检查次数，下面的参数意思是间隔3分钟，最多检查2次
        StatisticsManager.setCheckPeriod(180000L, 2);
        //不打印调试日志
        StatisticsManager.enableLog(false);
        // With saving to file turned off, the next line sets the URL that basic data is sent to.
        StatisticsManager.saveToFile(false);
        StatisticsManager.setBasicDataUrl(CommonData.BASE_STATIC_URL);
        StatisticsManager.initBasicInfo(mAppName, ch, compileVersion, productId);

        //传入通用的字段
        StatisticsManager.getInstance(context).putExtra_common_info("uqid", GameUtilBuild.getUqID(context));
        // Every field goes through getInstance on the same manager, and each value is read fresh
        // from its helper at the moment init runs.
        StatisticsManager.getInstance(context).putExtra_common_info("cqid", GameUtilBuild.getIntance().getCliendID(context));
        StatisticsManager.getInstance(context).putExtra_common_info("imei", PhoneInfoUser.getImei(context));
        StatisticsManager.getInstance(context).putExtra_common_info("brand", PhoneInfoUser.getBrand());
        StatisticsManager.getInstance(context).putExtra_common_info("manufacturer", PhoneInfoUser.getManufacturer());
        StatisticsManager.getInstance(context).putExtra_common_info("mainVer", DualaidApkInfoUser.getMainVersion(context));
        StatisticsManager.getInstance(context).putExtra_common_info("compileVer", DualaidApkInfoUser.getCompVersion(context));
        StatisticsManager.getInstance(context).putExtra_common_info("targetSdkVer", DualaidApkInfoUser.getTargetSdkVersion(context));
        StatisticsManager.getInstance(context).putExtra_common_info("rid", SpAesUtil.getInstance().getUserId(context));
        StatisticsManager.getInstance(context).putExtra_common_info("apiLevel", PhoneInfoUser.getApiLevel());
        StatisticsManager.getInstance(context).putExtra_common_info("cpuName", PhoneInfoUser.getCpuName());

        //记录渠道trackId
        if (AppConfig.isHuawei(context)) {
            String huaweiTrackId = com.android.a.a.a(context.getApplicationContext(), context.getPackageName());
            // A null or empty track id is left out rather than stored as a blank field.
            if (!TextUtils.isEmpty(huaweiTrackId)) {
                StatisticsManager.getInstance(context).putExtra_common_info("huaweiTrackId", huaweiTrackId);
            }
        }


        //oaid普通统计
        String currentOaid = DualaidApkInfoUser.getOAID(context);
        // Without an OAID, neither the oaid field nor any of the controller keys below is set.
        if (!TextUtils.isEmpty(currentOaid)) {
            StatisticsManager.getInstance(context).putExtra_common_info("oaid", currentOaid);
            // Only the main process, whose name equals the package name, passes the OAID on, and
            // only while the app is in the foreground, so other processes that run this init skip
            // that step.
            if (TextUtils.equals(processName, context.getPackageName())
                    && AppStateHelper.isForeground()) {
                if (AppConfig.isHuaweiSdkEnabled(context)
                        || AppConfig.isHuaweiSdkEnabled(context)) {
                    // The OAID serves as the user id, version and channel numbers are turned into
                    // strings, and VIP state is encoded as "1" or "0".
                    HuaweiSdkController.setUserId(currentOaid);
                    HuaweiSdkController.setCustomKey("firstApkVer", String.valueOf(DualaidApkInfoUser.getFirstApkVersion(context)));
                    HuaweiSdkController.setCustomKey("currentApkVer", String.valueOf(DualaidApkInfoUser.getCurrentApkVersion(context)));
                    HuaweiSdkController.setCustomKey("MainChId", String.valueOf(DualaidApkInfoUser.getMainChId(context)));
                    HuaweiSdkController.setCustomKey("SubChId", String.valueOf(DualaidApkInfoUser.getSubChId(context)));
                    HuaweiSdkController.setCustomKey("pkgName", context.getPackageName());
                    HuaweiSdkController.setCustomKey("isV", VipManager.hasVip(context) ? "1" : "0");
                }
            }
        }

        // Logs both client identifiers at error level, separated by a pipe and a tab.
        Log.e("StaticSdk", "initClientId: " + GameUtilBuild.getUqID(context) + "|\t" + GameUtilBuild.getIntance().getCliendID(context));
    }
}
