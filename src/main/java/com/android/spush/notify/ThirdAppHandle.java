/*
 * Hands its ThirdAppCallBack and the dispatching Context to ThirdAppUtil.loadThirdAppMessage
 * whenever the chain reaches this handle.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.ThirdAppCallBack;
import com.android.spush.parser.ThirdAppUtil;

public class ThirdAppHandle extends BaseNotificationHandle<ThirdAppCallBack> {
    @Override
    void process(Context context) {
        ThirdAppUtil.loadThirdAppMessage(context,getData());
    }
}
