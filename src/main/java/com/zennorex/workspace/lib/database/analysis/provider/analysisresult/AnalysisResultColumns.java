/*
 * Names the analysis_result table and its columns for the provider classes beside it. It also
 * gives a default sort order and a check for whether a projection asks for any of the data
 * columns.
 */
package com.zennorex.workspace.lib.database.analysis.provider.analysisresult;

import android.provider.BaseColumns;

/**
 * An ApplicationAnalysis result
 */
public class AnalysisResultColumns implements BaseColumns {
    public static final String TABLE_NAME = "analysis_result";
    /**
     * Joins the table name, two underscores and the request name, giving
     * "analysis_result__app_analysis_request".
     */
    public static final String PREFIX_APP_ANALYSIS_REQUEST = TABLE_NAME + "__" + "app_analysis_request";

    /**
     * Primary key.
     */
    public static final String _ID = BaseColumns._ID;

    /**
     * Qualified with the table name, so it reads "analysis_result._id" and still names this
     * table's key when another table in the query also has an _id column.
     */
    public static final String DEFAULT_ORDER = TABLE_NAME + "." + _ID;

    public static final String REQUEST_ID = "request_id";

    public static final String THREAT_LEVEL = "threat_level";

    public static final String CERT_INFO = "cert_info";

    public static final String RAW_ANALYSIS_REPORT = "raw_analysis_report";

    /**
     * ApplicationAnalysis Summary
     */
    public static final String OVERALL_RISK = "overall_risk";

    /**
     * Data exfiltration risk summary
     */
    public static final String EXFILTRATE_RISK = "exfiltrate_risk";

    /**
     * Vulnerability risk summary
     */
    public static final String VULNERABILITY_RISK = "vulnerability_risk";

    /**
     * Lists _ID plus the seven data columns; hasColumns tests only the seven.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            _ID,
            REQUEST_ID,
            THREAT_LEVEL,
            CERT_INFO,
            RAW_ANALYSIS_REPORT,
            OVERALL_RISK,
            EXFILTRATE_RISK,
            VULNERABILITY_RISK
    };

    /**
     * Returns true for a null projection. Returns true as soon as any entry names a data column,
     * either bare or after a dot, as in "analysis_result.cert_info". Otherwise returns false; _ID
     * is not tested, so {"analysis_result._id"} and an empty array both give false.
     */
    public static boolean hasColumns(String[] columns) {
        if (columns == null) return true;
        for (String c : columns) {
            if (c.equals(REQUEST_ID) || c.contains("." + REQUEST_ID)) return true;
            if (c.equals(THREAT_LEVEL) || c.contains("." + THREAT_LEVEL)) return true;
            if (c.equals(CERT_INFO) || c.contains("." + CERT_INFO)) return true;
            if (c.equals(RAW_ANALYSIS_REPORT) || c.contains("." + RAW_ANALYSIS_REPORT)) return true;
            if (c.equals(OVERALL_RISK) || c.contains("." + OVERALL_RISK)) return true;
            if (c.equals(EXFILTRATE_RISK) || c.contains("." + EXFILTRATE_RISK)) return true;
            if (c.equals(VULNERABILITY_RISK) || c.contains("." + VULNERABILITY_RISK)) return true;
        }
        return false;
    }

}
