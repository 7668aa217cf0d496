/*
 * Queries the media store for all images, newest added first, on a new thread and hands the
 * grouped result to the listener on the UI thread. load builds an "All" folder with every image,
 * then one folder per parent directory in the order each directory is first met. A failed query is
 * logged, and whatever was read before the failure is still returned. With no images the list is
 * empty and holds no "All" folder.
 */
package com.galtenor.kxqp.photo_selector.data;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.galtenor.kxqp.photo_selector.model.ImageInfo;
import com.galtenor.kxqp.photo_selector.model.PhotoFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the pictures of the device (newest first) off the main thread and hands them back on it,
 * grouped in folders: first a folder with all pictures, then one per directory.
 */
public class FolderLoader {

    public interface OnFoldersLoadedListener {
        void onFoldersLoaded(List<PhotoFolder> folders);
    }

    /**
     * Starts loading at once.
     *
     * @param args not used; kept for callers that pass loader arguments
     */
    public FolderLoader(final Activity activity, Bundle args, final OnFoldersLoadedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PhotoFolder> folders = load(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the query still runs and its result is
                        // dropped.
                        if (listener != null) {
                            listener.onFoldersLoaded(folders);
                        }
                    }
                });
            }
        }, "FolderLoader").start();
    }

    static List<PhotoFolder> load(Activity activity) {
        List<PhotoFolder> result = new ArrayList<>();
        // LinkedHashMap keeps directories in the order first met, so with the DESC sort the
        // directory of the newest image comes first.
        Map<String, PhotoFolder> byDir = new LinkedHashMap<>();
        PhotoFolder all = new PhotoFolder();
        all.name = "All";
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor ends the loop at once and gives an empty result.
            while (cursor != null && cursor.moveToNext()) {
                ImageInfo info = new ImageInfo();
                // Column indexes follow the projection order: 0 id, 1 data path, 2 display name, 3
                // width, 4 height.
                long id = cursor.getLong(0);
                info.path = cursor.getString(1);
                info.name = cursor.getString(2);
                info.width = cursor.getInt(3);
                info.height = cursor.getInt(4);
                info.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                all.images.add(info);
                // Images with a null path all share the empty-string key. getParent returns null
                // for a path without a separator, which makes null a key, and the name line below
                // covers that case.
                String dir = info.path == null ? "" : new File(info.path).getParent();
                PhotoFolder folder = byDir.get(dir);
                if (folder == null) {
                    folder = new PhotoFolder();
                    folder.path = dir;
                    folder.name = dir == null ? "" : new File(dir).getName();
                    // Rows arrive newest first, so the first image met in a directory is its
                    // newest and becomes its cover.
                    folder.cover = info;
                    byDir.put(dir, folder);
                }
                folder.images.add(info);
            }
        } catch (Exception e) {
            Log.e("FolderLoader", "load: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!all.images.isEmpty()) {
            all.cover = all.images.get(0);
            result.add(all);
            result.addAll(byDir.values());
        }
        return result;
    }
}
