package com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zennorex.workspace.lib.database.analysis.provider.base.AbstractContentValues;

/**
 * Content values wrapper for the {@code app_analysis_request} table.
 */
public class AppAnalysisRequestContentValues extends AbstractContentValues {
    /**
     * Every update goes to this URI. It is set once by the constructor.
     */
    private Uri mUri;

    public AppAnalysisRequestContentValues(Uri uri) {
        mUri = uri;
    }

    @Override
    public Uri uri() {
        return mUri;
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where The selection to use (can be {@code null}).
     */
    public int update(ContentResolver contentResolver, @Nullable AppAnalysisRequestSelection where) {
        // A null selection passes null for both the clause and its arguments. By ContentResolver
        // convention this targets every row at the URI. Returns the number of rows updated.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param context The context to use.
     * @param where The selection to use (can be {@code null}).
     */
    public int update(Context context, @Nullable AppAnalysisRequestSelection where) {
        // Same as the ContentResolver overload, using the context's resolver.
        return context.getContentResolver().update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * app_id is required, so null is rejected at call time. The annotation alone does not stop it,
     * and the cursor throws if it later reads a null app_id.
     */
    public AppAnalysisRequestContentValues putAppId(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("appId must not be null");
        mContentValues.put(AppAnalysisRequestColumns.APP_ID, value);
        return this;
    }


    /**
     * Passing null has the same effect as putPackageNameNull(): SQL NULL is stored.
     */
    public AppAnalysisRequestContentValues putPackageName(@Nullable String value) {
        mContentValues.put(AppAnalysisRequestColumns.PACKAGE_NAME, value);
        return this;
    }

    public AppAnalysisRequestContentValues putPackageNameNull() {
        mContentValues.putNull(AppAnalysisRequestColumns.PACKAGE_NAME);
        return this;
    }

    /**
     * Timestamp of the analysis request.
     */
    public AppAnalysisRequestContentValues putRequestedTimestamp(@Nullable Long value) {
        // Passing null stores SQL NULL, like putRequestedTimestampNull().
        mContentValues.put(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP, value);
        return this;
    }

    public AppAnalysisRequestContentValues putRequestedTimestampNull() {
        mContentValues.putNull(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP);
        return this;
    }


    /**
     * Stores the ordinal, not the name. PENDING is written as 2. Reordering RequestStatus changes
     * the meaning of rows already written.
     */
    public AppAnalysisRequestContentValues putRequestStatus(@Nullable RequestStatus value) {
        mContentValues.put(AppAnalysisRequestColumns.REQUEST_STATUS, value == null ? null : value.ordinal());
        return this;
    }

    public AppAnalysisRequestContentValues putRequestStatusNull() {
        mContentValues.putNull(AppAnalysisRequestColumns.REQUEST_STATUS);
        return this;
    }

}
