/*
 * Exposes the two plugin tables through a content provider so other processes can read and change
 * them by URI, and answers a few named requests through call. onCreate registers the plugin/switch
 * and plugin/time paths under an authority derived from the package name and creates the database
 * helper. Every query, insert, delete and update maps the matched code to a table name. Writes to
 * the switch table notify observers of the URI, while writes to the time table do not. A static
 * flag shared by insert and update makes update rewrite the foreground value to 1 at most once per
 * process, and only while the version read by getIllegalVersion is 9 or more.
 */
package com.galtenor.kxqp.plugininfo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.app.ProviderHelper;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.util.ActiveAppUtil;
import com.galtenor.kxqp.util.DebugLog;

import java.util.List;

public class PluginProvider extends ContentProvider {
    /**
     * The matcher is static but is only filled in onCreate, so match returns NO_MATCH until the
     * provider has been created.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int TABLE_SWITCH = 1;
    private static final int TABLE_TIME_CONTROL = 2;
    private PluginDataHelper dbHelper;
    /**
     * Static, so it lasts for the life of the process and is shared by every instance; once true
     * it is never reset.
     */
    private static boolean foregroundSet = false;

    @Override
    public boolean onCreate() {
        Log.d("PluginProvider", "onCreate: ");
        String authority = ProviderHelper.getPluginAuthority(getContext().getPackageName());
        uriMatcher.addURI(authority, "plugin/switch", TABLE_SWITCH);
        uriMatcher.addURI(authority, "plugin/time", TABLE_TIME_CONTROL);
        dbHelper = new PluginDataHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLog.log("PluginProvider", "query: " + uri);
        Cursor cursor = null;
        // An unmatched URI leaves cursor null, and that null is what the caller receives.
        switch (uriMatcher.match(uri)) {
            case TABLE_SWITCH:
                cursor = dbHelper.getReadableDatabase().query("switch", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case TABLE_TIME_CONTROL:
                cursor = dbHelper.getReadableDatabase().query("time", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        DebugLog.log("PluginProvider", "insert: " + uri + ", " + foregroundSet);
        switch (uriMatcher.match(uri)) {
            case TABLE_SWITCH:
                dbHelper.getWritableDatabase().insert("switch", null, contentValues);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case TABLE_TIME_CONTROL:
                // An insert into time at version 9 or more marks the one-time rewrite as done
                // without changing the inserted values, so a later update will not force
                // foreground.
                if (getIllegalVersion() >= 9) {
                    foregroundSet = true;
                }
                dbHelper.getWritableDatabase().insert("time", null, contentValues);
                break;
        }
        // The incoming URI is returned as is, not a URI for the new row, and an unmatched URI is
        // still returned without anything being inserted.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DebugLog.log("PluginProvider", "delete: " + uri);
        int i = 0;
        switch (uriMatcher.match(uri)) {
            case TABLE_SWITCH:
                i = dbHelper.getWritableDatabase().delete("switch", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case TABLE_TIME_CONTROL:
                i = dbHelper.getWritableDatabase().delete("time", selection, selectionArgs);
                break;
        }
        return i;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        DebugLog.log("PluginProvider", "update: " + uri + ", " + foregroundSet);
        int i = 0;
        switch (uriMatcher.match(uri)) {
            case TABLE_SWITCH:
                i = dbHelper.getWritableDatabase().update("switch", contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case TABLE_TIME_CONTROL:
                // 本进程生命周期内只强制设置一次 foreground 为 1
                if (contentValues != null && !foregroundSet && getIllegalVersion() >= 9) {
                    Object foregroundObject = contentValues.get("foreground");
                    Log.d("PluginProvider", "update: foregroundObject = " + foregroundObject);
                    if (foregroundObject != null) {
                        // Only an Integer counts: a Long, String or other boxed value is written
                        // unchanged and leaves the flag false, so a later update can still trigger
                        // the rewrite.
                        boolean isInteger = foregroundObject instanceof Integer;
                        Log.d("PluginProvider", "update: isInteger = " + isInteger);
                        if (isInteger) {
                            foregroundSet = true;
                            Log.d("PluginProvider", "update: foreground 1");
                            // Whatever integer the caller sent, for example 0, is replaced by 1
                            // before the row is written.
                            contentValues.put("foreground", 1);
                        }
                    }
                }
                i = dbHelper.getWritableDatabase().update("time", contentValues, selection, selectionArgs);
                break;

        }
        return i;
    }

    /**
     * 获取illegal版本
     */
    private int getIllegalVersion() {
        // The version comes back as a string, and isDigitsOnly decides whether it is parsed. So
        // "12" gives 12, while "1.2" gives 0 because the dot is not a digit.
        String versionString = AppUtils.getInstance().getCurrentVersion("illegal");
        boolean digitsOnly = TextUtils.isDigitsOnly(versionString);
        Log.d("PluginProvider", "startServiceForActive: digitsOnly = " + digitsOnly + ", " + versionString);
        int illegalVersion = 0;
        if (digitsOnly) {
            illegalVersion = Integer.valueOf(versionString);
        }
        Log.d("PluginProvider", "getIllegalVersion: " + illegalVersion);
        return illegalVersion;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either URI.
        return null;
    }

    /**
     * 用于call方式去请求各种的数据要求
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        // Each handled case returns its own bundle. Anything that breaks out of the switch,
        // including an unknown method, goes to the base call, which returns null.
        switch (method) {
            case "check_is_vip":
                bundle.putBoolean("check_is_vip", VipManager.isVipWithRefresh(getContext()));
                return bundle;
            case "get_active_pkg_list":
                // The server-driven switch defaults to true when never stored, so the list is
                // offered unless it has been turned off.
                boolean ospkgListDisplay = PrefsHelper.getBoolean(getContext(), "global_config_from_server", "switch_status", true);
                if (ospkgListDisplay) {
                    List<String> pkgList = ActiveAppUtil.getActivePackageList(getContext());
                    // An empty list falls through to the base call instead of returning an empty
                    // string.
                    if (pkgList.size() > 0) {
                        StringBuffer packages = new StringBuffer();
                        // Joins names with semicolons and no trailing separator, so ["a", "b"]
                        // becomes "a;b".
                        for (int i = 0; i < pkgList.size(); i++) {
                            packages.append(pkgList.get(i));
                            if (i < pkgList.size() - 1) {
                                packages.append(";");
                            }
                        }
                        bundle.putString("pkgList", packages.toString());
                        return bundle;
                    }
                }
                break;
            default:
                break;
        }
        return super.call(method, arg, extras);
    }
}
