package com.galtenor.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * 内容提供者代理类
 */
public class ContentResolverProxy {
    public static boolean debug = false;
    /**
     * This static set is shared by all proxies. Once a write to a URI fails, every later query,
     * update and insert on that URI is skipped for the life of the process.
     */
    private static Set<String> blockedUris = new HashSet<>();
    ContentResolver resolver;

    public ContentResolverProxy(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * A blocked URI returns a null cursor, so callers must handle null.
     */
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isBlockedUri(uri)) {
            return null;
        }

        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    boolean isBlockedUri(Uri uri) {
        boolean isBlockedUri = blockedUris.contains(uri.toString());
        if (isBlockedUri && debug) {
            Log.d("ContentResolverProx", "query: error uri");
        }
        return isBlockedUri;
    }

    public void update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isBlockedUri(uri)) {
           return;
        }
        // Any failure blocks this exact URI string. Other URIs that differ only in path or query
        // are not blocked.
        try {
            resolver.update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            blockedUris.add(uri.toString());
            Log.e("ContentResolverProx", "update: error uri " + e);
        }
    }

    public void insert(Uri uri, ContentValues values) {
        if (isBlockedUri(uri)) {
            return;
        }
        try {
            resolver.insert(uri, values);
        } catch (Exception e) {
            blockedUris.add(uri.toString());
            Log.e("ContentResolverProx", "insert: error uri " + e);
        }
    }
}
