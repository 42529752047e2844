/*
 * Builds a query on analysis_result rows by chaining filter and ordering calls. Each call hands a
 * column name and values to an inherited AbstractSelection helper and returns this. The query
 * methods pass the built sel(), args() and order(), with uri(), to ContentResolver.query and wrap
 * any cursor in an AnalysisResultCursor. Filters on app_id, package_name, requested_timestamp and
 * request_status use bare names not defined in AnalysisResultColumns, so they rely on the queried
 * result containing those columns. The same object can serve as the WHERE clause for
 * AnalysisResultContentValues.update.
 */
package com.zennorex.workspace.lib.database.analysis.provider.analysisresult;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;
import com.zennorex.workspace.lib.database.analysis.provider.base.AbstractSelection;

/**
 * An ApplicationAnalysis result
 */
public class AnalysisResultSelection extends AbstractSelection<AnalysisResultSelection> {
    /**
     * URI supplied at construction and handed back by baseUri(); the query methods themselves call
     * the inherited uri().
     */
    private Uri mUri;

    public AnalysisResultSelection(Uri uri) {
        this.mUri = uri;
    }

    /**
     * Hook for the base class; it only returns the URI stored at construction.
     */
    @Override
    protected Uri baseUri() {
        return mUri;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is
     *                        discouraged to prevent reading data from storage that isn't going to be used.
     * @return A {@code AnalysisResultCursor} object, which is positioned before the first entry, or null.
     */
    public AnalysisResultCursor query(ContentResolver contentResolver, String[] projection) {
        // sel(), args() and order() reflect the conditions and ordering added before this call, so
        // all filter calls must come first. A null projection asks the provider for every column.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), order());
        // ContentResolver.query can return null; that null is returned as is rather than wrapped,
        // so callers must check for it.
        if (cursor == null) {
            return null;
        }
        return new AnalysisResultCursor(cursor);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A {@code AnalysisResultCursor} object, which is positioned before the first entry, or null.
     */
    public AnalysisResultCursor query(ContentResolver contentResolver) {
        // Delegates with a null projection, so every column the provider returns is read.
        return query(contentResolver, null);
    }


    /**
     * Query the given context using this selection.
     *
     * @param context    The context to query.
     * @param projection A list of which columns to return. Passing null will return all columns, which is
     *                   discouraged to prevent reading data from storage that isn't going to be used.
     * @return A {@code AnalysisResultCursor} object, which is positioned before the first entry, or null.
     */
    public AnalysisResultCursor query(Context context, String[] projection) {
        // Same steps as the ContentResolver overload, with the resolver taken from the context.
        Cursor cursor = context.getContentResolver().query(uri(), projection, sel(), args(), order());
        if (cursor == null) {
            return null;
        }
        return new AnalysisResultCursor(cursor);
    }

    /**
     * Query the given context using this selection.
     *
     * @param context The context to query.
     * @return A {@code AnalysisResultCursor} object, which is positioned before the first entry, or null.
     */
    public AnalysisResultCursor query(Context context) {
        // Delegates with a null projection.
        return query(context, null);
    }


    /**
     * Boxes the primitive long varargs with the inherited toObjectArray before handing them to
     * addEquals; id(3, 7) passes both values in one call.
     */
    public AnalysisResultSelection id(long... value) {
        // The column is qualified as analysis_result._id, so the condition names this table's key
        // even if the result has another _id column.
        addEquals("analysis_result." + AnalysisResultColumns._ID, toObjectArray(value));
        return this;
    }

    /**
     * Same qualified column as id(), handed to addNotEquals instead.
     */
    public AnalysisResultSelection idNot(long... value) {
        addNotEquals("analysis_result." + AnalysisResultColumns._ID, toObjectArray(value));
        return this;
    }

    /**
     * desc true asks for descending order; the qualified name keeps the sort on this table's key.
     */
    public AnalysisResultSelection orderById(boolean desc) {
        orderBy("analysis_result." + AnalysisResultColumns._ID, desc);
        return this;
    }

    /**
     * Defaults to ascending by passing false.
     */
    public AnalysisResultSelection orderById() {
        return orderById(false);
    }

    /**
     * Equality filter on the unqualified request_id name from AnalysisResultColumns.
     */
    public AnalysisResultSelection requestId(String... value) {
        addEquals(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    public AnalysisResultSelection requestIdNot(String... value) {
        addNotEquals(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    /**
     * The Like, Contains, StartsWith and EndsWith variants each hand the same values to a
     * different inherited helper; how each pattern is built is left to AbstractSelection.
     */
    public AnalysisResultSelection requestIdLike(String... value) {
        addLike(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    public AnalysisResultSelection requestIdContains(String... value) {
        addContains(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    public AnalysisResultSelection requestIdStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    public AnalysisResultSelection requestIdEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.REQUEST_ID, value);
        return this;
    }

    /**
     * orderBy receives request_id unqualified, unlike the _id ordering, which carries the table
     * name.
     */
    public AnalysisResultSelection orderByRequestId(boolean desc) {
        orderBy(AnalysisResultColumns.REQUEST_ID, desc);
        return this;
    }

    /**
     * Calls orderBy with false directly rather than through orderByRequestId(boolean); the
     * ascending result is the same.
     */
    public AnalysisResultSelection orderByRequestId() {
        orderBy(AnalysisResultColumns.REQUEST_ID, false);
        return this;
    }

    /**
     * app_id is not among the analysis_result columns in AnalysisResultColumns. The bare name
     * relies on the queried result exposing it, just as
     * AnalysisResultCursor.getAppAnalysisRequestAppId reads it.
     */
    public AnalysisResultSelection appAnalysisRequestAppId(String... value) {
        addEquals("app_id", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestAppIdNot(String... value) {
        addNotEquals("app_id", value);
        return this;
    }

    /**
     * Pattern matching on app_id uses the same inherited helpers as request_id, only with the bare
     * name.
     */
    public AnalysisResultSelection appAnalysisRequestAppIdLike(String... value) {
        addLike("app_id", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestAppIdContains(String... value) {
        addContains("app_id", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestAppIdStartsWith(String... value) {
        addStartsWith("app_id", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestAppIdEndsWith(String... value) {
        addEndsWith("app_id", value);
        return this;
    }

    /**
     * Sorting uses the bare name too, so it orders by whatever app_id column the provider's query
     * returns.
     */
    public AnalysisResultSelection orderByAppAnalysisRequestAppId(boolean desc) {
        orderBy("app_id", desc);
        return this;
    }

    public AnalysisResultSelection orderByAppAnalysisRequestAppId() {
        orderBy("app_id", false);
        return this;
    }

    /**
     * package_name filters follow the same pattern as app_id: a bare column name outside
     * AnalysisResultColumns.
     */
    public AnalysisResultSelection appAnalysisRequestPackageName(String... value) {
        addEquals("package_name", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestPackageNameNot(String... value) {
        addNotEquals("package_name", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestPackageNameLike(String... value) {
        addLike("package_name", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestPackageNameContains(String... value) {
        addContains("package_name", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestPackageNameStartsWith(String... value) {
        addStartsWith("package_name", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestPackageNameEndsWith(String... value) {
        addEndsWith("package_name", value);
        return this;
    }

    public AnalysisResultSelection orderByAppAnalysisRequestPackageName(boolean desc) {
        orderBy("package_name", desc);
        return this;
    }

    public AnalysisResultSelection orderByAppAnalysisRequestPackageName() {
        orderBy("package_name", false);
        return this;
    }

    /**
     * Takes boxed Long varargs for equality, while the range filters below take a single primitive
     * long.
     */
    public AnalysisResultSelection appAnalysisRequestRequestedTimestamp(Long... value) {
        addEquals("requested_timestamp", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestRequestedTimestampNot(Long... value) {
        addNotEquals("requested_timestamp", value);
        return this;
    }

    /**
     * Strictly greater: Gt(100) excludes a timestamp of 100, while GtEq(100) below keeps it.
     */
    public AnalysisResultSelection appAnalysisRequestRequestedTimestampGt(long value) {
        addGreaterThan("requested_timestamp", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestRequestedTimestampGtEq(long value) {
        addGreaterThanOrEquals("requested_timestamp", value);
        return this;
    }

    /**
     * Lt and LtEq mirror Gt and GtEq as upper bounds: Lt(200) excludes 200, and LtEq(200) keeps
     * it.
     */
    public AnalysisResultSelection appAnalysisRequestRequestedTimestampLt(long value) {
        addLessThan("requested_timestamp", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestRequestedTimestampLtEq(long value) {
        addLessThanOrEquals("requested_timestamp", value);
        return this;
    }

    /**
     * Timestamps sort by their stored numeric value; desc true puts the largest values first.
     */
    public AnalysisResultSelection orderByAppAnalysisRequestRequestedTimestamp(boolean desc) {
        orderBy("requested_timestamp", desc);
        return this;
    }

    public AnalysisResultSelection orderByAppAnalysisRequestRequestedTimestamp() {
        orderBy("requested_timestamp", false);
        return this;
    }

    /**
     * RequestStatus constants go to addEquals as enum objects. AnalysisResultCursor decodes
     * request_status as an ordinal, so rows read back correctly only when the stored integers
     * follow the enum's declaration order.
     */
    public AnalysisResultSelection appAnalysisRequestRequestStatus(RequestStatus... value) {
        addEquals("request_status", value);
        return this;
    }

    public AnalysisResultSelection appAnalysisRequestRequestStatusNot(RequestStatus... value) {
        addNotEquals("request_status", value);
        return this;
    }

    /**
     * Sorts by the stored integer that the cursor treats as the enum ordinal, so ascending order
     * follows RequestStatus declaration order.
     */
    public AnalysisResultSelection orderByAppAnalysisRequestRequestStatus(boolean desc) {
        orderBy("request_status", desc);
        return this;
    }

    public AnalysisResultSelection orderByAppAnalysisRequestRequestStatus() {
        orderBy("request_status", false);
        return this;
    }

    /**
     * Threat level filters and orderings, like those for the result columns below, pass the
     * unqualified name from AnalysisResultColumns to the matching inherited helper.
     */
    public AnalysisResultSelection threatLevel(String... value) {
        addEquals(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultSelection threatLevelNot(String... value) {
        addNotEquals(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultSelection threatLevelLike(String... value) {
        addLike(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultSelection threatLevelContains(String... value) {
        addContains(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultSelection threatLevelStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultSelection threatLevelEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.THREAT_LEVEL, value);
        return this;
    }

    public AnalysisResultSelection orderByThreatLevel(boolean desc) {
        orderBy(AnalysisResultColumns.THREAT_LEVEL, desc);
        return this;
    }

    public AnalysisResultSelection orderByThreatLevel() {
        orderBy(AnalysisResultColumns.THREAT_LEVEL, false);
        return this;
    }

    /**
     * Uses the CERT_INFO constant, so renaming the column there changes these filters, the content
     * values and the cursor together.
     */
    public AnalysisResultSelection certInfo(String... value) {
        addEquals(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultSelection certInfoNot(String... value) {
        addNotEquals(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultSelection certInfoLike(String... value) {
        addLike(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultSelection certInfoContains(String... value) {
        addContains(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultSelection certInfoStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultSelection certInfoEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.CERT_INFO, value);
        return this;
    }

    public AnalysisResultSelection orderByCertInfo(boolean desc) {
        orderBy(AnalysisResultColumns.CERT_INFO, desc);
        return this;
    }

    public AnalysisResultSelection orderByCertInfo() {
        orderBy(AnalysisResultColumns.CERT_INFO, false);
        return this;
    }

    /**
     * Shares its constant with AnalysisResultContentValues.putRawAnalysisReport and
     * AnalysisResultCursor.getRawAnalysisReport, so the three stay in step.
     */
    public AnalysisResultSelection rawAnalysisReport(String... value) {
        addEquals(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultSelection rawAnalysisReportNot(String... value) {
        addNotEquals(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultSelection rawAnalysisReportLike(String... value) {
        addLike(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultSelection rawAnalysisReportContains(String... value) {
        addContains(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultSelection rawAnalysisReportStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultSelection rawAnalysisReportEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.RAW_ANALYSIS_REPORT, value);
        return this;
    }

    public AnalysisResultSelection orderByRawAnalysisReport(boolean desc) {
        orderBy(AnalysisResultColumns.RAW_ANALYSIS_REPORT, desc);
        return this;
    }

    public AnalysisResultSelection orderByRawAnalysisReport() {
        orderBy(AnalysisResultColumns.RAW_ANALYSIS_REPORT, false);
        return this;
    }

    /**
     * The overallRisk, exfiltrateRisk and vulnerabilityRisk groups repeat threatLevel's six
     * filters and two orderings, each bound to its own column constant.
     */
    public AnalysisResultSelection overallRisk(String... value) {
        addEquals(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultSelection overallRiskNot(String... value) {
        addNotEquals(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultSelection overallRiskLike(String... value) {
        addLike(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultSelection overallRiskContains(String... value) {
        addContains(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultSelection overallRiskStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultSelection overallRiskEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.OVERALL_RISK, value);
        return this;
    }

    public AnalysisResultSelection orderByOverallRisk(boolean desc) {
        orderBy(AnalysisResultColumns.OVERALL_RISK, desc);
        return this;
    }

    public AnalysisResultSelection orderByOverallRisk() {
        orderBy(AnalysisResultColumns.OVERALL_RISK, false);
        return this;
    }

    public AnalysisResultSelection exfiltrateRisk(String... value) {
        addEquals(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultSelection exfiltrateRiskNot(String... value) {
        addNotEquals(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultSelection exfiltrateRiskLike(String... value) {
        addLike(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultSelection exfiltrateRiskContains(String... value) {
        addContains(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultSelection exfiltrateRiskStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultSelection exfiltrateRiskEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.EXFILTRATE_RISK, value);
        return this;
    }

    public AnalysisResultSelection orderByExfiltrateRisk(boolean desc) {
        orderBy(AnalysisResultColumns.EXFILTRATE_RISK, desc);
        return this;
    }

    public AnalysisResultSelection orderByExfiltrateRisk() {
        orderBy(AnalysisResultColumns.EXFILTRATE_RISK, false);
        return this;
    }

    /**
     * Like the other filters, accepts several values in one call and hands the whole array to the
     * helper at once.
     */
    public AnalysisResultSelection vulnerabilityRisk(String... value) {
        addEquals(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    public AnalysisResultSelection vulnerabilityRiskNot(String... value) {
        addNotEquals(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    public AnalysisResultSelection vulnerabilityRiskLike(String... value) {
        addLike(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    public AnalysisResultSelection vulnerabilityRiskContains(String... value) {
        addContains(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    public AnalysisResultSelection vulnerabilityRiskStartsWith(String... value) {
        addStartsWith(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    public AnalysisResultSelection vulnerabilityRiskEndsWith(String... value) {
        addEndsWith(AnalysisResultColumns.VULNERABILITY_RISK, value);
        return this;
    }

    /**
     * Descending when desc is true, ascending otherwise.
     */
    public AnalysisResultSelection orderByVulnerabilityRisk(boolean desc) {
        orderBy(AnalysisResultColumns.VULNERABILITY_RISK, desc);
        return this;
    }

    /**
     * Ascending shortcut that passes false to orderBy directly.
     */
    public AnalysisResultSelection orderByVulnerabilityRisk() {
        orderBy(AnalysisResultColumns.VULNERABILITY_RISK, false);
        return this;
    }
}
