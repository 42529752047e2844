package com.zennorex.workspace.lib.analysis;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.workspace.lib.database.analysis.provider.AnalysisProvider;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestColumns;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestContentValues;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestCursor;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.AppAnalysisRequestSelection;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;
import com.socks.library.KLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

/**
 *
 * handles all operations for the given analysis requests with respect to app store history
 *
 */
public class AnalysisRequestsManager {

    private static final String TAG = AnalysisRequestsManager.class.getSimpleName();

    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    private Uri mAnalysisRequestUri;
    private AppAnalysisRequest mAppAnalysisRequest;
    private Context mContext;

    /**
     * Only instances built here can call sendRequest; the one-argument constructor creates no
     * request client and works on the local request table alone.
     */
    public AnalysisRequestsManager(Context context, String rootAddress, String udid, String userId) {
        mContext = context;
        // Request rows live under "/app_analysis_request" below the provider's content URI base.
        mAnalysisRequestUri = Uri.parse(AnalysisProvider.GetContentURIBase(mContext) + "/app_analysis_request");
        mAppAnalysisRequest = new AppAnalysisRequest(rootAddress, udid, userId, SECRET_KEY);
    }

    public AnalysisRequestsManager(Context context) {
        mContext = context;
        mAnalysisRequestUri = Uri.parse(AnalysisProvider.GetContentURIBase(mContext) + "/app_analysis_request");
    }

    public Uri getAnalysisRequestUri() {
        return mAnalysisRequestUri;
    }


    /**
     *
     * sends a bulk analysis request for the given apps
     * apps that were already submitted are removed from the given list first
     * return of this method will have pairs with status of true/false
     * false means the request for that app could not be made or was rejected
     *
     * @param apps
     *
     * @return ArrayList requested apps with their request status.
     */
    public ArrayList<Pair<App, Boolean>> sendRequest(ArrayList<App> apps) {
        // Changes the caller's list: null entries and packages already recorded are removed before
        // anything is sent.
        Iterator<App> appItr = apps.iterator();
        while (appItr.hasNext()) {
            App app = appItr.next();
            if (app == null) {
                appItr.remove();
                continue;
            }
            if (isAppSubmittedForAnalysis(app.getPackageName())) {
                appItr.remove();
            }
        }

        ArrayList<Pair<App,Boolean>> result = new ArrayList<>();
        // Nothing left to send, so no network call is made and an empty list is returned.
        if (apps.isEmpty()) {
            return result;
        }

        HashMap<String, AppAnalysisRequest.AppAnalysisRequestResult> mappedResults = null;
        try
        {
            mappedResults = mAppAnalysisRequest.requestPlayAppsAnalysisBulk(apps);
        }
        catch (AnalysisException | JSONException | IOException | NoSuchAlgorithmException | KeyManagementException e)
        {
            KLog.e("unable to request app analysis");
            KLog.e(TAG, "", e);
        }

        // mark as failed all the apps that we were not able to process
        for (int i=0; i< apps.size(); i++) {
            if (mappedResults != null) {
                // Each remaining package is expected to have an entry in the server's reply map.
                boolean requestResult = mappedResults.get(apps.get(i).getPackageName()).status;
                Pair<App, Boolean> pair = new Pair<>(apps.get(i), requestResult);
                result.add(pair);

                // The second lookup keeps a package from getting a second row if it was recorded
                // in the meantime.
                if (requestResult && !isAppSubmittedForAnalysis(apps.get(i).getPackageName())) {
                    AppAnalysisRequest.AppAnalysisRequestResult appResult = mappedResults.get(apps.get(i).getPackageName());
                    AppAnalysisRequestContentValues values = new AppAnalysisRequestContentValues(mAnalysisRequestUri);
                    values.putAppId(appResult.appId);
                    values.putPackageName(apps.get(i).getPackageName());
                    values.putRequestedTimestamp(System.currentTimeMillis());

                    // An "Invalid package name" reply sets appId to the package name itself, so
                    // such a row is stored as FAILED, e.g. appId "com.example.app" for package
                    // "com.example.app".
                    if (appResult.appId.equals(apps.get(i).getPackageName())) {
                        values.putRequestStatus(RequestStatus.FAILED);
                    }
                    else {
                        values.putRequestStatus(RequestStatus.PENDING);
                    }

                    mContext.getContentResolver().insert(mAnalysisRequestUri, values.values());
                }
            }
            else {
                Pair<App, Boolean> pair = new Pair<>(apps.get(i), false);
                result.add(pair);
            }
        }
        return result;
    }

