/*
 * Sends a heartbeat JSON through HeartBeatReport to the local server and reads what the server
 * stored in the shared HEARTBEATS list. A valid beat with prepared headers is saved as the device
 * id followed by the body; a body that isn't JSON, sent without headers, returns false and adds
 * nothing.
 */
package com.zennorex.workspace.lib.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennorex.workspace.lib.WorkspaceApplication;
import com.zennorex.workspace.lib.utils.HttpLoggingInterceptor;
import com.zennorex.workspace.lib.utils.BetterHeader;

import localserver.LocalServer;
import localserver.WorkspaceRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

/** A heartbeat reaches the server with its headers; one the server can't read is not saved. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatReportTest {

    @Test
    public void heartbeatReachesTheServer() throws Exception {
        WorkspaceApplication.init("com.zennorex.smartblocker", null, null, null, null, LoggerFactory.getLogger("workspace"),
                HttpLoggingInterceptor.Level.BODY, null);
        LocalServer server = LocalServer.start(0);
        try {
            HeartBeatReport report = new HeartBeatReport(server.url());
            String beat = "{\"type\":\"" + HeartBeatReport.Type.ACTIVE_SHIELD + "\",\"threats\":0}";
            // HEARTBEATS is static and lasts across tests, so clearing it makes index 0 this
            // test's beat.
            WorkspaceRoutes.HEARTBEATS.clear();
            assertTrue(report.reportHealthOnPremise(beat, BetterHeader.PrepareHeader("sig", "udid-7", "1700000000", "c1")));
            assertEquals("udid-7 " + beat, WorkspaceRoutes.HEARTBEATS.get(0));
            assertFalse(report.reportHealthOnPremise("not json", null));
            // There is still only one entry, so the rejected beat was not stored.
            assertEquals(1, WorkspaceRoutes.HEARTBEATS.size());
        } finally {
            server.stop();
        }
    }
}
