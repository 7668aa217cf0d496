/*
 * Reads and writes strings in named shared preferences, with an alternate route that calls a
 * content provider at "<package>.sp.operator" through its "query" and "update" methods, passing a
 * Bundle of name, key, value and type. isMultiProcess returns false, so getString and putString
 * always use local preferences and the provider route is never taken.
 */
package com.galtenor.kxqp.utils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.Serializable;

public class SpUtil {
    private static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    private static boolean isMultiProcess() {
        return false;
    }

    public static String getString(Context context, String spName, String key, String def) {
        // The query result is cast to String; type 0 marks a string value.
        if (isMultiProcess()) return (String) callProviderQuery(context, spName, key, def, 0);
        return getPrefs(context, spName).getString(key, def);
    }

    public static void putString(Context context, String spName, String key, String val) {
        // commit writes synchronously before returning.
        if (isMultiProcess()) callProviderUpdate(context, spName, key, val, 0);
        else getPrefs(context, spName).edit().putString(key, val).commit();
    }


    private static String getAuthority(Context context) {
        // For package "a.b" the authority is "a.b.sp.operator".
        return String.format("%1$s.sp.operator", context.getPackageName());
    }

    private static<T extends Serializable> T callProviderQuery(Context ctx, String spName, String key, Serializable def, int type) {
        if (isMultiProcess()) {
            try {
                String authority = getAuthority(ctx);
                ContentProviderClient client = ctx.getContentResolver()
                        .acquireUnstableContentProviderClient(authority);
                Bundle args = new Bundle();
                args.putString("sp_name", spName);
                args.putString("sp_key", key);
                args.putSerializable("sp_def", def);
                args.putInt("type", type);
                Bundle result = client.call("query", null, args);
                // The provider's "sp_val" entry is cast to T. A RemoteException falls through to
                // returning the default.
                return (T) result.get("sp_val");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Both sides of the ternary yield def, cast to T.
        return def == null ? null : (T) def;
    }

    private static void callProviderUpdate(Context ctx, String spName, String key, Serializable val, int type) {
        // Without the multi-process flag no write happens here; putString does not call this
        // method in that case.
        if (!isMultiProcess()) return;
        String authority = getAuthority(ctx);
        ContentProviderClient client = ctx.getContentResolver()
                .acquireUnstableContentProviderClient(authority);
        try {
            Bundle args = new Bundle();
            args.putString("sp_name", spName);
            args.putString("sp_key", key);
            args.putSerializable("sp_val", val);
            args.putInt("type", type);
            client.call("update", null, args);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
