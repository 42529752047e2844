/*
 * Runs the engine's on-demand app, device and network checks against made-up packages, system
 * settings and a local HTTP server, and tests the parsing and matching rules those checks use.
 * Each test gets a fresh engine singleton bound to the current context, a recording listener, and
 * a Wi-Fi gateway taken from the host's ARP table; tearDown releases the engine. Tests that change
 * global state, such as the benchmark pages or the default time zone, restore it in finally blocks
 * so later tests start from the defaults.
 */
package com.zennorex.active.shield.engine;

import static com.zennorex.active.shield.engine.EngineTestSupport.install;
import static com.zennorex.active.shield.engine.EngineTestSupport.packages;
import static com.zennorex.active.shield.engine.EngineTestSupport.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import com.zennorex.active.shield.engine.app.AppPermissionCheck;
import com.zennorex.active.shield.engine.app.DeclaredCache;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.network.ArpEntry;
import com.zennorex.active.shield.engine.network.PortScanningDetection;
import com.zennorex.active.shield.engine.network.WiFiRule;
import com.zennorex.active.shield.engine.network.WireAnalysis;
import com.zennorex.active.shield.engine.threat.DeviceThreat;
import com.zennorex.active.shield.engine.threat.Threat;

import localserver.EngineRoutes;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The on-demand checks (do*Check, healthCheck) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineChecksTest {

    private Application app;
    private BetterMTD mtd;
    /**
     * Keeps the last lists the engine delivered, read by the health check test.
     */
    private final EngineTestSupport.Recorder listener = new EngineTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as in a new process: an engine an earlier test left running holds that test's context
        ReflectionHelpers.setStaticField(BetterMTD.class, "mBetterMTD", null);
        mtd = BetterMTD.getInstance(app);
        mtd.registerListener(listener);
        // Sets the Wi-Fi DHCP gateway before any check runs, taking it from the host's own ARP
        // table.
        EngineTestSupport.useGatewayOfTheArpTable(app);
    }

    @After
    public void tearDown() {
        // Stops this engine; the next test's setUp clears the singleton in any case.
        mtd.release();
    }

    @Test
    public void appScanFindsMalwareRowsAndBlacklistButNotWhitelisted() throws Exception {
        install(app, "com.wipe.mal", null, 0);
        install(app, "com.skype.raider", null, 0);                       // Play row, other certificate
        install(app, "com.bugsec.callsmonitor", "com.android.vending", 0); // Play installs skip the rows
        install(app, "com.example.blocked", null, 0);
        install(app, "com.example.allowed", null, 0);
        // The absent package is blacklisted but not installed, so it yields nothing.
        mtd.setBlacklistedApps(new String[]{"com.example.blocked", "com.example.allowed", "com.example.absent"});
        // Surrounding spaces are ignored in the match, so the allowed package is still excused
        // despite being blacklisted.
        mtd.setWhitelistedApps(new String[]{" com.example.allowed "});
        List<Threat> threats = mtd.doAppThreatCheck();
        List<String> found = packages(threats);
        assertTrue(found.toString(), found.containsAll(List.of("com.wipe.mal", "com.skype.raider", "com.example.blocked")));
        assertFalse(found.contains("com.bugsec.callsmonitor"));
        assertFalse(found.contains("com.example.allowed"));
        // The size check rules out duplicates or extra reports beyond the three expected packages.
        assertEquals(3, found.size());
        // Threats line up with found by index, so the type read here belongs to the second package
        // installed.
        assertEquals("APP_REPACKAGED", threats.get(found.indexOf("com.skype.raider")).getThreatType().name());
    }

    @Test
    public void deviceScanReportsTheDeviceSettings() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Installing this package is enough for ROOT, and its name must appear in that threat's
        // reason.
        install(app, "com.topjohnwu.magisk", null, 0);
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        List<Threat> threats = mtd.doDeviceThreatCheck();
        List<String> found = types(threats);
        assertTrue(found.toString(), found.containsAll(List.of("ROOT", "USB_DEBUGGING_ENABLED", "DEV_MODE_ENABLED",
                "SCREEN_PASS_CODE_NOT_PRESENT", "UNKNOWN_SOURCE_INSTALLATION", "APP_FROM_UNKNOWN_SOURCE")));
        assertTrue(((DeviceThreat) threats.get(found.indexOf("ROOT"))).getReason().contains("com.topjohnwu.magisk"));
        // With the default minimum API level and no certificate hashes set, neither of these types
        // is expected.
        assertFalse(found.contains("OUT_OF_DATE_OS"));
        assertFalse(found.contains("APP_TAMPERED"));

        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        // A secure keyguard clears the missing passcode report, and turning off ADB and developer
        // settings clears those two.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        // 99 is above the SDK level the test runs on, so the OS counts as out of date.
        mtd.setMinAPILevel(99);
        found = types(mtd.doDeviceThreatCheck());
        assertTrue(found.contains("OUT_OF_DATE_OS"));
        assertFalse(found.toString(), found.contains("USB_DEBUGGING_ENABLED") || found.contains("DEV_MODE_ENABLED")
                || found.contains("SCREEN_PASS_CODE_NOT_PRESENT"));
    }

    @Test
    public void deviceAdminsAreListedButTheWhitelisted() throws Exception {
        install(app, "com.example.mdm", "com.android.vending", 0);
        install(app, "com.example.locker", "com.android.vending", 0);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName("com.example.mdm", "com.example.mdm.Admin"));
        shadowOf(dpm).setActiveAdmin(new ComponentName("com.example.locker", "com.example.locker.Admin"));
        // Two active admins, one excused by its package, must leave exactly one affected package
        // in the admin list.
        mtd.setWhitelistedAdminPackages(new String[]{"com.example.mdm"});
        List<Threat> threats = mtd.doDeviceThreatCheck();
        DeviceThreat admins = (DeviceThreat) threats.get(types(threats).indexOf("DEVICE_ADMIN_LIST"));
        assertEquals(1, admins.getAffectedPackages().size());
        assertEquals("com.example.locker", admins.getAffectedPackages().get(0).getPackageName());
    }

    @Test
    public void tamperedAppIsToldByItsSigningCertificate() throws Exception {
        byte[] cert = "genuine certificate".getBytes();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        // Base64.DEFAULT ends its output with a newline, hence the trim; this is the SHA digest of
        // the app's only signature.
        String genuine = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(cert), Base64.DEFAULT).trim();
        // A match with any one configured hash is enough; the first entry does not match.
        mtd.setSigningCertificateHash(new String[]{"b3RoZXI=", genuine});
        assertFalse(types(mtd.doDeviceThreatCheck()).contains("APP_TAMPERED"));
        // With only the non-matching hash left, the app must count as tampered.
        mtd.setSigningCertificateHash(new String[]{"b3RoZXI="});
        assertTrue(types(mtd.doDeviceThreatCheck()).contains("APP_TAMPERED"));
    }

    @Test
    public void healthCheckGivesTheListenerWhatItReturns() {
        List<Threat> returned = mtd.healthCheck(false, true, false);
        // The listener's result arrives through the main looper, so it is idled before the device
        // list is read; the lists are compared as sets, so order does not count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(types(returned)), new HashSet<>(types(listener.device)));
    }

    @Test
    public void networkScanTellsAChangedBenchmarkPage() throws Exception {
        // Port 0 lets the server take any free port.
        LocalServer server = LocalServer.start(0);
        try {
            mtd.setBenchmarkURL(EngineRoutes.benchmarkSecureURL(), server.url() + "benchmark/", EngineRoutes.benchmarkPins());
            // Unchanged pages must give none of the three network reports.
            List<String> found = types(mtd.doNetworkThreatCheck());
            assertFalse(found.toString(), found.contains("NETWORK_SSL_STRIPPING") || found.contains("NETWORK_MITM")
                    || found.contains("ARP_SPOOFING"));

            // The insecure page now carries http: links where https: was expected, which must be
            // reported as SSL stripping.
            EngineRoutes.setBenchmarkPages(null, EngineRoutes.EXPECTED_INSECURE_PAGE.replace("https:", "http:"));
            assertTrue(types(mtd.doNetworkThreatCheck()).contains("NETWORK_SSL_STRIPPING"));
        } finally {
            EngineRoutes.setBenchmarkPages(null, null);
            server.stop();
        }
    }

    @Test
    public void sideLoadedAppsAreJudgedByTheirRequestedPermissions() throws Exception {
        // Thirty made-up permissions, none of them a platform permission, so these can mark excess
        // only by how many there are.
        String[] thirty = new String[30];
        for (int i = 0; i < thirty.length; i++) thirty[i] = "com.example.permission.P" + i;
        install(app, "com.example.greedy", null, 0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.greedy").requestedPermissions = thirty;
        install(app, "com.example.spy", null, 0);
        // A handful covering SMS, camera, microphone, precise location and contacts, which
        // together must mark the app as leaky.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.spy").requestedPermissions = new String[]{
                "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS",
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_CONTACTS"};
        // Both checks are private, so they are called through reflection.
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(new AppPermissionCheck(app, "com.example.greedy"), "isExcessivePermission"));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(new AppPermissionCheck(app, "com.example.spy"), "isLeakyApp"));
    }

    @Test
    public void malwareDefinitionsKeepTheirDateInAnyZoneOrWithoutOne() throws Exception {
        LocalServer server = LocalServer.start(0);
        // This route's reply has a download URL but no date field.
        server.handle("/undated/", exchange -> LocalServer.sendJson(exchange, 200,
                "{\"download_url\":\"" + server.url() + "malwaredefinition/fuz1.bin\"}"));
        SharedPreferences pref = app.getSharedPreferences("fuz1.bin", Context.MODE_PRIVATE);
        TimeZone zone = TimeZone.getDefault();
        try {
            DeclaredCache.UpdateCache(app, server.url() + "undated/");
            // Even with no date in the reply, the fetch time is stored and is greater than zero.
            assertTrue(pref.getLong("last_fetched", -1) > 0);

            // Cleared so the next assert sees only what the second fetch stored.
            pref.edit().clear().commit();
            // A default zone away from UTC would shift the stored time if the date were converted
            // through it; the assert expects the time as the server gives it.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            DeclaredCache.UpdateCache(app, server.url() + "malwaredefinition/latest/");
            String stored = pref.getString("last_updated", "");
            assertTrue(stored, stored.startsWith("2026-01-01T00:00:00"));
        } finally {
            // The default zone is global to the JVM, so it is put back for the tests that follow.
            TimeZone.setDefault(zone);
            server.stop();
        }
    }

    @Test
    public void appsThatAreEqualHashAlike() {
        // Two App objects for one package must be equal with equal hashes for the set to keep only
        // one.
        assertEquals(1, new HashSet<>(List.of(new App("com.example.notes"), new App("com.example.notes"))).size());
    }

    @Test
    public void wireAnalysisThatFailsAfterAGoodOneIsAnError() throws Exception {
        LocalServer server = LocalServer.start(0);
        // Points at the local server's secure benchmark route with its pins and the expected
        // response hash.
        WireAnalysis analysis = new WireAnalysis(app, server.secureUrl() + "benchmark/", EngineRoutes.benchmarkPins(),
                WireAnalysis.ORIGINAL_RESPONSE_SHA1);
        analysis.peek();
        assertFalse(analysis.isErrorWhileAnalysis());
        server.stop();
        // With the server stopped, this second peek must set the error flag, not leave the earlier
        // success standing.
        analysis.peek();
        assertTrue(analysis.isErrorWhileAnalysis());
    }

    @Test
    public void arpEntryWithEmptyFieldsReadsBack() {
        // Only the IP and MAC are set; the unset interface must come back as an empty string after
        // the text round trip.
        ArpEntry entry = new ArpEntry();
        entry.setIp("192.168.1.1");
        entry.setMacAddress("aa:bb:cc:dd:ee:ff");
        ArrayList<ArpEntry> read = ArpEntry.FromStringMultipleEntries(ArpEntry.ToString(new ArrayList<>(List.of(entry))));
        assertEquals(1, read.size());
        assertEquals("aa:bb:cc:dd:ee:ff", read.get(0).getMacAddress());
        assertEquals("", read.get(0).getNetworkInterface());
    }

    @Test
    public void fakeCorporateWiFiMatchesBssidsAsStored() {
        // The raw data holds the BSSID in upper case; the rule's lower-case BSSID still matches
        // it, and a BSSID differing in its last byte does not.
        ArrayList<Pair<String, String>> fake = WiFiRule.GetFakeCorporateWiFiDataFromRawData("Corp,AA:BB:CC:00:11:22");
        WiFiRule rule = new WiFiRule("Corp", "aa:bb:cc:00:11:22");
        rule.setFakeCorporateWiFiData(fake);
        assertTrue(rule.isCorporateWiFiFake());
        WiFiRule other = new WiFiRule("Corp", "aa:bb:cc:00:11:33");
        other.setFakeCorporateWiFiData(fake);
        assertFalse(other.isCorporateWiFiFake());
    }

    @Test
    public void portScanReportsEachRoundOfTheRequiredHitsAndStopFreesThePorts() throws Exception {
        int[] ports = new int[3];
        for (int i = 0; i < ports.length; i++) {
            // Binding to port 0 and closing again yields ports that were free at that moment.
            try (ServerSocket probe = new ServerSocket(0)) {
                ports[i] = probe.getLocalPort();
            }
        }
        BlockingQueue<long[]> reports = new LinkedBlockingQueue<>();
        // two hits required on three watched ports
        PortScanningDetection detection = new PortScanningDetection(ports, 2,
                (address, mac, originPort, hitPorts, timestamps) -> reports.add(timestamps));
        detection.start();
        for (int i = 0; i < 2; i++) {
            // A connection counts as a hit; the listeners may not be bound yet after start, so
            // each of the first two ports is tried until a connection succeeds, up to 100 times.
            for (int tries = 0; tries < 100 && !PortScanningDetection.isPortOpen("127.0.0.1", ports[i], 1000); tries++) {
                Thread.sleep(50);
            }
        }
        assertNotNull(reports.poll(10, TimeUnit.SECONDS));
        // a later round, a minute on, is judged on its own hits
        long later = System.currentTimeMillis() + 60000;
        detection.responseAccepted(InetAddress.getLoopbackAddress(), 40001, ports[2], later);
        detection.responseAccepted(InetAddress.getLoopbackAddress(), 40002, ports[2], later + 1000);
        // The report carries only the two new timestamps, so hits from the first round are not
        // counted again.
        assertArrayEquals(new long[]{later, later + 1000}, reports.poll(1, TimeUnit.SECONDS));
        detection.stop();
        // Binding each port again throws if stop left any of them held.
        for (int port : ports) {
            new ServerSocket(port).close();
        }
    }
}
