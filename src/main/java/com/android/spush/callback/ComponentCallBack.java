/*
 * Posts a notification for a skip-target item whose tap opens the activity named in the pushed
 * data, carrying the item index, title and content as extras. Unlike most callbacks here, it adds
 * no new-task flag and no "notification" type extra.
 */
package com.android.spush.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.spush.NotificationHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.SkipTargetBean;
import com.android.spush.bean.SkipTargetBean.SkipTargetDataBean;
import com.android.spush.notify.callback.SkipTicketCallBack;

public class ComponentCallBack extends SkipTicketCallBack {
    public ComponentCallBack(Context context) {
        super(context);
    }

    @Override
    public void onSkipTicketItem(SkipTargetBean skipTargetBean, SkipTargetDataBean dataBean) {
        String component = dataBean.getTargetActivity();
        Intent intent = new Intent();
        intent.putExtra("index", skipTargetBean.getIndex());
        // The class name comes from the pushed data, but it is resolved against this app's own
        // package name, so the component always lies in this package.
        intent.setComponent(new ComponentName(context.getPackageName(), component));
        intent.putExtra("message_title", dataBean.getMsg().getTitle());
        intent.putExtra("message_content", dataBean.getMsg().getContent());

        NotificationHelper.createNotification(context, PushItem.SKIP_TARGET_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false);

    }

}
