package com.galtenor.kxqp.util;

import java.io.Closeable;

/**
 * Closing of streams and readers whose close errors don't matter.
 */
public class StreamUtil {

    /** Closes it, ignoring null and any error. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
