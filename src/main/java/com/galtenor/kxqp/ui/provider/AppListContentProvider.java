/*
 * Serves the list of cloned apps through a content provider. query walks every uid from 0 up to
 * the stored maximum, merges the two app lists InitialData keeps for each uid, and turns each app
 * into a row of string columns in a ResultCursor. onCreate must run first, because it builds the
 * URI matcher and stores the context that query reads. The write methods change nothing: insert
 * and getType return null, update returns 0 and delete returns 1.
 */
package com.galtenor.kxqp.ui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;
import java.util.HashMap;

public class AppListContentProvider extends ContentProvider {
    private static final String TAG = "AppListContentProvider";
    /**
     * Column order of every returned row; each key put into rowMap in query matches one of these
     * names.
     */
    private String[] columns = {
            "uid", "gid", "gver", "glvl", "gfup", "gname", "glib", "gpath", "gsize", "ppath", "gtype",
            "patch", "flag", "savepath"
    };
    UriMatcher uriMatcher;
    private Context context;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the path applist under this authority maps to code 1; any other URI skips the
        // switch, so the caller gets an empty cursor that still carries the columns.
        uriMatcher.addURI("com.galtenor.dualaid:AppListContentProvider", "applist", 1);
        context = getContext();
        VersionManager.getInstance().init(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ResultCursor resultCursor = new ResultCursor(columns);
        switch (uriMatcher.match(uri)) {
            case 1:
                InitialData initialData = InitialData.getInstance(context);
                // The bound is inclusive and starts at 0, so with a stored maximum of 2 the loop
                // reads uids 0, 1 and 2.
                for (int i = 0; i <= PlatSdk.loadMaxUid(getContext()); i++) {
                    String path;
                    ArrayList<GaltenorAppInfo> appList = initialData.getAppList(-1, i);
                    // Lists of type -1 and type 1 are merged so that both kinds appear under the
                    // same uid.
                    appList.addAll(initialData.getAppList(1, i));
                    for (int j = 0; j < appList.size(); j++) {
                        GaltenorAppInfo bean = appList.get(j);

                        // selection is compared as a plain package name, not as an SQL clause; a
                        // null selection returns every app.
                        if (selection != null && !selection.equals(bean.getAppPackageName())) {
                            continue;
                        }

                        HashMap rowMap = new HashMap<>();
                        // All values are stored as strings, and the uid is the loop index rather
                        // than a field of the app.
                        rowMap.put("uid", i + "");
                        rowMap.put("gid", bean.getGameId());
                        rowMap.put("gver", "1");
                        rowMap.put("glvl", "1");
                        rowMap.put("gfup", bean.getForceUpdate() ? "1" : "0");
                        rowMap.put("gname", bean.getAppName());
                        rowMap.put("glib", bean.getAppPackageName());
                        rowMap.put("gpath", bean.getUrl());
                        rowMap.put("gsize", bean.getAppSize() + "");
                        rowMap.put("ppath", bean.getIconPath());
                        rowMap.put("gtype", bean.getGameType());
                        rowMap.put("patch", bean.getPatch());
                        rowMap.put("flag", bean.getFlag());

                        Log.d(TAG, "path:  " + bean.getPath());
                        path = bean.getPath();
                        rowMap.put("savepath", path);


                        resultCursor.addRow(rowMap);
                    }
                }

                break;
        }
        return resultCursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

}
