/*
 * Exposes the analysis_result and app_analysis_request tables as a content provider whose
 * authority is read from a string resource at runtime. onCreate registers table and single-row URI
 * patterns with a shared UriMatcher. The insert, update, delete and query calls pass through to
 * BaseContentProvider, which asks getQueryParams how each URI maps to a table, joins, ordering and
 * selection. The database comes from the AnalysisOpenHelper singleton.
 */
package com.zennorex.workspace.lib.database.analysis.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestColumns;
import com.zennorex.workspace.lib.database.analysis.provider.base.BaseContentProvider;

public class AnalysisProvider extends BaseContentProvider {
	private static final String TAG = AnalysisProvider.class.getSimpleName();

	private static final boolean DEBUG = false;

	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/";
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/";

	public static String GetAuthority(Context context)
	{
		// getIdentifier returns 0 when no ANALYSIS_AUTHORITY string exists in the app's package,
		// and getString then throws Resources.NotFoundException.
		int resId = context.getResources().getIdentifier("ANALYSIS_AUTHORITY","string", context.getPackageName());
		return context.getResources().getString(resId);
	}
	public static String GetContentURIBase(Context context)
	{
		return "content://" + GetAuthority(context);
	}

	private static final int URI_TYPE_ANALYSIS_RESULT = 0;

	private static final int URI_TYPE_ANALYSIS_RESULT_ID = 1;

	private static final int URI_TYPE_APP_ANALYSIS_REQUEST = 2;

	private static final int URI_TYPE_APP_ANALYSIS_REQUEST_ID = 3;

	/**
	 * The matcher is static and stays empty until onCreate adds the authority's patterns; match
	 * returns NO_MATCH (-1) for anything else, which getType maps to null and getQueryParams
	 * rejects.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);


	@Override
	public boolean onCreate() {
		final String authority = GetAuthority(getContext());
		URI_MATCHER.addURI(authority, "analysis_result", URI_TYPE_ANALYSIS_RESULT);
		// The # wildcard matches only a numeric segment, so analysis_result/7 selects the
		// single-row type while analysis_result/abc matches nothing.
		URI_MATCHER.addURI(authority, "analysis_result/#", URI_TYPE_ANALYSIS_RESULT_ID);
		URI_MATCHER.addURI(authority, "app_analysis_request", URI_TYPE_APP_ANALYSIS_REQUEST);
		URI_MATCHER.addURI(authority, "app_analysis_request/#", URI_TYPE_APP_ANALYSIS_REQUEST_ID);
		return super.onCreate();
	}

	@Override
	protected SQLiteOpenHelper createSqLiteOpenHelper() {
		return AnalysisOpenHelper.getInstance(getContext());
	}

	@Override
	protected boolean hasDebug() {
		return DEBUG;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case URI_TYPE_ANALYSIS_RESULT:
				return TYPE_CURSOR_DIR + "analysis_result";
			case URI_TYPE_ANALYSIS_RESULT_ID:
				return TYPE_CURSOR_ITEM + "analysis_result";
			case URI_TYPE_APP_ANALYSIS_REQUEST:
				return TYPE_CURSOR_DIR + "app_analysis_request";
			case URI_TYPE_APP_ANALYSIS_REQUEST_ID:
				return TYPE_CURSOR_ITEM + "app_analysis_request";
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return super.insert(uri, values);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return super.bulkInsert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return super.delete(uri, selection, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected QueryParams getQueryParams(Uri uri, String selection, String[] projection) {
		QueryParams res = new QueryParams();
		String id = null;
		final int match = URI_MATCHER.match(uri);
		switch (match) {
			// Any URI not registered in onCreate is refused with IllegalArgumentException.
			default: {
				throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
			}

			case URI_TYPE_ANALYSIS_RESULT_ID:
			case URI_TYPE_ANALYSIS_RESULT: {
				res.table = "analysis_result";
				res.idColumn = "_id";
				res.tablesWithJoins = "analysis_result";
				// The request table is joined under an alias only when the projection names its
				// columns, so plain result queries skip the join; LEFT OUTER keeps result rows
				// that have no matching request.
				if (AppAnalysisRequestColumns.hasColumns(projection)) {
					res.tablesWithJoins += " LEFT OUTER JOIN app_analysis_request AS analysis_result__app_analysis_request ON analysis_result.request_id=analysis_result__app_analysis_request._id";
				}
				res.orderBy = "analysis_result._id";
				if (match == URI_TYPE_ANALYSIS_RESULT_ID) {
					id = uri.getLastPathSegment();
				}
				break;
			}

			case URI_TYPE_APP_ANALYSIS_REQUEST_ID:
			case URI_TYPE_APP_ANALYSIS_REQUEST: {
				res.table = "app_analysis_request";
				res.idColumn = "_id";
				res.tablesWithJoins = "app_analysis_request";
				res.orderBy = "app_analysis_request._id";
				if (match == URI_TYPE_APP_ANALYSIS_REQUEST_ID) {
					id = uri.getLastPathSegment();
				}
				break;
			}

		}
		// For a row URI the id is prepended to any caller selection. For example,
		// analysis_result/5 with selection threat_level=? becomes analysis_result._id=5 and
		// (threat_level=?), and the parentheses keep an OR in the caller's clause from escaping
		// the id test.
		if (id != null) {
			if (selection != null) {
				res.selection = res.table + "." + res.idColumn + "=" + id + " and (" + selection + ")";
			} else {
				res.selection = res.table + "." + res.idColumn + "=" + id;
			}
		} else {
			res.selection = selection;
		}
		return res;
	}

}
