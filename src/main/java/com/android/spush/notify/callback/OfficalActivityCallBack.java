/*
 * Handles activity push data by giving the first data item to a subclass hook. This happens only
 * when the bean is not yet shown and the current hour lies in that item's period. Afterwards,
 * depending on a flag, it records the show in the push database. Exceptions on that path are
 * logged and swallowed.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.PushDbHelper;
import com.android.spush.PushTimes;
import com.android.spush.bean.ActivityBean;
import com.android.spush.bean.ActivityBean.ActivityDataBean;

import java.util.List;

public abstract class OfficalActivityCallBack implements CallBack{

    protected Context context;
    /**
     * When false, the hook still runs but the stored show flag is not updated.
     */
    public boolean autoShow = true;

    public OfficalActivityCallBack(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return PushItem.ACTIVITY_TYPE;
    }

    public void onOfficalActivity(ActivityBean officalBean) {
        Log.d("OfficalActivityCallBack","officalBean = "+officalBean);
        if (officalBean != null) {
            List<ActivityDataBean> dataList = officalBean.getDataList();
            if ((dataList != null) && (dataList.size() > 0)) {
                try {
                    // Only a show value of 0 goes on; the update below stores 1 under the show
                    // column for this bean's index.
                    if (officalBean.getShow() == 0) {
                        ActivityDataBean offical = dataList.get(0);
                        // Only the first item's period is checked; if the current hour falls
                        // outside it, nothing is delivered or recorded.
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(offical.getPeriod()), true, 0L);
                        Log.d("OfficalActivityCallBack","offical result = "+result);
                        if (result) {
                            onOfficalActivityItem(officalBean,offical);
                            if(autoShow){
                                PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.ACTIVITY_TYPE, officalBean.getIndex(), "show", 1);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("OfficalActivityCallBack","exception = "+e.getMessage());
                }
            }
        }
    }

    public abstract void onOfficalActivityItem(ActivityBean officalBean, ActivityDataBean dataBean);

    /**
     * Failures are only logged here, with no retry or state change.
     */
    public void onFailed(String failedInfo){
        Log.d("OfficalActivityCallBack","failedInfo = "+failedInfo);
    }

}
