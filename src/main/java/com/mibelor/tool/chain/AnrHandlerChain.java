package com.mibelor.tool.chain;

import com.mibelor.tool.AnrCallback;
import com.mibelor.tool.AnrError;

/**
 * One way of dealing with a detected ANR. The watchdog asks its handlers in turn; the first one
 * that returns true has dealt with it.
 */
public abstract class AnrHandlerChain {
    protected final AnrCallback listener;

    protected AnrHandlerChain(AnrCallback listener) {
        this.listener = listener;
    }

    /**
     * @param error    the captured stacks
     * @param anrTrace the same stacks as text
     * @return true when the ANR is dealt with and no later handler needs to see it
     */
    public abstract boolean handle(AnrError error, String anrTrace);
}
