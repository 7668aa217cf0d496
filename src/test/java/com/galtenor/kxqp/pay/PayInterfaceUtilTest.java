/*
 * Checks that PayInterfaceUtil.dispatchPay with type 1000 reports its outcome through the
 * listener's onPayData, and that the reported status follows the StandInPay paid flag. The
 * listener appends each data map in order, so the second dispatch's result is at index 1. tearDown
 * resets the flag and removes the listener because PayInterfaceUtil is a singleton and would
 * otherwise carry them into other tests.
 */
package com.galtenor.kxqp.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.kxqp.pay.ali.PayBean;
import com.galtenor.kxqp.pay.ali.PayResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PayInterfaceUtilTest {

    @After
    public void tearDown() {
        StandInPay.setPaidForTest(false);
        PayInterfaceUtil.getInstance().setStateListener(null);
    }

    @SuppressWarnings("unchecked")
    private static String alipayStatus(Map<String, Object> data) {
        // The data map holds the raw result string map under "object"; PayResult parses it to get
        // the status.
        return new PayResult((Map<String, String>) data.get("object")).getResultStatus();
    }

    @Test
    public void alipayAnswersUnpaidUnlessTheTestSetsItPaid() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<Map<String, Object>> results = new ArrayList<>();
        PayInterfaceUtil payInterface = PayInterfaceUtil.getInstance();
        payInterface.setStateListener(new PayInterfaceUtil.PayStateListener() {
            @Override
            public void onPayStarted() {
            }

            @Override
            public void onPayResult(int resultCode) {
            }

            @Override
            public void onPayData(Map<String, Object> data) {
                results.add(data);
            }
        });
        PayBean payBean = new PayBean("F1", "9.90", "19.90", "VIP");

        // The size check right after shows the result is delivered before dispatchPay returns.
        payInterface.dispatchPay(activity, 1000, payBean, null);
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).get("type"));
        // While the flag is unset the status is 6001 and no VIP is saved.
        assertEquals("6001", alipayStatus(results.get(0)));
        assertFalse(VipManager.hasVip(activity));

        StandInPay.setPaidForTest(true);
        payInterface.dispatchPay(activity, 1000, payBean, null);
        // With the flag set, the same call reports 9000 as the second result.
        assertEquals("9000", alipayStatus(results.get(1)));
    }
}
