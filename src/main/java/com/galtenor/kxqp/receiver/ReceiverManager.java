/*
 * Registers two receivers, each at most once: one for the system-dialog close broadcast that the
 * home key sends, and one for the app's own add-shortcut action. The static fields show what is
 * registered, and the class lock guards them. Unregistering clears each field so a later register
 * adds the receiver again. Android ties a receiver to the context that registered it, so
 * unregister should get that same context.
 */
package com.galtenor.kxqp.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Registers the main process's receivers: the home key and the desktop shortcut result. */
public class ReceiverManager {
    private static HomeKeyEventReceiver homeKeyReceiver;
    private static ShortCutReceiver shortCutReceiver;

    public static synchronized void registerReceiver(Context context) {
        // A repeated call finds the field set and skips this step, so the receiver is never
        // registered twice.
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyEventReceiver();
            context.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        if (shortCutReceiver == null) {
            shortCutReceiver = new ShortCutReceiver();
            context.registerReceiver(shortCutReceiver,
                    new IntentFilter(context.getPackageName() + ".action_add_shortcut"));
        }
    }

    public static synchronized void unregisterReceiver(Context context) {
        if (homeKeyReceiver != null) {
            context.unregisterReceiver(homeKeyReceiver);
            // Cleared so the next registerReceiver registers the receiver afresh.
            homeKeyReceiver = null;
        }
        if (shortCutReceiver != null) {
            context.unregisterReceiver(shortCutReceiver);
            shortCutReceiver = null;
        }
    }
}
