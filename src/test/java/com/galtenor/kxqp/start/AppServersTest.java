package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.FeedbackActivity;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.SpAesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the start, the jobs that talk to the app's servers reach the stand-in (StandInServer) and
 * get answers computed from what the app sent: sign-up and login, feedback and the VIP plans
 * (unpaid); the update: UpdateInstallTest, push: PushTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServersTest {

    @Test
    public void jobsReachTheStandInAndGetAnswersComputedFromWhatTheySent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);

        // the user lets the app read the phone's id, signs up with a phone number, then logs in
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        Host.start(new Intent(app, LoginActivity.class));
        View root = Host.top().getWindow().getDecorView();
        ((EditText) root.findViewById(id("et_input_account"))).setText("13800000001");
        ((CheckBox) root.findViewById(id("check_box_protocol"))).setChecked(true);
        Host.tap(root, "btn_next_step");
        Host.tap(root, "tv_get_indentify_code");
        String code = app.getSharedPreferences("MSG_INDENTIFY_CODE", Context.MODE_PRIVATE).getString("MSG_CODE_13800000001", "");
        ((EditText) root.findViewById(id("et_set_password"))).setText("secret1");
        ((EditText) root.findViewById(id("et_input_identify_code"))).setText(code);
        Host.tap(root, "tv_register");
        ((EditText) root.findViewById(id("et_input_password"))).setText("secret1");
        Host.tap(root, "tv_login");
        assertTrue(SpAesUtil.getInstance().isUserStatus(app));
        assertEquals(6, code.length());
        String rid = "";
        for (StandInServer.Request r : StandInServer.received) if (r.path.equals("register.php")) rid = new JSONObject(r.answer).getString("rid");
        assertEquals("the account the stand-in made", rid, SpAesUtil.getInstance().getUserId(app));

        // feedback is kept and gets an id
        Host.start(new Intent(app, FeedbackActivity.class));
        root = Host.top().getWindow().getDecorView();
        ((EditText) root.findViewById(id("et_address"))).setText("13800000001");
        ((EditText) root.findViewById(id("editTextFeedback"))).setText("The clone starts slowly");
        ViewGroup types = root.findViewById(id("rl_type"));
        for (int i = types.getChildCount() - 1; i >= 0; i--) if (types.getChildAt(i) instanceof RadioButton) ((RadioButton) types.getChildAt(i)).setChecked(true);
        Host.tap(root, "button_feedback_submit");
        Map<String, String> kept = StandInServer.feedback.values().iterator().next();
        assertTrue(kept.toString(), kept.get("content").contains("The clone starts slowly"));

        // the VIP plans of the data file are listed, and nothing is paid
        Host.start(new Intent(app, NewPayVipActivity.class));
        List<String> screen = new ArrayList<>();
        Host.walk(Host.top().getWindow().getDecorView(), "", screen);
        assertTrue(screen.toString(), screen.contains("Monthly VIP"));
        assertFalse(VipManager.hasVip(app));

    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
