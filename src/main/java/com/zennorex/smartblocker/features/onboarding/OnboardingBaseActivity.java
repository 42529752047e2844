/*
 * Refreshes the remote blocking rules and then, if the VPN is on, applies a fresh policy to it.
 * Subclasses react through onLoadingRulesCompleted. fetchRules shows the loading view and runs the
 * firewall, phishing and ad fetches in turn. Each fetch starts from the previous one's callback,
 * and the last callback calls loadRules. loadRules is the single exit: it hides the loading view
 * and notifies the subclass.
 */
package com.zennorex.smartblocker.features.onboarding;

import com.zennorex.smartblocker.features.global.BaseActivity;
import com.zennorex.smartblocker.service.API;
import com.zennorex.smartblocker.service.APICommonListener;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.VPNUtils;
import com.belbefen.poseidon.DMVPNService;
import com.belbefen.poseidon.Setting;
import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;

public abstract class OnboardingBaseActivity extends BaseActivity {
    public void fetchRules(){
        // If the server address has changed, the stored rules belong to the old server. The new
        // address becomes the domain, all three last-fetch times go to 0 and the remote policies
        // are deleted. The fetches start only once that delete reports completion.
        if(!Preferences.getASServerAddress().equals(Preferences.getServerDomain())){
            Preferences.setServerDomain(Preferences.getASServerAddress());
            Preferences.setLastFetchTimeForFirewall(0);
            Preferences.setLastFetchTimeForPhishings(0);
            Preferences.setLastFetchTimeForAds(0);
            showLoading();
            Database.getInstance().clearRemotePolicies(new Database.DBListener() {
                @Override
                public void onCompleted(boolean success, Object result) {
                    // Neither success nor error is checked at any step, so a failed fetch still
                    // moves on to the next one and finally to loadRules.
                    API.getInstance().fetchFirewall(new APICommonListener() {
                        @Override
                        public void callback(boolean success, Object result, Exception error) {
                            API.getInstance().fetchPhishings(new APICommonListener() {
                                @Override
                                public void callback(boolean success, Object result, Exception error) {
                                    API.getInstance().fetchAds(new APICommonListener() {
                                        @Override
                                        public void callback(boolean success, Object result, Exception error) {
                                            loadRules();
                                        }
                                    });
                                }
                            });
                        }
                    });

                }

                @Override
                public void onLoadRules(String[] ips, String[] domains) {

                }
            });

        }else{
            // With the same server, the chain runs without resetting fetch times or clearing
            // stored policies.
            showLoading();
            API.getInstance().fetchFirewall(new APICommonListener() {
                @Override
                public void callback(boolean success, Object result, Exception error) {
                    API.getInstance().fetchPhishings(new APICommonListener() {
                        @Override
                        public void callback(boolean success, Object result, Exception error) {
                            API.getInstance().fetchAds(new APICommonListener() {
                                @Override
                                public void callback(boolean success, Object result, Exception error) {
                                    loadRules();
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    /**
     * With the VPN enabled, it builds a policy from the current rules and hands it to the service
     * before finishing. Otherwise it finishes at once.
     */
    public void loadRules(){
        if(Setting.getInstance(getApplicationContext()).isEnabled()) {
            VPNUtils.loadVPNPolicy(getApplicationContext(), new VPNUtils.VPNPolicyLoadListner() {
                @Override
                public void onLoad(VPNPolicy vpnPolicy) {
                    DMVPNService.UpdateVPNPolicy(getApplicationContext(), vpnPolicy);
                    // onLoad is not assumed to arrive on the UI thread, so the view work is moved
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            onLoadingRulesCompleted();
                        }
                    });
                }
            });
        }else{
            hideLoading();
            onLoadingRulesCompleted();
        }
    }
    /**
     * Runs after the loading view is hidden, once per loadRules call.
     */
    public abstract void onLoadingRulesCompleted();
}
