/*
 * Handles the system close-dialogs broadcast. When its reason is the home key or the recent-apps
 * key, it sets AppConfig.homeKeyPressed, sends the package's home-key broadcasts, runs the
 * optional callback and stores isHome in the permissionSp preferences. Any other reason leaves all
 * of that untouched.
 */
package com.galtenor.kxqp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galtenor.app.AppConfig;

public class HomeKeyEventReceiver extends BroadcastReceiver {
    private String reasonKey = "reason";
    private String homeKeyValue = "homekey";
    private String recentAppsValue = "recentapps";
    private Runnable onHomePressed;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra(reasonKey);
            if (TextUtils.equals(reason, homeKeyValue)) {
                //短按Home键
                AppConfig.homeKeyPressed = true;
            } else if (TextUtils.equals(reason, recentAppsValue)) {
                // 长按Home键 或者 activity切换键
                AppConfig.homeKeyPressed = true;
            } else {
                // Any other or missing reason stops here, before any broadcast, callback or
                // preference write.
                return;
            }
            if (context != null && AppConfig.streamRefresh) {
                // The stream-refresh broadcast goes out only while AppConfig.streamRefresh is set,
                // and always before the general home-pressed broadcast.
                context.sendBroadcast(new Intent(context.getPackageName() + ".homekey.stream.refresh"));
            }
            context.sendBroadcast(new Intent(context.getPackageName() + ".homekey.pressed"));
            if (onHomePressed != null) {
                onHomePressed.run();
            }
            context.getSharedPreferences("permissionSp", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("isHome", true)
                    .apply();
        }
    }

    /**
     * The callback belongs to this receiver instance, so it runs only for the instance it was set
     * on; passing null turns it off.
     */
    public void setOnHomePressed(Runnable onHomePressed) {
        this.onHomePressed = onHomePressed;
    }
}
