/*
 * BaseActivity hooks build the screen: getLayoutId supplies the layout, and initializeViews starts
 * the threat engine, adds the four tabs and shows home. Every tab change replaces the container
 * with a fresh fragment. The activity implements the home and settings listener interfaces, so
 * those fragments call back here to scan for threats and to start or stop the VPN. Scan results
 * are kept on SBApplication. Starting the VPN goes through the system consent dialog and
 * onActivityResult before the service is started and given its policy.
 */
package com.zennorex.smartblocker.features.main;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.blocker.BlockerFragment;
import com.zennorex.smartblocker.features.global.BaseActivity;
import com.zennorex.smartblocker.features.history.HistoryFragment;
import com.zennorex.smartblocker.features.home.HomeFragment;
import com.zennorex.smartblocker.features.settings.SettingsFragment;
import com.zennorex.smartblocker.listener.FetchThreatsListener;
import com.zennorex.smartblocker.listener.HomeFragmentListener;
import com.zennorex.smartblocker.listener.SettingsFragmentListener;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.VPNUtils;
import com.belbefen.poseidon.DMVPNService;
import com.belbefen.poseidon.Setting;
import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;

import java.util.List;

/**
 * Main screen: tabs for home, blocker, history and settings. Starts the threat engine, runs the
 * scans for the home screen and starts or stops the VPN for the settings screen.
 */
public class MainActivity extends BaseActivity implements HomeFragmentListener, SettingsFragmentListener {

    public static final String EXTRA_MALICIOUS = "MALICIOUS";
    /**
     * These values must match the order in which initializeViews adds the tab titles, because
     * showTab switches on the tab's position.
     */
    public static final int TAB_HOME = 0, TAB_BLOCKER = 1, TAB_HISTORY = 2, TAB_SETTINGS = 3;
    private static final int REQUEST_VPN_CONSENT = 2001;

    private TabLayout tabNav;
    private BetterMTD betterMTD;
    private ScanTask scanTask;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initializeViews() {
        tabNav = findViewById(R.id.tab_nav);
        // Runs before any tab is shown, so betterMTD is set before a fragment can request a scan.
        startEngine();
        for (int title : new int[]{R.string.tab_home, R.string.tab_blocker, R.string.tab_history, R.string.tab_settings}) {
            tabNav.addTab(tabNav.newTab().setText(title));
        }
        tabNav.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // TabLayout selects the first tab added, but the listener was attached afterwards, so no
        // callback fired and home has to be shown explicitly.
        showTab(TAB_HOME);
        // A launch from the notification switches to the blocker tab after home is set up.
        handleMalicious(getIntent());
    }

    /**
     * The notification's intent is SINGLE_TOP, so a running main screen gets it here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this newer one.
        setIntent(intent);
        handleMalicious(intent);
    }

    /**
     * A blocked-address notification opens the blocker tab, where the blocked history is listed.
     */
    private void handleMalicious(Intent intent) {
        String address = intent.getStringExtra(EXTRA_MALICIOUS);
        if (address == null) return;
        Toast.makeText(this, getString(R.string.blocked_address, address), Toast.LENGTH_LONG).show();
        TabLayout.Tab tab = tabNav.getTabAt(TAB_BLOCKER);
        // select() on an already selected tab only fires onTabReselected, which does nothing, so
        // the tab is reloaded directly.
        if (tab.isSelected()) showTab(TAB_BLOCKER); else tab.select();
    }

