package com.galtenor.staticslio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtenor.staticslio.bean.StatBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the statistics beans waiting for upload, one row per category, action and value.
 */
public class BeanStore extends SQLiteOpenHelper {
    private static final String TABLE = "stat_bean";

    public BeanStore(Context context) {
        super(context, "staticslio.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER,"
                + " action INTEGER, value TEXT, count INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the stored bean for the same event, or an empty bean when there is none
     */
    public Object query(StatBean bean) {
        String value = bean.getValue() == null ? "" : bean.getValue();
        Cursor cursor = getReadableDatabase().query(TABLE, null,
                "category = ? AND action = ? AND value = ?",
                new String[]{String.valueOf(bean.getCategory()), String.valueOf(bean.getAction()), value},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                StatBean stored = new StatBean(cursor.getInt(cursor.getColumnIndexOrThrow("category")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("action")),
                        cursor.getString(cursor.getColumnIndexOrThrow("value")));
                stored.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                stored.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("count")));
                stored.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                return stored;
            }
            return new StatBean();
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the new bean's count to the stored one and takes the latest time.
     */
    public StatBean merge(StatBean stored, StatBean bean) {
        stored.setCount(stored.getCount() + Math.max(1, bean.getCount()));
        stored.setTime(System.currentTimeMillis());
        return stored;
    }

    public void insert(StatBean bean) {
        bean.setId(getWritableDatabase().insert(TABLE, null, values(bean)));
    }

    public void update(StatBean bean) {
        getWritableDatabase().update(TABLE, values(bean), "id = ?", new String[]{String.valueOf(bean.getId())});
    }

    /** Every stored bean, oldest first. */
    public List<StatBean> all() {
        List<StatBean> beans = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                StatBean bean = new StatBean(cursor.getInt(cursor.getColumnIndexOrThrow("category")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("action")),
                        cursor.getString(cursor.getColumnIndexOrThrow("value")));
                bean.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                bean.setCount(cursor.getInt(cursor.getColumnIndexOrThrow("count")));
                bean.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
                beans.add(bean);
            }
            return beans;
        } finally {
            cursor.close();
        }
    }

    public void delete(List<StatBean> beans) {
        for (StatBean bean : beans) {
            getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(bean.getId())});
        }
    }

    private ContentValues values(StatBean bean) {
        ContentValues values = new ContentValues();
        values.put("category", bean.getCategory());
        values.put("action", bean.getAction());
        values.put("value", bean.getValue() == null ? "" : bean.getValue());
        values.put("count", bean.getCount());
        values.put("time", bean.getTime());
        return values;
    }
}
