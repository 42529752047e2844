/*
 * Collects column values for analysis_result rows in the inherited mContentValues, then writes
 * them with update() through a ContentResolver at the URI given to the constructor. Each putX
 * stores one column and returns this, so calls chain; the putXNull variants store an explicit SQL
 * NULL. An optional AnalysisResultSelection supplies the WHERE clause and its arguments.
 */
package com.zennorex.workspace.lib.database.analysis.provider.analysisresult;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zennorex.workspace.lib.database.analysis.provider.base.AbstractContentValues;

/**
 * An ApplicationAnalysis result
 */
public class AnalysisResultContentValues extends AbstractContentValues {
    /**
     * Target URI, set once in the constructor and returned by uri() for both update overloads.
     */
    private Uri mUri;

    public AnalysisResultContentValues(Uri uri) {
        this.mUri = uri;
    }

    @Override
    public Uri uri() {
        return mUri;
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where           The selection to use (can be {@code null}).
     */
    public int update(ContentResolver contentResolver, @Nullable AnalysisResultSelection where) {
        // A null where passes null for both the selection and its arguments, so no filter is sent.
        // Otherwise where.sel() and where.args() supply them. The result is the row count that
        // ContentResolver.update returns.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param context The context to use.
     * @param where   The selection to use (can be {@code null}).
     */
    public int update(Context context, @Nullable AnalysisResultSelection where) {
        // Same steps as the ContentResolver overload, using the resolver obtained from the
        // context.
        return context.getContentResolver().update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    public AnalysisResultContentValues putRequestId(@NonNull String value) {
        // @NonNull is not enforced at run time, so this check turns a null request id into an
        // IllegalArgumentException before it reaches the stored values.
        if (value == null) throw new IllegalArgumentException("requestId must not be null");
        mContentValues.put(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    public AnalysisResultContentValues putThreatLevel(@Nullable String value) {
        // A null value stores NULL for the column, the same outcome as putThreatLevelNull(). The
        // same holds for the other nullable put methods below.
        mContentValues.put(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultContentValues putThreatLevelNull() {
        mContentValues.putNull(AnalysisResultColumns.THREAT_LEVEL);
        return this;
    }

    public AnalysisResultContentValues putCertInfo(@Nullable String value) {
        mContentValues.put(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultContentValues putCertInfoNull() {
        mContentValues.putNull(AnalysisResultColumns.CERT_INFO);
        return this;
    }

    public AnalysisResultContentValues putRawAnalysisReport(@Nullable String value) {
        mContentValues.put(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultContentValues putRawAnalysisReportNull() {
        mContentValues.putNull(AnalysisResultColumns.RAW_ANALYSIS_REPORT);
        return this;
    }

    public AnalysisResultContentValues putOverallRisk(@Nullable String value) {
        mContentValues.put(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultContentValues putOverallRiskNull() {
        mContentValues.putNull(AnalysisResultColumns.OVERALL_RISK);
        return this;
    }

    public AnalysisResultContentValues putExfiltrateRisk(@Nullable String value) {
        mContentValues.put(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultContentValues putExfiltrateRiskNull() {
        mContentValues.putNull(AnalysisResultColumns.EXFILTRATE_RISK);
        return this;
    }

    public AnalysisResultContentValues putVulnerabilityRisk(@Nullable String value) {
        mContentValues.put(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    public AnalysisResultContentValues putVulnerabilityRiskNull() {
        mContentValues.putNull(AnalysisResultColumns.VULNERABILITY_RISK);
        return this;
    }
}
