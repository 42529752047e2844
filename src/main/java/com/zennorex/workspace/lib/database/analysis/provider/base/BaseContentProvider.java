/*
 * Subclasses supply the database helper, the mapping from URI to table and selection, and a debug
 * switch, while this class runs the SQLite calls. Writes notify the content resolver, so cursors
 * that query() registered on the same URI are told to reload. The helper is only created in
 * onCreate, so every operation depends on onCreate having run first.
 */
package com.zennorex.workspace.lib.database.analysis.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Base of the generated provider: inserts go to the table named by the URI's last segment;
 * update, delete and query go to the table and selection that getQueryParams gives for the URI.
 */
public abstract class BaseContentProvider extends ContentProvider {
    private static final String TAG = BaseContentProvider.class.getSimpleName();

    public static class QueryParams {
        public String table;
        public String tablesWithJoins;
        public String idColumn;
        public String selection;
        public String orderBy;
    }

    protected abstract QueryParams getQueryParams(Uri uri, String selection, String[] projection);

    protected abstract boolean hasDebug();

    protected abstract SQLiteOpenHelper createSqLiteOpenHelper();

    protected SQLiteOpenHelper mSqLiteOpenHelper;

    @Override
    public boolean onCreate() {
        mSqLiteOpenHelper = createSqLiteOpenHelper();
        return true;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Throws SQLException when a constraint fails, e.g. a second request for the same app_id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (hasDebug()) Log.d(TAG, "insert uri=" + uri + " values=" + values);
        // The table name is the URI's last path segment, so a URI ending in /foo inserts into
        // table foo.
        long rowId = mSqLiteOpenHelper.getWritableDatabase().insertOrThrow(uri.getLastPathSegment(), null, values);
        notifyChange(uri);
        // Returns the URI with the new row id appended; row 12 gives uri/12.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mSqLiteOpenHelper.getWritableDatabase();
        // All rows go into one transaction. If any insertOrThrow throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back the whole batch.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                db.insertOrThrow(uri.getLastPathSegment(), null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sends one notification for the whole batch instead of one per row.
        notifyChange(uri);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryParams queryParams = getQueryParams(uri, selection, null);
        int res = mSqLiteOpenHelper.getWritableDatabase().update(queryParams.table, values, queryParams.selection, selectionArgs);
        // Observers are notified only when at least one row changed.
        if (res != 0) notifyChange(uri);
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryParams queryParams = getQueryParams(uri, selection, null);
        int res = mSqLiteOpenHelper.getWritableDatabase().delete(queryParams.table, queryParams.selection, selectionArgs);
        if (res != 0) notifyChange(uri);
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (hasDebug()) Log.d(TAG, "query uri=" + uri + " selection=" + selection + " sortOrder=" + sortOrder);
        QueryParams queryParams = getQueryParams(uri, selection, projection);
        // Reads from tablesWithJoins rather than table. The caller's sortOrder wins, and
        // getQueryParams' default order is used only when sortOrder is null.
        Cursor res = mSqLiteOpenHelper.getReadableDatabase().query(queryParams.tablesWithJoins, projection,
                queryParams.selection, selectionArgs, null, null, sortOrder == null ? queryParams.orderBy : sortOrder);
        // Registers the cursor on the URI so that the notifyChange calls of insert, update and
        // delete reach it.
        res.setNotificationUri(getContext().getContentResolver(), uri);
        return res;
    }
}
