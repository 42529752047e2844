/*
 * Polls for the outcome of pending app analysis requests and records it. check takes a package's
 * stored request id pair and does nothing more if a result is already saved under the request's
 * primary key. Otherwise it asks AppThreat for a threat level, marks the request FAILED or
 * SUCCEEDED through AnalysisScheduler, saves a successful result through AnalysisResultManager and
 * broadcasts completion. checkAll runs check for every pending package.
 */
package com.zennorex.workspace.lib.analysis.result;

import android.content.Context;
import android.content.Intent;

import com.zennorex.workspace.lib.analysis.AnalysisRequestsManager;
import com.zennorex.workspace.lib.analysis.AnalysisScheduler;
import com.zennorex.workspace.lib.analysis.AppAnalysisResult;
import com.zennorex.workspace.lib.analysis.threat.AppThreat;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;
import com.zennorex.workspace.lib.exception.BetterLoaderException;
import com.socks.library.KLog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Contains methods to poll admin console for analysis results of pending requests
 */

public class AnalysisResultChecker {

    private static final String TAG = AnalysisResultChecker.class.getSimpleName();
    /**
     * Age in milliseconds, counted from the time stored with a request, after which a request
     * still without a usable level is failed: 20 × 60 × 1000.
     */
    private static final int EXPIRATION_INTERVAL = 1200000; // 20 minutes

    private static final String ACTION_ANALYSIS_FINISHED = "com.zennorex.workspace.lib.ANALYSIS_FINISHED";
    public static final String EXTRA_ANALYSED_PACKAGE_NAME = "analyzed_package_name";

    private Context mContext;
    private AnalysisRequestsManager mAnalysisRequestsManager;
    private AnalysisResultManager mAnalysisResultManager;
    private AnalysisScheduler mAnalysisScheduler;
    private String mRootAddress;
    private String mUuid;
    private String mUserId;

    private AppThreat mAppThreat;

    /**
     * Package-private; the service builds one per job, and the same root address, uuid and user id
     * configure the request manager, scheduler and threat client.
     */
    AnalysisResultChecker(Context context, String rootAddress, String uuid, String userId) {
        mContext = context;
        mRootAddress = rootAddress;
        mUuid = uuid;
        mUserId = userId;
        mAnalysisRequestsManager = new AnalysisRequestsManager(context, rootAddress, uuid, userId);
        mAnalysisScheduler = AnalysisScheduler.getInstance(context, mRootAddress, mUuid, mUserId);
        mAnalysisResultManager = new AnalysisResultManager(context);

        // **** Change your API key here ****
        mAppThreat = new AppThreat("YOUR_API_KEY", mRootAddress, mUuid);
    }

    /**
     * Returns true only when this call finishes the request: either it fails because its stored id
     * equals the package name, or it succeeds. Every other path returns false, including a failed
     * lookup, expiry and a caught exception.
     */
    public boolean check(String packageName) {
        try {
            //Get Analysis Console request id
            String[] requestPair = mAnalysisRequestsManager.getRequestId(packageName);

            //If analysis request was sent to Console
            if (requestPair != null) {
                // The result table is keyed by this local primary key, not by the console id in
                // requestPair[0].
                long primaryKey = mAnalysisRequestsManager.getPrimaryRequestKey(packageName);

                //Check if the analysis result for the given request ID is still saved in the database
                AppAnalysisResult analysisResult = mAnalysisResultManager.getAnalysisResult(primaryKey);

                //If no threat level is saved, check with Console
                if (null == analysisResult) {
                    //If the request ID equals to package name, the request is treated as failed
                    if (requestPair[0].equalsIgnoreCase(packageName)) {
                        App app = new App(packageName, "12");
                        mAnalysisScheduler.updateAppRequestStatus(app, RequestStatus.FAILED);
                        return true;
                    } else {
                        // else get the threat level
                        analysisResult = mAppThreat.getThreatLevel(requestPair[0]);

                        // A failed lookup marks the request FAILED but skips the broadcast and
                        // falls through to return false.
                        if (analysisResult.isFailed()) {
                            // If failed fail in App Request status
                            App app = new App(packageName, "12");
                            mAnalysisScheduler.updateAppRequestStatus(app, RequestStatus.FAILED);
                        } else {
                            AppAnalysisResult.AppThreatLevel appThreatLevel = analysisResult.getAppThreatLevel();
                            // Any other level counts as still pending and goes to the expiry
                            // check, which needs a stored time in requestPair[1].
                            if (appThreatLevel == AppAnalysisResult.AppThreatLevel.LOW ||
                                    appThreatLevel == AppAnalysisResult.AppThreatLevel.MEDIUM ||
                                    appThreatLevel == AppAnalysisResult.AppThreatLevel.HIGH ||
                                    appThreatLevel == AppAnalysisResult.AppThreatLevel.CRITICAL) {

                                // A key of -1 means there is no local request row, so nothing is
                                // saved, yet the request is still marked succeeded and broadcast.
                                if (primaryKey != -1L) {
                                    mAnalysisResultManager.saveAnalysisResult(primaryKey, analysisResult);
                                }
                                // Success for App Request
                                App app = new App(packageName, "12");
                                mAnalysisScheduler.updateAppRequestStatus(app, RequestStatus.SUCCEEDED);
                                sendAnalysisHasFinishedBroadcast(packageName);
                                return true;
                            } else if (requestPair[1] != null) {
                                // App Request Expiration
                                long duration = System.currentTimeMillis() - Long.parseLong(requestPair[1]);

                                if (duration >= EXPIRATION_INTERVAL) {
                                    // App Request status expired
                                    // failing in analysis.
                                    App apkInfo = new App(packageName);
                                    mAnalysisScheduler.updateAppRequestStatus(apkInfo, RequestStatus.FAILED);

                                    KLog.e(TAG, "unable to get analysis result" + " ---> Failing it");
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException | IOException | BetterLoaderException e) {
            KLog.e(TAG, "", e);
        }

        return false;
    }

    /**
     * Return values of check are ignored. An empty map runs no checks, and the schedule status is
     * updated only when the lookup returns null.
     */
    public void checkAll() {
        HashMap<String, String> requests = mAnalysisRequestsManager.getAllPendingRequests();
        if (null != requests) {
            for (String packageName : requests.keySet()) {
                check(packageName);
            }
        } else {
            mAnalysisScheduler.updateScheduleStatus();
        }
    }

    /**
     * setPackage restricts delivery to receivers in this app's own package.
     */
    public void sendAnalysisHasFinishedBroadcast(String packageName) {
        Intent intent = new Intent(ACTION_ANALYSIS_FINISHED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_ANALYSED_PACKAGE_NAME, packageName);
        mContext.sendBroadcast(intent);
    }
}
