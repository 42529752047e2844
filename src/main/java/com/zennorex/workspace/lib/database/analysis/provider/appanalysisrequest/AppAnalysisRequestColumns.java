/*
 * Constants naming the app_analysis_request table and its five columns, plus a check of whether a
 * projection asks for any column other than the key.
 */
package com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest;

import android.provider.BaseColumns;

/**
 * Columns of the {@code app_analysis_request} table.
 */
public class AppAnalysisRequestColumns implements BaseColumns {
    public static final String TABLE_NAME = "app_analysis_request";

    /**
     * Primary key.
     */
    public static final String _ID = BaseColumns._ID;

    public static final String APP_ID = "app_id";

    public static final String PACKAGE_NAME = "package_name";

    /**
     * Timestamp of the analysis request.
     */
    public static final String REQUESTED_TIMESTAMP = "requested_timestamp";

    public static final String REQUEST_STATUS = "request_status";

    /**
     * Resolves to app_analysis_request._id, so default ordering is by the key qualified with the
     * table name.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." +_ID;

    public static final String[] ALL_COLUMNS = new String[] {_ID,
            APP_ID,
            PACKAGE_NAME,
            REQUESTED_TIMESTAMP,
            REQUEST_STATUS};

    public static boolean hasColumns(String[] columns) {
        // A null projection stands for every column, so it counts as a match.
        if (columns == null) return true;
        for (String column : columns) {
            // Matches bare or dot-qualified names; _ID is never tested, so {"_id"} gives false
            // while {"_id", "app_analysis_request.app_id"} gives true.
            if (column.equals(APP_ID) || column.contains("." + APP_ID)) return true;
            if (column.equals(PACKAGE_NAME) || column.contains("." + PACKAGE_NAME)) return true;
            if (column.equals(REQUESTED_TIMESTAMP) || column.contains("." + REQUESTED_TIMESTAMP)) return true;
            if (column.equals(REQUEST_STATUS) || column.contains("." + REQUEST_STATUS)) return true;
        }
        return false;
    }

}
