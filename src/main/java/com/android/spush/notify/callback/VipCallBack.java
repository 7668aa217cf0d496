/*
 * Screens a parsed VipBean for the VIP push type. With a non-empty data list, a show flag of 0 and
 * a first item whose period covers the current hour, it calls onVipItem with that item. Unless
 * autoShow is cleared, it then marks the bean's index shown in PushDbHelper.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.PushDbHelper;
import com.android.spush.PushTimes;
import com.android.spush.bean.VipBean;
import com.android.spush.bean.VipBean.VipDataBean;

import java.util.List;

public abstract class VipCallBack implements CallBack {

    protected Context context;

    /**
     * Set false to stop onVip writing the show flag after onVipItem.
     */
    public boolean autoShow = true;

    public VipCallBack(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return PushItem.VIP_TYPE;
    }

    public void onVip(VipBean vipBean) {
        Log.d("VipCallBack", "...vipBean = " + vipBean);
        List<VipDataBean> vipDataBeans;
        if (vipBean != null) {//存在有效的会员推送
            Log.d("VipCallBack", "....vipBean = " + vipBean.toString());
            vipDataBeans = vipBean.getDataList();
            if ((vipDataBeans != null) && (vipDataBeans.size() > 0)) {
                try {
                    // Only show 0 proceeds; other values end the call without logging the period
                    // result.
                    if (vipBean.getShow() == 0) {
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(vipDataBeans.get(0).getPeriod()), true, 0L);
                        Log.d("VipCallBack", "vip result = " + result+", show = "+vipBean.getShow());
                        if (result) {
                            onVipItem(vipBean, vipDataBeans.get(0));
                            if(autoShow){
                                // Skipped when onVipItem throws, because the exception jumps to
                                // the catch.
                                PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.VIP_TYPE, vipBean.getIndex(), "show", 1);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("VipCallBack","exception = "+e.getMessage());
                }

            }
        }

    }

    public abstract void onVipItem(VipBean vipBean, VipDataBean item);

    public void onFailed(String failedInfo) {
        Log.d("VipCallBack", "failedInfo = " + failedInfo);
    }

}
