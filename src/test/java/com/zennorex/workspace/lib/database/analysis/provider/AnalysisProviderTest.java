/*
 * Tests the generated selection builders and AnalysisProvider through Robolectric's content
 * resolver on the app_analysis_request and analysis_result tables. setUp empties the requests and
 * inserts three rows, against which every expected id list is worked out: a1 (pkg.a, time 100,
 * PENDING), a2 (pkg.b, 200, FAILED) and b3 (no package, 300, SUCCEEDED). appIds joins the app ids
 * a cursor returns in order, so each assertion checks both which rows match and how they are
 * ordered.
 */
package com.zennorex.workspace.lib.database.analysis.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;

import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultContentValues;
import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultCursor;
import com.zennorex.workspace.lib.database.analysis.provider.analysisresult.AnalysisResultSelection;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestContentValues;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestCursor;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestSelection;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection rules and the provider's table, id-URI and join rules that the analysis jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisProviderTest {
    private Context context;
    private ContentResolver resolver;
    private Uri requests, results;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The table URIs hang off the provider's base, which is derived from the context.
        requests = Uri.parse(AnalysisProvider.GetContentURIBase(context) + "/app_analysis_request");
        results = Uri.parse(AnalysisProvider.GetContentURIBase(context) + "/analysis_result");
        // Deleting all requests also clears their results through the cascade shown in
        // providerRules, so each test starts from just the three rows below.
        resolver.delete(requests, null, null);
        insert("a1", "pkg.a", 100L, RequestStatus.PENDING);
        insert("a2", "pkg.b", 200L, RequestStatus.FAILED);
        // b3's null package name is what the null and NOT IN cases below depend on.
        insert("b3", null, 300L, RequestStatus.SUCCEEDED);
    }

    private Uri insert(String appId, String packageName, Long time, RequestStatus status) {
        AppAnalysisRequestContentValues values = new AppAnalysisRequestContentValues(requests)
                .putAppId(appId).putPackageName(packageName).putRequestedTimestamp(time).putRequestStatus(status);
        // Returns the new row's id URI; a rejected insert throws SQLException, as providerRules
        // expects.
        return resolver.insert(requests, values.values());
    }

    private String appIds(AppAnalysisRequestSelection selection) {
        StringBuilder ids = new StringBuilder();
        try (AppAnalysisRequestCursor cursor = selection.query(resolver)) {
            while (cursor.moveToNext()) ids.append(cursor.getAppId()).append(' ');
        }
        // Ids are space-separated and trimmed, so no match gives an empty string.
        return ids.toString().trim();
    }

    private AppAnalysisRequestSelection where() {
        return new AppAnalysisRequestSelection(requests);
    }

    @Test
    public void selectionRules() {
        assertEquals("a1", appIds(where().packageName("pkg.a")));
        assertEquals("a1 a2", appIds(where().packageName("pkg.a", "pkg.b")));
        // A null argument becomes an IS NULL test, so b3 is the only match.
        assertEquals("b3", appIds(where().packageName((String) null)));
        assertEquals("a1 a2", appIds(where().packageNameNot((String) null)));
        // NOT IN does not return b3 either, because SQL treats a comparison with NULL as unknown;
        // that leaves only a2.
        assertEquals("a2", appIds(where().packageNameNot("pkg.a", "pkg.c")));
        // enums are stored and compared as ordinals
        assertEquals("a2", appIds(where().requestStatus(RequestStatus.FAILED)));
        assertEquals("a1 b3", appIds(where().requestStatusNot(RequestStatus.FAILED)));
        // chained conditions are ANDed; likes are ORed within one call
        assertEquals("a2", appIds(where().requestedTimestampGt(100).requestedTimestampLtEq(200)));
        assertEquals("a2", appIds(where().appIdStartsWith("a").appIdEndsWith("2")));
        // Two values in one call match either one: a2 contains 2 and b3 contains 3.
        assertEquals("a2 b3", appIds(where().appIdContains("2", "3")));
        // ordering: by the stored ordinal, then the default id order when none is set
        assertEquals("a1 a2 b3", appIds(where().orderByRequestStatus(true)));
        // Without the flag the status order reverses, so true and the default sort in opposite
        // directions.
        assertEquals("b3 a2 a1", appIds(where().orderByRequestStatus()));
        // True sorts descending, as timestamps 300, 200 and 100 give b3 a2 a1; orderById only
        // breaks ties.
        assertEquals("b3 a2 a1", appIds(where().orderByRequestedTimestamp(true).orderById()));
        // An empty selection yields null order and selection strings.
        assertNull(where().order());
        assertNull(where().sel());
    }

    @Test
    public void providerRules() {
        // app_id is unique: a second request for it fails
        try {
            insert("a1", "pkg.other", 1L, RequestStatus.PENDING);
            fail();
        } catch (SQLException expected) {
        }
        // an id URI only reaches its own row, and the caller's selection narrows it further
        Uri first = insert("c4", "pkg.c", 400L, RequestStatus.PENDING);
        AppAnalysisRequestContentValues failed = new AppAnalysisRequestContentValues(first).putRequestStatus(RequestStatus.FAILED);
        // c4's package is pkg.c, so adding package_name=pkg.a to the id condition matches nothing
        // and updates 0 rows.
        assertEquals(0, resolver.update(first, failed.values(), "package_name=?", new String[]{"pkg.a"}));
        // Without a caller selection, the id alone matches one row, which turns c4 FAILED.
        assertEquals(1, resolver.update(first, failed.values(), null, null));
        assertEquals("a2 c4", appIds(where().requestStatus(RequestStatus.FAILED)));
        // An id URI reports the single-item MIME type.
        assertEquals("vnd.android.cursor.item/app_analysis_request", resolver.getType(first));

        // results join their request when the projection asks for request columns
        resolver.insert(results, new AnalysisResultContentValues(results).putRequestId(first.getLastPathSegment())
                .putThreatLevel("high").values());
        // request_id is the row id taken from c4's URI. Asking for app_id and request_status makes
        // the provider join the request, so the cursor reads c4 and the FAILED status set above.
        try (AnalysisResultCursor cursor = new AnalysisResultSelection(results).threatLevel("high")
                .query(resolver, new String[]{"analysis_result._id", "request_id", "app_id", "request_status"})) {
            cursor.moveToFirst();
            assertEquals("c4", cursor.getAppAnalysisRequestAppId());
            assertEquals(RequestStatus.FAILED, cursor.getAppAnalysisRequestRequestStatus());
        }
        // deleting the request removes its results (foreign key cascade)
        assertEquals(1, resolver.delete(requests, "app_id=?", new String[]{"c4"}));
        // No result rows remain, even though none were deleted through the results URI.
        assertEquals(0, new AnalysisResultSelection(results).query(resolver).getCount());
        try {
            // An unknown path is rejected with IllegalArgumentException.
            resolver.query(Uri.parse(AnalysisProvider.GetContentURIBase(context) + "/unknown"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
