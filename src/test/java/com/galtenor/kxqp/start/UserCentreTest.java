package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import adsdk.standin.AdSdk;

import com.galtenor.app.SharePreferredActivity;
import com.galtenor.kxqp.customer.CustomerConsultActivity;
import com.galtenor.kxqp.pay.ali.PayActivitiesUtil;
import com.galtenor.kxqp.points.CoinsDetailActivity;
import com.galtenor.kxqp.points.SignInActivity;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AboutActivity;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.FeedbackActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.StyleSettingActivity;
import com.galtenor.kxqp.user.UserCenterActivity;
import com.galtenor.kxqp.util.CommonData;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * On a phone-sized screen the user centre opens from the home, and from it about and contact, help
 * and feedback, share, the sign-in and the mall, the nickname, the style setting and the VIP page's
 * customer service; signed in, the coin detail and the mall's coupon; coins exchanged for a coupon
 * (listed, and offered on the VIP page) and for VIP days (shown after logging in again); ads watched on
 * the award page, which the information centre's message opens, logged out, for a VIP day claimed after
 * signing up, which the user centre's VIP row then shows; on a 64-bit-only phone the engine's update that a VIP
 * who enabled it asks for; the user guide's VIP card, which holds the served
 * daily price hidden while a free trial can be had; a no-ad VIP's upgrade offer; a friend's invitation code, taken once,
 * which locks the code's input and earns its owner a coupon. On a wide screen, beside the grid, an update
 * check that the phone's turn outlives opens no page from the user centre that was replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    @After
    public void noAds() {
        AdSdk.clearOffers();
    }

    @Test
    public void eachRowShowsAWordAboutTheVersionAndContactTheServedNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        View root = userCentre(true);
        eachRowHasAWord((View) Host.view("ll_userinfo").getParent());
        Host.tap(root, "rl_update"); // the check finds the served newer version: the bell shows a picture
        Host.follow();
        Host.back();
        assertTrue(Host.view("notification_img").isShown() && ((ImageView) Host.view("notification_img")).getDrawable() != null);
        Host.tap(root, "rl_notification_center");
        Host.follow();
        String rows = Host.screen(Host.top().getWindow().getDecorView()).toString();
        assertTrue(rows, rows.contains("See the VIP plans. Remain time: 3 days")); // the VIP notice with its served time
        Host.back();
        Host.tap(root, "rl_more_settings"); // the settings' two news feed rows, each with its word
        Host.follow();
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).containsAll(List.of(app.getString(R.string.layout_stream_ad), app.getString(R.string.layout_stream_ad_img))));
        Host.back();
        Host.tap(root, "rl_about_multi");
        Host.follow();
        assertEquals(AboutActivity.class, Host.top().getClass());
        assertEquals("V 7.8.0", ((TextView) Host.top().findViewById(id("tv_version"))).getText().toString());
        for (String row : new String[] {"tv_update", "tv_offical", "textView_help_feedback", "textView_grade", "tv_contact", "tv_protocol", "tv_privacy"}) {
            assertNotEquals(row, "", ((TextView) Host.view(row)).getText().toString());
        }
        TextView title = (TextView) Host.view("tv_app_name");
        assertEquals(app.getString(R.string.app_name), title.getText().toString());
        for (int i = 0; i < 3; i++) title.performClick(); // three quick taps: the AB test group
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        Host.tap(Host.top().getWindow().getDecorView(), "tv_contact");
        Host.follow();
        List<String> screen = Host.screen(Host.top().getWindow().getDecorView());
        screen.replaceAll(String::trim); // the list's rows
        assertTrue(screen.toString(), screen.containsAll(List.of("Phone: 400-800-1234", "QQ group: 123456789")));
    }

    @Test
    public void aboutsUpdateCheckShowsTheServedVersionWithItsSize() {
        Host.tap(userCentre(false), "rl_about_multi");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_update");
        Host.idle();
        TextView version = ShadowDialog.getLatestDialog().findViewById(id("tv_about_updateVersionCode"));
        assertEquals("V7.9.0(New version size 0.1)", version.getText().toString()); // the served apk: 120 bytes, under 0.1 MB
    }

    @Test
    public void theSignInAndMallEntriesOpenTheirPages() {
        Host.tap(userCentre(true), "rl_sign");
        Host.follow();
        assertEquals(SignInActivity.class, Host.top().getClass());
        Host.back();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_mall");
        Host.follow();
        assertEquals(AliWebViewActivity.class, Host.top().getClass());
        assertEquals(CommonData.LAZY_SIGN_MALL_URL, Host.top().getIntent().getStringExtra("click_url"));
    }

    @Test
    public void anEmptyNicknameIsRefusedWithItsMessageAndASetOneNamesTheUserOnTheCancelPage() {
        Application app = RuntimeEnvironment.getApplication();
        signedUp("13800000010");
        Host.tap(Host.top().getWindow().getDecorView(), "ll_userinfo");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_user_nickname");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(id("et_nickname"))).setText("  ");
        Host.tap(dialog, "tv_ok");
        assertEquals(app.getString(R.string.nickName_input), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) dialog.findViewById(id("et_nickname"))).setText("Ann;");
        assertEquals(app.getString(R.string.nickName_format), ShadowToast.getTextOfLatestToast());
        Host.tap(dialog, "tv_ok");
        assertEquals("Ann", ((TextView) Host.view("tv_nickname")).getText().toString());
        Host.back(); // the nickname is saved
        Host.tap(Host.top().getWindow().getDecorView(), "ll_userinfo");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "cancellation_account");
        Host.follow();
        assertEquals(app.getString(R.string.cancellation_account, "Ann"), ((TextView) Host.view("tv_title_cancellation")).getText().toString());
    }

    @Test
    public void feedbackFromHelpIsSentOffTheMainThreadAndAnEmptyTextIsRefused() {
        Host.tap(userCentre(false), "rl_help_feedback");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "tv_feedback");
        Host.follow();
        assertEquals(FeedbackActivity.class, Host.top().getClass());
        View root = Host.top().getWindow().getDecorView();
        ((EditText) root.findViewById(id("et_address"))).setText("13800000002");
        ViewGroup types = root.findViewById(id("rl_type"));
        for (int i = 0; i < types.getChildCount(); i++) if (types.getChildAt(i) instanceof RadioButton) ((RadioButton) types.getChildAt(i)).setChecked(true);

        Host.tap(root, "button_feedback_submit");
        assertEquals(RuntimeEnvironment.getApplication().getString(com.galtenor.kxqp.res.R.string.error_feedback_content), ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.feedback.isEmpty());

        // the thread that opens each connection to the feedback api, as the phone's network sees it
        List<Thread> senders = new ArrayList<>();
        ProxySelector phone = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("api/feedback")) senders.add(Thread.currentThread());
                return phone.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                phone.connectFailed(uri, sa, e);
            }
        });
        try {
            ((EditText) root.findViewById(id("editTextFeedback"))).setText("The second copy asks to log in again");
            Host.tap(root, "button_feedback_submit");
            assertTrue(StandInServer.feedback.toString(), StandInServer.feedback.values().iterator().next().get("content").contains("The second copy asks to log in again"));
            assertEquals(1, senders.size());
            assertNotEquals(Looper.getMainLooper().getThread(), senders.get(0));
        } finally {
            ProxySelector.setDefault(phone);
        }
    }

    @Test
    public void afterTheShareInfoIsFetchedShareOpensTheChooserWithATextCarryingTheLink() {
        Application app = RuntimeEnvironment.getApplication();
        signedUp("13800000011");
        assertFalse(Host.tap(Host.top().getWindow().getDecorView(), "rl_share_friend"));
        Host.tap(Host.top().getWindow().getDecorView(), "rl_share_prize"); // its page fetches the share info
        Host.follow();
        Host.back();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_share_friend"));
        Host.follow();
        Intent chooser = Host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith(SharePreferredActivity.getShareUrl(Host.top())));
        assertTrue(text, text.matches(".+ http://[^ ]+/"));

        // the phone has no WeChat and lets the app store the picture: on the share page, which the user guide now holds,
        // the first tap on "Wx friend" fetches the served picture and says no app shares it, and a later toast still shows
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_user_guide_entry_container"));
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "share_for_coupon_container"));
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.wx_friend)));
        assertEquals(app.getString(R.string.shared_no_app), ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.wx_circle)));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        Host.back();

        // with WeChat, whose friend share takes a picture, a tap on "Wx friend" shares
        Host.install("com.tencent.mm");
        ComponentName friend = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(friend);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(friend, IntentFilter.create(Intent.ACTION_SEND, "*/*"));
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "share_for_coupon_container"));
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.wx_friend)));
        Host.idle();
        assertEquals(friend, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aPickedStyleIsStoredAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        Host.tap(userCentre(false), "rl_switch_style");
        Host.follow();
        assertEquals(StyleSettingActivity.class, Host.top().getClass());
        assertEquals(7, GlobalConfigManager.getStyle(app));
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Blue"));
        assertEquals(8, GlobalConfigManager.getStyle(app));
        Host.back();
        assertEquals("Blue", ((TextView) Host.top().findViewById(id("style_name"))).getText().toString());
    }

    @Test
    public void theConsultScreenFromTheVipPageListsTheServedQuestionsTheirAnswersAndGroups() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        consultFromTheVipPage("13800000012");
        TextView welcome = textWith(Host.top().getWindow().getDecorView(), "How do I add an app?");
        assertTrue("the served questions are listed", welcome != null && welcome.getText().toString().contains("How do I lock an app?"));
        ClickableSpan[] questions = ((Spanned) welcome.getText()).getSpans(0, welcome.getText().length(), ClickableSpan.class);
        questions[0].onClick(welcome);
        Host.idle();
        List<String> screen = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(screen.toString(), screen.contains("  Tap + on the home grid.\nThen pick the app.")); // a row of the list
        Host.tap(Host.top().getWindow().getDecorView(), "to_manual_server");
        screen = Host.screen(Host.top().getWindow().getDecorView());
        screen.replaceAll(String::trim);
        assertTrue(screen.toString(), screen.containsAll(List.of("Join the support group: \n" + app.getString(R.string.copy_and_join_qq_group),
                "VIP service QQ: 987654321\n" + app.getString(R.string.copy_and_qq))));
    }

    @Test
    public void onTheConsultScreensSecondVisitNoSpinnerOrToTopButtonShows() throws Exception {
        consultFromTheVipPage("13800000015"); // the first visit fetches the questions
        Host.back();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "contact_customer_service"));
        Host.follow();
        assertFalse(Host.view("progress_layout").isShown() || Host.view("reset_top").isShown());
    }

    @Test
    public void theHelpPageListsItsQuestionsAndForAVipTheThirteenthLinksTheServedRulesToTheConsultScreen() throws Exception {
        Host.tap(userCentre(true), "iv_icon");
        Host.follow();
        loggedIn("13800000013", 1);
        Host.tap(Host.top().getWindow().getDecorView(), "rl_help_feedback");
        Host.follow();
        List<String> screen = Host.screen(Host.top().getWindow().getDecorView());
        assertTrue(screen.toString(), screen.containsAll(List.of("grid ListView: 14 apps", "  2. How do I add an app?"))); // the notification entry, then the 13 questions
        ListView questions = (ListView) Host.view("lv_help");
        questions.setSelection(13);
        Host.idle();
        assertTrue(Host.tapText(questions, "14. How does the automatic renewal of VIP work?"));
        TextView answer = textWith(questions, "The recurring plan renews itself at the end of each period.\nYou can cancel it");
        assertTrue("for a VIP the served rules follow the answer", answer != null);
        Spanned text = (Spanned) answer.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("customer service", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(answer);
        Host.follow();
        assertEquals(CustomerConsultActivity.class, Host.top().getClass());
    }

    @Test
    public void signedInTheCoinDetailOffersNoLoginAndTheMallsCouponSaysExchange() {
        Application app = RuntimeEnvironment.getApplication();
        Host.tap(userCentre(true), "iv_icon");
        Host.follow();
        Host.signUp("13800000014", "secret1");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_sign");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "coins_count");
        Host.follow();
        assertEquals(CoinsDetailActivity.class, Host.top().getClass());
        assertFalse(Host.screen(Host.top().getWindow().getDecorView()).contains(app.getString(R.string.layout_login)));
        Host.back();
        Host.tap(Host.top().getWindow().getDecorView(), "coin_mall_layout");
        Host.follow();
        // the served coupon's button says what it does; a tap with too few coins is told so
        assertTrue(Host.tapText(Host.view("exchange_discount_grid"), app.getString(R.string.exchange_now)));
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.exchange_failed_tip)));
    }

    @Test
    public void aCouponExchangedWithCoinsIsListedAndOfferedOnTheVipPageAtItsPrice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        exchange("13800000017", 600, "exchange_discount_grid");
        Host.tap(Host.top().getWindow().getDecorView(), "rl_my_ticket");
        Host.follow();
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).contains("  5 off coupon")); // a row of the list
        ImageView badge = (ImageView) Host.view("iv_ticket_status"); // its end is 3 days off: the third day's badge
        assertTrue(badge.isShown() && badge.getDrawable() != null);
        assertEquals("ticket_duetime_03", app.getResources().getResourceEntryName(shadowOf(badge.getDrawable()).getCreatedFromResId()));
        Host.back();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.open_vip)));
        Host.follow();
        for (int pick = 0; pick < 2; pick++) { // offered on the first plan at half its 15, and so once the user picks it from the list
            if (pick > 0) {
                Host.tap(Host.top().getWindow().getDecorView(), "coupon_content");
                Host.follow();
                assertTrue(Host.tapText(Host.view("lv_ticket"), app.getString(R.string.go_to_use)));
                Host.follow();
            }
            assertEquals("使用5折优惠券", ((TextView) Host.view("coupon_content")).getText().toString());
            assertEquals(String.format(app.getString(R.string.new_pay_action_str), 7.5f), ((TextView) Host.view("pay_action_btn")).getText().toString());
        }
        // the mall's trial coupon, listed last with its 3 days; used, its days join the account's VIP, and it is used up
        Host.back();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_sign");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "coin_mall_layout");
        Host.follow();
        assertTrue(Host.tapText(((ViewGroup) Host.view("exchange_discount_grid")).getChildAt(1), app.getString(R.string.exchange_now)));
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.exchange_now)));
        Host.back();
        Host.back();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_my_ticket");
        Host.follow();
        ListView tickets = (ListView) Host.view("lv_ticket");
        assertEquals("3", ((TextView) tickets.getChildAt(1).findViewById(id("tv_number"))).getText().toString());
        assertTrue(Host.tapText(tickets.getChildAt(1), app.getString(R.string.go_to_use)));
        assertEquals(app.getString(R.string.get_vip_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tickets.getCount());
        Host.back();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.my_vip)));
        Host.follow();
        assertEquals(app.getString(R.string.validity_time) + PayActivitiesUtil.formatDate(String.valueOf(System.currentTimeMillis() / 1000 + 3 * 86400)),
                ((TextView) Host.view("tv_vip_time")).getText().toString());
    }

    @Test
    public void aVipPassExchangedWithCoinsShowsItsEndDateAfterLoggingInAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        exchange("13800000016", 700, "exchange_vip_btn");
        Host.tap(Host.top().getWindow().getDecorView(), "ll_userinfo");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_user_email"); // the account gets an email
        Host.follow();
        Host.type("bound_email_input", "ann@example.com");
        Host.tap(Host.top().getWindow().getDecorView(), "bound_submit");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login_out");
        Host.tap(Host.top().getWindow().getDecorView(), "bt_sure");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "iv_icon");
        Host.follow();
        ((CheckBox) Host.view("check_box_protocol")).setChecked(true);
        Host.tap(Host.top().getWindow().getDecorView(), "btn_next_step");
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "tv_forget_pwd")); // the password step's link opens the reset page under its title
        Host.follow();
        assertEquals(app.getString(R.string.layout_reset_password), ((TextView) Host.view("title")).getText().toString());
        Host.back();
        // in code login the link of an account with an email opens the number's change: the new number, once the code is right, to confirm
        Host.tap(Host.top().getWindow().getDecorView(), "tv_swtich");
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "tv_not_receive"));
        Host.follow();
        assertFalse(Host.tap(Host.top().getWindow().getDecorView(), "et_input_phone_num"));
        Host.tap(Host.top().getWindow().getDecorView(), "tv_get_identify_code");
        Host.type("et_input_identify_code", app.getSharedPreferences("MSG_INDENTIFY_CODE", 0).getString("MSG_CODE_ann@example.com", ""));
        Host.tap(Host.top().getWindow().getDecorView(), "tv_sure");
        Host.type("et_input_phone_num", "13900000016");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_sure");
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Dialog modify num 13900000016"));
        ShadowDialog.getLatestDialog().dismiss();
        Host.back();
        Host.tap(Host.top().getWindow().getDecorView(), "tv_swtich");
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.my_vip)));
        Host.follow();
        assertEquals(app.getString(R.string.validity_time) + PayActivitiesUtil.formatDate(String.valueOf(System.currentTimeMillis() / 1000 + 7 * 86400)),
                ((TextView) Host.view("tv_vip_time")).getText().toString());
    }

    @Test
    public void adsWatchedToTheMinimumOnTheAwardPageEarnAVipDayThatTheVipPageShows() {
        Application app = RuntimeEnvironment.getApplication();
        View centre = userCentre(true);
        AdSdk.offer(17, 100); // the award page's videos, not the start's splash
        Host.tap(centre, "rl_notification_center");
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Watch ads, earn VIP")); // the served message opens the award page
        Host.follow();
        for (int ad = 0; ad < 3; ad++) assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "AD")); // config.json's MinVideos
        assertEquals(app.getString(R.string.can_get_vip), ((TextView) Host.view("tv_pending_vip")).getText().toString());
        Host.tap(Host.top().getWindow().getDecorView(), "tv_get_vip"); // logged out: the login opens; the day earned is claimed after signing up
        Host.follow();
        Host.signUp("13800000054", "secret1");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "tv_get_vip");
        assertEquals(String.format(app.getString(R.string.get_vip_count), 1), ShadowToast.getTextOfLatestToast());
        assertEquals(String.format(app.getString(R.string.recevied_vip_days), 1), ((TextView) Host.view("tv_received_vip")).getText().toString());
        Host.back();
        Host.back();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), app.getString(R.string.my_vip))); // the claim refreshed the VIP state
        Host.follow();
        assertEquals(app.getString(R.string.validity_time) + PayActivitiesUtil.formatDate(String.valueOf(System.currentTimeMillis() / 1000 + 86400)),
                ((TextView) Host.view("tv_vip_time")).getText().toString());
    }

    @Test
    public void onAPhoneOfOnly64BitAppsAVipWhoEnabledTheInstalledEngineSeesItsServedUpdateFromItsRow() throws Exception {
        ShadowBuild.setSupported32BitAbis(new String[0]); // a phone that runs 64-bit apps only
        Host.install("com.galtenor.kxqp.ext"); // with the engine's package, older than the served 1.2
        Host.tap(userCentre(true), "iv_icon");
        Host.follow();
        loggedIn("13800000061", 1);
        Host.back();
        View wechat = ((ViewGroup) Host.view("outer_grid_view")).getChildAt(0); // the recommended WeChat offers the engine, which the user enables
        assertTrue(Host.seen(wechat) && wechat.performClick());
        Host.idle();
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.enable_now)));
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "iv_user_center");
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_update_multi")); // checked off the main thread
        for (int i = 0; i < 60 && !Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("V1.2(New version size 0.0)"); i++) Host.idle();
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("V1.2(New version size 0.0)"));
    }

    @Test
    public void theUserGuidesVipCardHoldsTheServedDailyPriceInItsSuperscriptHiddenWhileATrialCanBeHad() {
        Host.tap(userCentre(false), "rl_user_guide_entry_container");
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "vip_rights_container"));
        Host.follow();
        TextView price = (TextView) Host.view("user_guide_vip_price_superscript");
        assertEquals("0.27 yuan", price.getText().toString());
        assertFalse(Host.seen(price));
    }

    @Test
    public void theUserGuidesCardKeepsItsWordsWhenThePhoneTurns() {
        Host.tap(userCentre(false), "rl_user_guide_entry_container");
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "quickly_start_container"));
        Host.follow();
        Host.stack.get(Host.stack.size() - 1).recreate(); // the system makes the screen anew, its pages from their saved state
        Host.idle();
        String first = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.start_quickly_function_name_array)[0];
        assertEquals(first, ((TextView) Host.view("function_name")).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void anUpdateCheckAnsweredAfterThePhoneTurnedOpensNoPageFromTheUserCentreBesideTheGrid() throws Exception {
        Host.launch(null);
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> { // the server answers two seconds late
            synchronized (StandInServer.class) {
                held.countDown();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_update"));
        Host.stack.get(Host.stack.size() - 1).recreate(); // the phone turns before the check's answer
        Host.follow(); // which reaches the user centre that the turn replaced
        assertEquals(MainActivity.class, Host.top().getClass());
    }

    @Test
    public void aNoAdVipsLockRowOffersTheServedUpgradeWhosePayIsAskedOfThePayment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.tap(userCentre(false), "iv_icon");
        Host.follow();
        loggedIn("13800000062", 5);
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_lock_manager"));
        View offer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.screen(offer).contains("Upgrade your no-ad plan to VIP: pay only the difference."));
        assertTrue(Host.tapText(offer, "Upgrade for 10"));
        DialogFragment payTypes = (DialogFragment) ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag("pay_select");
        assertTrue(Host.tap(payTypes.getDialog().getWindow().getDecorView(), "ll_pay_alipay"));
        assertEquals(app.getString(R.string.pay_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(UserCenterActivity.class, Host.top().getClass());
    }

    @Test
    public void aFriendsCodeIsTakenOnceAndEarnsItsOwnerACoupon() {
        Application app = RuntimeEnvironment.getApplication();
        signedUp("13800000063");
        Host.tap(Host.top().getWindow().getDecorView(), "rl_share_prize");
        Host.follow();
        for (int i = 1; i <= 5; i++) assertNotEquals("", ((TextView) Host.view("view_" + i)).getText().toString()); // each share icon has its word
        String code = ((TextView) Host.view("invitation_code_tv")).getText().toString();
        enterCode(code, 2); // the user's own code is refused
        Host.back();
        loggedOut(); // a friend signs up on the phone and enters it: an unknown code is refused, the friend's is taken once
        Host.signUp("13800000064", "secret1");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_share_prize");
        Host.follow();
        enterCode("abcdef", 0);
        enterCode(code, 1);
        codeLocked(); // taken, the input is locked, also on reopening the page
        Host.back();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_user_guide_entry_container")); // the served sign left the page in the user guide only
        Host.follow();
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).containsAll(List.of(app.getString(R.string.start_quickly_title),
                app.getString(R.string.user_guide_vip_rights_title), app.getString(R.string.user_tips_title), app.getString(R.string.uc_share_prize)))); // each card's word
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "share_for_coupon_container"));
        Host.follow();
        codeLocked();
        Host.back();
        Host.back();
        loggedOut(); // the owner logs in again: one friend, and a coupon to receive
        Host.type("et_input_account", "13800000063");
        ((CheckBox) Host.view("check_box_protocol")).setChecked(true);
        Host.tap(Host.top().getWindow().getDecorView(), "btn_next_step");
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_user_guide_entry_container")); // the served sign left the page in the user guide only
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "share_for_coupon_container"));
        Host.follow();
        assertEquals("1", ((TextView) Host.view("share_share_num")).getText().toString());
        assertTrue(Host.view("btn_receive_coupon").isEnabled() && Host.tap(Host.top().getWindow().getDecorView(), "btn_receive_coupon"));
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(String.format(app.getString(R.string.share_dialog_receive_coupon_content), 9)));
        assertFalse(Host.view("btn_receive_coupon").isEnabled()); // the one friend's coupon is taken
        Host.back();
        Host.back();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_my_ticket"));
        Host.follow();
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).contains("  Invitation coupon")); // listed in My coupons
    }

    @Test
    public void aTakenCodesButtonLeadsBack() {
        signedUp("13800000067");
        Host.tap(Host.top().getWindow().getDecorView(), "rl_share_prize");
        Host.follow();
        String code = ((TextView) Host.view("invitation_code_tv")).getText().toString();
        Host.back();
        loggedOut();
        Host.signUp("13800000068", "secret1");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "rl_share_prize");
        Host.follow();
        enterCode(code, 1);
        assertTrue(Host.view("share_sure_but").isEnabled() && Host.tap(Host.top().getWindow().getDecorView(), "share_sure_but"));
        Host.follow();
        assertEquals(UserCenterActivity.class, Host.top().getClass());
    }

    /**
     * Signed up with that phone number and holding those coins, the user exchanges the mall's item in
     * the view (the VIP pass, or the list's coupon); on the coin detail the spend and the sign-in's
     * earning show apart. Then back to the user centre.
     */
    private static void exchange(String phone, int coins, String item) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.tap(userCentre(true), "iv_icon");
        Host.follow();
        Host.signUp(phone, "secret1");
        Host.follow();
        StandInServer.setCoinsForTest(phone, coins);
        Host.tap(Host.top().getWindow().getDecorView(), "rl_sign");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "coin_mall_layout");
        Host.follow();
        assertTrue(Host.tapText(Host.view(item), app.getString(R.string.exchange_now)));
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.exchange_now)));
        assertEquals(app.getString(R.string.exchange_success), ShadowToast.getTextOfLatestToast());
        Host.tap(Host.top().getWindow().getDecorView(), "text_coins_detail");
        Host.follow();
        ListView rows = (ListView) Host.view("coin_detail_list");
        assertNotEquals(((TextView) rows.getChildAt(0).findViewById(id("coins_detail_counts"))).getCurrentTextColor(),
                ((TextView) rows.getChildAt(1).findViewById(id("coins_detail_counts"))).getCurrentTextColor());
        Host.back();
        Host.back();
        Host.back();
    }

    /** From the start (with config: once the services that the start runs have fetched it), the user taps the user centre on the home; its screen. */
    static View userCentre(boolean config) {
        Host.launch(null);
        if (config) Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService");
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "iv_user_center"));
        Host.follow();
        assertEquals(UserCenterActivity.class, Host.top().getClass());
        return Host.top().getWindow().getDecorView();
    }

    /** Signed up with that phone number as a VIP, the user opens the customer service of the VIP page, which shows its entry to a VIP. */
    private static void consultFromTheVipPage(String phone) throws Exception {
        Host.tap(userCentre(false), "iv_icon");
        Host.follow();
        loggedIn(phone, 1);
        Host.tapText(Host.top().getWindow().getDecorView(), "My vip");
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "contact_customer_service"));
        Host.follow();
    }

    /** On the login screen the user signs up with that phone number, the account gets that VIP level, and the user logs in. */
    static void loggedIn(String phone, int vip) throws Exception {
        Host.signUp(phone, "secret1");
        StandInServer.setVipForTest(phone, vip);
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();
    }

    /** On the invite and redeem page the user enters the code, and the toast tells the served answer's reason. */
    private static void enterCode(String code, int reason) {
        Application app = RuntimeEnvironment.getApplication();
        Host.type("share_edit_code", code);
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "share_sure_but"));
        assertEquals(app.getString(app.getResources().getIdentifier("shared_toast_code_" + reason, "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
    }

    /** On the invite and redeem page the code's input is locked: its hint tells the code was taken, and the button reads so. */
    private static void codeLocked() {
        Application app = RuntimeEnvironment.getApplication();
        EditText input = (EditText) Host.view("share_edit_code");
        assertEquals(app.getString(R.string.share_register_hint_succ), input.getHint().toString());
        assertFalse(input.isEnabled());
        assertEquals(app.getString(R.string.share_register_but_succ), ((TextView) Host.view("share_sure_but")).getText().toString());
    }

    /** From the user centre the user logs out, and opens the login screen. */
    private static void loggedOut() {
        Host.tap(Host.top().getWindow().getDecorView(), "ll_userinfo");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login_out");
        Host.tap(Host.top().getWindow().getDecorView(), "bt_sure");
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "iv_icon");
        Host.follow();
    }

    /** The user centre, where the user has signed up with that phone number. */
    private static void signedUp(String phone) {
        Host.tap(userCentre(false), "iv_icon");
        Host.follow();
        Host.signUp(phone, "secret1");
        Host.follow();
    }

    /** Each shown row (rl_...) holds a word. */
    private static void eachRowHasAWord(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (name.startsWith("rl_")) assertTrue(name, Host.screen(v).stream().anyMatch(text -> !text.trim().isEmpty()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) eachRowHasAWord(((ViewGroup) v).getChildAt(i));
    }

    /** The shown text view whose text holds the part. */
    private static TextView textWith(View v, String part) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        TextView found = null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount() && found == null; i++) found = textWith(((ViewGroup) v).getChildAt(i), part);
        return found;
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
