package com.android.spush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushUtils {
    private static String serviceClassName = "";

    public static void sendSaveDbOverAlarm(Context context) {
        Log.d("SPushUtils", "startDbOver");
        Intent i = new Intent(context.getPackageName() + ".action.SAVE_DB_OVER_ALARM");
        i.setClassName(context, getServiceClassName());
        try {
            context.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setServiceClassName(String serviceName){
        serviceClassName = serviceName;
    }

    public static String getServiceClassName(){
        return serviceClassName;
    }

    public static void sendPullInfoAlarm(Context context) {
        Log.d("SPushUtils", "startPushInfo");
        Intent i = new Intent(context.getPackageName() + ".action.PULL_INFO_ALARM");
        i.setClassName(context, getServiceClassName());
        try {
            context.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendResetAlarm(Context context) {
        Log.d("SPushUtils", "startResetAlarm");
        Intent i = new Intent(context.getPackageName() + ".action.RESET_TIME_ALARM");
        i.setClassName(context, getServiceClassName());
        try {
            context.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
