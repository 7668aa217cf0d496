package com.galtenor.kxqp.points;

import static org.junit.Assert.assertEquals;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.start.Host;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInUtilsTest {

    @Before
    public void setUp() {
        AppUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
        Host.server();
        // a signed-in user
        SpAesUtil.getInstance().putInt2(RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0), "USER_ID", 1005);
    }

    private String signIn() throws Exception {
        final String[] outcome = new String[1];
        SignInUtils.addCoins(RuntimeEnvironment.getApplication(), 4, "sign-7", new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                outcome[0] = "ok";
            }

            @Override
            public void onFailure(String errorMsg) {
                outcome[0] = errorMsg;
            }
        });
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return outcome[0];
    }

    @Test
    public void signInTaskIsSentAndTheServerAnswersOncePerDay() throws Exception {
        assertEquals("ok", signIn());
        StandInServer.Request sent = StandInServer.received.get(StandInServer.received.size() - 1);
        JSONObject task = new JSONObject(PayUtil.xorDecode(sent.body, "YOUR_ENCRYPTION_KEY", "utf-8"));
        assertEquals(4, task.getInt("taskType"));
        assertEquals("sign-7", task.getString("taskId"));
        assertEquals("1005", task.getString("rid"));

        assertEquals("0_signed in today", signIn());
    }
}
