/*
 * Picks the first screen at launch and, when no server address is stored yet, finds a management
 * source to register with. Registration sources are tried in a fixed chain: managed app
 * restrictions, then the Airwatch agent, then the Intune company portal, then email activation.
 * Each step moves to the next only on failure. A success at any step runs the same three calls:
 * registerWorkspace, heartbeat start, tryToShowOnboarding. The background tasks write server
 * address, user name and device id into Preferences before their onPostExecute runs on the main
 * thread, so the later calls can read them.
 */
package com.zennorex.smartblocker.features.splash;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.activate.EmailActivateActivity;
import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.features.activeshield.ASHeartBeatSender;
import com.zennorex.smartblocker.features.activeshield.ASService;
import com.zennorex.smartblocker.features.activeshield.AirwatchConfiguration;
import com.zennorex.smartblocker.features.activeshield.IntuneConfigurationActivity;
import com.zennorex.smartblocker.features.activeshield.RestrictionConfigurations;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.features.onboarding.OnboardingActivity;
import com.zennorex.smartblocker.features.onboarding.OnboardingBaseActivity;
import com.zennorex.smartblocker.service.APICommonListener;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.AppUtils;

public class SplashActivity extends OnboardingBaseActivity {

    private static final String TAG = "SplashActivity";

    /**
     * Bound by ButterKnife and shown only while the Intune configuration request is in flight.
     */
    @BindView(R.id.progress)
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register with MDM server
        // check if have server address
        if (Preferences.getASServerAddress() == null) {
            // A null address means nothing was registered yet; the return keeps the registered
            // path below from running before the chain has stored an address.
            tryToRegisterAndroidWork();
            return;
        }

        // The workspace is registered before the heartbeat starts and before any screen change,
        // the same order used on every success path.
        ASService.shared().registerWorkspace();
        ASHeartBeatSender.shared().start();
        tryToShowOnboarding();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void tryToRegisterAndroidWork() {
        // doInBackground runs off the main thread; onPostExecute then runs on the main thread and
        // picks the next step from the Boolean result.
        AndroidWorkRegistrationTask task = new AndroidWorkRegistrationTask();
        task.execute();
    }

    private void tryToRegisterAirwatch() {
        // Airwatch
        if (AppUtils.isPackageInstalled("com.airwatch.androidagent", getPackageManager())) {
            // The task runs only when the agent package is installed; otherwise the chain skips
            // straight to Intune.
            AirwatchRegistrationTask task = new AirwatchRegistrationTask();
            task.execute();
        } else {
            tryToRegisterIntune();
        }
    }

    /**
     * Third step of the chain. The result comes back in onActivityResult under request code
     * INTUNE_START.
     */
    private void tryToRegisterIntune() {
        if (AppUtils.isPackageInstalled("com.microsoft.windowsintune.companyportal", getPackageManager())) {
            Intent intent = new Intent(getApplicationContext(),
                    IntuneConfigurationActivity.class);
            startActivityForResult(intent, IntuneConfigurationActivity.INTUNE_START);
        } else {
            tryToRegisterEmail();
        }
    }

