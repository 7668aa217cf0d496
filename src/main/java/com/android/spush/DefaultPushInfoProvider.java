/*
 * Supplies the push module's host-app values by delegating to app singletons: the uid from
 * VersionManager, the user id and enabled flag from SpAesUtil, a component version, the
 * SmtServService class name and a fixed push URL constant.
 */
package com.android.spush;

import android.content.Context;

import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.SpAesUtil;

/**
 * PushInfoProvider的默认实现
 */
public class DefaultPushInfoProvider extends PushInfoProvider {


    @Override
    public String getOuid(Context context) {
        return VersionManager.getInstance().getUidAsync();
    }

    @Override
    public String getUserId(Context context) {
        return SpAesUtil.getInstance().getUserId(context);
    }

    @Override
    public boolean isPushEnabled(Context context) {
        return SpAesUtil.getInstance().isUserStatus(context);
    }

    @Override
    public String getCompVersion(Context context) {
        VersionManager versionManager = VersionManager.getInstance();
        // init(context) runs on every call before getCompVersion, and the numeric version is
        // returned as a String.
        versionManager.init(context);
        return String.valueOf(versionManager.getCompVersion());
    }



    @Override
    public String getServiceName(Context context) {
        return SmtServService.class.getName();
    }

    @Override
    public String getPushUrl(Context context) {
        return CommonData.PUSH_MESS_URL;
    }
}
