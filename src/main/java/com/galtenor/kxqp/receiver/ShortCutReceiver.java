/*
 * Handles the package's own add-shortcut broadcast. It sets the not_remind flag in the
 * permissionSp preferences and sends a statistics event whose data is a JSON object holding the
 * shortcut's package and uid.
 */
package com.galtenor.kxqp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.sdk.StatisticsManager2;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ShortCutReceiver", "onReceive: " + (intent != null ? intent.getAction() : ""));
        if (intent != null) {
            if (TextUtils.equals(intent.getAction(), context.getPackageName() + ".action_add_shortcut")) {
                String pkg = intent.getStringExtra("pkg");
                // A missing uid extra is reported as -1 in the event data.
                int uid = intent.getIntExtra("uid", -1);
                Log.d("ShortCutReceiver", "onReceive: " + pkg + ", " + uid + ", " + intent.getStringExtra("shortcut_name"));
                // This is the same permissionSp file the home-key receiver writes isHome into, but
                // it is opened here in multi-process mode.
                context.getSharedPreferences("permissionSp", Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putBoolean("not_remind", true)
                        .apply();

                Log.d("ShortCutReceiver", "has added shortCut");

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("pkg", pkg);
                    jsonObject.put("uid", uid);
                    StatisticsManager2.getInstance().createEvent().setName("创建桌面快捷方式成功")
                            .setType(10000)
                            .setData(jsonObject.toString())
                            .send(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
