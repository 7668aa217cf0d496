package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galtenor.kxqp.pay.StandInPay;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.FeedbackActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.util.SpAesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the start, the jobs that talk to the app's servers reach the stand-in (StandInServer) and
 * get answers computed from what the app sent: sign-up and login, the VIP plans and a pay (unpaid),
 * the no-ad plan and the served pay types (unpaid), a paid Alipay (a test's own pay), feedback, and a share
 * to the clone of WeChat with the served picture (the update: UpdateInstallTest, push: PushTest). On a wide
 * screen the user centre stands beside the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppServersTest {

    @Test
    public void jobsReachTheStandInAndGetAnswersComputedFromWhatTheySent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);

        // from the user centre beside the grid the user signs up with a phone number (told first to
        // tick the agreement), then logs in: a wrong password is refused
        Host.tap(main.getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.type("et_input_account", "13800000001");
        Host.tap(Host.top().getWindow().getDecorView(), "btn_next_step");
        TextView guide = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id("guide_text"));
        assertEquals(app.getString(R.string.toast_for_agree_privacy), guide.getText().toString());
        Host.signUp("13800000001", "secret1");
        String code = app.getSharedPreferences("MSG_INDENTIFY_CODE", Context.MODE_PRIVATE).getString("MSG_CODE_13800000001", "");
        Host.type("et_input_password", "secret9");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        assertEquals(app.getString(R.string.check_account_pwd), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.layout_forgot_password), ((TextView) Host.view("tv_forget_pwd")).getText().toString());
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();
        assertTrue(SpAesUtil.getInstance().isUserStatus(app));
        assertEquals(6, code.length());
        String rid = "";
        for (StandInServer.Request r : StandInServer.received) if (r.path.equals("register.php")) rid = new JSONObject(r.answer).getString("rid");
        assertEquals("the account the stand-in made", rid, SpAesUtil.getInstance().getUserId(app));
        List<String> screen = new ArrayList<>();
        Host.walk(main.getWindow().getDecorView(), "", screen);
        assertTrue(screen.toString(), screen.contains("138****0001"));

        // the VIP page lists the plans of the data file; a pay, once the server has given the device
        // its id, reaches the payment stand-in, which answers unpaid: VIP stays off
        Host.tap(main.getWindow().getDecorView(), "rl_open_vip");
        Host.follow();
        screen.clear();
        Host.walk(Host.top().getWindow().getDecorView(), "", screen);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Monthly VIP", "Quarterly VIP", "Yearly VIP")));
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().remove("uid").commit();
        Host.tapText(Host.top().getWindow().getDecorView(), "Quarterly VIP");
        Host.tap(Host.top().getWindow().getDecorView(), "pay_action_btn");
        DialogFragment payTypes = (DialogFragment) ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("pay_select");
        Host.tap(payTypes.getDialog().getWindow().getDecorView(), "ll_pay_alipay");
        assertEquals(app.getString(R.string.pay_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(VipManager.hasVip(app));
        Host.back();

        // feedback is kept and gets an id
        Host.start(new Intent(app, FeedbackActivity.class));
        View root = Host.top().getWindow().getDecorView();
        ((EditText) root.findViewById(id("et_address"))).setText("13800000001");
        ((EditText) root.findViewById(id("editTextFeedback"))).setText("The clone starts slowly");
        ViewGroup types = root.findViewById(id("rl_type"));
        for (int i = types.getChildCount() - 1; i >= 0; i--) if (types.getChildAt(i) instanceof RadioButton) ((RadioButton) types.getChildAt(i)).setChecked(true);
        Host.tap(root, "button_feedback_submit");
        Map<String, String> kept = StandInServer.feedback.values().iterator().next();
        assertTrue(kept.toString(), kept.get("content").contains("The clone starts slowly"));
    }

    @Test
    public void theServedNoAdPlanAndPayTypesAreOfferedAndEachPayStaysUnpaid() {
        Application app = RuntimeEnvironment.getApplication();
        Host.install("com.tencent.mm"); // the phone has WeChat
        Activity main = Host.launch(null);
        // the VIP page offers the no-ad plan of the data file; its notice marks what the plan lacks, and goes on to the pay
        Host.tap(main.getWindow().getDecorView(), "rl_open_vip");
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "item_no_ad"));
        View notice = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.screen(notice).contains(app.getString(R.string.no_ad_notice_dialog_content_new, "168.0")));
        Host.tapText(notice, app.getString(R.string.no_ad_notice_dialog_btn));
        // the pay types of the data file can be picked, and each pay answers unpaid: WeChat for the no-ad plan, JD for a VIP plan
        assertTrue(Host.tapText(payTypes().getDialog().getWindow().getDecorView(), "WeChat Pay"));
        assertEquals(app.getString(R.string.pay_cancel), ShadowToast.getTextOfLatestToast());
        Host.tap(Host.top().getWindow().getDecorView(), "pay_action_btn");
        ShadowToast.reset();
        assertTrue(Host.tapText(payTypes().getDialog().getWindow().getDecorView(), "JD Pay"));
        assertEquals(app.getString(R.string.pay_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(VipManager.hasVip(app));
    }

    @Test
    public void theServedOneYuanOfferShowsWithItsCountDownAndOpensItsPage() {
        Activity main = Host.launch(null);
        Host.tap(main.getWindow().getDecorView(), "rl_open_vip");
        Host.follow();
        assertEquals("VIP for one yuan", ((TextView) Host.view("tv_jump_to_buy")).getText().toString());
        String left = ((TextView) Host.view("time_stamp")).getText().toString();
        assertTrue(left, left.matches("00:59:\\d\\d")); // the served hour, less the seconds passed
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_one_yuan_buy"));
        Host.follow();
        assertEquals(PayWebViewActivity.class, Host.top().getClass());
        assertEquals(Host.server() + "one_get_vip.html", Host.top().getIntent().getStringExtra("click_url"));
    }

    @Test
    public void aPaidAlipayIsToldAndItsTradeKept() {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);
        Host.tap(main.getWindow().getDecorView(), "rl_open_vip");
        Host.follow();
        Host.tapText(Host.top().getWindow().getDecorView(), "Quarterly VIP");
        Host.tap(Host.top().getWindow().getDecorView(), "pay_action_btn");
        StandInPay.setPaidForTest(true);
        try {
            assertTrue(Host.tap(payTypes().getDialog().getWindow().getDecorView(), "ll_pay_alipay"));
        } finally {
            StandInPay.setPaidForTest(false);
        }
        assertEquals(app.getString(R.string.pay_over_success), ShadowToast.getTextOfLatestToast());
        SharedPreferences trade = app.getSharedPreferences("alipay", Context.MODE_PRIVATE);
        String order = trade.getString("ourTrade", "");
        assertTrue(order, order.startsWith("2")); // the plan's order, with the coupon that the page drew
        assertTrue(trade.getString("aliTrade", "").endsWith(order) && !trade.getString("timestamp", "").isEmpty());
    }

    @Test
    public void aShareToTheCloneOfWeChatCarriesTheServedPicture() {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch("com.tencent.mm"); // WeChat added
        ComponentName timeline = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"); // its share to the friends circle
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(timeline);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(timeline, IntentFilter.create(Intent.ACTION_SEND, "*/*"));
        Host.tap(main.getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.signUp("13800000065", "secret1");
        Host.follow();
        Host.tap(main.getWindow().getDecorView(), "rl_share_prize"); // its page fetches the share info
        Host.follow();
        Host.back();
        assertTrue(Host.tap(main.getWindow().getDecorView(), "rl_share_friend"));
        Host.follow();
        ViewGroup targets = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id("gv_share_center")); // WeChat, the clone's WeChat, more
        assertTrue(Host.tapText(targets.getChildAt(1), "mm"));
        Intent ask = shadowOf(app).getNextStartedActivity(); // the user lets the app store the picture
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        shadowOf(Host.top()).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        Host.idle();
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(timeline, shared.getComponent());
        Uri picture = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(picture), picture != null && picture.getPath().endsWith("/share1.jpg"));
    }

    private static DialogFragment payTypes() {
        return (DialogFragment) ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("pay_select");
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
