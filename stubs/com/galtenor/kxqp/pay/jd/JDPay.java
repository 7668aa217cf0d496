// Stand-in for the JD Pay plug-in that PayType loads by class name: answers unpaid (see StandInPay).
package com.galtenor.kxqp.pay.jd;

import android.content.Context;

import com.galtenor.kxqp.pay.StandInPay;

public class JDPay extends StandInPay {

    private JDPay() {
        super(3);
    }

    public static JDPay getInstance(Context context) {
        return new JDPay();
    }
}
