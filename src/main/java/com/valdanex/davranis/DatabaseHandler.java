/*
 * Defines the SQLite schema for recorded journeys: a single table whose column names are public
 * constants, so other code can build queries against the same names, plus ready-made create and
 * drop statements. SQLiteOpenHelper calls onCreate the first time the database file is opened and
 * onUpgrade when the version given to the constructor is higher than the stored one. The caller
 * therefore decides, through the version number it passes, when onUpgrade runs.
 */
package com.valdanex.davranis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class to handle the SQLiteDatabase for Journeys
 * Manage the creation of the database or its update
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /* Journeys Table - public static */
    public static final String JOURNEY_TABLE_NAME = "Drived";
    /**
     * Column name constants, each used once in JOURNEY_TABLE_CREATE. Renaming one changes only
     * newly created databases, since the create statement runs only when the file does not exist
     * yet.
     */
    public static final String JOURNEY_DATE = "date";
    public static final String JOURNEY_CIRCULATION = "circulation";
    public static final String JOURNEY_KEY = "id";
    public static final String JOURNEY_STARTCITY = "start_city";
    public static final String JOURNEY_STOPCITY = "stop_city";
    public static final String JOURNEY_ROADTYPE = "road_type";
    public static final String JOURNEY_ELAPSED_TIME = "elapsed_time";
    public static final String JOURNEY_POINTS = "points";
    public static final String JOURNEY_DROVE = "drived";
    public static final String JOURNEY_COMMENTSSTR = "comments";
    public static final String JOURNEY_COMPLETEMODE = "complete_mode";
    public static final String JOURNEY_CITYPERCENT = "city_percent";
    public static final String JOURNEY_CITYSIDEPERCENT = "city_side_percent";
    public static final String JOURNEY_BIGROADPERCENT = "big_road_percent";
    public static final String JOURNEY_EXCESS30 = "excess_30";
    public static final String JOURNEY_EXCESS50 = "excess_50";
    public static final String JOURNEY_EXCESS70 = "excess_70";
    public static final String JOURNEY_EXCESS80 = "excess_80";
    public static final String JOURNEY_EXCESS100 = "excess_100";
    public static final String JOURNEY_EXCESS110 = "excess_110";
    public static final String JOURNEY_WEATHERICON = "meteo_icon";
    public static final String JOURNEY_CARTYPE = "cartype";
    public static final String JOURNEY_NIGHT = "night";

    /* Journeys Table - String to build */
    public static final String JOURNEY_TABLE_CREATE =
            "CREATE TABLE " + JOURNEY_TABLE_NAME + " (" +
                    JOURNEY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    JOURNEY_STARTCITY + " TEXT, " +
                    JOURNEY_STOPCITY + " TEXT, " +
                    JOURNEY_DATE + " TEXT, " +
                    JOURNEY_CIRCULATION + " TEXT, " +
                    JOURNEY_ROADTYPE + " TEXT, " +
                    JOURNEY_ELAPSED_TIME + " REAL, " +
                    JOURNEY_POINTS + " REAL, " +
                    JOURNEY_DROVE + " REAL, " +
                    JOURNEY_COMMENTSSTR + " TEXT, " +
                    JOURNEY_COMPLETEMODE + " INTEGER, " +
                    JOURNEY_CITYPERCENT + " INTEGER, " +
                    JOURNEY_CITYSIDEPERCENT + " INTEGER, " +
                    JOURNEY_BIGROADPERCENT + " INTEGER, " +
                    JOURNEY_EXCESS30 + " INTEGER, " +
                    JOURNEY_EXCESS50 + " INTEGER, " +
                    JOURNEY_EXCESS70 + " INTEGER, " +
                    JOURNEY_EXCESS80 + " INTEGER, " +
                    JOURNEY_EXCESS100 + " INTEGER, " +
                    JOURNEY_EXCESS110 + " INTEGER, " +
                    JOURNEY_WEATHERICON + " TEXT," +
                    JOURNEY_CARTYPE + " INTEGER, " +
                    JOURNEY_NIGHT + " INTEGER);";

    /* Journeys Table - String to drop  */
    public static final String JOURNEY_TABLE_DROP = "DROP TABLE IF EXISTS " + JOURNEY_TABLE_NAME + ";";

    /**
     * Constructor
     * @param context : Android Context
     * @param name    : Database name
     * @param factory : Cursor Factory
     * @param version : Database version
     */
    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Passes everything straight to SQLiteOpenHelper. The database is opened on the first
        // getReadableDatabase or getWritableDatabase call, not here, and that is when onCreate or
        // onUpgrade fires.
        super(context, name, factory, version);
    }

    /* Creation of the table when the database is created*/
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database file that does not exist yet, so every column, with id as an
        // autoincrementing key, is set up here in one statement.
        db.execSQL(JOURNEY_TABLE_CREATE);
    }

    // Upgrade when version of the database changes
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 23 has a step. An upgrade from any other version runs no
        // statement, so the Drived table and its rows stay as they were.
        switch (oldVersion) {
            case 23: // Case version code 23 - clear the User table data
                // With a null where clause and null arguments, delete removes every row but keeps
                // the table itself.
                db.delete("User", null, null);
                break;

        }
    }
}
