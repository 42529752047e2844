/*
 * Wraps a query Cursor and reads analysis_result columns by name through the inherited
 * getLongOrNull, getStringOrNull and getIntegerOrNull helpers. Extra getters read app_id,
 * package_name, requested_timestamp and request_status by bare name. These columns are not in
 * AnalysisResultColumns.ALL_COLUMNS, so they have values only when the query result carries them.
 * Getters for required fields throw when the stored value is NULL rather than returning null.
 */
package com.zennorex.workspace.lib.database.analysis.provider.analysisresult;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;
import com.zennorex.workspace.lib.database.analysis.provider.base.AbstractCursor;

/**
 * An ApplicationAnalysis result
 */
public class AnalysisResultCursor extends AbstractCursor implements AnalysisResultModel {
    public AnalysisResultCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Primary key.
     */
    @Override
    public long getId() {
        // Read as a boxed Long so a NULL can be detected; the non-null value is unboxed on return.
        Long res = getLongOrNull(AnalysisResultColumns._ID);
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * ID of the ApplicationAnalysis request
     */
    @Override
    @NonNull
    public String getRequestId() {
        String res = getStringOrNull(AnalysisResultColumns.REQUEST_ID);
        if (res == null)
            throw new NullPointerException("The value of 'request_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * App ID of the joined ApplicationAnalysis request
     */
    @NonNull
    public String getAppAnalysisRequestAppId() {
        // Bare column name with no table prefix, the same name the selection's
        // appAnalysisRequestAppId filters use.
        String res = getStringOrNull("app_id");
        if (res == null)
            throw new NullPointerException("The value of 'app_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Package name of the ApplicationAnalysis request
     */
    @Nullable
    public String getAppAnalysisRequestPackageName() {
        return getStringOrNull("package_name");
    }

    /**
     * Time the request for ApplicationAnalysis was created
     */
    @Nullable
    public Long getAppAnalysisRequestRequestedTimestamp() {
        // Returns null when requested_timestamp is NULL, instead of throwing as the app_id getter
        // does.
        return getLongOrNull("requested_timestamp");
    }

    /**
     * The ApplicationAnalysis request status
     */
    @Nullable
    public RequestStatus getAppAnalysisRequestRequestStatus() {
        // The stored integer is used as an ordinal into RequestStatus.values(): 0 gives the first
        // constant, 1 the second. A value outside that range throws
        // ArrayIndexOutOfBoundsException, and NULL returns null.
        Integer flag = getIntegerOrNull("request_status");
        if (flag == null) return null;
        return RequestStatus.values()[flag];
    }

    /**
     * Threat level
     */
    @Override
    @Nullable
    public String getThreatLevel() {
        // Nullable columns like this one return the stored value or null directly, with no check.
        return getStringOrNull(AnalysisResultColumns.THREAT_LEVEL);
    }

    /**
     * Certificate information of the given ApplicationAnalysis results
     */
    @Override
    @Nullable
    public String getCertInfo() {
        return getStringOrNull(AnalysisResultColumns.CERT_INFO);
    }

    /**
     * Raw report of the ApplicationAnalysis
     */
    @Override
    @Nullable
    public String getRawAnalysisReport() {
        return getStringOrNull(AnalysisResultColumns.RAW_ANALYSIS_REPORT);
    }

    /**
     * ApplicationAnalysis Summary
     */
    @Override
    @Nullable
    public String getOverallRisk() {
        return getStringOrNull(AnalysisResultColumns.OVERALL_RISK);
    }

    /**
     * Data exfiltration risk summary
     */
    @Override
    @Nullable
    public String getExfiltrateRisk() {
        return getStringOrNull(AnalysisResultColumns.EXFILTRATE_RISK);
    }

    /**
     * Vulnerability risk summary
     */
    @Override
    @Nullable
    public String getVulnerabilityRisk() {
        return getStringOrNull(AnalysisResultColumns.VULNERABILITY_RISK);
    }
}