    /**
     * method to update current status of the given package
     *
     * @param packageName
     *
     * @param status
     */
    public void updateRequestStatus(String packageName, RequestStatus status) {
        // Changes every row matching the package; no row is inserted when none matches.
        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.packageName(packageName);

        AppAnalysisRequestContentValues values = new AppAnalysisRequestContentValues(mAnalysisRequestUri);
        values.putRequestStatus(status);
        // Update existing request
        mContext.getContentResolver().update(mAnalysisRequestUri, values.values(), selection.sel(), selection.args());
    }

    /**
     * method to get back with the app id and requested timestamp from request table
     *
     * @param packageName
     *
     * @return String[] app id and requested timestamp
     */
    public String[] getRequestId(String packageName) {
        // Returns {appId, requested timestamp as a decimal string}, or null when no usable row
        // matches; only the first matching row is read.
        String[] projection = {
                "_id",
                "package_name",
                "app_id",
                "requested_timestamp"
        };

        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.packageName(packageName);


        Cursor rawCursor = mContext.getContentResolver().query(mAnalysisRequestUri, projection, selection.sel(), selection.args(), null);

        AppAnalysisRequestCursor cursor;
        String[] ids = null;
        if (rawCursor != null) {
            rawCursor.moveToFirst();

            if (rawCursor.getCount() > 0) {
                cursor = new AppAnalysisRequestCursor(rawCursor);
                // A row with an empty app id counts as if no request were recorded.
                if ( cursor.getPackageName() != null && cursor.getAppId().length() > 0 ) {
                    ids = new String[2];
                    ids[0] = cursor.getAppId();
                    ids[1] = String.valueOf(cursor.getRequestedTimestamp());
                }
            }
            rawCursor.close();
        }

        return ids;
    }

    /**
     * method to get back with the app's id from request table
     *
     * @param packageName
     *
     * @return long id
     */
    public long getPrimaryRequestKey(String packageName) {
        // Returns the _id of the first usable matching row, or -1 when there is none.
        String[] projection = {
                "_id",
                "package_name",
                "app_id"
        };

        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.packageName(packageName);


        Cursor rawCursor = mContext.getContentResolver().query(mAnalysisRequestUri, projection, selection.sel(), selection.args(), null);

        AppAnalysisRequestCursor cursor;
        long id = -1;
        if (rawCursor != null) {
            rawCursor.moveToFirst();

            if (rawCursor.getCount() > 0) {
                cursor = new AppAnalysisRequestCursor(rawCursor);
                if ( cursor.getPackageName() != null && cursor.getAppId().length() > 0 ) {
                    id = cursor.getId();
                }
            }
            rawCursor.close();
        }

        return id;
    }

    /**
     * method to lookup and verify that the given package was already send out to the server for analysis
     * this method can be used to verify before sending out any new requests
     *
     * @param packageName
     * @return boolean signalling the app submitted for analysis or not
     */
    public boolean isAppSubmittedForAnalysis(String packageName) {
        // True only for a row with a non-empty app id; FAILED rows also carry one, so sendRequest
        // never sends those packages again.
        String[] projection = {
                "package_name",
                "app_id"
        };

        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.packageName(packageName);

        Cursor rawCursor = mContext.getContentResolver().query(mAnalysisRequestUri, projection, selection.sel(), selection.args(), null);

        AppAnalysisRequestCursor cursor;
        boolean requested = false;
        if (rawCursor != null) {
            rawCursor.moveToFirst();

            if (rawCursor.getCount() > 0) {
                cursor = new AppAnalysisRequestCursor(rawCursor);
                if ( cursor.getPackageName() != null && cursor.getAppId().length() > 0 ) {
                    requested = true;
                }
            }
            rawCursor.close();
        }

        return requested;
    }