    private void showTab(int position) {
        Fragment fragment;
        switch (position) {
            case TAB_BLOCKER: fragment = BlockerFragment.newInstance(); break;
            case TAB_HISTORY: fragment = HistoryFragment.newInstance(); break;
            case TAB_SETTINGS: fragment = SettingsFragment.newInstance(); break;
            default: fragment = HomeFragment.newInstance(); break;
        }
        // A new fragment instance each time, so a tab keeps no state after the user leaves it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    // ENGINE ---

    private void startEngine() {
        betterMTD = BetterMTD.getInstance(getApplicationContext());
        initEngine(betterMTD);
        SBApplication.sharedApplication.setBetterMTD(betterMTD);
        // The VPN the user left on comes back with the app.
        if (Preferences.isVPNEnabled() && !Setting.getInstance(getApplicationContext()).isEnabled()) {
            startVPNService();
        }
    }

    /**
     * Starts the engine's service, or hands the running one the engine's settings as they are now.
     * The activity-free init takes the notification screen's class name first (this screen), then
     * the device admin receiver (none). The three longs are the app, network and device check
     * intervals in ms.
     */
    public static void initEngine(BetterMTD engine) {
        Context context = SBApplication.sharedApplication;
        // 60 * 60 * 1000 = 3600000 ms (one hour) for the app and device checks; 15 * 60 * 1000 =
        // 900000 ms for the network check.
        engine.init(MainActivity.class.getName(), null, 60 * 60 * 1000L, 15 * 60 * 1000L, 60 * 60 * 1000L,
                context.getString(R.string.app_name), context.getString(R.string.engine_notification_text));
    }

    @Override
    public void fetchLatestThreats(final FetchThreatsListener listener) {
        SBApplication.sharedApplication.checkThreats(new SBApplication.CheckThreatsListener() {
            @Override
            public void onFinished(List<Threat> threats) {
                // A null result leaves the stored threats unchanged, but the listener still
                // receives null.
                if (threats != null) SBApplication.sharedApplication.setThreatsDetected(threats);
                listener.fetchThreatsCompleted(threats);
            }
        });
    }

    @Override
    public void startScanThreats(FetchThreatsListener listener) {
        scanTask = new ScanTask(listener);
        scanTask.execute();
    }

    @Override
    public void stopScanThreats(FetchThreatsListener listener) {
        if (scanTask != null) {
            // its onCancelled tells the listener
            scanTask.cancel(true);
            // Clearing the reference makes a later stop take the else branch.
            scanTask = null;
        } else {
            // With no scan running, the listener gets the stored threats at once.
            listener.fetchThreatsCancelled(SBApplication.sharedApplication.getThreatsDetected());
        }
    }

    /**
     * Runs the engine's network, device and app checks off the UI thread.
     */
    private class ScanTask extends AsyncTask<Void, Void, List<Threat>> {
        private final FetchThreatsListener listener;

        ScanTask(FetchThreatsListener listener) {
            this.listener = listener;
        }

        @Override
        protected List<Threat> doInBackground(Void... voids) {
            // Blocking call on the AsyncTask worker thread; all three check kinds are enabled.
            return betterMTD.healthCheck(true, true, true);
        }

        @Override
        protected void onPostExecute(List<Threat> threats) {
            // Cleared before notifying, so a stop after completion reports stored threats
            // directly. Unlike fetchLatestThreats, the result is stored even when it is null.
            scanTask = null;
            SBApplication.sharedApplication.setThreatsDetected(threats);
            listener.fetchThreatsCompleted(threats);
        }

        @Override
        protected void onCancelled() {
            // After cancel, AsyncTask calls this instead of onPostExecute, so the listener hears
            // exactly one outcome.
            listener.fetchThreatsCancelled(SBApplication.sharedApplication.getThreatsDetected());
        }
    }

    // VPN ---

    @Override
    public void startVPNService() {
        // prepare returns null when consent is already granted, and then the result path runs
        // directly with RESULT_OK.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            onActivityResult(REQUEST_VPN_CONSENT, RESULT_OK, null);
        }
    }

    @Override
    public void stopVPNService() {
        // Stops the service only; the stored VPN preference is not changed here.
        stopService(new Intent(this, DMVPNService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super handles other request codes; only the VPN consent result continues.
        if (requestCode != REQUEST_VPN_CONSENT) return;
        if (resultCode != RESULT_OK) {
            // Consent refused: the preference and an open settings switch go back off.
            Preferences.setVPNEnabled(false);
            if (tabNav.getSelectedTabPosition() == TAB_SETTINGS) showTab(TAB_SETTINGS);
            return;
        }
        // The policy loads asynchronously; the service starts only in the callback, once a policy
        // exists to hand it.
        VPNUtils.loadVPNPolicy(getApplicationContext(), new VPNUtils.VPNPolicyLoadListner() {
            @Override
            public void onLoad(VPNPolicy vpnPolicy) {
                startService(new Intent(getApplicationContext(), DMVPNService.class));
                // Sent after startService so the service being started receives the loaded policy.
                DMVPNService.UpdateVPNPolicy(getApplicationContext(), vpnPolicy);
            }
        });
    }
}
