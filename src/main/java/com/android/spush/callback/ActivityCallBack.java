/*
 * Turns one pushed activity entry into a notification. The entry's target field picks which screen
 * the notification opens, and an Intent is built for that screen. The Intent is then handed to
 * NotificationHelper together with the entry's title, content and id. Every branch that declines
 * leaves the Intent null, and in that case nothing is shown.
 */
package com.android.spush.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.NotificationHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.ActivityBean;
import com.android.spush.bean.ActivityBean.ActivityDataBean;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AdAwardActivity;
import com.galtenor.kxqp.ui.OfficalAccountManagerActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VersionInfo;

/**
 * The base callback supplies the context field used by every branch below.
 */
class ActivityCallBack extends com.android.spush.notify.callback.OfficalActivityCallBack {
    public ActivityCallBack(Context context) {
        super(context);
    }

    @Override
    public void onOfficalActivityItem(ActivityBean activityBean, ActivityDataBean dataBean) {
        Intent intent = null;
        // Set to true only on the account-manager and ACTION_VIEW paths, then passed as the last
        // argument to createNotification.
        boolean useReceiver = false;
        String target = dataBean.getTargetActivity();
        if ("1".equals(target)) {
            //target:1 打开网页
            if (!TextUtils.isEmpty(dataBean.getUrl())) {
                intent = new Intent(context, PayWebViewActivity.class);
                // The channel ids are appended as a query string, e.g. url "page" with main
                // channel a and sub channel b becomes "page?chid=a&subchid=b".
                String url = dataBean.getUrl() + "?chid=" + VersionInfo.ChannelInfo.getApkMainCh(context) +
                        "&subchid=" + VersionInfo.ChannelInfo.getApkSubCh(context);
                intent.putExtra("from", "encourage");
                intent.putExtra("click_url", url);
            }
        } else if ("2".equals(target)) {
            //target:2 打开会员界面
            if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
                intent = new Intent();
                intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
            } else {
                intent = new Intent(context, NewPayVipActivity.class);
            }
            // The entry's index is recorded with PayPathManager here, before it is known whether a
            // notification appears.
            PayPathManager.getInstance().setPayIndex(context, activityBean.getIndex());
        } else if ("3".equals(target)) {
            // If ad awards are disabled, intent stays null and the method returns further down.
            if (PhoneInfoUser.isAdAwardEnabled(context)) {
                intent = new Intent(context, AdAwardActivity.class);
            }
        } else {
            // Any other target falls through to here, including a null target; target code 1
            // routes to the account manager.
            if (dataBean.getTargetCode() == 1) {
                int result = OfficalAccountManagerActivity.getAccountState(context);
                Log.d("OfficalActivityCallBack", "handle: result = " + result);
                // A negative account state stops the method before the url is even checked.
                if (result < 0) {
                    return;
                }
                if (!TextUtils.isEmpty(dataBean.getUrl())) {
                    intent = new Intent(context, OfficalAccountManagerActivity.class);
                    intent.putExtra("url", dataBean.getUrl());
                    useReceiver = true;

                }
            } else {
                if (TextUtils.isEmpty(dataBean.getUrl())) {
                    return;
                }
                // With web == 1 the url goes to whatever app handles ACTION_VIEW; any other value
                // keeps it in the in-app web view along with the user id.
                if (dataBean.getWeb() == 1) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(dataBean.getUrl()));
                    useReceiver = true;
                } else {
                    intent = new Intent(context, PayWebViewActivity.class);
                    intent.putExtra("click_url", dataBean.getUrl());
                    intent.putExtra("uid", SpAesUtil.getInstance().getUserId(context));
                }
            }
        }
        // Reached when a branch produced no intent, e.g. target 1 with an empty url, or target 3
        // with awards off.
        if (intent == null) {
            return;
        }

        // NEW_TASK is needed to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The type and index extras let whatever receives the intent tell which push entry it came
        // from.
        intent.putExtra("notification", PushItem.ACTIVITY_TYPE);
        int index = activityBean.getIndex();
        Log.d("OfficalActivityCallBack", "index_ = " + index);
        intent.putExtra("index", index);
        NotificationHelper.createNotification(context, PushItem.ACTIVITY_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false, useReceiver);

    }
}
