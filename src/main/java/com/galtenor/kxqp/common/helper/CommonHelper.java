package com.galtenor.kxqp.common.helper;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.common.progress.ProgressManager;

/** Clears the state the main screen held once it is destroyed. */
public class CommonHelper {
    public static void release(Context context) {
        ProgressManager.setInProgress(context, false);
        PrefsHelper.dataMoveActive = false;
    }
}
