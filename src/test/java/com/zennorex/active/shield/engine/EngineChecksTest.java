package com.zennorex.active.shield.engine;

import static com.zennorex.active.shield.engine.EngineTestSupport.install;
import static com.zennorex.active.shield.engine.EngineTestSupport.packages;
import static com.zennorex.active.shield.engine.EngineTestSupport.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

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

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;

/** The on-demand checks (do*Check, healthCheck) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineChecksTest {

    private Application app;
    private BetterMTD mtd;
    private final EngineTestSupport.Recorder listener = new EngineTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as in a new process: an engine an earlier test left running holds that test's context
        ReflectionHelpers.setStaticField(BetterMTD.class, "mBetterMTD", null);
        mtd = BetterMTD.getInstance(app);
        mtd.registerListener(listener);
        EngineTestSupport.useGatewayOfTheArpTable(app);
    }

    @After
    public void tearDown() {
        mtd.release();
    }

    @Test
    public void appScanFindsMalwareRowsAndBlacklistButNotWhitelisted() throws Exception {
        install(app, "com.wipe.mal", null, 0);
        install(app, "com.skype.raider", null, 0);                       // Play row, other certificate
        install(app, "com.bugsec.callsmonitor", "com.android.vending", 0); // Play installs skip the rows
        install(app, "com.example.blocked", null, 0);
        install(app, "com.example.allowed", null, 0);
        mtd.setBlacklistedApps(new String[]{"com.example.blocked", "com.example.allowed", "com.example.absent"});
        mtd.setWhitelistedApps(new String[]{" com.example.allowed "});
        List<Threat> threats = mtd.doAppThreatCheck();
        List<String> found = packages(threats);
        assertTrue(found.toString(), found.containsAll(List.of("com.wipe.mal", "com.skype.raider", "com.example.blocked")));
        assertFalse(found.contains("com.bugsec.callsmonitor"));
        assertFalse(found.contains("com.example.allowed"));
        assertEquals(3, found.size());
        assertEquals("APP_REPACKAGED", threats.get(found.indexOf("com.skype.raider")).getThreatType().name());
    }

    @Test
    public void deviceScanReportsTheDeviceSettings() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        install(app, "com.topjohnwu.magisk", null, 0);
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        List<Threat> threats = mtd.doDeviceThreatCheck();
        List<String> found = types(threats);
        assertTrue(found.toString(), found.containsAll(List.of("ROOT", "USB_DEBUGGING_ENABLED", "DEV_MODE_ENABLED",
                "SCREEN_PASS_CODE_NOT_PRESENT", "UNKNOWN_SOURCE_INSTALLATION", "APP_FROM_UNKNOWN_SOURCE")));
        assertTrue(((DeviceThreat) threats.get(found.indexOf("ROOT"))).getReason().contains("com.topjohnwu.magisk"));
        assertFalse(found.contains("OUT_OF_DATE_OS"));
        assertFalse(found.contains("APP_TAMPERED"));

        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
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
        String genuine = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(cert), Base64.DEFAULT).trim();
        mtd.setSigningCertificateHash(new String[]{"b3RoZXI=", genuine});
        assertFalse(types(mtd.doDeviceThreatCheck()).contains("APP_TAMPERED"));
        mtd.setSigningCertificateHash(new String[]{"b3RoZXI="});
        assertTrue(types(mtd.doDeviceThreatCheck()).contains("APP_TAMPERED"));
    }

    @Test
    public void healthCheckGivesTheListenerWhatItReturns() {
        List<Threat> returned = mtd.healthCheck(false, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(types(returned)), new HashSet<>(types(listener.device)));
    }

    @Test
    public void networkScanTellsAChangedBenchmarkPage() throws Exception {
        LocalServer server = LocalServer.start(0);
        try {
            mtd.setBenchmarkURL(EngineRoutes.benchmarkSecureURL(), server.url() + "benchmark/", EngineRoutes.benchmarkPins());
            List<String> found = types(mtd.doNetworkThreatCheck());
            assertFalse(found.toString(), found.contains("NETWORK_SSL_STRIPPING") || found.contains("NETWORK_MITM")
                    || found.contains("ARP_SPOOFING"));

            EngineRoutes.setBenchmarkPages(null, EngineRoutes.EXPECTED_INSECURE_PAGE.replace("https:", "http:"));
            assertTrue(types(mtd.doNetworkThreatCheck()).contains("NETWORK_SSL_STRIPPING"));
        } finally {
            EngineRoutes.setBenchmarkPages(null, null);
            server.stop();
        }
    }
}
