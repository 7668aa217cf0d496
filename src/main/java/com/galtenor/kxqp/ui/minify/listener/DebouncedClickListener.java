package com.galtenor.kxqp.ui.minify.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that tells its subclass whether a click came within the debounce window of the
 * one before it, so that repeated taps start nothing twice.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    public static final long DEBOUNCE_MILLIS = 800;

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        boolean isFastClick = lastClickTime != 0 && now - lastClickTime < DEBOUNCE_MILLIS;
        lastClickTime = now;
        onDebouncedClick(v, isFastClick);
    }

    public abstract void onDebouncedClick(View v, boolean isFastClick);
}
