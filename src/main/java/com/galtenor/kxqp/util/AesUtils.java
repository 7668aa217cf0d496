/*
 * Provides AES helpers for network payloads. The byte-level encrypt and decrypt calls use AES in
 * ECB mode with PKCS5 padding and a 16-byte key, while the string wrappers convert text to UTF-8
 * bytes and the ciphertext to Base64 text. The default-key wrappers take the key from
 * CommonData.AESKey, and decryptWithKey accepts any key string whose UTF-8 form is 16 bytes. Each
 * string wrapper returns an empty string when an exception reaches it.
 */
package com.galtenor.kxqp.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * AES加密
     */
    public static byte[] encryptAes(byte[] data, byte[] key) {
        ValidationUtils.requireNotEmpty(data, "data");
        ValidationUtils.requireNotEmpty(key, "key");

        // Only 16-byte keys are accepted, that is AES-128; a 32-byte key is rejected here rather
        // than selecting AES-256.
        if (key.length != 16) {
            throw new RuntimeException("Invalid AES key length (must be 16 bytes)");
        }

        try {
            byte[] raw = new SecretKeySpec(key, "AES").getEncoded();
            SecretKeySpec sKeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
            // PKCS5 padding always adds at least one byte and rounds up to a 16-byte block: 20
            // bytes of input give 32 bytes out, and exactly 16 bytes also give 32. Cipher errors
            // are printed and null is returned.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES解密
     */
    public static byte[] decryptAes(byte[] encData, byte[] key) {
        ValidationUtils.requireNotEmpty(encData, "data");
        ValidationUtils.requireNotEmpty(key, "key");

        if (key.length != 16) {
            throw new RuntimeException("Invalid AES key length (must be 16 bytes)");
        }

        try {
            byte[] raw = new SecretKeySpec(key, "AES").getEncoded();
            SecretKeySpec sKeySpec = new SecretKeySpec(raw, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            // A wrong key or corrupted input normally fails the padding check here, which yields
            // null instead of an exception.
            return cipher.doFinal(encData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptWithDefaultKey(String invoiceJson) {
        try {
            byte[] encData = encryptAes(invoiceJson.getBytes("UTF-8"), CommonData.AESKey.getBytes("UTF-8"));
            return new String(Base64.encode(encData));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decryptWithKey(String s,String key) {
        try {
            // Reverses encryptWithDefaultKey's order: the text is Base64-decoded first and then
            // decrypted with the given key.
            byte[] encData = decryptAes(Base64.decode(s.getBytes()), key.getBytes("UTF-8"));
            return new String(encData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decryptWithDefaultKey(String encData) {
        try {
            byte[] decryptData = decryptAes(Base64.decode(encData.getBytes()), CommonData.AESKey.getBytes("UTF-8"));

            return new String(decryptData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }
}
