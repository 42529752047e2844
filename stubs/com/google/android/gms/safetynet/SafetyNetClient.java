/*
 * Stand-in for SafetyNetClient (play-services-safetynet), see SafetyNet. Attestation fails, as it
 * does when the service can't be reached; Verify Apps reads as off, so no harmful-app list is
 * asked for; the list itself is empty.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class SafetyNetClient {
    SafetyNetClient(Context context) {
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        return Tasks.forException(new IllegalStateException("SafetyNet attestation is not available here"));
    }

    public Task<SafetyNetApi.VerifyAppsUserResponse> isVerifyAppsEnabled() {
        return Tasks.<SafetyNetApi.VerifyAppsUserResponse>forResult(new SafetyNetApi.VerifyAppsUserResponse() {
            @Override
            public boolean isVerifyAppsEnabled() {
                return false;
            }
        });
    }

    public Task<SafetyNetApi.HarmfulAppsResponse> listHarmfulApps() {
        return Tasks.forResult(new SafetyNetApi.HarmfulAppsResponse(Collections.<HarmfulAppsData>emptyList()));
    }
}
