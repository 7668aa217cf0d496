/*
 * Screens a parsed SkipTargetBean for the skip-target push type. It needs a non-empty data list, a
 * show flag of 0, a first item whose period covers the current hour and a non-empty target
 * activity. Only such an item reaches onSkipTicketItem, after which the bean's index is marked
 * shown unless autoShow is false.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.PushDbHelper;
import com.android.spush.PushTimes;
import com.android.spush.bean.SkipTargetBean;
import com.android.spush.bean.SkipTargetBean.SkipTargetDataBean;

import java.util.List;

public abstract class SkipTicketCallBack implements CallBack {

    /**
     * When false, onSkipTicket leaves the show flag in PushDbHelper untouched.
     */
    public boolean autoShow = true;

    protected Context context;

    public SkipTicketCallBack(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return PushItem.SKIP_TARGET_TYPE;
    }

    public void onSkipTicket(SkipTargetBean skipTargetBean){
        Log.d("SkipTicketCallBack","messageBean = "+skipTargetBean);
        List<SkipTargetDataBean> dataList;
        if(skipTargetBean!=null){
            dataList=skipTargetBean.getDataList();
            if((dataList!=null)&&(dataList.size()>0)){
                try {
                    if (skipTargetBean.getShow() == 0) {
                        SkipTargetDataBean item = dataList.get(0);
                        // Only the first item's period is parsed; a period outside the current
                        // hour ends processing.
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(item.getPeriod()), true, 0L);
                        Log.d("SkipTicketCallBack","message result = "+result);
                        if(result){
                            String targetActivity = item.getTargetActivity();
                            Log.d("SkipTicketCallBack","targetActivity = "+targetActivity);
                            // A null or empty target activity drops the item before the subclass
                            // or the database is touched, so nothing is marked shown.
                            if(TextUtils.isEmpty(targetActivity)){
                                return;
                            }
                            onSkipTicketItem(skipTargetBean,item);
                            if(autoShow){
                                PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.SKIP_TARGET_TYPE, skipTargetBean.getIndex(), "show", 1);
                            }
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("SkipTicketCallBack","exception = "+e.getMessage());
                }
            }
        }

    }

    public abstract void onSkipTicketItem(SkipTargetBean skipTargetBean, SkipTargetDataBean skipTargetDataBean);

    public void onFailed(String failedInfo){
        Log.d("SkipTicketCallBack","failedInfo = "+failedInfo);
    }
}
