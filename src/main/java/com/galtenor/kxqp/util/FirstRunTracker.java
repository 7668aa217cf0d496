package com.galtenor.kxqp.util;

/**
 * Counts the main screen's creations in this process, so that work done once per start of the app
 * is not done again when the screen is created anew.
 */
public class FirstRunTracker {

    private static int runCount;

    public static synchronized void recordFirstRun() {
        runCount++;
    }

    /** True until the main screen is created a second time in this process. */
    public static synchronized boolean isFirstRun() {
        return runCount <= 1;
    }
}
