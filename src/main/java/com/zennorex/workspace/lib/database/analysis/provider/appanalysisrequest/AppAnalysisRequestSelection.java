package com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zennorex.workspace.lib.database.analysis.provider.base.AbstractSelection;

/**
 * Selection for the {@code app_analysis_request} table.
 */
public class AppAnalysisRequestSelection extends AbstractSelection<AppAnalysisRequestSelection> {
    /**
     * Supplies the URI given to the constructor to the base selection.
     */
    @Override
    protected Uri baseUri() {
        return mUri;
    }

    private Uri mUri;

    public AppAnalysisRequestSelection(Uri uri) {
        mUri = uri;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @return A {@code AppAnalysisRequestCursor} object, which is positioned before the first entry, or null.
     */
    public AppAnalysisRequestCursor query(ContentResolver contentResolver, String[] projection) {
        // The provider may return null. That null is passed on rather than wrapped, so callers
        // must check it. The sort order comes from any orderBy calls made earlier.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), order());
        if (cursor == null) return null;
        return new AppAnalysisRequestCursor(cursor);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A {@code AppAnalysisRequestCursor} object, which is positioned before the first entry, or null.
     */
    public AppAnalysisRequestCursor query(ContentResolver contentResolver) {
        // A null projection returns all columns.
        return query(contentResolver, null);
    }

    /**
     * Query the given context's content resolver using this selection.
     *
     * @param context The context to operate on.
     * @param projection A list of which columns to return. Passing null will return all columns, which is inefficient.
     * @return A {@code AppAnalysisRequestCursor} object, which is positioned before the first entry, or null.
     */
    public AppAnalysisRequestCursor query(Context context, String[] projection) {
        Cursor cursor = context.getContentResolver().query(uri(), projection, sel(), args(), order());
        if (cursor == null) return null;
        return new AppAnalysisRequestCursor(cursor);
    }

    /**
     * Query the given context's content resolver using this selection.
     *
     * @param context The context to operate on.
     * @return A {@code AppAnalysisRequestCursor} object, which is positioned before the first entry, or null.
     */
    public AppAnalysisRequestCursor query(Context context) {
        // Same as query(context, null): all columns are returned.
        return query(context, null);
    }

    /**
     * Uses the table-qualified _id, unlike the other filters, so it stays unambiguous in joins.
     * Primitive longs are boxed by toObjectArray because addEquals takes objects.
     */
    public AppAnalysisRequestSelection id(long... value) {
        addEquals("app_analysis_request._id", toObjectArray(value));
        return this;
    }

    /**
     * Also uses the qualified _id and boxes its values, like id().
     */
    public AppAnalysisRequestSelection idNot(long... value) {
        addNotEquals("app_analysis_request._id", toObjectArray(value));
        return this;
    }

    public AppAnalysisRequestSelection orderById(boolean desc) {
        orderBy("app_analysis_request._id", desc);
        return this;
    }

    /**
     * With no argument, the sort is ascending.
     */
    public AppAnalysisRequestSelection orderById() {
        return orderById(false);
    }

    public AppAnalysisRequestSelection appId(String... value) {
        addEquals(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }

    public AppAnalysisRequestSelection appIdNot(String... value) {
        addNotEquals(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }

    public AppAnalysisRequestSelection appIdLike(String... value) {
        addLike(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }

    public AppAnalysisRequestSelection appIdContains(String... value) {
        addContains(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }

    public AppAnalysisRequestSelection appIdStartsWith(String... value) {
        addStartsWith(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }

    public AppAnalysisRequestSelection appIdEndsWith(String... value) {
        addEndsWith(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }

    public AppAnalysisRequestSelection orderByAppId(boolean desc) {
        orderBy(AppAnalysisRequestColumns.APP_ID, desc);
        return this;
    }

    /**
     * Ascending. Same as orderByAppId(false).
     */
    public AppAnalysisRequestSelection orderByAppId() {
        orderBy(AppAnalysisRequestColumns.APP_ID, false);
        return this;
    }

    public AppAnalysisRequestSelection packageName(String... value) {
        addEquals(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestSelection packageNameNot(String... value) {
        addNotEquals(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestSelection packageNameLike(String... value) {
        addLike(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestSelection packageNameContains(String... value) {
        addContains(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestSelection packageNameStartsWith(String... value) {
        addStartsWith(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestSelection packageNameEndsWith(String... value) {
        addEndsWith(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestSelection orderByPackageName(boolean desc) {
        orderBy(AppAnalysisRequestColumns.PACKAGE_NAME, desc);
        return this;
    }

    public AppAnalysisRequestSelection orderByPackageName() {
        orderBy(AppAnalysisRequestColumns.PACKAGE_NAME, false);
        return this;
    }

    /**
     * Takes boxed values. The range filters below take a primitive long, so they cannot be given
     * null.
     */
    public AppAnalysisRequestSelection requestedTimestamp(Long... value) {
        addEquals(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    public AppAnalysisRequestSelection requestedTimestampNot(Long... value) {
        addNotEquals(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    /**
     * Strictly greater than the value. Use requestedTimestampGtEq() to include the value itself.
     */
    public AppAnalysisRequestSelection requestedTimestampGt(long value) {
        addGreaterThan(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    public AppAnalysisRequestSelection requestedTimestampGtEq(long value) {
        addGreaterThanOrEquals(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    /**
     * Strictly less than the value. Use requestedTimestampLtEq() to include the value itself.
     */
    public AppAnalysisRequestSelection requestedTimestampLt(long value) {
        addLessThan(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    public AppAnalysisRequestSelection requestedTimestampLtEq(long value) {
        addLessThanOrEquals(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    public AppAnalysisRequestSelection orderByRequestedTimestamp(boolean desc) {
        orderBy(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, desc);
        return this;
    }

    public AppAnalysisRequestSelection orderByRequestedTimestamp() {
        orderBy(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, false);
        return this;
    }

    /**
     * Rows hold ordinals, not names. These constants match only if they are compared as their
     * ordinals.
     */
    public AppAnalysisRequestSelection requestStatus(RequestStatus... value) {
        addEquals(AppAnalysisRequestColumns.REQUEST_STATUS, value);
        return this;
    }

    public AppAnalysisRequestSelection requestStatusNot(RequestStatus... value) {
        addNotEquals(AppAnalysisRequestColumns.REQUEST_STATUS, value);
        return this;
    }

    /**
     * Sorts by the stored ordinal, not by name. Ascending gives SUCCEEDED (0), FAILED (1), PENDING
     * (2).
     */
    public AppAnalysisRequestSelection orderByRequestStatus(boolean desc) {
        orderBy(AppAnalysisRequestColumns.REQUEST_STATUS, desc);
        return this;
    }

    public AppAnalysisRequestSelection orderByRequestStatus() {
        orderBy(AppAnalysisRequestColumns.REQUEST_STATUS, false);
        return this;
    }
}
