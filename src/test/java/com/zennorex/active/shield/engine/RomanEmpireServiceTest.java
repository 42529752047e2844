/*
 * Runs the scanning engine the way the app does, under Robolectric and against a local server.
 * Each test configures the BetterMTD singleton through its setters and calls init, which starts
 * RomanEmpireService in the foreground. It then waits on the recording listener until the app,
 * network and device scans report. setUp resets the singleton and points the insight and benchmark
 * addresses at the server before any test calls start(). tearDown releases the engine, destroys
 * the service, stops the server and empties the Realm caches, so no state carries into the next
 * test. A few tests skip the service and drive AppServerCheck, AppServiceHandler or
 * NetworkServiceHandler on the main looper themselves.
 */
package com.zennorex.active.shield.engine;

import static com.zennorex.active.shield.engine.EngineTestSupport.await;
import static com.zennorex.active.shield.engine.EngineTestSupport.install;
import static com.zennorex.active.shield.engine.EngineTestSupport.packages;
import static com.zennorex.active.shield.engine.EngineTestSupport.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.zennorex.active.shield.engine.app.AppServerCheck;
import com.zennorex.active.shield.engine.app.AppStatus;
import com.zennorex.active.shield.engine.db.model.AppThreatCache;
import com.zennorex.active.shield.engine.db.model.DeviceThreatCache;
import com.zennorex.active.shield.engine.db.model.NetworkThreatCache;
import com.zennorex.active.shield.engine.handlers.AppServiceHandler;
import com.zennorex.active.shield.engine.handlers.NetworkServiceHandler;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.network.WiFiRule;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.NetworkThreat;
import com.zennorex.active.shield.engine.upload.APKUploader;

import io.realm.Realm;

import localserver.EngineRoutes;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The engine as the app runs it: setters, init, the service's timed scans, the listener, release. */
@RunWith(RobolectricTestRunner.class)
public class RomanEmpireServiceTest {

