/*
 * Provides hook methods that AnalysisOpenHelper calls before and after creating tables, on each
 * open and on upgrade; every hook here is empty, so these events add no work beyond the helper's
 * own.
 */
package com.zennorex.workspace.lib.database.analysis.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AnalysisSQLiteOpenHelperCallbacks {
	private static final String TAG = AnalysisSQLiteOpenHelperCallbacks.class.getSimpleName();


	public void onPreCreate(Context context, SQLiteDatabase db) {
	}

	public void onPostCreate(Context context, SQLiteDatabase db) {
	}

	public void onOpen(final Context context, SQLiteDatabase db) {
	}

	public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
