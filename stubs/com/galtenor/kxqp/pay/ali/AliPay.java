// Stand-in for the Alipay plug-in that PayType loads by class name: answers unpaid (see StandInPay).
package com.galtenor.kxqp.pay.ali;

import android.content.Context;

import com.galtenor.kxqp.pay.StandInPay;

public class AliPay extends StandInPay {

    private AliPay() {
        super(1);
    }

    public static AliPay getInstance(Context context) {
        return new AliPay();
    }
}
