/*
 * Defines the table and column names that MaliciousIPs uses to build its inserts, and creates that
 * table. Opening a database through this helper runs onCreate when the file is new, building one
 * table of nine TEXT columns. onUpgrade is empty, so raising DATABASE_VERSION runs no migration.
 */
package com.zennorex.workspace.lib.network.malicious;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MaliciousNetworkSQLiteHelper extends SQLiteOpenHelper {
    public static final String MAL_TABLE = "MaliciousNetwork";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MaliciousNetwork.db";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_REGISTRANT = "registrant";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_COUNTRY = "country";
    private static final String TAG = MaliciousNetworkSQLiteHelper.class.getSimpleName();
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";

    private static final String COMMA_SEP = ",";
    /**
     * The %s is filled by onCreate, for example "CREATE TABLE IF NOT EXISTS MaliciousNetwork (time
     * TEXT,url TEXT,...,country TEXT )". Every column, number and active included, is TEXT,
     * matching the string values MaliciousIPs binds.
     */
    private static final String DB_SCHEMA = "%s TABLE IF NOT EXISTS " + MAL_TABLE
            + " ("
            + COLUMN_TIME + TEXT_TYPE + COMMA_SEP // currently not parsing time
            + COLUMN_URL + TEXT_TYPE + COMMA_SEP
            + COLUMN_IP + TEXT_TYPE + COMMA_SEP
            + COLUMN_HOST + TEXT_TYPE + COMMA_SEP
            + COLUMN_DESCRIPTION + TEXT_TYPE + COMMA_SEP
            + COLUMN_REGISTRANT + TEXT_TYPE + COMMA_SEP
            + COLUMN_NUMBER + TEXT_TYPE + COMMA_SEP
            + COLUMN_ACTIVE + TEXT_TYPE + COMMA_SEP
            + COLUMN_COUNTRY + TEXT_TYPE
            + " )";

    public MaliciousNetworkSQLiteHelper(Context pContext) {
        super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase pSQLiteDatabase) {
        // IF NOT EXISTS lets this statement run against a file that already holds the table
        // without failing.
        pSQLiteDatabase.execSQL(String.format(DB_SCHEMA, "CREATE"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase pSQLiteDatabase, int oldVersion, int newVersion) {

    }
}
