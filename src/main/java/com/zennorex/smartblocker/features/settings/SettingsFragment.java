/*
 * Shows the VPN state, the four blocking switches, the DNS and server addresses, the app version
 * and battery optimization, and lets the user change them. initializeViews fills every view from
 * Preferences and the VPN Setting. Toggles write back to Preferences. The ad, phishing and tracker
 * toggles also rebuild the VPN policy while vpnEnabled is true. The VPN switch goes through the
 * hosting activity to start or stop the service. Between onResume and onPause, a Setting listener
 * keeps the status views and vpnEnabled in step with the real VPN state.
 */
package com.zennorex.smartblocker.features.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.global.BaseFragment;
import com.zennorex.smartblocker.listener.SettingsFragmentListener;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.AppUtils;
import com.zennorex.smartblocker.utils.VPNUtils;
import com.belbefen.poseidon.DMVPNService;
import com.belbefen.poseidon.Setting;
import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;

/**
 * The hosting context must implement SettingsFragmentListener. onAttach throws otherwise, and the
 * VPN switch relies on it to start and stop the service.
 */
public class SettingsFragment extends BaseFragment {
    private final static String TAG = "SettingsFragment";
    private SettingsFragmentListener mListener;
    /**
     * Created without a looper argument, so it posts to the thread that built the fragment.
     * updateVPNStatus and updatePolicy use it for view work coming from callbacks.
     */
    private Handler uiHandler = new Handler();

    @BindView(R.id.vg_vpn)
    ViewGroup vgVPN;

    @BindView(R.id.sw_vpn)
    Switch swVPN;

    @BindView(R.id.txt_vpn_status)
    TextView txtVPNStatus;

    @BindView(R.id.sw_ads)
    Switch swAds;

    @BindView(R.id.sw_phishing)
    Switch swPhishing;

    @BindView(R.id.sw_trackers)
    Switch swTracker;

    @BindView(R.id.sw_sms)
    Switch swSMS;

    @BindView(R.id.txt_dns_server_address)
    TextView txtDNSServerAddress;

    @BindView(R.id.txt_agent_version)
    TextView txtAgentVersion;
    @BindView(R.id.txt_company_server_address)
    TextView txtCompanyServerAddress;

    @BindView(R.id.battery_optimize)
    TextView txtBatteryOptimization;
    @BindView(R.id.power_settings)
    View powerViewContainer;

