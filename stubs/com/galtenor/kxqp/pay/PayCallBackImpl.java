// Stand-in for outside code: the payment plug-ins' callback that also carries the raw result
// (see BasePay): result is the plug-in's result text, info its raw result object.
package com.galtenor.kxqp.pay;

public abstract class PayCallBackImpl implements PayCallBack {

    public abstract void onPayFinish(int type, String result, Object info, String payId);
}