    /**
     * Last step of the chain with no further fallback; finish() removes the splash from the back
     * stack.
     */
    private void tryToRegisterEmail() {
        Intent intent = new Intent(this, EmailActivateActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A seen onboarding goes through onLoadingRulesCompleted, which also waits 500 ms before main.
     * Otherwise onboarding opens after 500 ms, and the splash is finished so back does not return
     * to it.
     */
    private void tryToShowOnboarding() {
        if (Preferences.isOnboardingShown()) {
            onLoadingRulesCompleted();
        } else {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    Intent intent = new Intent(SplashActivity.this, OnboardingActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 500);
        }
    }

    @Override
    public void onLoadingRulesCompleted() {
        // new Handler() binds to the Looper of the calling thread, so the delayed Runnable runs on
        // that thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showMain();
            }
        }, 500);
    }

    public void showMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only INTUNE_START results are handled. A RESULT_OK with non-empty user id and uuid fetches
     * configuration; a cancel, any other result code, or missing ids falls back to email.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IntuneConfigurationActivity.INTUNE_START) {
            if (resultCode == RESULT_OK) {
                String userId = data.getStringExtra(IntuneConfigurationActivity.EXTRA_INTUNE_USER_ID);
                String uuid = data.getStringExtra(IntuneConfigurationActivity.EXTRA_INTUNE_UUID);
                Log.d(TAG, "Intune done: " + userId + ":" + uuid);
                if (uuid == null || uuid.isEmpty() || userId == null || userId.isEmpty()) {
                    tryToRegisterEmail();
                    return;
                }

                // The progress bar is hidden again in the callback on both the success and the
                // failure branch.
                progressBar.setVisibility(View.VISIBLE);
                // The "intune" string tells obtainConfiguration which source the uuid and user id
                // came from. A failed fetch ends in email activation, like every other failed
                // step.
                ASAPI.instanceForRegister().obtainConfiguration(uuid, userId, "intune", new APICommonListener() {
                    @Override
                    public void callback(boolean success, Object data, Exception error) {
                        progressBar.setVisibility(View.GONE);
                        if (success) {
                            ASService.shared().registerWorkspace();
                            ASHeartBeatSender.shared().start();
                            tryToShowOnboarding();
                        } else {
                            tryToRegisterEmail();
                        }
                    }
                });
            } else {
                tryToRegisterEmail();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initializeViews() {
    }

    /**
     * Reads server settings pushed as managed app restrictions and copies them into Preferences.
     */
    public class AndroidWorkRegistrationTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                ASService.shared().registerWorkspace();
                ASHeartBeatSender.shared().start();
                tryToShowOnboarding();
            } else {
                tryToRegisterAirwatch();
            }
        }

        protected Boolean doInBackground(final Object... args) {
            // Below Lollipop this source is skipped by returning false, which moves the chain on
            // to Airwatch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;

            RestrictionConfigurations restrictionConfigurations = new RestrictionConfigurations(getApplicationContext());
            restrictionConfigurations.read();
            String serverAddress = restrictionConfigurations.getServerAddress();
            String user = restrictionConfigurations.getUser();
            String deviceId = restrictionConfigurations.getDeviceId();
            // All three values are required. If any one is empty, nothing is written and the chain
            // moves on.
            if (TextUtils.isEmpty(serverAddress) || TextUtils.isEmpty(user) || TextUtils.isEmpty(deviceId)) {
                return false;
            }
            Preferences.setASServerAddress(serverAddress);
            Preferences.setASUserName(user);
            Preferences.setDeviceUDID(deviceId);
            // DNS-over-HTTPS is optional: an empty value leaves any stored server untouched and
            // still counts as success.
            String dnsServer = restrictionConfigurations.getDNSOverHTTPS();
            if (!TextUtils.isEmpty(dnsServer)) {
                Preferences.setDNSHttpsServer(dnsServer);
            }

            return true;
        }
    }

    /**
     * Pulls server address, user name and device uuid from the Airwatch agent configuration.
     */
    public class AirwatchRegistrationTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                ASService.shared().registerWorkspace();
                ASHeartBeatSender.shared().start();
                tryToShowOnboarding();
            } else {
                tryToRegisterIntune();
            }
        }

        protected Boolean doInBackground(final Object... args) {
            AirwatchConfiguration configuration = new AirwatchConfiguration(SplashActivity.this);
            configuration.initialize();
            // A false return from configureAgent sends the chain on to Intune before any value is
            // read.
            if (!configuration.configureAgent()) {
                return false;
            }
            // These are null checks only, so an empty string passes here and gets stored.
            if (configuration.getServerAddress() == null ||
                    configuration.getUserName() == null ||
                    configuration.getDeviceUuid() == null) {
                return false;
            }

            Preferences.setASServerAddress(configuration.getServerAddress());
            Preferences.setASUserName(configuration.getUserName());
            Preferences.setDeviceUDID(configuration.getDeviceUuid());

            return true;
        }
    }
}
