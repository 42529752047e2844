/*
 * Checks each incoming SMS against the stored blocking rules when SMS blocking is enabled.
 * onReceive asks Database for all IP and domain rules. In the listener it rebuilds the message
 * text from the PDUs, lowercases it and looks for the first rule the text contains, IPs first and
 * then domains. A hit is reported to ASAPI with the address as metadata and added to history, and
 * the search stops. The outcome is also written into an SMSCheckResult shared with the callback.
 */
package com.zennorex.smartblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;
import com.socks.library.KLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSReceiver extends BroadcastReceiver {

    private static final String TAG = "SMSReceiver";

    /**
     * Outcome holder the callback writes into: checked says a scan finished, and matched says a
     * rule was found.
     */
    public class SMSCheckResult {
        public boolean checked = false;
        public boolean matched = false;

        SMSCheckResult() {}
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.d(TAG, "Received sms");

        // With blocking off, no rules are loaded at all.
        if (!Preferences.isBlockingSMSEnabled()) return;

        // Declared final so the anonymous listener can update it.
        final SMSCheckResult result = new SMSCheckResult();

        Log.d(TAG, "Loading rules");

        Database.getInstance().getAllRules(new Database.DBListener() {
            @Override
            public void onLoadRules(String[] ruleIps, String[] ruleDomains) {
                Log.d(TAG, "Loaded rules : " + ruleIps.length + "/" + ruleDomains.length);
                // The standard pdus extra of an SMS broadcast, each entry a raw PDU byte array.
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                // A long SMS comes in several PDUs, so the body joins the text of all of them.
                StringBuilder body = new StringBuilder();
                for (Object pdu : pdus) {
                    body.append(SmsMessage.createFromPdu((byte[]) pdu).getDisplayMessageBody());
                }
                // Matching is by substring on this lowercased text, so a rule counts wherever it
                // appears in the body, including inside longer words or addresses.
                String messageBody = body.toString().toLowerCase();

                for (String ip : ruleIps) {
                    if (messageBody.contains(ip)) {
                        Log.d(TAG, "Found ip:" + ip + ", releasing lock");
                        result.checked = true;
                        result.matched = true;

                        JSONObject metadata = new JSONObject();
                        try {
                            metadata.put("url", ip);
                        } catch (JSONException e) {
                            KLog.e(e);
                        }
                        ASAPI.shared().reportViolation(ip, "Phishing URL Blocked", metadata.toString(), null);

                        Database.getInstance().addToHistory(ip);
                        // Only the first matching rule is reported; domains are not checked after
                        // an IP hit.
                        return;
                    }
                }
                for (String domain : ruleDomains) {
                    String noDotAtTheEnd = domain;
                    if (domain.length() > 0) {
                        // Drops the last character, taken to be a trailing dot: "example.com."
                        // becomes "example.com". An empty rule is left as it is.
                        noDotAtTheEnd = domain.substring(0, domain.length() - 1);
                    }

                    if (messageBody.contains(noDotAtTheEnd)) {
                        Log.d(TAG, "Found domain:" + domain + ", releasing lock");
                        result.checked = true;
                        result.matched = true;

                        JSONObject metadata = new JSONObject();
                        try {
                            metadata.put("url", noDotAtTheEnd);
                        } catch (JSONException e) {
                            KLog.e(e);
                        }
                        ASAPI.shared().reportViolation(noDotAtTheEnd, "Phishing URL Blocked", metadata.toString(), null);

                        Database.getInstance().addToHistory(noDotAtTheEnd);
                        return;
                    }
                }
                // Reached only when no IP or domain rule matched.
                Log.d(TAG, "SMS is valid, releasing lock(" + body + ")");
                result.checked = true;
                result.matched = false;
            }

            // Nothing runs on completion; all the work happens in onLoadRules.
            @Override
            public void onCompleted(boolean success, Object extra) {

            }
        });
    }
}
