/*
 * Runs the whole app-analysis cycle in one test against a local HTTP server. Submitting apps
 * stores requests and schedules an alarm. The test then plays the alarm's intent through the
 * receiver and the checker service by hand, and reads request statuses and results back through
 * the managers. Finally, AppThreat is called directly to cover an unknown id and the signed query
 * string.
 */
package com.zennorex.workspace.lib.analysis.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.workspace.lib.WorkspaceApplication;
import com.zennorex.workspace.lib.utils.HttpLoggingInterceptor;
import com.zennorex.workspace.lib.analysis.AnalysisRequestsManager;
import com.zennorex.workspace.lib.analysis.AnalysisScheduler;
import com.zennorex.workspace.lib.analysis.AppAnalysisResult.AppThreatLevel;
import com.zennorex.workspace.lib.analysis.threat.AppThreat;
import com.zennorex.workspace.lib.database.analysis.provider.appanalysisrequest.RequestStatus;
import com.zennorex.workspace.lib.utils.BetterURLLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Analysis requests for two apps (and a malformed name) are stored through AnalysisProvider
 * and sent to the server; the scheduled check (alarm, receiver, job service, checker) reads the
 * server's verdicts into analysis results and ends the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisFlowTest {

    @Test
    public void requestsAreSentAndTheirVerdictsCheckedOnSchedule() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Initialises the library with the test application's package name, a logger and
        // BODY-level HTTP logging ahead of the managers below.
        WorkspaceApplication.init(context.getPackageName(), null, null, null, null, LoggerFactory.getLogger("workspace"),
                HttpLoggingInterceptor.Level.BODY, null);
        // Port 0 takes any free port, and the finally block stops the server even when an
        // assertion fails.
        LocalServer server = LocalServer.start(0);
        try {
            AnalysisRequestsManager requests = new AnalysisRequestsManager(context);
            // Clears requests left by earlier tests, so the statuses below come only from this
            // submission.
            requests.removeAllRequests();
            // The scheduler receives the server URL, udid and user id; the third app's name is not
            // a valid package name.
            AnalysisScheduler.getInstance(context, server.url(), "udid-1", "user-1").submitApps(new ArrayList<>(Arrays.asList(
                    new App("com.example.fakebank", "3"), new App("com.example.notes", "7"), new App("not a package", "1"))));

            assertEquals(RequestStatus.PENDING, requests.getRequestStatus("com.example.fakebank"));
            assertEquals(RequestStatus.PENDING, requests.getRequestStatus("com.example.notes"));
            // The malformed name is marked FAILED at submission, while the two real names wait as
            // PENDING.
            assertEquals(RequestStatus.FAILED, requests.getRequestStatus("not a package"));

            ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
            // The alarm's PendingIntent keeps the intent it would fire, and reading it lets the
            // receiver be called directly with the same extras.
            Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
            new AnalysisResultMonitoringReceiver().onReceive(context, alarm);
            // The only effect of the receiver that is checked is the one pending job.
            assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
            // the job service's work, with the extras the alarm carried
            AnalysisResultCheckerService service = Robolectric.setupService(AnalysisResultCheckerService.class);
            // The assertions follow at once, so they rely on onHandleWork finishing its server
            // calls before it returns.
            service.onHandleWork(alarm);

            AnalysisResultManager results = new AnalysisResultManager(context);
            assertEquals(RequestStatus.SUCCEEDED, requests.getRequestStatus("com.example.fakebank"));
            // The server's verdicts map to CRITICAL for the fake bank app and LOW for the notes
            // app.
            assertEquals(AppThreatLevel.CRITICAL, results.getAnalysisResult(requests.getPrimaryRequestKey("com.example.fakebank")).getAppThreatLevel());
            assertEquals(AppThreatLevel.LOW, results.getAnalysisResult(requests.getPrimaryRequestKey("com.example.notes")).getAppThreatLevel());
            // The finish broadcast is expected to be the first one the application sent.
            Intent finished = shadowOf(context).getBroadcastIntents().get(0);
            assertEquals("com.zennorex.workspace.lib.ANALYSIS_FINISHED", finished.getAction());
            // nothing pending any more: the schedule is taken off
            assertNull(requests.getAllPendingRequests());
            assertNull(alarms.getNextScheduledAlarm());
            // an id the server never handed out reads as a failed analysis
            assertTrue(new AppThreat("key", server.url(), "udid-1").getThreatLevel("wa1").isFailed());
            // the level is asked for with the udid and the hash that sign the request
            AtomicReference<String> query = new AtomicReference<>();
            // The handler records the query string and answers "pending" only so the call gets a
            // reply.
            server.handle("/signed/workspace/analyze_level", exchange -> {
                query.set(exchange.getRequestURI().getQuery());
                LocalServer.sendJson(exchange, 200, "{\"status\":\"pending\"}");
            });
            // Appending signed/ to the base URL routes the call to the handler above, which
            // implies that server.url() ends with a slash.
            new AppThreat("key", server.url() + "signed/", "udid-1").getThreatLevel("wa1");
            // The hash is the SHA-1 of the key, udid and action name run together: "key" +
            // "udid-1" + "analyze_level" gives "keyudid-1analyze_level".
            assertEquals("appid=wa1&udid=udid-1&hash=" + BetterURLLoader.sha1("keyudid-1analyze_level"), query.get());
        } finally {
            server.stop();
        }
    }
}
