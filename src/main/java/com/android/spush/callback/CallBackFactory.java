/*
 * Binds each push handler to the callback that turns its items into notifications, then chains all
 * eight handlers behind the VIP handler and returns that head. createCallBacks must run before the
 * head is used, because until then the handlers carry no callbacks. Target and batch messages
 * share the InfoDetailCallBack class and are told apart only by the type string given to each.
 */
package com.android.spush.callback;

import android.content.Context;
import android.os.Handler;

import com.android.spush.PushItem;
import com.android.spush.notify.MessageHandle;
import com.android.spush.notify.NewsHandle;
import com.android.spush.notify.OfficalActivityHandle;
import com.android.spush.notify.SkipTicketHandle;
import com.android.spush.notify.ThirdAppHandle;
import com.android.spush.notify.UpdateHandle;
import com.android.spush.notify.VipHandle;

public class CallBackFactory {

    /**
     * Each handler is an anonymous subclass with no overrides, and all its behaviour comes from
     * the callback set later.
     */
    MessageHandle targetMessageHandle = new MessageHandle() {
    };
    MessageHandle batchMessageHandle = new MessageHandle() {
    };

    NewsHandle newsHandle = new NewsHandle() {
    };
    OfficalActivityHandle activityHandle = new OfficalActivityHandle() {
    };
    SkipTicketHandle skipTicketHandle = new SkipTicketHandle() {

    };
    ThirdAppHandle thirdAppHandle = new ThirdAppHandle() {
    };
    UpdateHandle updateHandle = new UpdateHandle() {
    };

    VipHandle vipHandle = new VipHandle() {
    };

    public VipHandle createCallBacks(Context context, Handler handler) {
        vipHandle.setData(new VipCallBack(context));
        newsHandle.setData(new NewsCallBack(context));
        activityHandle.setData(new ActivityCallBack(context));
        updateHandle.setData(new UpdateCallBack(context, handler));
        // The type goes both to the callback, which uses it for the intent extra and the
        // notification type, and to the handle through setMessage.
        targetMessageHandle.setData(new InfoDetailCallBack(context, PushItem.TARGET_TYPE));
        targetMessageHandle.setMessage(PushItem.TARGET_TYPE);
        batchMessageHandle.setData(new InfoDetailCallBack(context, PushItem.BATCH_TYPE));
        batchMessageHandle.setMessage(PushItem.BATCH_TYPE);
        skipTicketHandle.setData(new ComponentCallBack(context));
        thirdAppHandle.setData(new ThirdAppCallBack(context));
        // The attach calls fix the chain order: VIP, activity, news, update, target, batch, skip
        // ticket, then third app.
        vipHandle.attach(activityHandle).attach(newsHandle).attach(updateHandle).attach(targetMessageHandle).attach(batchMessageHandle).attach(skipTicketHandle).attach(thirdAppHandle);
        return vipHandle;
    }


}
