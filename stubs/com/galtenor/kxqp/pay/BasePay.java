// Stand-in for outside code: the contract of the payment plug-ins (Alipay, WeChat Pay, JD Pay,
// UnionPay) that PayType loads at run time by class name. pay() starts a payment and returns at
// once (-1 when it could not start); the outcome comes later through the PayCallBack.
package com.galtenor.kxqp.pay;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public abstract class BasePay {

    public abstract int pay(Context context, Map<String, Object> params, PayCallBack callBack);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
