package com.galtenor.kxqp.push.handler;

import android.text.TextUtils;

import com.galtenor.kxqp.bean.InfoItemBean;
import com.galtenor.kxqp.push.listener.PushMessageListener;

/**
 * One link of a chain of responsibility over the push types: a tapped message goes to the first
 * handler in the chain whose type is the message's type.
 */
public abstract class PushItemHandler implements PushMessageListener {
    private final String type;
    private PushItemHandler next;

    public PushItemHandler(String type) {
        this.type = type;
    }

    /**
     * Appends a handler at the end of the chain.
     *
     * @return the appended handler, so that calls can be chained
     */
    public PushItemHandler setNext(PushItemHandler handler) {
        next = handler;
        return handler;
    }

    public abstract void handle(InfoItemBean item);

    @Override
    public void onMessageClick(InfoItemBean item) {
        if (item == null) {
            return;
        }
        if (TextUtils.equals(type, item.getType())) {
            handle(item);
        } else if (next != null) {
            next.onMessageClick(item);
        }
    }
}
