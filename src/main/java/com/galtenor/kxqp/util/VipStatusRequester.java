package com.galtenor.kxqp.util;

import android.content.Context;

import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.freetrial.FreeTrialManager2;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.pay.ali.PayUtil;

/**
 * Asks the server for the user's current VIP and free trial state, e.g. after VIP days were
 * granted; the answer comes to the listener.
 */
public class VipStatusRequester {

    public void requestVipStatus(final Context context, final FreeTrialCallbacks.TrialListener listener) {
        final boolean wasVip = PayUtil.isVipUser(context);
        NoAdVipUpgradeUtil.getInstance().queryVipStatus(context, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                FreeTrialManager2.getInstance(context).checkFreeTrialStatus(new FreeTrialCallbacks.VipTrialAdapter() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess();
                        listener.onSuccessWithState(wasVip, PayUtil.isVipUser(context, true));
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg) {
                listener.onError();
            }
        });
    }
}
