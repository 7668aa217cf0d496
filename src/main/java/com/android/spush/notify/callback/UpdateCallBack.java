/*
 * Screens a parsed UpdateBean for the update push type. It passes the first data item to
 * onUpdateItem when the bean has a non-empty list, a show flag of 0 and a period that includes the
 * current hour. Unlike the other callbacks, it writes no show flag to PushDbHelper itself.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.spush.PushItem;
import com.android.spush.PushTimes;
import com.android.spush.bean.UpdateBean;
import com.android.spush.bean.UpdateBean.UpdateDataBean;

import java.util.List;

public abstract class UpdateCallBack implements CallBack {

    protected Context context;
    /**
     * Only stored here; subclasses reach it through this protected field.
     */
    protected Handler handler;

    public UpdateCallBack(Context context,Handler handler) {
        this.context = context;
        this.handler=handler;
    }

    @Override
    public String getType() {
        return PushItem.UPDATE_TYPE;
    }

    public void onUpdate(UpdateBean updateBean) {
        Log.d("UpdateCallBack","updateBean = "+updateBean);
        if (null != updateBean) {          //获取到升级bean数据的响应
            List<UpdateDataBean> dataBeans = updateBean.getDataList();
            if ((null != dataBeans) && (dataBeans.size() > 0)) {      //判断data列表是否为空
                try {
                    // Any show value other than 0 skips the update.
                    if (updateBean.getShow() == 0) {
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(dataBeans.get(0).getPeriod()), true, 0L);
                        Log.d("UpdateCallBack","update result = "+result);
                        if (result) {                           //在当前有效时间内显示
                            onUpdateItem(updateBean,dataBeans.get(0));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("UpdateCallBack","exception = "+e.getMessage());
                }
            }
        }
    }

    public abstract void onUpdateItem(UpdateBean updateBean, UpdateDataBean dataBean);

    public void onFailed(String failedInfo){
        Log.d("UpdateCallBack","failedInfo = "+failedInfo);
    }

}
