/*
 * Saves and reads latitude and longitude strings for numbered slots in one shared preferences file
 * opened with the multi-process flag. Each key is a prefix plus the slot number. Saves commit
 * synchronously and return whether the write succeeded. Reads return an empty string for a slot
 * never saved.
 */
package com.galtenor.kxqp.bitmap.location;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationStore {



    /**
     * The key is "latitude_" plus the slot, so slot 3 becomes "latitude_3". The val+""
     * concatenation turns a null val into the text "null". commit() blocks until written and
     * returns the success flag.
     */
    public static boolean saveLatitude(Context context,int gpsInfoPosition,String val){
        SharedPreferences sharedPreferences = context.getSharedPreferences("new_years_sp", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("latitude_"+gpsInfoPosition, val+"");
        return edit.commit();
    }

    public static boolean saveLongitude(Context context,int gpsInfoPosition,String val){
        SharedPreferences sharedPreferences = context.getSharedPreferences("new_years_sp", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("longitude_"+gpsInfoPosition, val+"");
        return edit.commit();
    }

    /**
     * Returns "" when nothing is stored under "latitude_" plus the slot. getLongitude below
     * follows the same rule with its own prefix.
     */
    public static String getLatitude(Context context,int gpsInfoPosition ){
        SharedPreferences sharedPreferences = context.getSharedPreferences("new_years_sp", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString("latitude_"+gpsInfoPosition,"");
    }

    public static String getLongitude(Context context,int gpsInfoPosition ){
        SharedPreferences sharedPreferences = context.getSharedPreferences("new_years_sp", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString("longitude_"+gpsInfoPosition,"");
    }

}
