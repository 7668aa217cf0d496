package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtenor.app.SharePreferredActivity;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AboutActivity;
import com.galtenor.kxqp.ui.FeedbackActivity;
import com.galtenor.kxqp.ui.StyleSettingActivity;
import com.galtenor.kxqp.user.UserCenterActivity;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * On a phone-sized screen the user centre opens from the home, and from it about, help and
 * feedback, share and the style setting.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    @Test
    public void theUserCentreOpensFromTheHomeAndAboutShowsTheVersion() {
        View root = userCentre();
        Host.tap(root, "rl_about_multi");
        Host.follow();
        assertEquals(AboutActivity.class, Host.top().getClass());
        assertEquals("V 7.8.0", ((TextView) Host.top().findViewById(id("tv_version"))).getText().toString());
    }

    @Test
    public void feedbackFromHelpIsSentOffTheMainThreadAndAnEmptyTextIsRefused() {
        Host.tap(userCentre(), "rl_help_feedback");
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
    public void shareOpensTheChooserWithATextCarryingTheLink() {
        // the share entry shows only for the share state 12 (share_sign), which nothing in the app writes
        RuntimeEnvironment.getApplication().getSharedPreferences("alipay", 0).edit().putInt("share_sign0", 12).commit();
        Host.tap(userCentre(), "rl_share_friend");
        Host.follow();
        Intent chooser = Host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith(SharePreferredActivity.getShareUrl(Host.top())));
        assertTrue(text, text.matches(".+ http://[^ ]+/"));
    }

    @Test
    public void aPickedStyleIsStoredAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        Host.tap(userCentre(), "rl_switch_style");
        Host.follow();
        assertEquals(StyleSettingActivity.class, Host.top().getClass());
        assertEquals(7, GlobalConfigManager.getStyle(app));
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "Blue"));
        assertEquals(8, GlobalConfigManager.getStyle(app));
        Host.back();
        assertEquals("Blue", ((TextView) Host.top().findViewById(id("style_name"))).getText().toString());
    }

    /** From the start, the user taps the user centre on the home; its screen. */
    private static View userCentre() {
        Host.launch(null);
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "iv_user_center"));
        Host.follow();
        assertEquals(UserCenterActivity.class, Host.top().getClass());
        return Host.top().getWindow().getDecorView();
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
