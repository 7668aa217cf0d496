/*
 * Opens the plugin's SQLite database at schema version 3 and builds two tables: switch, holding a
 * text function name and an int flag, and time, holding per-package rows with pkg, uid, time and
 * foreground columns. Each column clause is built by filling one of the three format strings with
 * a column name. createTimeTable is shared by first creation and by upgrade, so both paths produce
 * the same time schema.
 */
package com.galtenor.kxqp.plugininfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PluginDataHelper extends SQLiteOpenHelper {

    /**
     * Each format takes one column name; for example String.format(textFormat, "pkg") yields "pkg
     * text not null".
     */
    final String textFormat = "%s text not null";
    final String intFormat = "%s int not null";
    final String primaryKeyFormat = "%s integer primary key autoincrement";

    public PluginDataHelper(Context context) {
        // Passing version 3 makes the framework call onCreate for a new file and onUpgrade when an
        // existing file reports version 1 or 2.
        super(context, "plugin_data_2018_12.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d("PluginDataHelper", "onCreate: " + (sqLiteDatabase != null ? (sqLiteDatabase.getVersion() + "," + sqLiteDatabase.getPath()) : ""));
        //开关表
        String order = String.format("CREATE TABLE IF NOT EXISTS %s ( %s, %s , %s )", "switch",
                String.format(primaryKeyFormat, "_id"),
                String.format(textFormat, "function"),
                String.format(intFormat, "switch"));
        sqLiteDatabase.execSQL(order);
        createTimeTable(sqLiteDatabase);
    }

    private void createTimeTable(SQLiteDatabase sqLiteDatabase) {
        //时长控制表
        String order = String.format("CREATE TABLE IF NOT EXISTS %s ( %s , %s , %s , %s , %s)", "time",
                String.format(primaryKeyFormat, "_id"),
                String.format(textFormat, "pkg"),
                String.format(textFormat, "uid"),
                String.format(intFormat, "time"),
                String.format(intFormat, "foreground")
        );
        sqLiteDatabase.execSQL(order);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d("PluginDataHelper", "onUpgrade: " + oldVersion + ", " + newVersion + ", " + (sqLiteDatabase != null ? (sqLiteDatabase.getVersion() + ", " + sqLiteDatabase.getPath()) : ""));
        // Case 1 has no break, so a version-1 database gets the column added and then falls into
        // case 2, where the time table is dropped and rebuilt. Its old rows are lost either way,
        // and the switch table is left as it is.
        switch (oldVersion) {
            case 1:
                //1变2 添加foreground列，随后继续执行2变3
                String sql = "alter table time add column foreground integer";
                sqLiteDatabase.execSQL(sql);
            case 2:
                //2变3 创建新表
                sql = "drop table if exists time";
                sqLiteDatabase.execSQL(sql);
                createTimeTable(sqLiteDatabase);
                break;
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (db != null) {
            Log.d("PluginDataHelper", "onOpen: " + db.getVersion() + ", " + db.getPath());
        }
    }
}
