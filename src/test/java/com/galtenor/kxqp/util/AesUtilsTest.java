/*
 * Checks AesUtils' default-key encryption both ways. The stored form differs from the plain JSON
 * and hides its text, and decrypting it gives the exact input back. An empty input gives an empty
 * string rather than cipher text.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AesUtilsTest {

    @Test
    public void storedValueIsEncryptedAndDecryptsBack() {
        String plain = "{\"rid\":1024,\"name\":\"user\"}";
        String stored = AesUtils.encryptWithDefaultKey(plain);
        // Inequality alone would pass for a trivial change, so the stored form is also checked not
        // to contain the plain word "user".
        assertNotEquals(plain, stored);
        assertFalse(stored.contains("user"));
        assertEquals(plain, AesUtils.decryptWithDefaultKey(stored));
    }

    @Test
    public void emptyValueIsRefusedAndGivesEmptyText() {
        // The empty string is not encrypted; the method returns "" for it.
        assertEquals("", AesUtils.encryptWithDefaultKey(""));
    }
}
