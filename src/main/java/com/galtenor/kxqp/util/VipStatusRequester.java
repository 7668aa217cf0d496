package com.galtenor.kxqp.util;

import android.content.Context;

import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.freetrial.FreeTrialManager2;

/**
 * Asks the server for the user's current VIP and free trial state, e.g. after VIP days were
 * granted; the answer comes to the listener.
 */
public class VipStatusRequester {

    public void requestVipStatus(Context context, FreeTrialCallbacks.TrialListener listener) {
        FreeTrialManager2.getInstance(context).checkFreeTrialStatus(listener);
    }
}
