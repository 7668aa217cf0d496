// Stand-in for the payment services (Alipay, WeChat Pay, JD Pay, UnionPay): no payment service
// is reached and no money moves. Every payment answers unpaid (cancelled) unless a test's own
// call to setPaidForTest(true) has set it paid.
package com.galtenor.kxqp.pay;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StandInPay extends BasePay {

    private static boolean paid;
    private final int channel;

    protected StandInPay(int channel) {
        this.channel = channel;
    }

    /** Only tests call this. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    @Override
    public int pay(Context context, Map<String, Object> params, PayCallBack callBack) {
        Object payIdValue = params == null ? null : params.get("payId");
        String payId = payIdValue == null ? null : String.valueOf(payIdValue);
        if (callBack == null) {
            return 0;
        }
        if (params != null && "query".equals(params.get("action"))) {
            // No installment channel is offered.
            callBack.onPayFinish(channel, -1, payId);
            return 0;
        }
        if (channel == 1 && callBack instanceof PayCallBackImpl) {
            Map<String, String> raw = new HashMap<>();
            raw.put("resultStatus", paid ? "9000" : "6001");
            raw.put("result", paid ? trade(params) : "");
            raw.put("memo", paid ? "" : "unpaid");
            ((PayCallBackImpl) callBack).onPayFinish(1, raw.get("resultStatus"), raw, payId);
        } else if (channel == 3 && callBack instanceof PayCallBackImpl) {
            String result = "{\"payStatus\":\"" + (paid ? "JDP_PAY_SUCCESS" : "JDP_PAY_CANCEL") + "\"}";
            ((PayCallBackImpl) callBack).onPayFinish(3, result, null, payId);
        } else {
            callBack.onPayFinish(channel == 5 ? 2 : channel, paid ? 0 : 1, payId);
        }
        return 0;
    }

    /** A paid Alipay's result: the trade of the pay's order (flag) and money at this time, and its sign. */
    private static String trade(Map<String, Object> params) {
        Date now = new Date();
        try {
            JSONObject trade = new JSONObject().put("trade_no", new SimpleDateFormat("yyyyMMddHHmmss").format(now) + params.get("flag")).put("out_trade_no", params.get("flag"))
                    .put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).put("total_amount", params.get("money"));
            return new JSONObject().put("alipay_trade_app_pay_response", trade).put("sign", Integer.toHexString(trade.toString().hashCode())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
