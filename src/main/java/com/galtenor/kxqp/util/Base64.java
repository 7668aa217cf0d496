package com.galtenor.kxqp.util;

/**
 * Standard Base64 (RFC 4648) without line breaks, for the encrypted data the app stores and sends.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /** Decodes Base64 text; line breaks and padding are accepted. */
    public static byte[] decode(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
