/*
 * Turns a target or batch message into a notification that opens the in-app info detail screen
 * with the message's title, content and tail as extras. The type given at construction labels both
 * the intent extra and the notification, so one class serves both message kinds.
 */
package com.android.spush.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.spush.NotificationHelper;
import com.android.spush.bean.MessageBean;
import com.android.spush.bean.MessageBean.MessageDataBean;
import com.android.spush.notify.callback.MessageCallBack;

public class InfoDetailCallBack extends MessageCallBack {

    public InfoDetailCallBack(Context context, String type) {
        super(context, type);
    }

    @Override
    public void onMessageItem(MessageBean messageBean, MessageDataBean dataBean) {
        Intent intent = new Intent();
        intent.putExtra("notification", type);
        intent.putExtra("index", messageBean.getIndex());
        intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ui.InfoDetailActivity"));
        intent.putExtra("message_title", dataBean.getMsg().getTitle());
        intent.putExtra("message_content", dataBean.getMsg().getContent());
        intent.putExtra("message_tail", dataBean.getMsg().getTail());
        // The notification id is the data bean's id.
        NotificationHelper.createNotification(context, type, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false);

    }
}
