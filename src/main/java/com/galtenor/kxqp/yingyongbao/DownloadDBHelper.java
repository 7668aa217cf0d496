/*
 * Keeps a capped history of successful downloads in one SQLite table, yyb_download, through a
 * single shared helper. saveItem inserts a record only if its exact data string is not already
 * stored, then trims older rows. updateData and deleteData find rows by exact match on that data
 * string. queryAll hands back an open cursor. Each method opens the writable database itself, and
 * failures are printed or logged rather than thrown.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galtenor.kxqp.util.DebugLog;

/**
 * 应用宝下载的数据库
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

    private DownloadDBHelper(Context context) {
        // Database file ad_yyb.db at schema version 2; onUpgrade handles moving up from version 1.
        super(context, "ad_yyb.db", null, 2);
    }

    private static DownloadDBHelper instance;

    public static DownloadDBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDBHelper.class) {
                if (instance == null) {
                    // The application context is stored so the singleton does not hold on to a
                    // shorter-lived context.
                    instance = new DownloadDBHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 创建表
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String creatTabName = "yyb_download";
        try {
            DebugLog.debug("DownloadDBHelper", "onCreate: " + creatTabName);
            // yyb_download_data holds the record text and is the column every lookup, update and
            // delete matches on.
            db.execSQL("create table if not exists " + creatTabName + " " + "(_id integer primary key autoincrement, "
                    + "insert_time long not null, "
                    + "type text, "
                    + "yyb_download_data text not null, "
                    + "source integer , "
                    + "pos integer)");
        } catch (Exception e) {
            Log.e("DownloadDBHelper", "onCreate Exception=" + e);
        }
    }

    /**
     * 保存下载成功的应用
     *
     * @param data           下载成功的应用数据
     * @param curTimeSecond  下载成功的时间
     * @param source         类型
     * @param pos 广告位置
     * @param type 上报的type值
     */
    public void saveItem(String data, long curTimeSecond, int source, int pos, String type) {

        SQLiteDatabase db = null;
        try {
            // If the database cannot be opened, db stays null and the method does nothing.
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            String state = "yyb_download_data";
            String dbStr = state + "= ?";
            String[] columns = new String[]{state};
            Cursor cursor = null;

            try {
                // Checks whether an identical data string is already stored; a failed query leaves
                // cursor null and falls through to the insert.
                cursor = db.query("yyb_download", columns,
                        dbStr, new String[]{data}, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A duplicate data string is not inserted again.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                cursor = null;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("yyb_download_data", data.toString());
                cv.put("insert_time", curTimeSecond);
                cv.put("source", source);
                cv.put("pos", pos);
                cv.put("type", type);
                db.insert("yyb_download", null, cv);
                //只保存50条记录，多余的删除
                int delete = db.delete("yyb_download", "((select count(_id) from " + "yyb_download" + ") > " + 50 + " and _id in (select _id from  " + "yyb_download" + " order by _id desc limit 3 offset " + 50 + " " + " " + " " + " " + " )" + ")", null);
                DebugLog.debug("DownloadDBHelper", "writePushItemToDB: " + delete);
            }

            if (cursor != null) {
                cursor.close();
            }
            try {
                // The database is closed after each save, so the next call reopens it through
                // getWritableDatabase.
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询所有数据
     */
    public Cursor queryAll() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.debug("DownloadDBHelper", "queryAllData db = " + db);
        if (db != null) {
            String dbStr = "select * from yyb_download";
            DebugLog.debug("DownloadDBHelper", "queryAllData dbStr = " + dbStr);
            Cursor cursor = null;
            try {
                // A failed rawQuery leaves cursor null and returns it.
                cursor = db.rawQuery(dbStr, null);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("DownloadDBHelper", "exception = " + e.getMessage());
            }
            // The database stays open so the cursor can be read; the caller must close the cursor.
            return cursor;
        }
        return null;
    }

    /**
     * oldData 找到oldData所在的条目
     * newData 替换为newData
     * @param oldData
     * @param newData
     */
    public void updateData(String oldData, String newData){
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("yyb_download_data", newData);
                // Rewrites every row whose data equals oldData; errors are logged.
                db.update("yyb_download", cv, "yyb_download_data= ?", new String[]{oldData});
                // Closes the database after the update.
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DownloadDBHelper", "updateData Exception=" + e);
            }
        }
    }

    /**
     * 删除data所在
     * @param data
     */
    public void deleteData(String data) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            String dbStr = "DELETE FROM  yyb_download where yyb_download_data = ?";
            DebugLog.debug("DownloadDBHelper", "deleteData dbStr = " + dbStr);
            try {
                // Removes every row whose data equals the argument exactly, not just the first
                // match.
                db.execSQL(dbStr, new Object[]{data});
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.debug("DownloadDBHelper", "deleteDataFalse exception " + e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        SQLiteDatabase db = null;
        try {
            // getWritableDatabase opens the database first if it is closed, and the result is then
            // closed.
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.debug("DownloadDBHelper", "close db = " + db);
        if (db != null) db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 table is given the four columns saveItem writes besides yyb_download_data;
        // databases created at version 2 already have them from onCreate.
        if (oldVersion == 1) {
            db.execSQL("alter table yyb_download add insert_time long");
            db.execSQL("alter table yyb_download add source integer");
            db.execSQL("alter table yyb_download add pos Integer");
            db.execSQL("alter table yyb_download add type Integer");
        }
    }
}