    /**
     * method to return back with the given package's current request status
     *
     * @param packageName
     *
     * @return RequstStatus status of the submission
     */
    public RequestStatus getRequestStatus(String packageName) {
        // Returns the status of the first matching row, or null when none matches.
        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.packageName(packageName);

        Cursor rawCursor = mContext.getContentResolver().query(mAnalysisRequestUri, AppAnalysisRequestColumns.ALL_COLUMNS, selection.sel(), selection.args(), null);

        AppAnalysisRequestCursor cursor;
        RequestStatus status = null;
        rawCursor.moveToFirst();

        if (rawCursor.getCount() > 0) {
            cursor = new AppAnalysisRequestCursor(rawCursor);
            status = cursor.getRequestStatus();
        }

        rawCursor.close();

        return status;
    }

    /**
     * method to get all pending requests that were send out for analysis
     *
     * @return HashMap of request where package name as a key and app id as a value
     */
    public HashMap<String, String> getAllPendingRequests() {
        // Returns null rather than an empty map when nothing is PENDING; AnalysisScheduler relies
        // on this to drop result monitoring.
        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.requestStatus(RequestStatus.PENDING);

        Cursor rawCursor = mContext.getContentResolver().query(mAnalysisRequestUri, AppAnalysisRequestColumns.ALL_COLUMNS, selection.sel(), selection.args(), null);
        HashMap<String, String> requests = null;

        if (rawCursor != null) {
            rawCursor.moveToFirst();
            if (rawCursor.getCount() > 0) {
                requests = new HashMap<String, String>();
                while (!rawCursor.isAfterLast()) {
                    AppAnalysisRequestCursor cursor = new AppAnalysisRequestCursor(rawCursor);

                    // If several rows share a package name, the last one read wins.
                    requests.put(cursor.getPackageName(), cursor.getAppId());
                    rawCursor.moveToNext();
                }
            }
            rawCursor.close();
        }

        return requests;
    }

    /**
     * method to get all send out app requests and current status of the requests
     * @return HashMap of request where packagename as a key and status of the analysis as a value
     */
    public HashMap<String, RequestStatus> getAllRequests() {
        // Same null-for-empty rule as getAllPendingRequests, over rows of every status.
        Cursor rawCursor = mContext.getContentResolver().query(mAnalysisRequestUri, AppAnalysisRequestColumns.ALL_COLUMNS, null, null, null);
        HashMap<String, RequestStatus> requests = null;

        if (rawCursor != null) {
            rawCursor.moveToFirst();
            if (rawCursor.getCount() > 0) {
                requests = new HashMap<>();
                while (!rawCursor.isAfterLast()) {
                    AppAnalysisRequestCursor cursor = new AppAnalysisRequestCursor(rawCursor);
                    requests.put(cursor.getPackageName(), cursor.getRequestStatus());
                    rawCursor.moveToNext();
                }
            }
            rawCursor.close();
        }

        return requests;
    }

    /**
     * method to delete send out requests for analysis from the managed history
     *
     * @param packageName
     */
    public void removeRequest(String packageName) {
        AppAnalysisRequestSelection selection = new AppAnalysisRequestSelection(mAnalysisRequestUri);
        selection.packageName(packageName);

        // Once the row is gone, sendRequest will submit the package again.
        mContext.getContentResolver().delete(mAnalysisRequestUri, selection.sel(), selection.args());
    }

    /**
     *  method to delete all previously send out app analysis requests from history
     */
    public void removeAllRequests() {
        // Clears the whole history, so every package can be submitted again.
        mContext.getContentResolver().delete(mAnalysisRequestUri, null, null);
    }
}
