/*
 * Reads the current row of a wrapped cursor as an AppAnalysisRequestModel, with each getter
 * fetching one column by name through the base class's null-aware readers. The key and app_id are
 * required, so a null there throws, while the other columns pass null through; the status is
 * rebuilt from its stored ordinal.
 */
package com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zennorex.workspace.lib.database.analysis.provider.base.AbstractCursor;

/**
 * Cursor wrapper for the {@code app_analysis_request} table.
 */
public class AppAnalysisRequestCursor extends AbstractCursor implements AppAnalysisRequestModel {
    public AppAnalysisRequestCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Primary key.
     */
    @Override
    public long getId() {
        Long res = getLongOrNull(AppAnalysisRequestColumns._ID);
        // Returning a null Long as long would fail on unboxing anyway; the explicit throw names
        // the column instead.
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    @Override
    @NonNull
    public String getAppId() {
        String res = getStringOrNull(AppAnalysisRequestColumns.APP_ID);
        if (res == null)
            throw new NullPointerException("The value of 'app_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public String getPackageName() {
        return getStringOrNull(AppAnalysisRequestColumns.PACKAGE_NAME);
    }

    /**
     * Timestamp of the analysis request.
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public Long getRequestedTimestamp() {
        return getLongOrNull(AppAnalysisRequestColumns.REQUESTED_TIMESTAMP);
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public RequestStatus getRequestStatus() {
        Integer intValue = getIntegerOrNull(AppAnalysisRequestColumns.REQUEST_STATUS);
        if (intValue == null) return null;
        // The ordinal maps back by enum position: 0 is SUCCEEDED, 1 FAILED, 2 PENDING; a value
        // outside 0..2 throws ArrayIndexOutOfBoundsException.
        return RequestStatus.values()[intValue];
    }
}
