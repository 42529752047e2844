/*
 * Sends device health reports to a server under a base address and reports whether the server's
 * JSON reply says the data was saved. Both report methods append a fixed path to the base address,
 * post through BetterURLLoader and read the "status" field of the reply. reportHealthPHP sends
 * only a form with the udid and a SHA-1 hash. reportHealthOnPremise sends caller-built JSON with
 * caller-built headers and also requires HTTP 200.
 */
package com.zennorex.workspace.lib.report;

import android.util.Pair;

import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatReport {

    private String mRootAddress;

    public enum Type {
        ACTIVE_SHIELD("activeshield"),
        WORKSPACE("workspace");

        private final String text;

        private Type(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // Returns the lowercase wire text instead of the constant name, e.g. WORKSPACE gives
            // "workspace".
            return text;
        }
    }

    public HeartBeatReport(String address) {
        mRootAddress = address;
    }

    public boolean reportHealthPHP(String udid, String heartbleed_response) throws IOException, JSONException {
        // Only the hash of response, udid and the fixed suffix leaves the device, so the server
        // must rebuild the same string in the same order to check it.
        String hash_text = heartbleed_response + udid + "heartbleed_report";
        String sha1 = BetterURLLoader.sha1(hash_text);
        String url = mRootAddress + "workspace/heartbleed_report";
        JSONObject json_form = new JSONObject();
        // Values are URL-encoded here because the FORM path of PostData adds fields with
        // addEncoded, which does not encode them again.
        json_form.put("udid", URLEncoder.encode(udid, "UTF-8"));
        json_form.put("hash", URLEncoder.encode(sha1, "UTF-8"));
        BetterURLLoader.BetterURLLoaderResponse response = BetterURLLoader.PostData(
                url, json_form.toString(),
                BetterURLLoader.FORM, null);

        if (response == null || response.response == null) {
            return false;
        }

        JSONObject jso_response = new JSONObject(response.response);

        // getString throws JSONException when "status" is absent, and the match ignores case, so
        // "Saved" also counts.
        return jso_response.getString("status").equalsIgnoreCase("saved");
    }

    public boolean reportHealthOnPremise(String json_data, ArrayList<Pair<String, String>> header_list)
            throws IOException, JSONException {

        String url = mRootAddress + "workspace/heartbeat";

        KLog.i("sending heartbeat data ...");

        BetterURLLoader.BetterURLLoaderResponse response = BetterURLLoader.PostData(url, json_data,
                BetterURLLoader.JSON, header_list);

        KLog.d(response.response);
        KLog.d(response.responseCode);

        boolean identifierSaved = false;
        // A reply other than 200 is treated as failure without parsing the body.
        if (response == null || response.response == null || response.responseCode != HttpURLConnection.HTTP_OK) {
            KLog.e("unable to send heart beat successfully");
        } else {
            JSONObject jso_response = new JSONObject(response.response);

            identifierSaved = jso_response.getString("status").equalsIgnoreCase("saved");
            if (identifierSaved)
                KLog.i("heart beat sent successfully");
            else
                KLog.e("can't send hear beat");
        }

        return identifierSaved;
    }

    public void getThreatInformation() {
    }
}
