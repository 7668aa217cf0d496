/*
 * Creates and upgrades the SQLite table that stores channel rows: numeric plat, id, orderId and
 * super columns, text name, link and mark, and a selected flag. onCreate builds the table on first
 * open. onUpgrade either rebuilds it through dropAndCreate, which discards every row, or adds the
 * mark column, depending on the versions involved. The kept Context is only handed back through
 * getContext.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ChannelDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "jrtt_channel.db";
    public static final String TABLE_NAME = "channel";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, passing
     * this value as newVersion.
     */
    private static final int DATABASE_VERSION = 7;
    private Context context;

    public ChannelDbHelper(Context context) {
        super(context, DB_NAME , null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_CHANNEL = "create table if not exists " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, plat INTEGER , id INTEGER , name TEXT , link TEXT , orderId INTEGER , super INTEGER , selected SELECTED, mark TEXT)";
        db.execSQL(CREATE_TABLE_CHANNEL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("ChannelSQLHelper","db = "+db+", oldVersion = "+oldVersion+", newVersion = "+newVersion);
        // Branches on the target version alone, so with version 7 any older database takes the
        // case 7 path whatever oldVersion is.
        switch (newVersion){
            case 1:
            case 2:
            case 3:
            case 4:
                dropAndCreate(db);
                break;
            case  7:
                // The alter throws if mark already exists, for example on a table created by
                // onCreate, which includes that column; the catch swallows it so opening still
                // succeeds.
                try{
                    String addColumnSql = "alter table "+TABLE_NAME+" add column mark TEXT";
                    db.execSQL(addColumnSql);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Checked after the switch, so it only fires for a 5 to 6 upgrade, which falls into
        // default above.
        if(oldVersion == 5&&newVersion == 6)
        dropAndCreate(db);
    }

    public void dropAndCreate(SQLiteDatabase db){
        Log.d("ChannelSQLHelper","dropAndCreate: "+db);
        // Dropping first discards every stored channel, including the user's selection and order;
        // the create statement matches onCreate.
        db.execSQL("drop table if exists " + TABLE_NAME);
        String CREATE_TABLE_CHANNEL = "create table if not exists " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, plat INTEGER , id INTEGER , name TEXT , link TEXT , orderId INTEGER , super INTEGER , selected SELECTED, mark TEXT)";
        db.execSQL(CREATE_TABLE_CHANNEL);
    }

    public Context getContext(){
        return context;
    }
}
