/*
 * Hands its UpdateCallBack and the dispatching Context to UpdateUtil.loadUpdateMessage whenever
 * the chain reaches this handle.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.UpdateCallBack;
import com.android.spush.parser.UpdateUtil;

public class UpdateHandle extends BaseNotificationHandle<UpdateCallBack> {
    @Override
    void process(Context context) {
        UpdateUtil.loadUpdateMessage(context,getData());
    }
}
