/*
 * Opens the SQLite database file that holds app analysis requests and their results, creating both
 * tables on first use and enabling foreign keys on every writable open. A single shared instance
 * comes from getInstance, which picks a constructor by platform version and attaches a default
 * error handler from Honeycomb on. Creation, open and upgrade each hand off to
 * AnalysisSQLiteOpenHelperCallbacks, so extra work can run around the schema steps.
 */
package com.zennorex.workspace.lib.database.analysis.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class AnalysisOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = AnalysisOpenHelper.class.getSimpleName();

	public static final String DATABASE_FILE_NAME = "analyis.db";
	private static final int DATABASE_VERSION = 2;
	private static AnalysisOpenHelper sInstance;
	private final Context mContext;
	private final AnalysisSQLiteOpenHelperCallbacks mOpenHelperCallbacks;

	/**
	 * Each result row points at its request through request_id; with foreign keys on, deleting a
	 * request also deletes its results through ON DELETE CASCADE.
	 */
	public static final String SQL_CREATE_TABLE_ANALYSIS_RESULT = "CREATE TABLE IF NOT EXISTS analysis_result ( _id INTEGER PRIMARY KEY AUTOINCREMENT, request_id TEXT NOT NULL, threat_level TEXT, cert_info TEXT, raw_analysis_report TEXT, overall_risk TEXT, exfiltrate_risk TEXT, vulnerability_risk TEXT , CONSTRAINT fk_request_id FOREIGN KEY (request_id) REFERENCES app_analysis_request (_id) ON DELETE CASCADE );";

	/**
	 * Inserting a second request row whose app_id is already present fails the insert instead of
	 * replacing the first row.
	 */
	public static final String SQL_CREATE_TABLE_APP_ANALYSIS_REQUEST = "CREATE TABLE IF NOT EXISTS app_analysis_request ( _id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT NOT NULL, package_name TEXT, requested_timestamp INTEGER, request_status INTEGER , CONSTRAINT unique_app_id UNIQUE (app_id) ON CONFLICT FAIL );";


	public static AnalysisOpenHelper getInstance(Context ctx) {

		if (sInstance == null) {
			// The application context is stored so the cached helper does not keep the caller's
			// activity or service alive.
			sInstance = newInstance(ctx.getApplicationContext());
		}
		return sInstance;
	}

	private static AnalysisOpenHelper newInstance(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return newInstancePreHoneycomb(ctx);
		} else {
			return newInstancePostHoneycomb(ctx);
		}
	}


	private static AnalysisOpenHelper newInstancePreHoneycomb(Context ctx) {
		return new AnalysisOpenHelper(ctx);
	}

	private AnalysisOpenHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
		mContext = context;
				mOpenHelperCallbacks = new AnalysisSQLiteOpenHelperCallbacks();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static AnalysisOpenHelper newInstancePostHoneycomb(Context ctx) {
		return new AnalysisOpenHelper(ctx, new DefaultDatabaseErrorHandler());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AnalysisOpenHelper(Context context, DatabaseErrorHandler errorHandler) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION, errorHandler);
		mContext = context;
				mOpenHelperCallbacks = new AnalysisSQLiteOpenHelperCallbacks();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mOpenHelperCallbacks.onPreCreate(mContext, db);
		// Results are created before requests; SQLite checks a foreign key's parent table only
		// when rows change, so this order is accepted.
		db.execSQL(SQL_CREATE_TABLE_ANALYSIS_RESULT);
		db.execSQL(SQL_CREATE_TABLE_APP_ANALYSIS_REQUEST);
		mOpenHelperCallbacks.onPostCreate(mContext, db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign key enforcement off by default on each connection, so it must be
		// switched on at every open; without it the cascade in analysis_result never fires.
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				setForeignKeyConstraintsEnabledPreJellyBean(db);
			} else {
				setForeignKeyConstraintsEnabledPostJellyBean(db);
			}
		}
		mOpenHelperCallbacks.onOpen(mContext, db);
	}

	private void setForeignKeyConstraintsEnabledPreJellyBean(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setForeignKeyConstraintsEnabledPostJellyBean(SQLiteDatabase db) {
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The shown callback does nothing on upgrade, so an existing version 1 database keeps its
		// tables unchanged when opened at version 2.
		mOpenHelperCallbacks.onUpgrade(mContext, db, oldVersion, newVersion);	
	}
}
