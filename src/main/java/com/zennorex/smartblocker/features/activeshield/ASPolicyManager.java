/*
 * fetchNow sends a GET carrying the company id and device UDID to the stored AS server's as/policy
 * path. On success it writes each list and optional URL into the BetterMTD singleton. If the
 * application holds a started engine, it then re-inits that engine through
 * MainActivity.initEngine. Request failures and a body that is not a JSON object are only logged.
 */
package com.zennorex.smartblocker.features.activeshield;

import android.util.Log;

import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.HTTPRequestAsyncTask;
import com.zennorex.smartblocker.service.Preferences;

import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the company's policy from the AS server and hands it to the threat engine: the apps it
 * blacklists or trusts and the Wi-Fi networks it blacklists or trusts, and, where the policy names
 * them, the company's App-Insight server (no trailing slash) and benchmark pages with their pins.
 */
public class ASPolicyManager {

    private static final String TAG = "ASPolicyManager";
    private static ASPolicyManager sharedInstance = null;

    /**
     * Synchronized lazy creation; the instance holds no state, so every caller shares the same
     * stateless fetcher.
     */
    public static synchronized ASPolicyManager shared() {
        if (sharedInstance == null) {
            sharedInstance = new ASPolicyManager();
        }
        return sharedInstance;
    }

    public void fetchNow() {
        String server = ASAPI.shared().getTenantUrl();
        // No stored server before enrolment, so nothing is fetched.
        if (server == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("company_id", Preferences.getASWorkspaceCompanyId());
            data.put("udid", Preferences.getDeviceUDID());
        } catch (JSONException e) {
        }
        new HTTPRequestAsyncTask("GET", data, null, new HTTPRequestAsyncTask.HTTPRequestLisenter() {
            @Override
            public void requestCompleted(String response) {
                try {
                    JSONObject policy = new JSONObject(response);
                    BetterMTD engine = BetterMTD.getInstance(SBApplication.sharedApplication);
                    // A missing key yields an empty array, so a policy without "blacklisted_apps"
                    // passes String[0] rather than keeping the earlier list.
                    engine.setBlacklistedApps(strings(policy, "blacklisted_apps"));
                    engine.setWhitelistedApps(strings(policy, "whitelisted_apps"));
                    engine.setBlacklistedSSID(strings(policy, "blacklisted_ssid"));
                    engine.setWhitelistedSSID(strings(policy, "whitelisted_ssid"));
                    // Unlike the lists, an absent app_insight_url leads to no setter call, so this
                    // code leaves the earlier value as it was.
                    if (policy.has("app_insight_url")) {
                        engine.setAppInsightURL(policy.getString("app_insight_url"));
                    }
                    if (policy.has("benchmark_secure_url")) {
                        // The insecure URL may be null and the pin list may be empty when the
                        // policy omits them.
                        engine.setBenchmarkURL(policy.getString("benchmark_secure_url"),
                                policy.optString("benchmark_insecure_url", null), strings(policy, "benchmark_pins"));
                    }
                    // an engine the app has started gets the policy with a new start intent
                    if (SBApplication.sharedApplication.getBetterMTD() != null) {
                        MainActivity.initEngine(engine);
                    }
                    Log.d(TAG, "policy applied");
                } catch (JSONException e) {
                    Log.d(TAG, "POLICY JSON Exception");
                }
            }

            @Override
            public void requestFailed(int status, String message, String response) {
                Log.d(TAG, "policy fetch failed: " + status + " " + message);
            }

            @Override
            public void signConnection(URLConnection connection, String body) {

            }
        }).execute(server + "as/policy");
    }

    /**
     * Copies a JSON array of strings, e.g. "benchmark_pins": ["a","b"] gives {"a","b"}; a missing
     * key or a non-array value gives a zero-length array.
     */
    private static String[] strings(JSONObject policy, String name) throws JSONException {
        JSONArray array = policy.optJSONArray(name);
        String[] items = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.getString(i);
        }
        return items;
    }
}
