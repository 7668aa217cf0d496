/*
 * Passes its message string and MessageCallBack to MessageUtil.getMessageBean when the chain
 * dispatches it.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.MessageCallBack;
import com.android.spush.parser.MessageUtil;

public class MessageHandle extends BaseNotificationHandle<MessageCallBack> {

    private String message;

    @Override
    void process(Context context) {
        MessageUtil.getMessageBean(context,message,getData());
    }

    /**
     * Set this before dispatch; otherwise process passes null.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
