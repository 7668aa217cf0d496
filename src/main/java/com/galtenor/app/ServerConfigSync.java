package com.galtenor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galtenor.kxqp.RecommendHelper;

import org.json.JSONObject;

import java.util.Map;

/**
 * The name the app's other screens reach the server config sync by. It is
 * com.galtenor.kxqp.RecommendHelper (fetch, common parameters, the pulls of the global, start-app,
 * backup and api-check configs), with the few forms those callers use besides.
 */
public class ServerConfigSync extends RecommendHelper {

    /** Pulls the global config of the client types, checking first whether it changed. */
    public static boolean pullGlobalConfigDefault(Context context) {
        return pullGlobalConfig(context, false, true, true);
    }

    /** A request body with the common parameters. */
    public static JSONObject buildBaseRequestJson(Context context) {
        return getCommonParams(context);
    }

    /** Adds the common parameters to a request's parameter map. */
    public static void appendCommonParams(Context context, Map<String, String> params) {
        JSONObject common = getCommonParams(context);
        for (java.util.Iterator<String> it = common.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!params.containsKey(key)) {
                params.put(key, common.optString(key));
            }
        }
    }

    /** Starts a service; from Android O as a foreground service when the app is in the background. */
    public static void startServiceCompat(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            }
        }
    }
}
