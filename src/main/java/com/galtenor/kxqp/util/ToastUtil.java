/*
 * Shows short toasts from any thread by posting work to a Handler on the main looper. Non-centered
 * requests build a fresh toast each time. Centered requests reuse one shared toast: its text and
 * gravity are updated on the main thread, and a show is scheduled 100 ms later that replaces any
 * show still pending, so rapid calls collapse into a single display. The showToastNow variants
 * build and show a new toast directly on the calling thread, and the remaining methods only
 * forward to these.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Bound to the main looper, so runnables posted from background threads touch Toast on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, int strId) {
        showToast(context, strId, false);
    }

    public static void showToast(Context context, int strId, boolean center) {
        // A null context returns silently here, before getString would be reached.
        if (context == null) {
            return;
        }
        showToast(context, context.getString(strId), center);
    }

    /**
     * Shared toast for centered requests. createToast creates it once, and later centered calls
     * reuse it.
     */
    private static Toast currentToast;

    /**
     * Last delayed show runnable, kept so the next centered call can remove it before it fires.
     */
    private static Runnable pendingShow;

    public static void showToast(final Context context, final String text) {
        showToast(context, text, false);
    }

    public static void showToast(final Context context, final String text, final boolean center) {
        // Non-centered path: a new toast per call, shown at once on the main thread or posted from
        // other threads. It returns before any of the shared-toast logic runs.
        if (!center) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return;
        }
        // On the first centered call createToast only sets the text; gravity is applied by the
        // update branch on later calls.
        if (currentToast == null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                createToast(context, text);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createToast(context, text);
                    }
                });
            }
        } else {
            // The update is posted rather than run inline, so it is queued on the main thread
            // ahead of the delayed show posted below.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentToast.cancel();
                    currentToast.setText(text);
                    if (center) {
                        currentToast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        currentToast.setGravity(Gravity.BOTTOM, 0, 0);
                    }
                }
            });
        }
        // Skips showing when the context is an Activity that is finishing.
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!activity.isFinishing()) {
                        currentToast.show();
                    }
                } else {
                    currentToast.show();
                }
            }
        };
        // Dropping the previous pending show means calls less than 100 ms apart produce one show
        // with the latest text. For example, calls at 0 ms and 50 ms give a single show at about
        // 150 ms.
        mainHandler.removeCallbacks(pendingShow);
        pendingShow = show;
        mainHandler.postDelayed(show, 100);
    }

    private static void createToast(Context context, String text) {
        // Using the application context keeps the static toast from holding a reference to a
        // caller's Activity.
        currentToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        currentToast.setText(text);
    }

    public static void showToastNow(Context context, int strId) {
        showToastNow(context, strId, false);
    }

    public static void showToastNow(Context context, int strId, boolean center) {
        // Unlike showToast, there is no null check: context must be non-null.
        showToastNow(context, context.getString(strId), center);
    }

    public static void showToastNow(Context context, String text, boolean center) {
        // Toast calls run on the caller's thread, so the caller must be on a thread with a looper,
        // normally the main thread.
        Toast temp = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        if (center) {
            temp.setGravity(Gravity.CENTER, 0, 0);
        }
        temp.setText(text);
        temp.show();
    }

    /**
     * These methods below are plain aliases that forward to showToast with default, non-centered
     * placement.
     */
    public static void show(Context context, String text) {
        showToast(context, text);
    }

    public static void showToastText(Context context, String text) {
        showToast(context, text);
    }

    public static void showToastById(Context context, int strId) {
        showToast(context, strId);
    }

    public static void showToastRes(Context context, int strId) {
        showToast(context, strId);
    }

    public static void showToastRes(Context context, int strId, boolean center) {
        showToast(context, strId, center);
    }
}
