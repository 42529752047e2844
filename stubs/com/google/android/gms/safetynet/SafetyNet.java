/*
 * Stand-in for the SafetyNet API of Google Play services (play-services-safetynet). No Google
 * service is reached: no attestation verdict and no harmful-app list come from it (see
 * SafetyNetClient).
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
