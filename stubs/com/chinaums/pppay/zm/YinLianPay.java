// Stand-in for the UnionPay plug-in that PayType loads by class name: answers unpaid (see StandInPay).
package com.chinaums.pppay.zm;

import android.content.Context;

import com.galtenor.kxqp.pay.StandInPay;

public class YinLianPay extends StandInPay {

    private YinLianPay() {
        super(5);
    }

    public static YinLianPay getInstance(Context context) {
        return new YinLianPay();
    }
}
