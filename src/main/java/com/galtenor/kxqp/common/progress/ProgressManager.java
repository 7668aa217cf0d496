package com.galtenor.kxqp.common.progress;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;

/**
 * Whether a payment or sign-in request is under way. The flag is kept in the "progress" preference
 * file, so every process of the app sees it; a new pay page clears it with init.
 */
public class ProgressManager {
    private static final String FILE = "progress";
    private static final String KEY = "in_progress";

    public static void init(Context context) {
        setInProgress(context, false);
    }

    public static void setInProgress(Context context, boolean inProgress) {
        PrefsHelper.putBoolean(context, FILE, KEY, inProgress);
    }

    public static void setLoading(Context context, boolean loading) {
        setInProgress(context, loading);
    }

    public static void update(Context context, boolean inProgress) {
        setInProgress(context, inProgress);
    }

    public static boolean isInProgress(Context context) {
        return PrefsHelper.getBoolean(context, FILE, KEY, false);
    }
}
