package com.galtenor.kxqp.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.galtenor.kxqp.common.PrefsHelper;

/**
 * Registers, once the user has agreed, the receiver of the engine's "ext done" reports: the app's
 * own package and the extension package in "ext_app_info" each send one.
 */
public class GlobalReceiverHelper {
    private static ExtReceiver extReceiver;

    public static synchronized void registerReceiver(Context context) {
        if (extReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(context.getPackageName() + ".action.ext.done");
        String extPkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        if (!TextUtils.isEmpty(extPkg)) {
            filter.addAction(extPkg + ".action.ext.done");
        }
        extReceiver = new ExtReceiver();
        context.registerReceiver(extReceiver, filter);
    }
}
