/*
 * Handles pushed third-app deep links. canOpen checks whether the given intent can be handled on
 * the device and records a failed statistics event when it cannot. onDeepLink posts a notification
 * wrapping the intent and records a successful event. Both events use category 106, action 8 and
 * the item index, so successes and failures are counted under one key.
 */
package com.android.spush.callback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.spush.NotificationHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.ThirdAppBean;
import com.android.spush.bean.ThirdAppBean.ThirdAppDataBean;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.sdk.StatisticsManager2;

public class ThirdAppCallBack extends com.android.spush.notify.callback.ThirdAppCallBack {
    public ThirdAppCallBack(Context context) {
        super(context);
    }

    @Override
    public void onDeepLink(ThirdAppBean thirdAppBean, ThirdAppDataBean dataBean, Intent intent) {
        // The intent is supplied by the caller and is changed in place, with the new-task flag and
        // the extras added to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification", thirdAppBean.getType());
        intent.putExtra("index", thirdAppBean.getIndex());
        intent.putExtra("message_title", dataBean.getMsg().getTitle());
        intent.putExtra("message_content", dataBean.getMsg().getContent());
        // The final true turns on the notification sound, as the isNotifySound flag does in the
        // activity callback.
        NotificationHelper.createNotification(context, PushItem.THIRD_APP_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false, true);
        // The success event is sent only after the notification has been posted.
        StatisticsManager2.getInstance().createBuilder()
                .setCategory(106)
                .setAction(8)
                .setIndex(thirdAppBean.getIndex())
                .setSucceeded()
                .send(context);
    }

    @Override
    public boolean canOpen(ThirdAppBean thirdAppBean, Intent intent) {
        // This result decides whether the item proceeds. A false result is reported as a failure,
        // and nothing else is done here.
        boolean canJump = AppUtils.hasActivityForIntent(context, intent);
        Log.d("ThirdAppCallBack", "deviceCanHandleIntent = " + canJump);
        if (!canJump) {
            StatisticsManager2.getInstance().createBuilder()
                    .setCategory(106)
                    .setAction(8)
                    .setIndex(thirdAppBean.getIndex())
                    .setFailed()
                    .send(context);
            return false;
        }
        return true;
    }


}
