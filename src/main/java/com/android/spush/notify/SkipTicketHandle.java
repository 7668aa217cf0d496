/*
 * Hands its SkipTicketCallBack and the dispatching Context to SkipTargetUtil.loadSkipTargetMessage
 * whenever the chain reaches this handle.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.SkipTicketCallBack;
import com.android.spush.parser.SkipTargetUtil;

public class SkipTicketHandle extends BaseNotificationHandle<SkipTicketCallBack> {

    @Override
    void process(Context context) {
        SkipTargetUtil.loadSkipTargetMessage(context, getData());
    }
}
