/*
 * Covers how VipManager, PayUtil, MultiPayUtil and FreeTrialStatus agree on whether a user has
 * paid access. setUp clears VipManager's cached status and PayUtil's last check time so that each
 * test decides from the preferences and not from state cached by an earlier test.
 */
package com.galtenor.kxqp.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VipManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        VipManager.resetVipCache();
        PayUtil.resetLastCheckTime();
    }

    @Test
    public void newUserHasNoVipAndNoPurchase() {
        assertFalse(VipManager.hasVip(context));
        assertFalse(VipManager.checkVip(context, true));
        assertFalse(VipManager.hasAnyVip(context));
        assertFalse(PayUtil.isPaid(context));
    }

    @Test
    public void boughtVipCountsUntilItExpires() {
        // MultiPayUtil.hasPurchased is checked for the package stored under ext_app_info/pkg.
        PrefsHelper.putString(context, "ext_app_info", "pkg", "com.example.engine");
        // Status 1 counts as full VIP and makes the stored package count as purchased.
        VipManager.saveVipStatus(context, 1);
        assertTrue(VipManager.hasVip(context));
        assertTrue(VipManager.isFullVip(context));
        assertTrue(MultiPayUtil.hasPurchased(context, "com.example.engine"));

        // Status 4 no longer counts: hasVip, checkVip and hasPurchased all turn false.
        VipManager.saveVipStatus(context, 4);
        assertFalse(VipManager.hasVip(context));
        assertFalse(VipManager.checkVip(context, false));
        assertFalse(MultiPayUtil.hasPurchased(context, "com.example.engine"));
    }

    @Test
    public void freeTrialGrantsAccessOnlyWhileActive() {
        FreeTrialStatus status = FreeTrialStatus.getInstance(context);
        // Trial status 1 grants access; status 2 withdraws it.
        status.setVipFreeTrialStatus(1);
        assertTrue(PayUtil.checkFreePay(context, true));
        assertTrue(VipManager.checkVip(context, true));

        status.setVipFreeTrialStatus(2);
        assertFalse(PayUtil.checkFreePay(context, true));
        // Without this reset, checkVip would answer from the value cached by the earlier call and
        // still return true.
        VipManager.resetVipCache();
        assertFalse(VipManager.checkVip(context, true));
    }
}
