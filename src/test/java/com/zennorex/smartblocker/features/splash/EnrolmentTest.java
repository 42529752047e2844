/*
 * Drives app start and enrolment end to end against a local HTTPS server that is shared by the
 * whole class. Each test points the registration key at the server and clears managed
 * restrictions, then launches SplashActivity and follows the activities it starts. The paths
 * covered are the email code, managed configuration, the AirWatch agent, Intune accounts and a
 * retried workspace registration. waitUntil advances the main looper's clock while background
 * network threads run in real time. assertEnrolled then checks the state stored in Preferences,
 * together with what the server's route classes recorded.
 */
package com.zennorex.smartblocker.features.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.airwatch.sdk.SDKManager;
import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.active.shield.engine.RomanEmpireService;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.activate.EmailActivateActivity;
import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.features.activeshield.ASService;
import com.zennorex.smartblocker.features.activeshield.IntuneConfigurationActivity;
import com.zennorex.smartblocker.features.global.BaseActivity;
import com.zennorex.smartblocker.features.global.LoadingDialog;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.features.onboarding.OnboardingActivity;
import com.zennorex.smartblocker.service.Preferences;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import localserver.CompanyRoutes;
import localserver.EngineRoutes;
import localserver.LocalServer;
import localserver.WorkspaceRoutes;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** App start and enrolment with the company server, each path from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    /**
     * Started once for all tests; port 0 lets the system pick any free port.
     */
    private static LocalServer server;
    /** The company server's address as the app keeps it: HTTPS, no trailing slash. */
    private static String secure;
    private SBApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start(0);
        secure = server.secureUrl().replaceFirst("/$", "");
        // the device trusts the company's certificate, as after its administrator installed it
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalServer.clientTls().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        app = SBApplication.sharedApplication;
        // commit() writes synchronously, so the value is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ASAPI.REGISTER_SERVER_KEY, server.url()).commit();
        // a device without managed configuration gives an empty bundle (Robolectric's gives null)
        restrictions().setApplicationRestrictions(new Bundle());
    }

    private ShadowRestrictionsManager restrictions() {
        return shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE));
    }

    /** Runs the main looper, a second of clock at a time, until done holds (20 s at most). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds with a 10 ms real sleep each gives about 20 s of wall time, while the looper
        // clock can advance up to 2000 s, long enough for delayed retries and timers to fire.
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep gives worker threads, such as network calls, time to progress between
            // looper steps.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent nextStarted() throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The array lets the lambda hand out the intent it took, since captured locals must be
        // effectively final; the intent is consumed from the queue.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private SplashActivity launch() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Enrolled with this server: stored address, workspace registered with a push token, on to onboarding. */
    private void assertEnrolled(String udid, Class<? extends Activity> next) throws InterruptedException {
        waitUntil(() -> Preferences.isASWorkspaceRegistered());
        assertEquals(secure, Preferences.getASServerAddress());
        assertEquals(udid, Preferences.getDeviceUDID());
        // The server keeps each workspace registration body keyed by UDID, and that body must
        // carry a push token field.
        assertTrue(CompanyRoutes.WORKSPACES.get(udid).contains("\"fcm_token\""));
        assertEquals("corp.example", Preferences.getASWorkspaceCompanyId());
        // Which screen follows depends on whether onboarding was already shown.
        assertEquals(next.getName(), nextStarted().getComponent().getClassName());
    }

    private EmailActivateActivity openEmailForm() throws InterruptedException {
        SplashActivity splash = launch();
        Intent form = nextStarted();
        assertEquals(EmailActivateActivity.class.getName(), form.getComponent().getClassName());
        // The splash screen finishes once it hands over to the form.
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(EmailActivateActivity.class, form).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the looper 100 ms of clock so the click's posted work runs before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void freshInstallStartsAndShowsTheEmailForm() throws Exception {
        // A receiver must be registered for the "dns_performance" action as soon as the app is up.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("dns_performance")).isEmpty());
        EmailActivateActivity form = openEmailForm();
        assertEquals(View.VISIBLE, form.findViewById(R.id.vg_inputs).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.vg_activation).getVisibility());
    }

    @Test
    public void formRefusesMissingOrMalformedInput() throws Exception {
        EmailActivateActivity form = openEmailForm();
        // With only the first name typed, both the last name and the email must report errors, and
        // the email reports two joined by a newline.
        type(form, R.id.et_firstname, "Dana");
        click(form, R.id.bt_register);
        assertEquals("This field is required", ((EditText) form.findViewById(R.id.et_lastname)).getError().toString());
        assertEquals("Invalid email\nThis field is required", ((EditText) form.findViewById(R.id.et_email)).getError().toString());
        type(form, R.id.et_lastname, "Lee");
        type(form, R.id.et_email, "dana@corp");
        click(form, R.id.bt_register);
        assertEquals("Invalid email", ((EditText) form.findViewById(R.id.et_email)).getError().toString());
        // A refused form reaches neither the server nor the stored state: no code was issued and
        // no request was flagged.
        assertFalse(CompanyRoutes.CODES.containsKey("dana@corp"));
        assertFalse(Preferences.isRequestedActivationCode());
    }

    @Test
    public void emailCodeEnrolsOnlyWithTheIssuedCode() throws Exception {
        EmailActivateActivity form = openEmailForm();
        type(form, R.id.et_firstname, "Alice");
        type(form, R.id.et_lastname, "Smith");
        type(form, R.id.et_email, "alice@corp.example");
        click(form, R.id.bt_register);
        // The code step appears only after the server has answered the request.
        waitUntil(() -> form.findViewById(R.id.vg_activation).getVisibility() == View.VISIBLE);
        String code = CompanyRoutes.CODES.get("alice@corp.example");
        assertNotNull(code);
        assertTrue(Preferences.isRequestedActivationCode());
        // reopened, the screen resumes at the code step; Back returns to the form
        EmailActivateActivity reopened = Robolectric.buildActivity(EmailActivateActivity.class).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.vg_activation).getVisibility());
        click(reopened, R.id.bt_back);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.vg_inputs).getVisibility());

        // Submitting with the code field empty must fail locally.
        click(form, R.id.bt_register);
        assertEquals("Activation code is required", ((EditText) form.findViewById(R.id.et_code)).getError().toString());
        // Picks a six-digit code that cannot equal the issued one.
        type(form, R.id.et_code, code.equals("123456") ? "654321" : "123456");
        click(form, R.id.bt_register);
        waitUntil(() -> "Invalid activation code".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the device unenrolled, with no server address stored.
        assertEquals(null, Preferences.getASServerAddress());

        type(form, R.id.et_code, code);
        click(form, R.id.bt_register);
        waitUntil(() -> Preferences.getASServerAddress() != null);
        assertEquals("alice@corp.example", Preferences.getASUserName());
        assertEnrolled(Preferences.getDeviceUDID(), OnboardingActivity.class);
    }

    @Test
    public void workspaceRegistrationRetriesThenSendsHeartbeatAndFetchesPolicy() throws Exception {
        // Started and stopped at once to get an address that nothing listens on.
        LocalServer down = LocalServer.start(0);
        down.stop();
        Preferences.setASServerAddress(down.url());
        Preferences.setASUserName("erin@corp.example");
        Preferences.setDeviceUDID("udid-b6");
        // The JSON the server returns as policy: one blocked app and one whitelisted Wi-Fi SSID.
        CompanyRoutes.POLICY = "{\"blacklisted_apps\":[\"com.example.fakebank\"],\"whitelisted_ssid\":[\"corp-wifi\"]}";
        // the first try goes to the server that is down; only the retry can reach this one
        ASService.shared().registerWorkspace();
        Preferences.setASServerAddress(server.url());

        waitUntil(() -> Preferences.isASWorkspaceRegistered());
        assertTrue(CompanyRoutes.WORKSPACES.get("udid-b6").contains("\"fcm_token\""));
        // Heartbeats are recorded as strings starting with the UDID and a space.
        waitUntil(() -> WorkspaceRoutes.HEARTBEATS.stream().anyMatch(b -> b.startsWith("udid-b6 ") && b.contains("activeshield")));
        BetterMTD engine = BetterMTD.getInstance(app);
        waitUntil(() -> Arrays.toString(engine.getBlacklistedApps()).equals("[com.example.fakebank]"));
        assertEquals("[corp-wifi]", Arrays.toString(engine.getWhitelistedSSID()));
        // the company's engine servers, which the policy carries: App-Insight and the benchmark pages with their pin
        assertEquals(server.url() + " " + EngineRoutes.benchmarkSecureURL() + " " + Arrays.toString(EngineRoutes.benchmarkPins()),
                engine.getAppInsightURL() + "/ " + engine.getBenchmarkSecureURL() + " " + Arrays.toString(engine.getHttpsCertificateHash()));
    }

    @Test
    public void restartWhenEnrolledGoesStraightOn() throws Exception {
        // Pre-set as fully enrolled with onboarding done, so the splash screen should skip the
        // form and go to the main screen.
        Preferences.setASServerAddress(secure);
        Preferences.setASUserName("frank@corp.example");
        Preferences.setDeviceUDID("udid-b1");
        Preferences.setOnboardingShown(true);
        CompanyRoutes.POLICY = "{\"blacklisted_apps\":[\"com.acme.casino\"]}";
        BetterMTD.getInstance(app).release(); // as in a new process
        launch();
        assertEnrolled("udid-b1", MainActivity.class);
        // the main screen starts the engine before the company policy comes, which then reaches
        // the engine's service in a new start intent
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each poll consumes one started-service intent, so the engine's early start without the
        // policy is passed over until a later start carries the blocked app and the App-Insight
        // server.
        waitUntil(() -> {
            Intent start = shadowOf(app).getNextStartedService();
            return start != null && "[com.acme.casino]".equals(Arrays.toString(start.getStringArrayExtra(RomanEmpireService.EXTRA_BLACKLISTED_APPS)))
                    && server.url().equals(start.getStringExtra(RomanEmpireService.EXTRA_APP_INSIGHT) + "/");
        });
    }

    @Test
    public void managedConfigurationEnrols() throws Exception {
        // Managed configuration keys as the app reads them from the restrictions bundle.
        Bundle restrictions = new Bundle();
        restrictions.putString("better_server_url", secure);
        restrictions.putString("better_user", "bob@corp.example");
        restrictions.putString("better_udid", "udid-b2");
        restrictions().setApplicationRestrictions(restrictions);
        launch();
        assertEnrolled("udid-b2", OnboardingActivity.class);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void airwatchAgentConfigurationEnrols() throws Exception {
        // With the agent's package installed, the SDK treats the device as managed by the agent.
        install(SDKManager.AGENT_PACKAGE);
        Map<String, String> settings = new HashMap<>();
        settings.put("better_server", secure);
        // Unlike the other two keys, the user key is given with capitals and a trailing space.
        settings.put("Better_User ", "carol@corp.example");
        settings.put("better_udid", "udid-b3");
        SDKManager.assignApplicationConfig(app.getPackageName(), settings);
        launch();
        assertEnrolled("udid-b3", OnboardingActivity.class);
    }

    /** Runs the Intune screen that the splash screen asks for and hands its result back. */
    private void signInWithIntune(SplashActivity splash) throws InterruptedException {
        // The array lets the lambda hand out the request it consumed.
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (request[0] = shadowOf(splash).getNextStartedActivityForResult()) != null);
        assertEquals(IntuneConfigurationActivity.INTUNE_START, request[0].requestCode);
        // The same start also sits on the application's started-activity queue; taking it off here
        // leaves nextStarted to find the screen opened after enrolment.
        shadowOf(app).getNextStartedActivity();
        IntuneConfigurationActivity intune = Robolectric.buildActivity(IntuneConfigurationActivity.class, request[0].intent).setup().get();
        waitUntil(intune::isFinishing);
        // Hands the result code and data back to the splash screen, as the system would on return.
        shadowOf(splash).receiveResult(request[0].intent, shadowOf(intune).getResultCode(), shadowOf(intune).getResultIntent());
    }

    @Test
    public void intuneSignInEnrolsAKnownDevice() throws Exception {
        // With the company portal installed, the splash screen takes the Intune path.
        install("com.microsoft.windowsintune.companyportal");
        Account work = new Account("dave@corp.example", "com.microsoft.workaccount");
        AccountManager.get(app).addAccountExplicitly(work, null, null);
        // The work account carries the device id, and the server lists that device under the same
        // user.
        AccountManager.get(app).setUserData(work, "deviceid", "udid-b4");
        CompanyRoutes.DEVICES.put("udid-b4", "dave@corp.example");
        signInWithIntune(launch());
        assertEnrolled("udid-b4", OnboardingActivity.class);
    }

    @Test
    public void intuneTokenWithBase64urlCharactersEnrols() throws Exception {
        install("com.microsoft.windowsintune.companyportal");
        // this user's token payload holds a '_' in its base64url form
        Account work = new Account("ana.zoé@corp.example", "com.microsoft.workaccount");
        AccountManager.get(app).addAccountExplicitly(work, null, null);
        AccountManager.get(app).setUserData(work, "deviceid", "udid-b5");
        CompanyRoutes.DEVICES.put("udid-b5", "ana.zoé@corp.example");
        signInWithIntune(launch());
        assertEnrolled("udid-b5", OnboardingActivity.class);
    }

    private static int loadingDialogs(EmailActivateActivity form) {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so that pending fragment transactions are applied before the
        // dialogs are counted.
        return (int) form.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoadingDialog).count();
    }

    @Test
    public void loadingDialogComesOnceAndGoesWhenHiddenAtOnce() throws Exception {
        EmailActivateActivity form = openEmailForm();
        // The loading methods are called by reflection on BaseActivity because the test has no
        // other way in.
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, form, "showLoading");
        // Hidden before the looper runs, so the show must not leave a dialog behind.
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, form, "hideLoading");
        assertEquals(0, loadingDialogs(form));
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, form, "showLoading");
        // Two shows in a row must still give only one dialog.
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, form, "showLoading");
        assertEquals(1, loadingDialogs(form));
        ReflectionHelpers.callInstanceMethod(BaseActivity.class, form, "hideLoading");
        assertEquals(0, loadingDialogs(form));
    }

    @Test
    public void intuneWithoutWorkAccountFallsBackToTheEmailForm() throws Exception {
        // The portal is present but there is no work account, so Intune sign-in has nothing to
        // use.
        install("com.microsoft.windowsintune.companyportal");
        signInWithIntune(launch());
        assertEquals(EmailActivateActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The fallback leaves the device unenrolled.
        assertEquals(null, Preferences.getASServerAddress());
    }
}
