/*
 * Abstract contract through which the push module obtains user, version, service and URL values
 * from the host app; addExtras is an optional hook whose default adds nothing.
 */
package com.android.spush;

import android.content.Context;

import java.util.HashMap;

/**
 * 需要从外部获取的信息
 */
public abstract class PushInfoProvider {

    public abstract String getOuid(Context context);

    public abstract String getUserId(Context context);

    public abstract boolean isPushEnabled(Context context);

    public abstract String getCompVersion(Context context);

    public abstract String getServiceName(Context context);

    public abstract String getPushUrl(Context context);

    public void addExtras(HashMap<String, Object> extras) {
    }
}
