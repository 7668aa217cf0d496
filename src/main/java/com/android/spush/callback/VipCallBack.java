/*
 * Posts a notification for a membership item that opens the purchase screen and records the item's
 * index as the pay index. The membership due value is formatted into the localized "remain_time"
 * string and appended to the content.
 */
package com.android.spush.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.spush.NotificationHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.VipBean;
import com.android.spush.bean.VipBean.VipDataBean;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.PayPathManager;

class VipCallBack extends com.android.spush.notify.callback.VipCallBack {

    public VipCallBack(Context context) {
        super(context);
    }

    @Override
    public void onVipItem(VipBean vipBean, VipDataBean dataBean) {
        String remainTime = dataBean.getMemberShipDue();
        Intent intent = new Intent();

        // In the special A/B group the purchase screen is addressed by a class-name string;
        // otherwise it is addressed by the class literal. Both name the same class in this app.
        if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
            intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
        } else {
            intent.setClass(context, NewPayVipActivity.class);
        }

        intent.putExtra("notification", PushItem.VIP_TYPE);
        int index = vipBean.getIndex();
        Log.d("VipCallBack", "index_ = " + index);
        // The pay index is recorded when the notification is built, not when it is tapped.
        PayPathManager.getInstance().setPayIndex(context, index);
        intent.putExtra("index", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Example: with content "Renew now" and a "remain_time" string holding one %s, a due value
        // of "3" appends that string with "3" filled in.
        NotificationHelper.createNotification(context, PushItem.VIP_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent() + String.format(DeviceViewHelper.getString(context, "remain_time"), remainTime), intent, dataBean.getId(), false);

    }

}
