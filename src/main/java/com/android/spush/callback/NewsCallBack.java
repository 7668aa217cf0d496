/*
 * Posts a notification for a news item. With a URL, the tap opens the in-app web view at that URL;
 * without one, it opens the content feed screen. Failures are only logged.
 */
package com.android.spush.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.NotificationHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.NewsBean;
import com.android.spush.bean.NewsBean.NewsDataBean;

/**
 * Shares its simple name with the parent, so the superclass is written fully qualified.
 */
class NewsCallBack extends com.android.spush.notify.callback.NewsCallBack {
    public NewsCallBack(Context context) {
        super(context);
    }


    @Override
    public void onNewsItem(NewsBean newsBean, NewsDataBean dataBean) {
        Intent intent = new Intent();
        intent.putExtra("notification", PushItem.NEWS_TYPE);
        int index = newsBean.getIndex();
        Log.d("NewsCallBack", "index_ = " + index);
        intent.putExtra("index", index);
        String clickUrl = dataBean.getUrl();
        // A null or empty URL both fall to the feed screen, since TextUtils.isEmpty treats null as
        // empty.
        if (!TextUtils.isEmpty(clickUrl)) {
            intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ui.PayWebViewActivity"));
            intent.putExtra("click_url", clickUrl);
        } else {
            intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.stream.JrttContentActivity"));
        }
        NotificationHelper.createNotification(context, PushItem.NEWS_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false);

    }

    @Override
    public void onFailed(String failedInfo) {
        // Only logs; no notification is posted and nothing is retried.
        Log.d("NewsCallBack", "failedInfo = " + failedInfo);
    }
}
