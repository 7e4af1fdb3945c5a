/*
 * Defines the SQLite schema at version 1. The two event-style tables share one column list, so a
 * row of either table maps to the same EventInfo fields. The remote-config table has its own
 * layout. onCreate runs only when the database file is first made, so schema changes for existing
 * installs would have to go through onUpgrade.
 */
package com.reyun.solar.engine.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.reyun.solar.engine.Global;

/**
 * Creates the event, record-log and remote-config tables.
 */
final class SeDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "SELog.SeDbHelper";
    private static final String DB_NAME = "solar_engine.db";
    private static final String EVENT_COLUMNS = "(_id integer primary key autoincrement,eventData text,eventId text,"
            + "ts integer,state integer,tms integer,trackEventName text,importanceLevel integer)";

    SeDbHelper(Context context) {
        // The null factory means the default cursor factory; 1 is the schema version that
        // onUpgrade is compared against.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("create table if not exists se_track_event" + EVENT_COLUMNS);
            db.execSQL("create table if not exists se_record_log" + EVENT_COLUMNS);
            db.execSQL("create table if not exists se_remote_config(name text,type integer,value text,source integer,"
                    + "data_status integer,tms integer,group_id text,entity_id text,status integer)");
        } catch (SQLException e) {
            Global.getInstance().getLogger().logError(TAG, "event table create failed", e);
            // Rethrowing aborts creation, so opening fails instead of leaving a database without
            // its tables.
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }
}
