package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Page of the official WeChat account, opened from messages; only offered when WeChat is installed.
 */
public class OfficalAccountManagerActivity extends AliWebViewActivity {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * @return WeChat's version code, or -1 when WeChat is not installed.
     */
    public static int checkWechat(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static int getAccountState(Context context) {
        return checkWechat(context);
    }
}
