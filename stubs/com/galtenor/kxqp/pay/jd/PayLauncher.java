// Stand-in for the JD Pay SDK's launcher: payments go to the JD Pay stand-in, which answers
// unpaid (see StandInPay); a payment-info request offers no installment channel.
package com.galtenor.kxqp.pay.jd;

import android.content.Context;

import com.galtenor.kxqp.pay.BasePay;
import com.galtenor.kxqp.pay.PayCallBack;
import com.galtenor.kxqp.pay.PayCallBackImpl;

import java.util.HashMap;
import java.util.Map;

public class PayLauncher {

    public static void requestPayInfo(Context context, String money, final PayCallbacks.ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "query");
        params.put("money", money);
        JDPay.getInstance(context).pay(context, params, new PayCallBack() {
            @Override
            public void onPayFinish(int type, int result, String payId) {
                if (callback != null) {
                    callback.onResult(result < 0 ? null : new PayResponse(result));
                }
            }
        });
    }

    public static BasePay startPay(Context context, String flag, String money, int payType, int subChannel,
                                   PayCallBackImpl callBack) {
        BasePay pay = JDPay.getInstance(context);
        Map<String, Object> params = new HashMap<>();
        params.put("flag", flag);
        params.put("payId", flag);
        params.put("money", money);
        params.put("payType", payType);
        params.put("subChannel", subChannel);
        pay.pay(context, params, callBack);
        return pay;
    }
}
