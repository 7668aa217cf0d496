package com.mibelor.tool.chain;

import android.util.Log;

import com.mibelor.tool.AnrCallback;
import com.mibelor.tool.AnrError;

/**
 * Writes the ANR stacks to the log and lets the next handler keep them.
 */
public class LogAnrHandler extends AnrHandlerChain {

    public LogAnrHandler(AnrCallback listener) {
        super(listener);
    }

    @Override
    public boolean handle(AnrError error, String anrTrace) {
        Log.e("ANRWatchDog", "ANR detected:\n" + anrTrace);
        return false;
    }
}
