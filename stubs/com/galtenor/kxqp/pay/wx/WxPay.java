// Stand-in for the WeChat Pay plug-in that PayType loads by class name: answers unpaid (see StandInPay).
package com.galtenor.kxqp.pay.wx;

import android.content.Context;

import com.galtenor.kxqp.pay.StandInPay;

public class WxPay extends StandInPay {

    private WxPay() {
        super(2);
    }

    public static WxPay getInstance(Context context) {
        return new WxPay();
    }
}
