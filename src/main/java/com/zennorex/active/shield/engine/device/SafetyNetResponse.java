/*
 * Turns the decoded JSON payload of a SafetyNet attestation into a read-only holder of four
 * values: the nonce, the APK package name and the two integrity verdicts. parse fills the private
 * fields directly, the getters only read them, and toString prints all four for logging.
 */
package com.zennorex.active.shield.engine.device;

import com.socks.library.KLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation (the middle part of the JWS, already Base64-decoded).
 */
public class SafetyNetResponse {

    private String nonce;
    private String apkPackageName;
    private boolean ctsProfileMatch;
    private boolean basicIntegrity;

    /**
     * Returns null when the payload is not a JSON object.
     */
    public static SafetyNetResponse parse(String payloadJson) {
        try {
            JSONObject root = new JSONObject(payloadJson);
            SafetyNetResponse response = new SafetyNetResponse();
            // optString with a null fallback leaves an absent nonce or package name as null rather
            // than an empty string, so callers must null-check before comparing.
            response.nonce = root.optString("nonce", null);
            response.apkPackageName = root.optString("apkPackageName", null);
            // A missing verdict counts as failed.
            response.ctsProfileMatch = root.optBoolean("ctsProfileMatch", false);
            response.basicIntegrity = root.optBoolean("basicIntegrity", false);
            return response;
        } catch (JSONException | NullPointerException e) {
            KLog.e(e);
            return null;
        }
    }

    public String getNonce() {
        return nonce;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public boolean isBasicIntegrity() {
        return basicIntegrity;
    }

    @Override
    public String toString() {
        return "SafetyNetResponse{nonce=" + nonce + ", apkPackageName=" + apkPackageName
                + ", ctsProfileMatch=" + ctsProfileMatch + ", basicIntegrity=" + basicIntegrity + "}";
    }
}
