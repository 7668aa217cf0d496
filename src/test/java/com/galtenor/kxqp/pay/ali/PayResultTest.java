/*
 * Checks how PayResult splits a raw payment result map: resultStatus is copied as given, and sign
 * and the trade fields come from the JSON in the result entry.
 */
package com.galtenor.kxqp.pay.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PayResultTest {

    /**
     * Builds the three keys PayResult reads, with memo left empty.
     */
    private static Map<String, String> raw(String status, String result) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("result", result);
        map.put("memo", "");
        return map;
    }

    @Test
    public void paidResultGivesTheTradeFields() {
        PayResult payResult = new PayResult(raw("9000", "{\"alipay_trade_app_pay_response\":{\"trade_no\":\"T1\","
                + "\"out_trade_no\":\"O1\",\"timestamp\":\"2020-01-01 10:00:00\",\"total_amount\":\"9.90\"},\"sign\":\"S\"}"));
        assertEquals("9000", payResult.getResultStatus());
        assertEquals("S", payResult.getSign());
        assertEquals("T1", payResult.getTradeNo());
        assertEquals("O1", payResult.getOutTradeNo());
        assertEquals("9.90", payResult.getTotalAmount());
    }

    @Test
    public void resultWithoutTradeResponseLeavesTradeFieldsEmpty() {
        PayResult payResult = new PayResult(raw("6001", "{\"sign\":\"S\"}"));
        assertEquals("6001", payResult.getResultStatus());
        // Although the JSON has a sign key, sign stays null when the trade response object is
        // missing, so it is read only together with that object.
        assertNull(payResult.getSign());
        assertNull(payResult.getTradeNo());
        // A null map leaves the status null instead of throwing.
        assertNull(new PayResult(null).getResultStatus());
    }
}
