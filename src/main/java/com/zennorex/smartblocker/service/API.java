/*
 * Downloads blocking lists from the server and stores them as Policy rows. fetchFirewall,
 * fetchPhishings and fetchAds each send the time of their own last fetch. Each one turns the reply
 * into Policy objects stamped with the request start time, saves them through Database, advances
 * that fetch time and then reports to an APICommonListener. All three go through request, which
 * joins the method name to the server base path and runs an HTTPRequestAsyncTask with an empty
 * header map.
 */
package com.zennorex.smartblocker.service;

import android.util.Log;
import android.util.Patterns;

import com.zennorex.smartblocker.model.Policy;
import com.zennorex.smartblocker.model.PolicyAction;
import com.zennorex.smartblocker.model.PolicyAddressType;
import com.zennorex.smartblocker.model.PolicySource;
import com.zennorex.smartblocker.model.PolicyType;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /**
     * Created lazily on the first getInstance call; the method is synchronized so concurrent first
     * calls still share one instance.
     */
    private static API ourInstance;

    public static synchronized API getInstance() {
        if (ourInstance == null) {
            ourInstance = new API();
        }
        return ourInstance;
    }

    private static final String TAG = "SmartBlocker API";

    public void fetchFirewall(final APICommonListener listener) {
        // Seconds since the epoch, as written by setLastFetchTimeForFirewall below; when it is 0
        // or less, the Date field is left out of the request.
        long lastFetchTime = Preferences.getLastFetchTimeForFirewall();

        JSONObject data = new JSONObject();
        try {
            data.put("format", "plain");
            if (lastFetchTime > 0) {
                data.put("Date", lastFetchTime);
            }
        } catch (JSONException e) {

        }

        // Taken before the request, in seconds to match the stored fetch time; every policy in
        // this batch gets it as its timestamp.
        final long currentTime = System.currentTimeMillis() / 1000L;

        request("firewall", "GET", data, new HTTPRequestAsyncTask.HTTPRequestLisenter() {
            @Override
            public void requestCompleted(String result) {

                try {
                    JSONObject root = new JSONObject(result);
                    // Each firewall entry is an object with url, action and type; a missing key
                    // throws JSONException, which fails the whole batch before anything is saved.
                    JSONArray responseItems = root.getJSONArray("firewall");
                    List<Policy> items=new ArrayList<Policy>();
                    for(int i = 0; i < responseItems.length(); i++) {
                        JSONObject item = responseItems.getJSONObject(i);
                        String ipOrDomain = item.getString("url");

                        Policy policy = new Policy();
                        policy.setAction(PolicyAction.fromString(item.getString("action")));
                        policy.setType(PolicyType.fromString(item.getString("type")));
                        policy.setSource(PolicySource.Firewall);
                        policy.setTarget(ipOrDomain);
                        policy.setTimestamp(currentTime);

                        policy.setAddressType((Patterns.IP_ADDRESS.matcher(ipOrDomain).matches() ? PolicyAddressType.IP : PolicyAddressType.DOMAIN).toInt());

                        items.add(policy);
                    }
                    // The second argument is true only for the firewall list; the phishing and ad
                    // lists pass false.
                    Database.getInstance().putObjects(items, true);
                    Log.d(TAG, "fetched " + items.size() + " firewalls");
                    // Advanced only after a successful save; on a failed or unreadable reply the
                    // old time stays, so the next call sends the same Date again.
                    Preferences.setLastFetchTimeForFirewall(currentTime);
                    listener.callback(true, null, null);
                } catch (JSONException e) {
                    Log.d(TAG, "FIREWALLS JSON Exception");
                    listener.callback(false, null, new Exception("Invalid response"));
                }
            }

            @Override
            public void requestFailed(int status, String message, String response) {
                // For example, status 500 with message "Server Error" gives the error text "500
                // Server Error".
                listener.callback(false, null, new Exception(status + " " + message));
            }

            // Leaves the connection unchanged.
            @Override
            public void signConnection(URLConnection connection, String body) {

            }
        });

    }

    public void fetchPhishings(final APICommonListener listener) {
        long lastFetchTime = Preferences.getLastFetchTimeForPhishings();

        JSONObject data = new JSONObject();
        try {
            data.put("format", "plain");
            if (lastFetchTime > 0) {
                data.put("Date", lastFetchTime);
            }
        } catch (JSONException e) {

        }

        final long currentTime = System.currentTimeMillis() / 1000L;

        request("phishingurls", "GET", data, new HTTPRequestAsyncTask.HTTPRequestLisenter() {
            @Override
            public void requestCompleted(String result) {

                try {
                    JSONObject root = new JSONObject(result);
                    // This reply is a plain array of address strings under added; action, type and
                    // source are fixed to Block, Phishing and Phishings.
                    JSONArray responseItems = root.getJSONArray("added");
                    List<Policy> items=new ArrayList<Policy>();
                    for(int i = 0; i < responseItems.length(); i++) {
                        String ipOrDomain  = responseItems.getString(i);

                        Policy policy = new Policy();
                        policy.setAction(PolicyAction.Block);
                        policy.setType(PolicyType.Phishing);
                        policy.setSource(PolicySource.Phishings);
                        policy.setTarget(ipOrDomain);
                        policy.setTimestamp(currentTime);

                        policy.setAddressType((Patterns.IP_ADDRESS.matcher(ipOrDomain).matches() ? PolicyAddressType.IP : PolicyAddressType.DOMAIN).toInt());

                        items.add(policy);
                    }
                    Database.getInstance().putObjects(items, false);
                    Log.d(TAG, "fetched " + items.size() + " phishings");
                    Preferences.setLastFetchTimeForPhishings(currentTime);
                    listener.callback(true, null, null);
                } catch (JSONException e) {
                    Log.d(TAG, "PHISHINGS JSON Exception");
                    listener.callback(false, null, new Exception("Invalid response"));
                }
            }

            @Override
            public void requestFailed(int status, String message, String response) {
                listener.callback(false, null, new Exception(status + " " + message));
            }

            @Override
            public void signConnection(URLConnection connection, String body) {

            }
        });
    }

    public void fetchAds(final APICommonListener listener) {
        long lastFetchTime = Preferences.getLastFetchTimeForAds();

        JSONObject data = new JSONObject();
        try {
            data.put("format", "plain");
            if (lastFetchTime > 0) {
                data.put("Date", lastFetchTime);
            }
        } catch (JSONException e) {

        }

        final long currentTime = System.currentTimeMillis() / 1000L;

        request("adurls", "GET", data, new HTTPRequestAsyncTask.HTTPRequestLisenter() {
            @Override
            public void requestCompleted(String result) {

                try {
                    JSONObject root = new JSONObject(result);
                    // Same shape as the phishing reply, but every entry becomes an Ad-type block
                    // rule from the Ads source.
                    JSONArray responseItems = root.getJSONArray("added");
                    List<Policy> items=new ArrayList<Policy>();
                    for(int i = 0; i < responseItems.length(); i++) {
                        String ipOrDomain  = responseItems.getString(i);

                        Policy policy = new Policy();
                        policy.setAction(PolicyAction.Block);
                        policy.setType(PolicyType.Ad);
                        policy.setSource(PolicySource.Ads);
                        policy.setTarget(ipOrDomain);
                        policy.setTimestamp(currentTime);

                        policy.setAddressType((Patterns.IP_ADDRESS.matcher(ipOrDomain).matches() ? PolicyAddressType.IP : PolicyAddressType.DOMAIN).toInt());

                        items.add(policy);
                    }
                    Database.getInstance().putObjects(items, false);
                    Log.d(TAG, "fetched " + items.size() + " ads");
                    Preferences.setLastFetchTimeForAds(currentTime);
                    listener.callback(true, null, null);
                } catch (JSONException e) {
                    Log.d(TAG, "ADS JSON Exception");
                    listener.callback(false, null, new Exception("Invalid response"));
                }
            }

            @Override
            public void requestFailed(int status, String message, String response) {
                listener.callback(false, null, new Exception(status + " " + message));
            }

            @Override
            public void signConnection(URLConnection connection, String body) {

            }
        });
    }

    private String getBaseUrl() {

        // For example, method "adurls" gives the configured server domain followed by
        // /api/v2/smartblocker/adurls.
        return Preferences.getServerDomain() + "/api/v2/smartblocker/";
    }

    private void request(String method, String httpMethod, JSONObject data, HTTPRequestAsyncTask.HTTPRequestLisenter listener) {
        String path = getBaseUrl() + method;
        Log.d(TAG, "Request: " + path);
        Map<String, String> headers = new HashMap<String, String>();

        // The JSON data and the HTTP method are passed on as given, and the headers map stays
        // empty.
        HTTPRequestAsyncTask request = new HTTPRequestAsyncTask(httpMethod, data, headers, listener);
        request.execute(path);
    }
}
