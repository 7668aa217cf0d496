package com.mibelor.tool.chain;

import com.mibelor.tool.AnrCallback;
import com.mibelor.tool.AnrError;

/**
 * Hands the ANR to the registered callback, which reports it; without a callback it passes.
 */
public class ReportAnrHandler extends AnrHandlerChain {

    public ReportAnrHandler(AnrCallback listener) {
        super(listener);
    }

    @Override
    public boolean handle(AnrError error, String anrTrace) {
        if (listener == null) {
            return false;
        }
        listener.onAppNotResponding(error);
        return true;
    }
}
