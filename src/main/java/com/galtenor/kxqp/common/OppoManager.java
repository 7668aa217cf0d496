/*
 * Lazily created singleton with a public operate-interface field; here init and checkLoadSdk have
 * empty bodies and pay returns false, all three synchronized on the instance.
 */
package com.galtenor.kxqp.common;

import android.content.Context;

import com.galtenor.kxqp.baseinterface.IOppoOperate;
import com.galtenor.kxqp.baseinterface.OppoPayCallBack;
import com.galtenor.app.ListUtil;

import java.util.Map;

public class OppoManager {

    /**
     * Includes the process name from ListUtil, read once when the class loads.
     */
    private static final String TAG = "OppoManager:" + ListUtil.getProcessName();
    private static OppoManager sOppoManager;

    public IOppoOperate mIOppoOperateObject;

    private OppoManager() {
    }

    public static OppoManager getInstance() {
        if (sOppoManager == null) {
            synchronized (OppoManager.class) {
                if (sOppoManager == null) {
                    sOppoManager = new OppoManager();
                }
            }
        }
        return sOppoManager;
    }

    public synchronized void init(Context context) {
    }

    public synchronized void checkLoadSdk(Context context) {
    }

    public synchronized boolean pay(Context context, Map<String, String> params, OppoPayCallBack cb) {
        return false;
    }
}
