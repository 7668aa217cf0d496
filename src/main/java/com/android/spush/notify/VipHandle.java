/*
 * Hands its VipCallBack and the dispatching Context to VipAction.loadVipMessage whenever the chain
 * reaches this handle.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.VipCallBack;
import com.android.spush.parser.VipAction;

public class VipHandle extends BaseNotificationHandle<VipCallBack> {

    @Override
    void process(Context context) {
        VipAction.loadVipMessage(context, getData());
    }
}
