/*
 * Loads all undeleted push rows on a background thread and hands them to a callback on the thread
 * whose Looper backs the handler. Each row becomes a BaseBean carrying _id as its order plus
 * index, type, read, show and the data text. Each load calls the callback once: with the list when
 * rows exist, and with null when there are none, the cursor is null or an exception is thrown.
 */
package com.android.spush;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.android.spush.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class PushItemLoader {


    /**
     * Lazy singleton, built under a lock on the class in getInstance.
     */
    private static PushItemLoader instance;
    /**
     * Created with the singleton, so it binds to that thread's Looper; the first getInstance call
     * must come from a thread with a Looper, usually the main thread, or construction throws.
     */
    Handler handler = new Handler();

    public static PushItemLoader getInstance() {
        if (instance == null) {
            synchronized (PushItemLoader.class) {
                if (instance == null) {
                    instance = new PushItemLoader();
                }
            }
        }
        return instance;
    }

    private PushItemLoader() {
    }

    public void loadPushItems(final Context context, final LoadCallback callback) {
        // A new thread for every call; loads are not queued, so two calls can run at once and each
        // posts its own result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    PushDbHelper dbHelper = PushDbHelper.getInstance(context);
                    cursor = dbHelper.queryAllData();
                    if (cursor != null) {
                        // A new list is made on each load and kept local to it, so an
                        // overlapping load cannot replace the list a pending callback will read.
                        final List<BaseBean> pushItems = new ArrayList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                String data = cursor.getString(cursor.getColumnIndex("data"));
                                Log.d("SPushDbUtil", "data = " + data);
                                int index = cursor.getInt(cursor.getColumnIndex("index_"));
                                int isShow = cursor.getInt(cursor.getColumnIndex("show"));
                                int isRead = cursor.getInt(cursor.getColumnIndex("read"));
                                String type = cursor.getString(cursor.getColumnIndex("type"));

                                BaseBean pushItem = new BaseBean();
                                // The row's _id is kept as the order; PushDbHelper's
                                // updateShowOrReadById and markDeleted take that value.
                                pushItem.setOrder(id);
                                pushItem.setIndex(index);
                                pushItem.setType(type);
                                pushItem.setRead(isRead);
                                pushItem.setShow(isShow);
                                // data is the stored toString() text of the pushed item's data,
                                // not a parsed object.
                                pushItem.setData(data);

                                pushItems.add(pushItem);
                            } while (cursor.moveToNext());
                            // The list is posted only after the cursor has been fully read; with a
                            // null callback the rows are still read but nothing is posted.
                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onLoaded(pushItems);
                                    }
                                });
                            }
                        } else if (callback != null) {
                            // An empty table, or one whose rows are all marked deleted, reports
                            // null rather than an empty list, so callers must handle null.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoaded(null);
                                }
                            });
                        }
                    } else if (callback != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(null);
                            }
                        });
                } catch (Exception e) {
                    // Any failure, including opening the database, also reports null; the finally
                    // block closes the cursor on every path.
                    e.printStackTrace();
                    Log.d("SPushDbUtil", "getInfoFromPushDb = " + e.getMessage());
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(null);
                            }
                        });
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    /**
     * onLoaded runs on the handler's thread and receives the item list, or null when nothing was
     * loaded.
     */
    public interface LoadCallback {
        public void onLoaded(List<BaseBean> pushItems);
    }

}