    private LocalServer server;
    private Application app;
    private BetterMTD mtd;
    /**
     * Stays null until start() builds it, so tearDown destroys a service only in tests that
     * started one.
     */
    private ServiceController<RomanEmpireService> service;
    /**
     * Registered with the engine in setUp; the await conditions treat its null fields as scans
     * that have not reported yet.
     */
    private final EngineTestSupport.Recorder listener = new EngineTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // as in a new process: an engine an earlier test left running holds that test's context
        ReflectionHelpers.setStaticField(BetterMTD.class, "mBetterMTD", null);
        mtd = BetterMTD.getInstance(app);
        // url() ends in a slash, as the benchmark address built next shows; the insight address is
        // given with that last character cut off.
        mtd.setAppInsightURL(server.url().substring(0, server.url().length() - 1));
        mtd.setBenchmarkURL(EngineRoutes.benchmarkSecureURL(), server.url() + "benchmark/", EngineRoutes.benchmarkPins());
        // Registered before init, so the first reports of every scan reach the recorder.
        mtd.registerListener(listener);
        EngineTestSupport.useGatewayOfTheArpTable(app);
    }

    @After
    public void tearDown() {
        // Runs even when a test already released the engine, which is why
        // initRunsTheForegroundServiceUntilRelease takes a fresh instance at its end.
        mtd.release();
        if (service != null) service.destroy();
        server.stop();
        // the caches outlive the test in the in-memory Realm; leave them empty for the next one
        Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
        // One transaction deletes all four tables; it is committed before the Realm instance is
        // closed.
        realm.beginTransaction();
        realm.delete(AppThreatCache.class);
        realm.delete(DeviceThreatCache.class);
        realm.delete(NetworkThreatCache.class);
        realm.delete(AppStatus.class);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Starts the engine with a real Activity and the three 1000L arguments. It then checks that
     * init asked to start RomanEmpireService. Robolectric only records the request, so the service
     * is built here from that very intent, running onCreate and then onStartCommand with flags 0
     * and start id 1.
     */
    private void start() {
        mtd.init(Robolectric.buildActivity(Activity.class).get(), null, 1000L, 1000L, 1000L, "Engine", "Scanning");
        // Pops the recorded intent from the shadow's queue; a second call would give the next
        // recorded one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RomanEmpireService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(RomanEmpireService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void initRunsTheForegroundServiceUntilRelease() throws Exception {
        // init must put the service in the foreground, and every scan must report to the listener.
        // The device threats the engine caches must cover every type the listener got.
        start();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        await(() -> listener.apps != null && listener.network != null && listener.device != null);
        assertTrue(listener.parameters > 0);
        assertTrue(types(mtd.getDeviceThreats()).containsAll(types(listener.device)));
        // The network cache is awaited on its own, apart from the listener's report. Its
        // certificate fields must name the local server, which shows that the benchmark reached it
        // over HTTPS.
        await(() -> !mtd.getNetworkThreats().isEmpty());
        NetworkThreat cached = mtd.getNetworkThreats().get(0);
        assertEquals("CN=localserver.test", cached.getHttpsCertSubject()[0]);
        assertEquals("CN=localserver.test", cached.getHttpsCertIssuer()[0]);

        // release asks the service to stop through a new start request; delivering that intent as
        // start id 2 must end with the service stopping itself.
        mtd.release();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(RomanEmpireService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A fresh instance, so tearDown's release has an engine that was not released already.
        mtd = BetterMTD.getInstance(app);
    }

    @Test
    public void startWithoutANotificationActivityStillGoesForeground() {
        // With a null Activity, init must still start the service, and onStartCommand must still
        // call startForeground with a notification.
        mtd.init((Activity) null, null, 1000L, 1000L, 1000L, "Engine", "Scanning");
        service = Robolectric.buildService(RomanEmpireService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void appScanFindsDefinedAndBlacklistedPackages() throws Exception {
        install(app, "com.example.torchlight", null, 0);   // in the asset fuz1.bin
        install(app, "com.example.wallpaperhd", null, 0);  // in the server's definitions
        install(app, "com.example.blocked", "com.android.vending", 0);
        install(app, "com.example.notesplus", null, 0);    // Play row whose certificate differs
        // The blacklist is set before start, so the first app scan already reports this package as
        // APP_BLACK_LIST.
        mtd.setBlacklistedApps(new String[]{"com.example.blocked"});
        start();
        // The wait targets the package found through the server's definitions; the others are then
        // checked in the same report.
        await(() -> listener.apps != null && packages(listener.apps).contains("com.example.wallpaperhd"));
        List<String> found = packages(listener.apps);
        assertTrue(found.toString(), found.containsAll(List.of("com.example.torchlight", "com.example.blocked", "com.example.notesplus")));
        // Each reported package is matched to its expected type: the blacklisted one gives
        // APP_BLACK_LIST, notesplus gives APP_REPACKAGED and every other package gives MALWARE.
        for (AppThreat threat : listener.apps) {
            String expected = threat.getApp().getPackageName().equals("com.example.blocked") ? "APP_BLACK_LIST"
                    : threat.getApp().getPackageName().equals("com.example.notesplus") ? "APP_REPACKAGED" : "MALWARE";
            assertEquals(threat.getApp().getPackageName(), expected, threat.getThreatType().name());
        }
        // The engine's cache must hold as many distinct packages as the listener reported.
        assertEquals(found.size(), packages(mtd.getAppThreats()).size());
    }

    @Test
    public void serverCheckReadsTheInsightVerdicts() throws Exception {
        install(app, "com.example.dialerpro", null, 0);
        install(app, "com.example.bankwallet", null, 0);
        install(app, "com.example.calculator", null, 0);
        // exactly the 0.3 ratio: not above it, so not reported
        EngineRoutes.putVerdict("com.example.calculator", "virustotal", "{\"positives\":18,\"total\":60}");
        start();
        // The two packages are awaited one after the other, so the test passes whether they arrive
        // in one report or in two.
        await(() -> listener.apps != null && packages(listener.apps).contains("com.example.bankwallet"));
        await(() -> packages(listener.apps).contains("com.example.dialerpro"));
        for (AppThreat threat : listener.apps) {
            if (threat.getApp().getPackageName().equals("com.example.dialerpro")) {
                assertEquals("MALWARE", threat.getThreatType().name());
                // 31 of 60 positives is about 0.52, above the 0.3 ratio, so the package is
                // reported as MALWARE with the count it was given.
                assertEquals(31, threat.getVtPositives());
            } else if (threat.getApp().getPackageName().equals("com.example.bankwallet")) {
                assertEquals("APP_REPACKAGED", threat.getThreatType().name());
            }
        }
        // Checked only after both waits, so the calculator had the same chance to be reported as
        // the others.
        assertTrue(!packages(listener.apps).contains("com.example.calculator"));
    }

    @Test
    public void serverCheckUsesTheRatioSetLast() throws Exception {
        install(app, "com.example.dialerpro", null, 0);   // 31 of 60 in the verdict table
        // Built with a ratio of 0.3, which 31 of 60 (about 0.52) passes.
        AppServerCheck check = new AppServerCheck(app, mtd.getAppInsightURL(), 0.3f, null, app.getPackageName());
        // Raising the ratio to 0.6 puts 0.52 below it, so an empty threat list proves that the
        // value set last is the one used.
        check.setVTRatio(0.6f);
        ArrayList<App> apps = new ArrayList<>(List.of(DeviceApps.GetInfo(app.getPackageManager(), "com.example.dialerpro")));
        Pair<Boolean, List<AppThreat>> result = check.serverCheck(apps, new HashMap<String, String>(), true);
        // The check must succeed (first is true) while it reports nothing.
        assertTrue(result.first);
        assertTrue(types(result.second).toString(), result.second.isEmpty());
    }

    @Test
    public void sideLoadedApkIsUploadedThenAnalysed() throws Exception {
        install(app, "com.example.photovault", null, 0);
        // The tenant, user and device given here make up the folder path of the uploaded file
        // checked below.
        mtd.setUploadSideLoadedApps(new APKUploader.Builder().withUser("u1").withDevice("d1").withTenant("t1")
                .bucket("apks").s3Credentials("acct", "pool", "unauth-role", "auth-role", null).build());
        start();
        // the deep-thinker verdict is asked for only once the APK is uploaded
        await(() -> listener.apps != null && packages(listener.apps).contains("com.example.photovault"));
        String sha256 = DeviceApps.getAPKSHA256(app.getPackageManager(), "com.example.photovault");
        // The upload lands under the files directory at
        // s3/apks/<tenant>/<user>/<device>/<sha256>.apk, named by the APK's SHA-256.
        assertTrue(new File(app.getFilesDir(), "s3/apks/t1/u1/d1/" + sha256 + ".apk").isFile());
        for (AppThreat threat : listener.apps) {
            if (threat.getApp().getPackageName().equals("com.example.photovault")) {
                // The description must come from the verdict that follows the upload.
                assertEquals("Steals photos", threat.getDescription());
            }
        }
    }

    @Test
    public void uploaderGivenDirectlyServesTheScan() throws Exception {
        install(app, "com.example.photovault", null, 0);
        List<List<AppThreat>> reports = new ArrayList<>();
        // Collects every report the handler gives; the list only has to be non-empty, whatever the
        // threats in it.
        AppServiceHandler handler = new AppServiceHandler(app, Looper.getMainLooper(), new AppServiceHandler.AppThreatListener() {
            @Override
            public void problematicApps(List<AppThreat> appThreats) {
                reports.add(appThreats);
            }

            @Override
            public void installationStatusChanged(String packageName, boolean installed) {
            }
        });
        handler.setAppInsightURL(mtd.getAppInsightURL());
        handler.setApkUploader(new APKUploader.Builder().withUser("u1").withDevice("d1").withTenant("t1")
                .bucket("apks").s3Credentials("acct", "pool", "unauth-role", "auth-role", null).build());
        // Queues a scan on the main looper; idle() then runs it on this thread before the
        // assertion.
        handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!reports.isEmpty());
    }

    @Test
    public void openWiFiConnectedAtStartIsReportedOpen() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CafeFree");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // "[ESS]" lists no security scheme, so this network counts as open.
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("CafeFree", "00:11:22:33:44:55", "[ESS]", -50, 2412)));
        // Granted because Android returns scan results only to apps with location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] reported = new String[1];
        // No looper is run after construction, so the handler must call wifiChange while it is
        // being constructed.
        new NetworkServiceHandler(app, Looper.getMainLooper(), new NetworkServiceHandler.NetworkThreatListener() {
            @Override
            public void networkIssues(List<NetworkThreat> threats) {
            }

            @Override
            public void wifiChange(String wifiName, String wifiBSSID, boolean isOpen) {
                reported[0] = wifiName + (isOpen ? " open" : " closed");
            }
        });
        assertEquals("CafeFree open", reported[0]);
    }

    @Test
    public void wifiRulesJudgeTheConnectedNetwork() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CafeFree");
        shadowOf(info).setBSSID("00:13:37:a1:b2:c3");   // a Pineapple's address prefix
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // With DISALLOW, the blacklisted SSID is expected to give WIFI_CONNECTION.
        mtd.setBlacklistedSSID(new String[]{"CafeFree"});
        mtd.setBlacklistedRule(WiFiRule.BlacklistRule.DISALLOW);
        ArrayList<Pair<String, String>> corporate = new ArrayList<>();
        // The corporate list names the connected SSID with an empty second value; the test expects
        // FAKE_CORPORATE_WIFI for it.
        corporate.add(new Pair<>("CafeFree", ""));
        mtd.setFakeCorporateWiFi(corporate);
        start();
        // All three types must come for the one connected network, whatever order they are listed
        // in.
        await(() -> listener.network != null
                && types(listener.network).containsAll(List.of("WIFI_CONNECTION", "FAKE_CORPORATE_WIFI", "PINEAPPLE_WIFI")));
        // The first network threat carries the connected SSID.
        assertEquals("CafeFree", listener.network.get(0).getSSID());
    }

    @Test
    public void portScanFromLoopbackIsReported() throws Exception {
        // Port-scan detection is switched on before start, so the service opens its listeners when
        // it starts.
        mtd.detectPortScanningThreat(true);
        start();
        // Connects to each port in turn; each await retries until that port accepts, since the
        // listeners open only after the service has started.
        for (int port : new int[]{2100, 3100, 4300}) {
            await(() -> {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (java.io.IOException notYetListening) {
                    return false;
                }
            });
        }
        await(() -> listener.network != null && types(listener.network).contains("PORT_SCANNING"));
        for (NetworkThreat threat : mtd.getNetworkThreats()) {
            if (threat.getThreatType().name().equals("PORT_SCANNING")) {
                // The recorded source must be the loopback address that the connections above came
                // from.
                assertEquals("127.0.0.1", threat.getAttackerAddress());
                return;
            }
        }
        // Reached only when no PORT_SCANNING threat is in the engine's cache.
        throw new AssertionError("no port scan in the cache");
    }
}
