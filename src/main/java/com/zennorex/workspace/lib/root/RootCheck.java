/*
 * Combines a local root check with a SafetyNet attestation to judge device integrity. The
 * constructor builds one nonce from secure random bytes plus the udid and current time, and every
 * safetyNetCheck sends that same nonce. A SafetyNet result is accepted only when the nonce echoed
 * in its payload equals the Base64 of the sent nonce. safetyNetCheck also fills safetyNetReason
 * and the success flag, so their getters return useful values only after a check has run.
 */
package com.zennorex.workspace.lib.root;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.socks.library.KLog;
import com.tab.ui.check.RootBeer;
import com.zennorex.active.shield.engine.device.SafetyNetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class RootCheck {

    private Logger mLogger;
    private Context mContext;
    /**
     * Built once per instance, so repeated safetyNetCheck calls on one instance reuse the same
     * nonce.
     */
    private byte[] nonce;
    private RootBeer mRootBeer;
    private final Random mRandom;

    /**
     * Stays null until a check returns a payload whose nonce matches.
     */
    private String safetyNetReason;
    /**
     * Only ever set to true. It separates a real SafetyNet answer from the default pair that
     * safetyNetCheck returns on any failure.
     */
    private boolean successInObtainingResultFromSafetyNet = false;

    public RootCheck(@NonNull Context context, @NonNull Logger logger, @NonNull String deviceUdid) {
        mRootBeer  = new RootBeer(context, logger);
        mContext = context;
        mLogger = logger;
        mRandom = new SecureRandom();
        nonce = getRequestNonce(deviceUdid + System.currentTimeMillis());
    }

    public boolean localCheck() {
        return mRootBeer.isRooted();
    }

    public ArrayList<String> getLocalCheckReason() {
        return mRootBeer.getReason();
    }

    public String getSafetyNetReason() {
        return safetyNetReason;
    }

    /**
     * Returns (ctsProfileMatch, basicIntegrity). It yields (true, true) whenever Play services is
     * missing, the task fails, the JWS is null or the nonce does not match, so callers must
     * consult isSuccessInObtainingResultFromSafetyNet.
     */
    public Pair<Boolean, Boolean> safetyNetCheck(String apiKey) {
        Pair<Boolean, Boolean> result = new Pair<>(true, true);

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
                == ConnectionResult.SUCCESS) {


            final Task<SafetyNetApi.AttestationResponse> task =
                    SafetyNet.getClient(mContext).attest(nonce, apiKey);
            try {
                // Blocks the calling thread until the attestation task finishes or fails.
                final SafetyNetApi.AttestationResponse resp	= Tasks.await(task);
                if (resp.getJwsResult() != null) {
                    final SafetyNetResponse safeResponse = parseJsonWebSignature(resp.getJwsResult());
                    KLog.d(safeResponse);

                    // NO_WRAP keeps line breaks out of the Base64 text, so it can be compared
                    // directly with the nonce string in the payload.
                    String encodedNonce = Base64.encodeToString(nonce, Base64.NO_WRAP);
                    // The nonce match ties the payload to this request. A payload carrying any
                    // other nonce is rejected and the default result is kept.
                    if (safeResponse != null && safeResponse.getNonce() != null && safeResponse.getNonce().equals(encodedNonce)){
                        successInObtainingResultFromSafetyNet = true;
                        safetyNetReason = String.format(Locale.US, "safety net check result => `CtsProfileMatch=%s` + `BasicIntegrity=%s`", safeResponse.isCtsProfileMatch(), safeResponse.isBasicIntegrity());
                        mLogger.info(safetyNetReason);
                        mLogger.info(String.format(Locale.US, "safety net check result => package %s, nonce %s", safeResponse.getApkPackageName(), safeResponse.getNonce()));

                        result = new Pair<>(safeResponse.isCtsProfileMatch(), safeResponse.isBasicIntegrity());
                    } else {
                        mLogger.error("safety net check - unable to parse jws result!");
                    }
                }
                else {
                    mLogger.error("safety net check - jws result is NULL!");
                }
            } catch (ExecutionException e) {
                KLog.e(e);
            } catch (InterruptedException e) {
                KLog.e(e);
            }
        } else {
            mLogger.error("safety net check failed because google play services is not available");
        }

        return result;
    }

    public boolean isSuccessInObtainingResultFromSafetyNet() {
        return successInObtainingResultFromSafetyNet;
    }

    /**
     * Computes a random nonce followed by the given data.
     *
     * @return	bytes holding the random nonce and the data, null in case of an error.
     */
    private byte[] getRequestNonce(@NonNull String data) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // 24 random bytes come before the data, e.g. a 10-char udid plus a 13-digit time gives 24
        // + 23 = 47 bytes.
        final byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);

        try {
            stream.write(bytes);
            // The string is encoded in the platform default charset.
            stream.write(data.getBytes());
        } catch (final IOException e) {
            return null;
        }

        return stream.toByteArray();
    }

    /**
     * Parses the payload of a JWS response without validating it.
     *
     * @param	jwsResult	JWS as received from the SafetyNet remote service.
     * @return	JWS payload
     */
    @Nullable
    private static SafetyNetResponse parseJsonWebSignature(@Nullable final String jwsResult) {

        if (jwsResult == null) {
            return null;
        }

        // A compact JWS has three dot-separated parts. Any other count falls through to null.
        final String[] jwtParts = jwsResult.split("\\.");

        if (jwtParts.length == 3) {
            // payload is the middle part
            final String payloadJson = new String(Base64.decode(jwtParts[1], Base64.DEFAULT));
            // Only the payload is decoded. The signature part is ignored.
            return SafetyNetResponse.parse(payloadJson);
        }

        return null;
    }


}
