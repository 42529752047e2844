package mobi.zennorex.secdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowLog;

/** The engine's log lines, handed to ClientLinkProvider.dnsReplyLog while the VPN runs. */
@RunWith(RobolectricTestRunner.class)
public class DnsReplyLogTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        app = RuntimeEnvironment.getApplication();
        Preferences.setASServerAddress(server.url());
        // the running VPN gives the engine's bridge its context
        Robolectric.buildService(DMVPNService.class, new Intent(app, DMVPNService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void blockedDomainIsNotifiedRecordedAndReportedOncePerMinute() {
        String domain = "login-bank.phish.example";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int violations = CompanyRoutes.VIOLATIONS.size();

        ClientLinkProvider.dnsReplyLog("q=" + domain + ". blocked=true time=3.0");
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertEquals("Phishing URL Blocked", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(domain, notification.extras.getString(Notification.EXTRA_TEXT));
        await(() -> CompanyRoutes.VIOLATIONS.size() > violations);
        assertTrue(CompanyRoutes.VIOLATIONS.get(violations).contains("\"target\":\"" + domain + "\""));
        assertEquals(1, historyOf(domain));

        // the same domain again within 60 s: nothing
        nm.cancelAll();
        ClientLinkProvider.dnsReplyLog("q=" + domain + ". blocked=true time=2.0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, historyOf(domain));
        assertEquals(violations + 1, CompanyRoutes.VIOLATIONS.size());
    }

    @Test
    public void resolveTimeReachesTheApplicationsTrace() {
        ClientLinkProvider.dnsReplyLog("q=www.example.test. blocked=false time=12.5");
        shadowOf(Looper.getMainLooper()).idle();

        boolean traced = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Trace")) {
            traced |= item.msg.startsWith("dns_trace") && item.msg.contains("domain=www.example.test")
                    && item.msg.contains("resolvingTime=12500");
        }
        assertTrue(traced);
    }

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
