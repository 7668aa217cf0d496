// Stand-in for outside code: the payment plug-ins' callback (see BasePay). result 0 is paid,
// 1 cancelled, 2 failed.
package com.galtenor.kxqp.pay;

public interface PayCallBack {

    void onPayFinish(int type, int result, String payId);
}
