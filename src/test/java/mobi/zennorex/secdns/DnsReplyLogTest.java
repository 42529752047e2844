/*
 * Feeds engine log lines to ClientLinkProvider.dnsReplyLog while a DMVPNService runs under
 * Robolectric, and checks each result: a notification, a history row in the Database, a violation
 * report to the local server and a Trace log line. setUp points the server address preference at a
 * fresh local server before starting the service, and tearDown destroys both. Work posted to the
 * main looper runs only when the test idles it, so each check either idles it or waits through
 * await, which idles it on every try.
 */
package mobi.zennorex.secdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belbefen.poseidon.DMVPNService;
import com.zennorex.smartblocker.model.History;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.CompanyRoutes;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The engine's log lines, handed to ClientLinkProvider.dnsReplyLog while the VPN runs. */
@RunWith(RobolectricTestRunner.class)
public class DnsReplyLogTest {

    private LocalServer server;
    private Application app;
    private ServiceController<DMVPNService> vpn;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // This is set before any log line is fed, so violation reports go to this test's server.
        Preferences.setASServerAddress(server.url());
        // the running VPN gives the engine's bridge its context
        vpn = Robolectric.buildService(DMVPNService.class, new Intent(app, DMVPNService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        vpn.destroy();
        server.stop();
    }

    @Test
    public void blockedDomainIsNotifiedRecordedAndReportedOncePerMinute() {
        String domain = "login-bank.phish.example";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The line names the domain with a trailing dot; the notification text shows it without
        // the dot.
        ClientLinkProvider.dnsReplyLog("q=" + domain + ". blocked=true time=3.0");
        // Runs the work the call posted to the main thread, including the notification.
        shadowOf(Looper.getMainLooper()).idle();

        // Notification id 1 is where the blocked-domain alert is shown.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertEquals("Phishing URL Blocked", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(domain, notification.extras.getString(Notification.EXTRA_TEXT));
        // The report reaches the server asynchronously, so the test waits for it instead of
        // checking at once.
        await(() -> reports(domain) > 0);
        assertEquals(1, historyOf(domain));

        // the same domain again within 60 s: nothing
        nm.cancelAll();
        ClientLinkProvider.dnsReplyLog("q=" + domain + ". blocked=true time=2.0");
        shadowOf(Looper.getMainLooper()).idle();
        // After cancelAll, a size of 0 shows that no notification was posted for the repeated
        // domain.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, historyOf(domain));
        assertEquals(1, reports(domain));
    }

    @Test
    public void resolveTimeReachesTheApplicationsTrace() {
        // a name without a dot is dropped: no alert, no trace
        ClientLinkProvider.dnsReplyLog("q=intranet blocked=true time=1.0");
        // Only this line should produce a trace, because the first one has no dot in its name.
        ClientLinkProvider.dnsReplyLog("q=www.example.test. blocked=false time=12.5");
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1));

        boolean traced = false;
        // ShadowLog keeps android.util.Log output grouped by tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Trace")) {
            assertFalse(item.msg.contains("intranet"));
            // the time arrives as a double; 12.5 ms, scaled, never 0
            traced |= item.msg.startsWith("dns_trace") && item.msg.contains("domain=www.example.test")
                    && item.msg.matches(".*resolvingTime=125\\d*\\b.*");
        }
        // At least one Trace line must match both the domain and a resolving time that begins with
        // 125.
        assertTrue(traced);
    }

    /**
     * VIOLATIONS is filled from server threads, so it is read under its own lock; the count is of
     * the reports whose JSON names this target.
     */
    private static long reports(String target) {
        synchronized (CompanyRoutes.VIOLATIONS) {
            return CompanyRoutes.VIOLATIONS.stream().filter(v -> v.contains("\"target\":\"" + target + "\"")).count();
        }
    }

    /**
     * Database answers through a listener, so the result goes into a list and a one-element flag
     * array that the anonymous class can set, and await then waits for that flag.
     */
    private static int historyOf(String target) {
        List<History> found = new ArrayList<>();
        boolean[] done = {false};
        Database.getInstance().getHistory(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object result) {
                for (History history : (List<History>) result) {
                    if (history.getTarget().equals(target)) found.add(history);
                }
                done[0] = true;
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
            }
        });
        await(() -> done[0]);
        return found.size();
    }

    /**
     * Tries up to 250 times, 20 ms apart, which is about five seconds, and idles the main looper
     * after each sleep; it fails with "timed out" if the condition is still false, and an
     * interrupt becomes an AssertionError.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
