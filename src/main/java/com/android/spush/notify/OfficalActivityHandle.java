/*
 * Hands its OfficalActivityCallBack and the dispatching Context to
 * OfficialActivityUtil.getActivityBean whenever the chain reaches this handle.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.OfficalActivityCallBack;
import com.android.spush.parser.OfficialActivityUtil;

public class OfficalActivityHandle extends BaseNotificationHandle<OfficalActivityCallBack> {
    @Override
    void process(Context context) {
        OfficialActivityUtil.getActivityBean(context,getData());
    }
}
