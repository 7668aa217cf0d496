/*
 * Hands its NewsCallBack and the dispatching Context to NewsUtil.getNewsBean whenever the chain
 * reaches this handle.
 */
package com.android.spush.notify;

import android.content.Context;

import com.android.spush.notify.callback.NewsCallBack;
import com.android.spush.parser.NewsUtil;

public class NewsHandle extends BaseNotificationHandle<NewsCallBack> {

    @Override
    void process(Context context) {
        NewsUtil.getNewsBean(context,getData());
    }
}
