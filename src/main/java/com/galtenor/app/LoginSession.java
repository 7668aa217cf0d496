package com.galtenor.app;

import java.util.UUID;

/** One sign-in attempt: an id and its start, so the steps of the attempt can be told apart in reports. */
public class LoginSession {
    private static volatile String sessionId;
    private static volatile long startTime;

    public static void begin() {
        sessionId = UUID.randomUUID().toString();
        startTime = System.currentTimeMillis();
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** Milliseconds since the attempt began; -1 when none began. */
    public static long elapsed() {
        return sessionId == null ? -1 : System.currentTimeMillis() - startTime;
    }
}
