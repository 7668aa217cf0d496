package com.galtenor.kxqp.util;

import android.app.Dialog;

/**
 * The state of the home screen's purchase (multi-engine) dialog: the dialog on screen, whether it
 * is shown, and whether the user has started the purchase flow.
 */
public class PurchaseDialogController {

    private static Dialog dialog;
    private static boolean dialogShown;
    private static boolean hasUsed;

    public static synchronized void setDialog(Dialog d) {
        dialog = d;
    }

    public static synchronized Dialog getDialog() {
        return dialog;
    }

    public static synchronized void setDialogShown(boolean shown) {
        dialogShown = shown;
    }

    public static synchronized boolean isDialogShown() {
        return dialogShown;
    }

    public static synchronized void setHasUsed(boolean used) {
        hasUsed = used;
    }

    public static synchronized boolean hasUsed() {
        return hasUsed;
    }
}
