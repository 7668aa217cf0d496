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
        vipHandle.attach(new VipCallBack(context));
        newsHandle.attach(new NewsCallBack(context));
        activityHandle.attach(new ActivityCallBack(context));
        updateHandle.attach(new UpdateCallBack(context, handler));
        targetMessageHandle.attach(new InfoDetailCallBack(context, PushItem.TARGET_TYPE));
        targetMessageHandle.setMessage(PushItem.TARGET_TYPE);
        batchMessageHandle.attach(new InfoDetailCallBack(context, PushItem.BATCH_TYPE));
        batchMessageHandle.setMessage(PushItem.BATCH_TYPE);
        skipTicketHandle.attach(new ComponentCallBack(context));
        thirdAppHandle.attach(new ThirdAppCallBack(context));
        vipHandle.setNext(activityHandle).setNext(newsHandle).setNext(updateHandle).setNext(targetMessageHandle).setNext(batchMessageHandle).setNext(skipTicketHandle).setNext(thirdAppHandle);
        return vipHandle;
    }


}
