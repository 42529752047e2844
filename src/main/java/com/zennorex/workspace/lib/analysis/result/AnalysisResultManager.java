/*
 * Reads and writes analysis results in the analysis content provider's analysis_result table,
 * keyed by the string form of a request's primary key. saveAnalysisResult inserts a row, and
 * updateThreatLevelResult rewrites the threat level of rows matching a request id.
 * getAnalysisResult rebuilds an AppAnalysisResult from the first matching row.
 */
package com.zennorex.workspace.lib.analysis.result;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zennorex.workspace.lib.analysis.AppAnalysisResult;
import com.zennorex.workspace.lib.database.analysis.provider.AnalysisProvider;
import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultColumns;
import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultContentValues;
import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultCursor;
import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultSelection;

public class AnalysisResultManager {

    private Context mContext;
    private Uri mAnalysisResultContentUri;

    public AnalysisResultManager(Context context) {
        mContext = context;
        // The table URI is the provider base for this context with /analysis_result appended, and
        // every query, insert and update here uses it.
        mAnalysisResultContentUri = Uri.parse(AnalysisProvider.GetContentURIBase(context) + "/analysis_result");
    }

    public void saveAnalysisResult(long primaryRequestKey, AppAnalysisResult appAnalysisResult) {
        if (primaryRequestKey == -1L || appAnalysisResult == null) {
            // no primary key or result to be saved
            return;
        }

        AnalysisResultContentValues values = new AnalysisResultContentValues(mAnalysisResultContentUri);
        // The key is stored as text, so getAnalysisResult must search with String.valueOf of the
        // same long to match.
        values.putRequestId(String.valueOf(primaryRequestKey));
        // fromThreatLevel converts the enum to its stored form, and getAnalysisResult reverses
        // this with fromString.
        values.putThreatLevel(AppAnalysisResult.fromThreatLevel(appAnalysisResult.getAppThreatLevel()));
        values.putCertInfo(appAnalysisResult.getCertInfo());
        values.putRawAnalysisReport(appAnalysisResult.getRawReport());
        mContext.getContentResolver().insert(mAnalysisResultContentUri, values.values());
    }

    /**
     * Updates every row whose request id matches, which may be none; null arguments make it a
     * no-op.
     */
    public void updateThreatLevelResult(String requestId, AppAnalysisResult.AppThreatLevel appThreatLevel) {
        if (requestId == null || appThreatLevel == null) {
            // no primary key or result to be updated
            return;
        }

        AnalysisResultSelection where = new AnalysisResultSelection(mAnalysisResultContentUri);
        where.requestId(requestId);
        AnalysisResultContentValues values = new AnalysisResultContentValues(mAnalysisResultContentUri);
        values.putThreatLevel(AppAnalysisResult.fromThreatLevel(appThreatLevel));
        mContext.getContentResolver().update(mAnalysisResultContentUri, values.values(), where.sel(), where.args());
    }

    public AppAnalysisResult getAnalysisResult(long primaryKey) {
        AnalysisResultSelection where = new AnalysisResultSelection(mAnalysisResultContentUri);
        where.requestId(String.valueOf(primaryKey));

        Cursor cursor = mContext.getContentResolver().query(
                mAnalysisResultContentUri,
                AnalysisResultColumns.ALL_COLUMNS,
                where.sel(),
                where.args(),
                null
        );

        cursor.moveToFirst();
        AppAnalysisResult result = null;
        // With several matching rows only the first is read. With none the method returns null,
        // which check treats as no stored result.
        if (cursor.getCount() > 0) {
            AnalysisResultCursor resultCursor = new AnalysisResultCursor(cursor);
            result = new AppAnalysisResult(AppAnalysisResult.fromString(resultCursor.getThreatLevel()));
            result.setCertInfo(resultCursor.getCertInfo());
            result.setRawReport(resultCursor.getRawAnalysisReport());
        }

        cursor.close();
        return result;
    }
}
