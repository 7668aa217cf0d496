package com.galtenor.kxqp.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserAccountUtilTest {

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
