/*
 * Gates a parsed MessageBean before a subclass sees it. The bean needs a non-empty data list, a
 * show flag of 0 and a first item whose period covers the current hour; only then is onMessageItem
 * called. Afterwards, unless autoShow is false, reportShow marks the bean's index shown in
 * PushDbHelper under the type passed to the constructor.
 */
package com.android.spush.notify.callback;

import android.content.Context;
import android.util.Log;

import com.android.spush.PushDbHelper;
import com.android.spush.PushTimes;
import com.android.spush.bean.MessageBean;
import com.android.spush.bean.MessageBean.MessageDataBean;

import java.util.List;

public abstract class MessageCallBack implements CallBack {

    /**
     * When false, onMessage leaves the show flag untouched after onMessageItem.
     */
    public boolean autoShow = true;
    public Context context;
    /**
     * Returned by getType and used by reportShow to pick the rows to update.
     */
    protected String type;

    public MessageCallBack(Context context, String type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    public void onMessage(MessageBean messageBean) {
        Log.d("MessageCallBack","messageBean = "+messageBean);
        List<MessageDataBean> messageDataBeans;
        if (messageBean != null) {
            messageDataBeans = messageBean.getDataList();
            if ((messageDataBeans != null) && (messageDataBeans.size() > 0)) {
                try {
                    // Any show value other than 0 drops the message.
                    if(messageBean.getShow() == 0) {
                        MessageDataBean item= messageDataBeans.get(0);
                        boolean result = PushTimes.isCurrentHourInPeriod(PushTimes.parsePeriodHours(item.getPeriod()), true, 0L);
                        Log.d("MessageCallBack","message result = "+result);
                        if (result) {
                            // If onMessageItem throws, the catch below skips reportShow.
                            onMessageItem(messageBean,item);
                            if(autoShow){
                                reportShow(messageBean);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("MessageCallBack","exception = "+e.getMessage());
                }
            }
        }
    }

    public abstract void onMessageItem(MessageBean messageBean, MessageDataBean messageDataBean);

    public void onFailed(String failedInfo){
        Log.d("MessageCallBack","failedInfo = "+failedInfo);
    }

    private void reportShow(MessageBean bean){
        PushDbHelper.getInstance(context).updateShowOrReadByType(type, bean.getIndex(), "show", 1);
    }
}
