package com.galtenor.kxqp.util;

/**
 * Argument checks that fail fast with the argument's name.
 */
public class ValidationUtils {

    /** Throws IllegalArgumentException when the bytes are null or empty. */
    public static void requireNotEmpty(byte[] value, String name) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }
}
