/*
 * Chains notification handlers through parent links: dispatch runs each handle's own process, then
 * passes the same context up the chain until a handle has no parent.
 */
package com.android.spush.notify;

import android.content.Context;
import android.util.Log;

import com.android.spush.notify.callback.CallBack;

public abstract class BaseNotificationHandle<T extends CallBack> {

    BaseNotificationHandle parent;
    protected T data;
    public boolean attached = false;


    public BaseNotificationHandle getParent(){
        return parent;
    }
    /**
     * A null or self argument is ignored and any earlier parent is kept; the current parent is
     * returned so calls can be chained upward.
     */
    public BaseNotificationHandle attach(BaseNotificationHandle parent){
        if(parent!=this && parent!=null){
            this.parent= parent;
        }
        if(this.parent!=null){
            // A parent that is reused by a second child is only logged, not refused.
            if(this.parent.attached){
                Log.e("FATAL EXCEPTION","BaseNotificationHandle\t it's had attached : "+this.parent);
            }
            this.parent.attached = true;
        }
        return this.parent;
    }

    public void dispatch(Context context){
        process(context);
        if(parent!=null){
            parent.dispatch(context);
        }
    }

    abstract void process(Context context);

    public void setData(T data){
        this.data= data;
    }

    public T getData(){
        return data;
    }

}
