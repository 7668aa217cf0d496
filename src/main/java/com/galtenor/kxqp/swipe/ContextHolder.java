/*
 * Abstract task base that holds a Context for its execute(). clearContext drops that reference
 * again.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;

public abstract class ContextHolder {
    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public abstract void execute();

    public void clearContext() {
        this.context = null;
    }
}
