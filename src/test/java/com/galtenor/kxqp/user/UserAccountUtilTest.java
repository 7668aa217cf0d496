package com.galtenor.kxqp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.start.Host;
import com.galtenor.kxqp.util.AesUtils;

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
public class UserAccountUtilTest {

    @Before
    public void setUp() {
        // The application sets this context at start.
        AppUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
        Host.server();
    }

    @Test
    public void codeRequestSendsTheEncryptedPhoneAndGetsACode() throws Exception {
        final String[] reply = new String[1];
        UserAccountUtil.getInstance().requestIdentify("13800000000", 2, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFailed(String info) {
                reply[0] = "failed " + info;
            }
        }, RuntimeEnvironment.getApplication());

        for (int i = 0; i < 200 && reply[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        StandInServer.Request sentCall = StandInServer.received.get(StandInServer.received.size() - 1);
        JSONObject sent = new JSONObject(AesUtils.decryptWithDefaultKey(sentCall.body));
        assertEquals("13800000000", sent.getString("phoneNum"));
        assertEquals(2, sent.getInt("position"));
        assertTrue(reply[0], reply[0] != null && !reply[0].startsWith("failed"));
        // Not logged in, so no user id goes with the request.
        assertFalse(sent.has("rid"));
    }

    @Test
    public void phoneAndPasswordRules() {
        UserAccountUtil util = UserAccountUtil.getInstance();
        assertTrue(util.isPhoneNumber("13800000000"));
        assertFalse(util.isPhoneNumber("1380000000"));
        assertTrue(util.isValidUsername("abc123"));
        assertFalse(util.isValidUsername("abc12"));
        assertFalse(util.isValidUsername("abc 123"));
    }
}
