/*
 * Shows text toasts through one shared Toast and a 100 ms delayed post, so rapid calls collapse
 * into the latest message. showToastByType maps a type code to a string resource looked up by
 * name, showToastRes resolves it to text, and showToast does the display.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * 提醒、吐丝类.
 */

public class ToastUtil {
    public static int duration = 2000;
    /**
     * One Toast is reused across calls; it is first created from the context of the first call.
     */
    private static Toast toast;
    /**
     * Handler() binds to the Looper of the thread that loads the class, and showToastTask runs on
     * that thread.
     */
    private static Handler handler = new Handler();
    private static Runnable showToastTask = new Runnable() {
        @Override
        public void run() {
            toast.show();
        }
    };

    public static void showToast(final Context appContext, final String str, int duration) {
        // Removing the pending post and cancelling the current toast means that, of several calls
        // within 100 ms, only the last text is shown.
        handler.removeCallbacks(showToastTask);
        if (toast != null) {
            toast.cancel();
            toast.setText(str);
        } else {
            toast = Toast.makeText(appContext, str, Toast.LENGTH_SHORT);
        }
        handler.postDelayed(showToastTask, 100);
    }

    public static void showToastRes(final Context appContext, int strResId, int duration) {
        // Ids of 0 or less are ignored. getIdentifier returns 0 for a missing name, so an unknown
        // type or a missing string shows nothing.
        if (strResId > 0) {
            String message = appContext.getResources().getString(strResId);
            showToast(appContext, message, duration);
        }
    }

    public static void showToastByType(final Context appContext, int type) {
        int strResId;
        // Types 1, 2 and 3 select a string by name; any other type yields 0 and no toast.
        switch (type) {
            case 1:
                strResId = appContext.getResources().getIdentifier("toast_adv_animation",
                        "string", appContext.getPackageName());
                break;
            case 2:
                strResId = appContext.getResources().getIdentifier("toast_deny_add",
                        "string", appContext.getPackageName());
                break;
            case 3:
                strResId = appContext.getResources().getIdentifier("toast_multi_overdue",
                        "string", appContext.getPackageName());
                break;
            default:
                strResId = 0;
                break;
        }
        showToastRes(appContext, strResId, duration);
    }

}
