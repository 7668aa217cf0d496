/*
 * Stores push messages in one SQLite table behind a process-wide singleton; each row keeps an
 * index, a type, the data text and show, read and delete flags. Inserts skip an existing
 * index/type pair except for the multi-target type, then trim old rows. Readers fetch the
 * highest-index rows of one type or all undeleted rows, and flags change by type plus index or by
 * _id. Deletion only sets deleteStatus, which queryAllData filters out.
 */
package com.android.spush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class PushDbHelper extends SQLiteOpenHelper {

    /**
     * volatile so the double-checked lazy init in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile PushDbHelper instance;

    public static PushDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PushItemLoader.class) {
                if (instance == null) {
                    // Keeps the application context, so the singleton does not hold on to an
                    // Activity.
                    instance = new PushDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private PushDbHelper(Context context) {
        // Schema version 1 of airpushitemnew.db; onUpgrade is empty, so raising this number leaves
        // the table as it is.
        super(context, "airpushitemnew.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS pushitemnew ( " +
                "_id integer primary key autoincrement," +
                "index_ INTEGER NOT NULL ," +
                "data TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "show INTEGER, " +
                "read INTEGER, " +
                "deleteStatus INTEGER)";
        try {
            Log.d("SPushDBHelper", "onCreate: pushitemnew");
            db.execSQL(sql);
        } catch (Exception e) {
            if (PushService.debugEnabled) {
                Log.e("SPushDBHelper", "onCreate Exception=" + e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertPushItem(PushItem pushItem) {
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            // Looks for a row with the same index_ and type; index_ is concatenated as a number
            // while type is bound as an argument.
            cursor = db.query("pushitemnew", new String[]{"index_"}, "index_=" + pushItem.getIndex() + " AND type=?",
                    new String[]{String.valueOf(pushItem.getType())}, null, null, null);
            // A match counts as a duplicate and nothing is written, unless the item is
            // MULTI_TARGET_TYPE, which is inserted again each time; a null cursor also leads to an
            // insert.
            if (null != cursor && cursor.getCount() > 0 && !pushItem.getType().equals(PushItem.MULTI_TARGET_TYPE)) {
                cursor.close();
                cursor = null;
            } else {
                ContentValues values = new ContentValues();
                values.put("index_", pushItem.getIndex());
                // getData() must be non-null; its toString() text is what loaders later read back
                // as the data string.
                values.put("data", pushItem.getData().toString());
                values.put("type", pushItem.getType());
                values.put("show", pushItem.isShow() ? 1 : 0);
                // New rows always start unread and not deleted; only show comes from the item.
                values.put("read", 0);
                values.put("deleteStatus", 0);
                db.insert("pushitemnew", null, values);
                //删除多余数据
                int limitCount = 50;
                int offsetCount = limitCount;
                int max_flag = 3;
                // Trim rule: when the table holds more than 50 rows, delete up to 3 rows found by
                // skipping the 50 newest _ids. Example: with 52 rows the two oldest go, leaving
                // 50; with 60 rows only 3 go, leaving 57.
                String SQL_DELETE_COUNT =
                        "((select count(_id) from pushitemnew) >" + limitCount + " and _id in (select _id from  "
                                + "pushitemnew" + " order by _id desc limit " + max_flag + " offset " + offsetCount + "  ))";
                int delrow = db.delete("pushitemnew", SQL_DELETE_COUNT, null);
                Log.d("SPushDBHelper", "writePushItemToDB: " + delrow);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public Cursor queryByType(String type) {
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            try {
                // Returns every row of this type whose index_ equals the type's highest index_,
                // which can be several rows for repeated multi-target inserts; returns null on
                // failure, and the caller closes the cursor.
                cursor = db.query("pushitemnew", null, "type=? and index_=(select max(index_) from pushitemnew where type=?) ", new
                        String[]{type, type}, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SPushDBHelper", "exception = " + e.getMessage());
            }
        }
        return cursor;
    }

    public void updateShowOrReadByType(String pushType, int index, String key, int value) {
        Log.d("SPushDBHelper", "type = " + pushType + ", index_ = " + index + ", key = " + key + ",value = " + value);
        // Only show and read are accepted because key is placed into the SQL as a column name; any
        // other key only logs.
        if (TextUtils.equals(key, "show") || TextUtils.equals(key, "read")) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // Changes every row matching both type and index_, so repeated rows of one item
                // change together.
                String dbStr = "update pushitemnew set " + key + " = " + value + " where type = ?" +
                        " and index_ = " + index;
                Log.d("SPushDBHelper", "updateShowOrRead dbStr = " + dbStr);
                try {
                    db.execSQL(dbStr, new Object[]{String.valueOf(pushType)});
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("SPushDBHelper", "exception = " + e.getMessage());
                }
            }
        } else {
            Log.d("SPushDBHelper", "error type");
        }
    }

    public void updateShowOrReadById(int primeKey, String key, int value) {
        Log.d("SPushDBHelper", "_id = " + primeKey + ", key = " + key + ",value = " + value);
        if (TextUtils.equals(key, "show") || TextUtils.equals(key, "read")) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // Targets a single row by its primary key, the value loaders expose as the item's
                // order.
                String dbStr = "update pushitemnew set " + key + " = " + value + " where _id = " + primeKey;
                Log.d("SPushDBHelper", "updateShowOrRead dbStr = " + dbStr);
                try {
                    db.execSQL(dbStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("SPushDBHelper", "exception = " + e.getMessage());
                }
            }
        } else {
            Log.d("SPushDBHelper", "error type");
        }
    }

    public Cursor queryAllData() {
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            // Newest index first, with deleted rows left out; returns null if opening or querying
            // fails, and the caller closes the cursor.
            String dbStr = "select * from pushitemnew where deleteStatus <> 1 " + " order by index_ DESC";
            Log.d("SPushDBHelper", "queryAllData dbStr = " + dbStr);
            try {
                cursor = db.rawQuery(dbStr, null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SPushDBHelper", "exception = " + e.getMessage());
            }
        }
        return cursor;
    }

    public void markDeleted(int primeKey) {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            // The row stays in the table and still counts toward the 50-row trim in
            // insertPushItem.
            String dbStr = "update pushitemnew set deleteStatus = 1" + " where _id = " + primeKey;
            Log.d("SPushDBHelper", "deleteData dbStr = " + dbStr);
            try {
                db.execSQL(dbStr);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SPushDBHelper", "deleteDataFalse exception " + e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            db.close();
        }
    }
}
