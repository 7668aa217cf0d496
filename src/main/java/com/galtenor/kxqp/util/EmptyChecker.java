package com.galtenor.kxqp.util;

/**
 * Emptiness checks for values read from the server.
 */
public class EmptyChecker {

    /** True for null, "" and a string of only white space. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
