/*
 * Stand-in for SafetyNetApi's response types (play-services-safetynet), see SafetyNet.
 */
package com.google.android.gms.safetynet;

import java.util.List;

/**
 * Every response is built locally by the client; HarmfulAppsResponse keeps the given list as is.
 */
public interface SafetyNetApi {

    interface VerifyAppsUserResponse {
        boolean isVerifyAppsEnabled();
    }

    class HarmfulAppsResponse {
        private final List<HarmfulAppsData> harmfulApps;

        public HarmfulAppsResponse(List<HarmfulAppsData> harmfulApps) {
            this.harmfulApps = harmfulApps;
        }

        public List<HarmfulAppsData> getHarmfulAppsList() {
            return harmfulApps;
        }
    }

    interface AttestationResponse {
        String getJwsResult();
    }
}
