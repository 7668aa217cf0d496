/*
 * Reacts to the ".action.ext.done" broadcast for a package. For type 9 extras it compares the
 * reported running-package list with PlatSdk's running map, and it passes the new list and memory
 * string to PlatSdk only when the two disagree. The package prefix comes from stored preferences
 * unless the action starts with one of the multi-engine packages.
 */
package com.galtenor.kxqp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;

import java.util.ArrayList;
import java.util.Map;

public class ExtReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        String apkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        ArrayList<String> multiEnginePkgs = AppUtils.getMultiEnginePkgs(context);
        if (multiEnginePkgs != null && !multiEnginePkgs.isEmpty()) {
            for (String pkg : multiEnginePkgs) {
                // Each matching prefix overwrites apkg, so when several multi-engine packages
                // match, the last one in the list wins.
                if (action.startsWith(pkg)) {
                    apkg = pkg;
                }
            }
        }
        Log.d("ExtReceiver", "onReceive: action=" + action + ", apkg=" + apkg);
        if (action.equals(apkg + ".action.ext.done")) {
            int type = intent.getIntExtra("type", 0);
            if (type == 9) {
                String list = intent.getStringExtra("list");
                String mems = intent.getStringExtra("mems");
                int count = 0;
                boolean hasError = false;
                Map<String, Boolean> runningMap = PlatSdk.getInstance().getRunningMap();
                // A missing map counts as size 0 and also skips the per-package check below.
                int size = runningMap != null ? runningMap.size() : 0;
                if (!TextUtils.isEmpty(list)) {
                    String[] pkgs = list.split(";");
                    count = pkgs != null ? pkgs.length : 0;

                    for (String pkg : pkgs) {
                        if (runningMap != null && !runningMap.containsKey(pkg)) {
                            hasError = true;
                        }
                    }
                }

                // The running list is pushed only on a mismatch. For example, list "a;b" against a
                // map holding a and b gives count 2 = size 2 with no error, so nothing is sent,
                // while "a;c" flags c as unknown and sends. An empty list gives count 0, which
                // still sends when the map is non-empty.
                if (count != size || hasError) {
                    PlatSdk.getInstance().setRunningList(list, mems);
                }
            }
        }
    }
}
