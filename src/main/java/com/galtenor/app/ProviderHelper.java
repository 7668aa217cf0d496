package com.galtenor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderHelper {
    private static final String TAG = "ProviderHelper_" + SessionHelper.getTagSuffix();
    /**
     * Selection arguments must be supplied in the order pkg, then uid.
     */
    public static String PLUGIN_TIME_WHERE = String.format("%s=? and %s=?", "pkg", "uid");
    public static String TIME_POSITIVE_WHERE = String.format("%s > 0", "time");
    public static String FUNCTION_WHERE = String.format("%s=?", "function");
    public static String wechatPackage = "com.tencent.mm";

    public static Map<String,Boolean> statusCache = new HashMap<>();
    static long lastUpdate = 0;
    private static Map<String,Boolean> pendingCache = new HashMap<>();

    public static String getPluginAuthority(String pkg){
        //返回插件页的Authority
        return pkg+".plugin";
    }

    /**
     * 插件provider的uri
     * */
    public static String getUri(String pkg,String path){
        String uri = String.format("content://%s/%s",getPluginAuthority(pkg),path);
        Log.d(TAG, "getURI: "+uri);
        return uri;
    }

    /**
     * 查询回插件页的阅读时间总长
     * @param pkg 插件的包名
     * */
    public static  Set<JSONObject> getAllTime(Context context,String pkg){
        ContentResolverProxy proxy = new ContentResolverProxy(context.getContentResolver());
        Cursor cursor = proxy.query(
                Uri.parse(getUri(pkg,"plugin/time")),
                null,
                TIME_POSITIVE_WHERE,
                null,
                null);
        // Returns null, not an empty set, when the query yields no cursor or no rows, so callers
        // must check for null.
        if(cursor != null && cursor.getCount() > 0){
            Set<JSONObject> tempSet = new HashSet<>();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("pkg",cursor.getString(cursor.getColumnIndex("pkg")));
                    jsonObject.put("uid",cursor.getString(cursor.getColumnIndex("uid")));
                    int time = cursor.getInt(cursor.getColumnIndex("time"));
                    // A stored time of 1500 becomes 1.5 and is rounded up to 2.0; 1 becomes 1.0.
                    // Rows with time 0 never reach here because of TIME_POSITIVE_WHERE.
                    double rate = time/1000.0;
                    //向上取整
                    jsonObject.put("time",Math.ceil(rate));
                    tempSet.add(jsonObject);
                } catch (JSONException e) {
                    Log.e(TAG, "getAllTime: "+e);
                }
                cursor.moveToNext();
            }
            cursor.close();
            return tempSet;
        }
        if(cursor != null){
            cursor.close();
        }
        return null;
    }

    /**
     * 通知插件页清空阅读时间
     * @param pkg 插件的包名
     * */
    public static void resetTime(Context context,String pkg){
        ContentResolverProxy proxy = new ContentResolverProxy(context.getContentResolver());
        Uri uri = Uri.parse(getUri(pkg,"plugin/time"));
        ContentValues values = new ContentValues();
        values.put("time",0);
        // Only rows whose time is above 0 are rewritten to 0; rows already at 0 are left alone.
        proxy.update(uri,values,TIME_POSITIVE_WHERE,null);
    }

    public static  Set<JSONObject> getAllAppForegroundStatus(Context context,String pluginPkg, String pkg, String uid){
        ContentResolverProxy proxy = new ContentResolverProxy(context.getContentResolver());
        Uri uri = Uri.parse(getUri(pluginPkg,"plugin/time"));
        Cursor cursor = proxy.query(uri,
                null,
                PLUGIN_TIME_WHERE,
                new String[]{pkg,uid},
                null);
        // The set is created before the query so this method never returns null; with no matching
        // rows the caller gets an empty set.
        Set<JSONObject> tempSet = new HashSet<>();
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                JSONObject jsonObject = new JSONObject();
                try {
                    int pkgIndex = cursor.getColumnIndex("pkg");
                    int uidIndex = cursor.getColumnIndex("uid");
                    int  realIndex = cursor.getColumnIndex("foreground");
                    Log.d(TAG, "getAllAppForegroundStatus: "+pkgIndex+", "+uidIndex+", "+realIndex);
                    // A column the provider does not expose has index -1 and is skipped, so an
                    // object can lack any of pkg, uid or foreground.
                    if (pkgIndex >= 0) {
                        jsonObject.put("pkg", cursor.getString(pkgIndex));
                    }
                    if(uidIndex >= 0){
                        jsonObject.put("uid", cursor.getString(uidIndex));
                    }
                    if(realIndex >= 0){
                        jsonObject.put("foreground", cursor.getInt(realIndex));
                    }
                    tempSet.add(jsonObject);

                } catch (JSONException e) {
                    Log.e(TAG, "getAllAppForegroundStatus: "+e.getMessage() );
                }catch (Exception e){
                    Log.e(TAG, "getAllAppForegroundStatus: "+e.getMessage() );
                }
                cursor.moveToNext();
            }
        }
        if(cursor != null){
            cursor.close();
        }
        return tempSet;
    }
}
