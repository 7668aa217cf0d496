/*
 * Turns a parsed ThirdAppBean into a view Intent for its first item's deep link and offers it to
 * the subclass. The bean passes only with a non-empty data list, a show flag of 0, a period
 * covering the current hour, a non-empty deep link and a true answer from canOpen. Then onDeepLink
 * runs and the bean's index is marked shown, since this class has no autoShow switch.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.PushDbHelper;
import com.android.spush.PushTimes;
import com.android.spush.bean.ThirdAppBean;
import com.android.spush.bean.ThirdAppBean.ThirdAppDataBean;

import java.util.List;

public abstract class ThirdAppCallBack implements CallBack {
    protected Context context;

    public ThirdAppCallBack(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return PushItem.THIRD_APP_TYPE;
    }

    public void onThirdApp(ThirdAppBean thirdAppBean) {
        Log.d("ThirdAppCallBack", "messageBean = " + thirdAppBean);
        List<ThirdAppDataBean> messageDataBeans;
        if (thirdAppBean != null) {
            messageDataBeans = thirdAppBean.getDataList();
            if ((messageDataBeans != null) && (messageDataBeans.size() > 0)) {
                try {
                    if (thirdAppBean.getShow() == 0) {
                        ThirdAppDataBean item = messageDataBeans.get(0);
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(item.getPeriod()), true, 0L);
                        Log.d("ThirdAppCallBack", "message result = " + result);
                        if (result) {
                            String deepLink = item.getDeepLink();
                            Log.d("ThirdAppCallBack", "deepLink = " + deepLink);
                            // A null or empty link ends processing before any Intent is built.
                            if (TextUtils.isEmpty(deepLink)) {
                                return;
                            }
                            // Uri.parse does not validate the string, so a malformed link still
                            // yields an Intent; whether it can be opened is left to canOpen.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                            if(!canOpen(thirdAppBean,intent)){
                                return;
                            }
                            onDeepLink(thirdAppBean, item, intent);
                            // Runs only after onDeepLink returns normally; an exception there
                            // skips the show record.
                            PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.THIRD_APP_TYPE, thirdAppBean.getIndex(), "show", 1);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ThirdAppCallBack", "exception = " + e.getMessage());
                }
            }
        }
    }

    public abstract void onDeepLink(ThirdAppBean thirdAppBean, ThirdAppDataBean messageDataBean, Intent intent);

    /**
     * Returning false drops the push without recording it as shown.
     */
    public abstract boolean canOpen(ThirdAppBean thirdAppBean, Intent intent);

    public void onFailed(String failedInfo) {
        Log.d("ThirdAppCallBack", "failedInfo = " + failedInfo);
    }
}
