/*
 * Coordinates submitting apps for analysis with the background result-monitoring schedule. It is a
 * process-wide singleton built on the application context. Submitted apps go to the request
 * manager, and if any is accepted the monitoring schedule is started once. When a request status
 * changes, the stored row is updated, and the schedule is dropped once no pending requests remain.
 */
package com.zennorex.workspace.lib.analysis;

import android.content.Context;
import android.util.Pair;

import com.zennorex.workspace.lib.analysis.result.ScheduleAnalysisResultMonitoring;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;

import java.util.ArrayList;

public class AnalysisScheduler
{
    private static AnalysisScheduler instance = null;
    private AnalysisRequestsManager mAnalysisRequestsManager;
    private ScheduleAnalysisResultMonitoring mScheduleAnalysisResultMonitoring;

    private AnalysisScheduler(Context context, String rootAddress, String udid, String userId) {
        mAnalysisRequestsManager = new AnalysisRequestsManager(context, rootAddress, udid, userId);
        mScheduleAnalysisResultMonitoring = new ScheduleAnalysisResultMonitoring(context, rootAddress, udid, userId);
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance whatever
     * values are passed.
     */
    public static AnalysisScheduler getInstance(Context context, String rootAddress, String udid, String userId) {
        if (instance == null) {
            instance = new AnalysisScheduler(context.getApplicationContext(), rootAddress, udid, userId);
        }

        return instance;
    }

    public void submitApps(ArrayList<App> apps) {
        if (apps != null) {
            schedule(apps, true);
        }
    }

    public void updateAppRequestStatus(App app, RequestStatus status) {
        mAnalysisRequestsManager.updateRequestStatus(app.getPackageName(), status);
        schedule(null, false);
    }

    /**
     * getAllPendingRequests returns null rather than an empty map when nothing is pending, and
     * that null is what triggers removal here.
     */
    public synchronized void updateScheduleStatus() {
        if (mAnalysisRequestsManager.getAllPendingRequests() == null) {
            mScheduleAnalysisResultMonitoring.removeSchedule();
        }
    }

    /**
     * Returns true when at least one app in the batch was accepted; the loop stops at the first
     * accepted pair. When isNewApp is false the apps argument is ignored.
     */
    private synchronized boolean schedule(ArrayList<App> apps, boolean isNewApp) {
        boolean requested = false;

        if (isNewApp) {
            ArrayList<Pair<App, Boolean>> results = mAnalysisRequestsManager.sendRequest(apps);
            for (Pair<App, Boolean> pair: results) {
                if (pair.second) {
                    requested = true;
                    break;
                }
            }

            if (requested) {
                if (!mScheduleAnalysisResultMonitoring.isScheduled()) {
                    mScheduleAnalysisResultMonitoring.schedule();
                }
            }
        }
        else {
            updateScheduleStatus();
        }

        return requested;
    }
}
