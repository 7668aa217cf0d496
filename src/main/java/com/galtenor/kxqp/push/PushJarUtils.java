/*
 * Decodes a Base64 string into UTF-8 text, returning an empty string when decoding fails,
 * including on malformed or null input.
 */
package com.galtenor.kxqp.push;

import android.util.Base64;

public class PushJarUtils {

    public static String Base64Decoder(String value) {
        String result = "";

        try {
            result = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
