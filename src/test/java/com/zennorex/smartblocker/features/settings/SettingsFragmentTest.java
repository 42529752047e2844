/*
 * Tests the settings tab of the main activity. It checks that the tab shows the server addresses
 * from Preferences, that the four blocking switches write through to Preferences and read back
 * after the tab is rebuilt, and that a VPN started while the screen is paused shows as on after
 * resume. It also checks that flipping ad blocking then starts DMVPNService with a policy update,
 * and that the battery row asks the system for an optimization exemption.
 */
package com.zennorex.smartblocker.features.settings;

import static com.zennorex.smartblocker.features.ScreensTestSupport.openMain;
import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belbefen.poseidon.DMVPNService;
import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.ScreensTestSupport;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.Preferences;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;

    /**
     * Selecting home first makes selecting settings a real tab change, which builds the settings
     * content anew; selecting a tab that is already selected only counts as a reselect. The switch
     * view is then polled for until it exists.
     */
    private void openSettings() throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.tab_nav)).getTabAt(MainActivity.TAB_HOME).select();
        ((TabLayout) activity.findViewById(R.id.tab_nav)).getTabAt(MainActivity.TAB_SETTINGS).select();
        waitUntil(() -> activity.findViewById(R.id.sw_ads) != null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSettingsAndKeepsTheSwitches() throws Exception {
        ScreensTestSupport.enrol();
        activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        openSettings();
        assertEquals(Preferences.getASServerAddress(), text(R.id.txt_company_server_address));
        assertEquals(Preferences.getDNSHttpsServer(), text(R.id.txt_dns_server_address));
        assertEquals("1.0", text(R.id.txt_agent_version));

        // Parallel arrays: switches[i] is stored by kept[i], so the two orders must match.
        int[] switches = {R.id.sw_ads, R.id.sw_phishing, R.id.sw_trackers, R.id.sw_sms};
        BooleanSupplier[] kept = {Preferences::isBlockingAdsEnabled, Preferences::isBlockingPhishingsEnabled,
                Preferences::isBlockingTrackerEnabled, Preferences::isBlockingSMSEnabled};
        // Both states are written in turn, so each one is exercised whatever the starting value.
        // After each rebuild of the tab, both the preference and the new switch must agree with
        // it.
        for (boolean on : new boolean[]{false, true}) {
            for (int id : switches) ((Switch) activity.findViewById(id)).setChecked(on);
            openSettings();
            for (int i = 0; i < switches.length; i++) {
                assertEquals(on, kept[i].getAsBoolean());
                assertEquals(on, ((Switch) activity.findViewById(switches[i])).isChecked());
            }
        }
    }

    @Test
    public void vpnTurnedOnWhilePausedIsShownAndAdBlockingUpdatesItsPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the engine's singleton, so this activity starts the engine as it would in a fresh
        // process.
        BetterMTD.getInstance(app).release(); // as in a new process, as openMain does
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = main.get();
        openSettings();
        // Paused before the VPN starts, so the screen can only learn of the change when it
        // resumes.
        main.pause();
        // the VPN goes on elsewhere while the screen is paused
        ServiceController<DMVPNService> vpn = Robolectric.buildService(DMVPNService.class, new Intent(app, DMVPNService.class)).create().startCommand(0, 1);
        try {
            main.resume();
            waitUntil(() -> activity.getString(R.string.vpn_status_on).equals(text(R.id.txt_vpn_status)));
            Switch ads = activity.findViewById(R.id.sw_ads);
            // Flipping whatever the current state is guarantees a change, and with it a policy
            // update.
            ads.setChecked(!ads.isChecked());
            waitUntil(() -> {
                // Each call takes one intent off the started-service queue, so intents with other
                // actions are discarded on the way to the policy update.
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (DMVPNService.ACTION_UPDATE_POLICY.equals(started.getAction())) return true;
                }
                return false;
            });
        } finally {
            // The service is destroyed in finally, so it does not outlive the test when an
            // assertion fails.
            vpn.destroy();
        }
    }

    @Test
    public void asksForTheBatteryExemption() throws Exception {
        activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        openSettings();
        activity.findViewById(R.id.battery_optimize).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names this app through a "package:" data URI.
        assertEquals("package:" + activity.getPackageName(), request.getDataString());
    }
}
