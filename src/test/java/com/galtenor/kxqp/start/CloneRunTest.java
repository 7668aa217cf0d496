package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.SharePreferredActivity;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.ad.HtcBanner;
import com.galtenor.kxqp.user.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A tap on an added app runs its clone; one of an app on the server's identified list first offers the extension package. A VIP
 * with the engine installed who pauses it on WeChat's offer gets the engine's tile, with its guard badge.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneRunTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapRunsTheClone() throws InterruptedException {
        Activity home = Host.launch("com.example.notes,com.example.social");
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService"); // the server's identified list names social only
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "notes"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.notes", started.getComponent().getPackageName());
        assertTrue(PlatSdk.getInstance().isRunning(app, "com.example.notes", 0));
        assertEquals("com.galtenor.kxqp.ext", app.getSharedPreferences("ext_app_info", 0).getString("pkg", ""));
        assertEquals("com.example.social", app.getSharedPreferences("identify_app_info", 0).getString("identify_app_pkg", ""));

        // the listed app's dialog: "pause use" runs the clone; "enable now" asks a user who is not signed in to sign in
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "social"));
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pause use"));
        assertEquals("com.example.social", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(PlatSdk.getInstance().isRunning(app, "com.example.social", 0));
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "social"));
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Enable now"));
        Host.follow();
        assertEquals(LoginActivity.class, Host.top().getClass());
        Host.signUp("13800000039", "secret1");
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();

        // signed in, "enable now" asks for the phone's storage, which the user allows; then it downloads the served extension apk and offers its install
        assertEquals(home, Host.top());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "social"));
        assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Enable now"));
        Intent ask = shadowOf(app).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(names);
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "social"));
        ShadowDialog.getLatestDialog().findViewById(id("tv_right")).performClick(); // "enable now"; the served answer comes back at once
        for (int i = 0; i < 100 && shadowOf(app).getAllStartedServices().stream().noneMatch(s -> s.getAction().endsWith(".action.download")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.services("com.android.ggapsvc.LBService");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().getPath().endsWith("/com.galtenor.kxqp.ext.apk"));
        // the dialog showed the progress to its end and closed; past its 15 s check no "network bad", and the apk stays
        File apk = new File(HtcBanner.getApkDir(app), "com.galtenor.kxqp.ext.apk");
        assertEquals(apk.length() + "B/0.0MB", ((TextView) progress.findViewById(id("down_text"))).getText().toString());
        Host.idle();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertTrue(apk.exists());

        // the listed app prompts until its clone has been launched the hint limit's times (once above), then starts at once
        for (int i = 1; i < AppUtils.getHintLimit(app); i++) {
            assertTrue(Host.tapText(home.getWindow().getDecorView(), "social"));
            assertTrue(Host.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pause use"));
            assertEquals("com.example.social", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        }
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(Host.tapText(home.getWindow().getDecorView(), "social"));
        assertEquals(last, ShadowDialog.getLatestDialog());
        assertEquals("com.example.social", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aVipWithTheEngineWhoPausesItOnWeChatSeesTheEnginesTileWithItsGuardBadge() throws Exception {
        ShadowBuild.setSupported32BitAbis(new String[0]); // a phone that runs 64-bit apps only
        Host.install("com.galtenor.kxqp.ext"); // with the extension engine installed
        Activity home = Host.launch(null);
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService");
        assertTrue(Host.tap(home.getWindow().getDecorView(), "iv_user_center"));
        Host.follow();
        Host.tap(Host.top().getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.signUp("13800000065", "secret1");
        StandInServer.setVipForTest("13800000065", 1);
        Host.type("et_input_password", "secret1");
        Host.tap(Host.top().getWindow().getDecorView(), "tv_login");
        Host.follow();
        Host.back();
        View wechat = ((ViewGroup) Host.view("outer_grid_view")).getChildAt(0); // the recommended WeChat offers the engine, which the user pauses
        assertTrue(Host.seen(wechat) && wechat.performClick());
        Host.idle();
        View offer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.seen(offer.findViewById(id("tv_multi_tips"))) && Host.screen(offer).contains(app.getString(R.string.layout_multi_tips))); // its link to the web download has its word
        assertTrue(Host.tap(offer, "tv_multi_tips")); // and opens the app's website
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(SharePreferredActivity.getShareUrl(app), site.getDataString());
        assertTrue(Host.tapText(offer, app.getString(R.string.pause_use)));
        Host.idle();
        ViewGroup grid = (ViewGroup) Host.view("outer_grid_view");
        View engine = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Host.screen(grid.getChildAt(i)).contains(app.getString(R.string.multi_engin_name))) engine = grid.getChildAt(i);
        }
        assertEquals(R.drawable.guard_safe, shadowOf(engine.findViewById(id("iv_guard_Safe")).getBackground()).getCreatedFromResId());
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
