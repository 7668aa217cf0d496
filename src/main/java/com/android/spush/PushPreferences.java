/*
 * Stores and reads the time of the last push as epoch milliseconds in the "push" preferences file,
 * which both methods open with the same mode rule.
 */
package com.android.spush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class PushPreferences{

    //记录最后一次推送的时间
    public static void setLastPushTime(Context context){
        Log.d("SPushPreferences","setLastPushTime");
        if(context==null){
            Log.d("SPushPreferences","setLastPushTimeTick: null");
            return;
        }
        Context mContext = context;
        // Below API 11 the file opens in MODE_PRIVATE, and in MODE_MULTI_PROCESS from then on. The
        // reader must use the same mode.
        int model = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences.Editor editor = mContext.getSharedPreferences("push",model).edit();
        editor.putLong("lastPushTimeTick", System.currentTimeMillis());
        // commit() writes synchronously on the calling thread, so the value is stored before this
        // method returns.
        editor.commit();
    }

    public static long getLastPushTime(Context context) {
        Log.d("SPushPreferences", "getSPushTime");
        // context must be non-null here; only the setter checks for null.
        Context mContext = context;
        int model = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        SharedPreferences prefs = mContext.getSharedPreferences("push", model);
        // Returns -1 when no push time has been recorded yet.
        return prefs.getLong("lastPushTimeTick", -1);
    }
}
