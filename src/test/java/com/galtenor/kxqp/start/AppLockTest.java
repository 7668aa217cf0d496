package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.PayMultiAppsActivity;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.LockActivity;
import com.galtenor.kxqp.ui.LockAppActivity;
import com.galtenor.kxqp.user.LoginActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A VIP user sets the lock password from the long-press menu's "lock manager" and locks a clone;
 * a tap on the clone, or on its desktop shortcut, then asks for the password, and only the right one opens it.
 * Before VIP, that entry opens the multi-app pay page, which lists the plans; a later plan is chosen, and a pay there stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lockedCloneOpensOnTheRightPassword() throws Exception {
        Activity home = Host.launch("com.example.notes,com.example.mail");
        // before VIP, the lock entry opens the multi-app pay page: it lists the server's plans, and a pay there stays unpaid
        Host.longPressText(home.getWindow().getDecorView(), "notes");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Lock manager name");
        Host.follow();
        assertTrue(Host.top() instanceof PayMultiAppsActivity);
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).containsAll(Arrays.asList("  1 month", "  12 months")));
        // each button of the page is seen and has its word: the download hint under "Pay now" is for a bought engine, and this user has none
        eachButtonIsSeenWithAWord((View) Host.view("pay_or_renew").getParent());
        Host.tapText(Host.top().getWindow().getDecorView(), "12 months"); // a later plan: it is ticked, and the pay dialog asks its price
        ListView plans = (ListView) Host.view("multi_order_layout");
        assertTrue(plans.getChildAt(2).findViewById(R.id.red_tick).isShown());
        assertFalse(plans.getChildAt(0).findViewById(R.id.red_tick).isShown());
        Host.tap(Host.top().getWindow().getDecorView(), "pay_or_renew");
        DialogFragment payTypes = (DialogFragment) ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("pay_select");
        assertEquals("￥98", ((TextView) payTypes.getDialog().findViewById(R.id.tv_order_price)).getText().toString());
        Host.tap(payTypes.getDialog().getWindow().getDecorView(), "ll_pay_alipay");
        assertEquals(app.getString(R.string.pay_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(VipManager.hasVip(app));
        Host.back();

        signInAsVip("13800000002");
        while (Host.top() != home) Host.back();

        Host.longPressText(home.getWindow().getDecorView(), "notes");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Lock manager name");
        Host.follow();
        assertTrue(Host.top() instanceof LockAppActivity);
        enter("2580"); // the new password, then again
        enter("2580");
        Host.follow();
        assertTrue(Host.top() instanceof LockActivity);
        Host.tapText(Host.top().getWindow().getDecorView(), "notes ");
        Host.back();

        assertTrue(Host.tapText(home.getWindow().getDecorView(), "notes"));
        Host.follow();
        opensOnTheRightPasswordOnly();
        assertTrue(PlatSdk.getInstance().isRunning(app, "com.example.notes", 0));
        Host.back(); // back from the clone

        // its desktop shortcut asks for the password too (LockAppActivity's fromShortCut)
        Host.longPressText(home.getWindow().getDecorView(), "notes");
        Host.tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "Pop add icon");
        Host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "tv_right");
        Host.start(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent()); // the launcher
        Host.follow();
        assertTrue(Host.top().getIntent().getBooleanExtra("fromShortCut", false));
        opensOnTheRightPasswordOnly();
    }

    private void opensOnTheRightPasswordOnly() {
        assertTrue(Host.top() instanceof LockAppActivity);
        enter("1234");
        assertTrue(Host.top() instanceof LockAppActivity);
        assertNull(shadowOf(app).getNextStartedActivity());
        enter("2580");
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /** The user signs up with a phone number and logs in; the account is VIP on the stand-in. */
    private void signInAsVip(String phone) throws Exception {
        Host.start(new Intent(app, LoginActivity.class));
        Host.signUp(phone, "secret1");
        StandInServer.setVipForTest(phone, 1);
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();
    }

    /** Each shown view that takes a tap is laid out where a user sees it, and holds a word. */
    private static void eachButtonIsSeenWithAWord(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.hasOnClickListeners()) assertTrue(v.toString(), Host.seen(v) && !String.join("", Host.screen(v)).trim().isEmpty());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) eachButtonIsSeenWithAWord(((ViewGroup) v).getChildAt(i));
    }

    /** Taps the digits on the lock screen's keypad (1-9, then 0 at the bottom). */
    private void enter(String digits) {
        AdapterView<?> keypad = Host.top().findViewById(id("gridview_num"));
        for (char c : digits.toCharArray()) {
            int position = c == '0' ? 10 : c - '1';
            keypad.performItemClick(keypad.getChildAt(position), position, position);
            Host.idle();
        }
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