    /**
     * Mirrors the VPN enabled state. It is read at initialization and on each resume, and changed
     * by vpnSettingsListener, which is registered only while resumed.
     */
    private boolean vpnEnabled = false;
    /**
     * setChecked in initializeViews and updateVPNStatus fires the OnCheckedChanged handlers. This
     * flag stops them from writing the restored values back or starting or stopping the VPN.
     */
    private boolean initialized = false;
    private boolean showPowerSettings = false;
    /**
     * Lets onActivityResult tell the battery optimization request apart from other results.
     */
    private static final int MY_IGNORE_OPTIMIZATION_REQUEST = 1001;
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void initializeViews() {
        // Read directly because the listener that keeps vpnEnabled current is only registered from
        // onResume.
        vpnEnabled = Setting.getInstance(getActivity().getApplicationContext()).isEnabled();
        // The status update is posted, so it runs after initialized is set to true below.
        updateVPNStatus(vpnEnabled);
        swAds.setChecked(Preferences.isBlockingAdsEnabled());
        swPhishing.setChecked(Preferences.isBlockingPhishingsEnabled());
        swTracker.setChecked(Preferences.isBlockingTrackerEnabled());
        swSMS.setChecked(Preferences.isBlockingSMSEnabled());
        txtDNSServerAddress.setText(Preferences.getDNSHttpsServer());
        txtCompanyServerAddress.setText(Preferences.getASServerAddress());
        txtAgentVersion.setText(AppUtils.GetPackageVersionName(getActivity().getApplicationContext()));
        // The battery optimization exemption calls used here need API 23 (M), so older devices do
        // not show that section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            powerViewContainer.setVisibility(View.VISIBLE);
        }else{
            powerViewContainer.setVisibility(View.GONE);
        }
        updateBatteryOptimizationView();
        // Set last, so the setChecked calls above reach the toggle handlers while they still
        // return early.
        initialized = true;
    }

    /**
     * The label gets the optimized text only when isOptimized is true, which is when the app is
     * exempt. Otherwise, and on later calls, the text is left as it is.
     */
    private void updateBatteryOptimizationView(){

        if(isOptimized()){
            txtBatteryOptimization.setText("Battery (Optimized)");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, attaching fails with a RuntimeException
        // rather than leaving mListener unset.
        if (context instanceof SettingsFragmentListener) {
            mListener = (SettingsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // VPN state changes that happen while paused are not delivered to this fragment, so the
        // state is read again here.
        Setting.getInstance(getActivity().getApplicationContext()).registerListener(vpnSettingsListener);
        // Feeds the current state through the listener so both the status views and vpnEnabled are
        // refreshed.
        vpnSettingsListener.updateEnabled(Setting.getInstance(getActivity().getApplicationContext()).isEnabled());


    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here so the Setting singleton does not call into a paused fragment.
        Setting.getInstance(getActivity().getApplicationContext()).removeListener(vpnSettingsListener);
    }

    @OnClick(R.id.btn_dns_server_address)
    void onClickDNSServerAddress() {

    }

    @OnCheckedChanged(R.id.sw_vpn)
    void onToggleVPNSwitch() {
        if(!initialized){
            return;
        }

        // The preference is written before the service call, whichever way the switch goes.
        if (swVPN.isChecked()) {
            Preferences.setVPNEnabled(true);
            if (mListener != null) {
                mListener.startVPNService();
            }
        } else {
            Preferences.setVPNEnabled(false);
            if (mListener != null) {
                mListener.stopVPNService();
            }
        }
    }


    /**
     * Only the preference changes unless the VPN is on. In that case the policy is rebuilt at once
     * so the new choice takes effect.
     */
    @OnCheckedChanged(R.id.sw_ads)
    void onToggleAdsSwitch() {
        if(!initialized){
            return;
        }
        Preferences.setBlockingAdsEnabled(swAds.isChecked());
        if(vpnEnabled){
            updatePolicy();
        }
    }

    @OnCheckedChanged(R.id.sw_phishing)
    void onTogglePhishingSwitch() {
        if(!initialized){
            return;
        }
        Preferences.setBlockingPhishingsEnabled(swPhishing.isChecked());
        if(vpnEnabled){
            updatePolicy();
        }
    }
    @OnCheckedChanged(R.id.sw_trackers)
    void onToggleTrackerSwitch() {
        if(!initialized){
            return;
        }
        Preferences.setBlockingTrackerEnabled(swTracker.isChecked());
        if(vpnEnabled){
            updatePolicy();
        }
    }

    /**
     * Unlike the other blocking switches, this one only saves the preference and never rebuilds
     * the VPN policy.
     */
    @OnCheckedChanged(R.id.sw_sms)
    void onToggleSMS() {
        if(!initialized){
            return;
        }
        Preferences.setBlockingSMSEnabled(swSMS.isChecked());
    }

    /**
     * Opens the system dialog to exempt the app from battery optimization, only on API 23 or later
     * and only when it is not yet exempt. The result comes back through onActivityResult.
     */
    @OnClick(R.id.battery_optimize)
    void onClickBatteryOptimization(){
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!pm.isIgnoringBatteryOptimizations(packageName)){
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, MY_IGNORE_OPTIMIZATION_REQUEST);
                    }
            }

    }

    /**
     * Returns true only on API 23 or later when the app is already exempt. Older devices always
     * get false.
     */
    private boolean isOptimized(){
        String packageName = getActivity().getPackageName();
        PowerManager pm = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm.isIgnoringBatteryOptimizations(packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the live Setting again instead of trusting vpnEnabled. If the VPN is off, nothing is
     * shown or loaded.
     */
    private void updatePolicy(){
        if(Setting.getInstance(getActivity().getApplicationContext()).isEnabled()) {
            showLoading();
            VPNUtils.loadVPNPolicy(getActivity().getApplicationContext(), new VPNUtils.VPNPolicyLoadListner() {
                @Override
                public void onLoad(VPNPolicy vpnPolicy) {
                    DMVPNService.UpdateVPNPolicy(getActivity().getApplicationContext(), vpnPolicy);
                    // hideLoading runs 300 ms after the policy is handed over, through uiHandler
                    // rather than on the thread that delivered onLoad.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    },300);
                }
            });
        }
    }
    /**
     * Posted, so it can be called from a listener on any thread. Skipped once the fragment has no
     * context. The switch only shows the state, so onToggleVPNSwitch ignores this setChecked.
     */
    protected void updateVPNStatus(final boolean enabled) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if(getContext()==null){
                    return;
                }
                txtVPNStatus.setText(enabled ? getResources().getString(R.string.vpn_status_on)
                        : getResources().getString(R.string.vpn_status_off));
                vgVPN.setBackgroundColor(enabled ? getResources().getColor(R.color.appGreen)
                        : getResources().getColor(R.color.appRed));
                // initialized is left true afterwards, whatever its value was before.
                initialized = false;
                swVPN.setChecked(enabled);
                initialized = true;
            }
        });
    }

    /**
     * Turns each VPN state change into a status refresh and stores the new state in vpnEnabled.
     * The blocking toggles read that value to decide whether to rebuild the policy.
     */
    private Setting.Listener vpnSettingsListener = new Setting.Listener() {
        @Override
        public void updateEnabled(boolean enabled) {

            if (enabled) {
                updateVPNStatus(true);
            } else {
                updateVPNStatus(false);
            }
            vpnEnabled = enabled;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The label is refreshed only when the request returns RESULT_OK. A cancelled dialog
        // leaves it unchanged.
        if (requestCode == MY_IGNORE_OPTIMIZATION_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                updateBatteryOptimizationView();
            }
        }
    }
}
