package com.mibelor.tool;

/**
 * Called from the watchdog thread, not from the main thread.
 */
public interface AnrCallback {
    /**
     * 产生ANR时回调。
     *
     * @param error ANR的异常堆栈
     */
    void onAppNotResponding(AnrError error);
}
