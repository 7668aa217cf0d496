/*
 * Stores channel records in a SQLite table named "channel", reached through a ChannelDbHelper, and
 * converts them to and from ChannelItem values. Each public method except clearTable opens the
 * database itself. Those methods catch and print any error and return a default (false, or an
 * empty or partial list) instead of throwing. insertChannel, replaceChannels, deleteChannel and
 * queryChannels close the handle they opened before returning. replaceChannels is the only one
 * that shares one handle across several inserts, through insertItems.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelDao {

    /**
     * Created once per DAO in the constructor; every method reaches the database through it.
     */
    private ChannelDbHelper dbHelper = null;

    public ChannelDao(Context context) {
        if (dbHelper == null) {
            dbHelper = new ChannelDbHelper(context);
        }
    }

    /**
     * 判断是否有频道
     */
    public boolean hasChannels() {
        boolean bHas = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Selects every row and column with no filter, and only the row count is used.
            cursor = db.query("channel", null, null, null, null, null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                // Any row count above zero gives true; an exception or a null cursor leaves false.
                bHas = (count == 0 ? false : true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bHas;
    }

    /**
     * 插入频道
     */
    public boolean insertChannel(ChannelItem item) {
        boolean success = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Columns come from the item's getters, and superPosition goes into the column named
            // "super"; keep this list in step with insertItems, which builds the same values.
            values.put("id", item.getId());
            values.put("name", item.getName());
            values.put("link", item.getLink());
            values.put("plat", item.getPlat());
            values.put("orderId", item.getOrderId());
            values.put("super", item.getSuperPosition());
            values.put("selected", item.getSelected());
            values.put("mark", item.getMark());
            long result = db.insert("channel", null, values);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so that value maps
            // to false and any row id maps to true.
            success = (result == -1 ? false : true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return success;
    }

    /**
     * 插入两组频道信息
     */
    public void replaceChannels(List<ChannelItem> userChannels, List<ChannelItem> notUserChannels) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Both lists go through one handle, userChannels first. If an insert throws, the
            // remaining items are skipped and the error is only printed. Rows already written
            // stay, because no transaction wraps them.
            insertItems(userChannels, db);
            insertItems(notUserChannels, db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Requires a non-null list and an open database that the caller owns and closes; despite the
     * parameter name it is used for both lists.
     */
    private void insertItems(List<ChannelItem> userChannels, SQLiteDatabase db) {
        for (int i = 0; i < userChannels.size(); i++) {
            ChannelItem item = userChannels.get(i);
            // 插入频道信息到数据库
            ContentValues values = new ContentValues();
            values.put("id", item.getId());
            values.put("name", item.getName());
            values.put("link", item.getLink());
            values.put("plat", item.getPlat());
            values.put("orderId", item.getOrderId());
            values.put("super", item.getSuperPosition());
            values.put("selected", item.getSelected());
            values.put("mark", item.getMark());
            Log.d("ChannelDao", "insertItemToDb = " + item.toString());
            // The returned row id is ignored, so a row that fails to insert (-1) does not stop the
            // loop.
            db.insert("channel", null, values);
        }
    }

    /**
     * 删除频道
     */
    public boolean deleteChannel(String whereClause, String[] whereArgs) {
        Log.d("ChannelDao", "deleteChannel: " + whereClause);
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // whereClause and whereArgs go straight to SQLiteDatabase.delete, and a null clause
            // removes every row in the table.
            int count = db.delete("channel", whereClause, whereArgs);
            // True only when at least one row was removed, so deleting an absent channel returns
            // false.
            result = (count > 0) ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * 查询字段
     */
    public List<Map<String, String>> queryChannels(String selection, String[] args) {
        // Returned even on error, so callers get an empty or partly filled list, never null.
        List<Map<String, String>> channelsList = new ArrayList<Map<String, String>>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        Map<String, String> map = null;
        try {
            db = dbHelper.getReadableDatabase();
            // A null selection returns all rows, in whatever order SQLite gives, since no orderBy
            // is passed.
            cursor = db.query(false, "channel", null, selection, args, null, null, null, null);
            int columnCount = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                map = new HashMap<String, String>();
                for (int j = 0; j < columnCount; j++) {
                    String cursorColumnName = cursor.getColumnName(j);
                    // Every column is read as a string, so numeric columns come back as text, e.g.
                    // orderId 3 as "3". A SQL NULL is stored as "", so map values are never null.
                    String cursorColumnValue = cursor.getString(cursor.getColumnIndex(cursorColumnName));
                    if (cursorColumnValue == null) {
                        cursorColumnValue = "";
                    }
                    map.put(cursorColumnName, cursorColumnValue);
                }
                channelsList.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return channelsList;
    }

    /**
     * 清除频道表
     */
    public void clearTable() {
        Log.d("ChannelDao", "clearFeedTable: " + dbHelper);
        if (dbHelper != null) {
            // Unlike the other methods, errors here are not caught; the rebuild of the table is
            // handed to dropAndCreate on the helper.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            dbHelper.dropAndCreate(db);
        }
    }
}
