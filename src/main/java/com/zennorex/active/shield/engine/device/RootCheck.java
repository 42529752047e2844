/*
 * Performs root detection two ways: a local scan through RootBeer, and a SafetyNet attestation
 * from Google Play services whose payload is checked against a nonce made once per instance.
 * safetyNetCheck picks the thread path; processSafetyNetResultsImpl sends the request, parses the
 * JWS payload and, only if the echoed nonce matches, records the CTS profile and basic integrity
 * flags and sets the success flag. Both flags start true, so a failure before any success leaves
 * the returned pair at (true, true) and the success flag false. The success flag is never set back
 * to false within an instance.
 */
package com.zennorex.active.shield.engine.device;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.socks.library.KLog;
import com.tab.ui.check.RootBeer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class RootCheck {
    private final Random mRandom;
    private byte[] nonce;
    private boolean profileMatch;
    private boolean basicIntegrity;
    private boolean successInObtainingResultFromSafetyNet;
    private Logger mLogger;
    private Context mContext;
    private RootBeer mRootBeer;
    private String safetyNetReason;

    public RootCheck(Context context, Logger logger, String requestHash) {
        profileMatch = true;
        basicIntegrity = true;
        successInObtainingResultFromSafetyNet = false;
        mRootBeer = new RootBeer(context, logger);
        mContext = context;
        mLogger = logger;

        mRandom = new SecureRandom();
        // The nonce is built once here, so every attestation from this instance sends and expects
        // the same bytes.
        nonce = getRequestNonce(requestHash + System.currentTimeMillis());
    }

    public boolean localCheck() {
        boolean status = false;
        try {
            // Any exception from the RootBeer scan is logged and counted as not rooted.
            status = mRootBeer.isRooted();
        } catch (Exception e) {
            KLog.e(e);
        }
        return status;
    }

    @SuppressWarnings("unused")
    public ArrayList<String> getLocalCheckReason() {
        return mRootBeer.getReason();
    }

    @SuppressWarnings("unused")
    public String getSafetyNetReason() {
        return safetyNetReason;
    }

    public Pair<Boolean, Boolean> safetyNetCheck(final String apiKey, final int timeOutSeconds) {
        // Tasks.await may not be called on the main thread, so the main-thread path moves the
        // request to a worker and blocks for at most timeOutSeconds; the off-main path calls it
        // directly and waits as long as Tasks.await does.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // we're operating on a background thread so just run the safety-net check
            processSafetyNetResultsImpl(apiKey);
        } else {
            // we're operating on UI thread, so submit the safety-net to an executor and wait for result
            safetyNetCheckImpl(apiKey, timeOutSeconds);
        }

        // Returns the fields as they stand, so a failed or timed-out attestation yields the
        // constructor defaults or values left by an earlier successful call.
        return new Pair<>(profileMatch, basicIntegrity);
    }

    private void safetyNetCheckImpl(final String apiKey, final int timeOutSeconds) {
        // A fresh pool is created on every call.
        final ExecutorService executorService = Executors.newCachedThreadPool();

        Future<Void> future = executorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                processSafetyNetResultsImpl(apiKey);
                return null;
            }
        });

        try {
            future.get(timeOutSeconds, TimeUnit.SECONDS);
            KLog.d("Safety-net result arrived");
        } catch (TimeoutException e) {
            KLog.e("Unable to connect to safety net (timed-out)");
        } catch (InterruptedException e) {
            KLog.e(e);
        } catch (ExecutionException e) {
            KLog.e(e);
        } finally {
            // Runs on success and failure alike; after a timeout it interrupts the worker, which
            // makes Tasks.await throw InterruptedException there, so a late result is normally not
            // recorded.
            future.cancel(true);
        }
    }

    private void processSafetyNetResultsImpl(String apiKey) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (apiAvailability.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
            try {
                SafetyNetClient safetyNetClient = SafetyNet.getClient(mContext);
                Task<SafetyNetApi.AttestationResponse> task = safetyNetClient.attest(nonce, apiKey);
                SafetyNetApi.AttestationResponse response = Tasks.await(task);

                if (response.getJwsResult() != null) {
                    SafetyNetResponse safetyNetResponse = parseJsonWebSignature(response.getJwsResult());
                    KLog.d(safetyNetResponse);
                    // The attestation echoes the nonce in Base64 without line breaks, so the
                    // request bytes are encoded the same way for comparison; a missing or
                    // different nonce means the payload is not for this request, and nothing is
                    // recorded.
                    final String expectedNonce = Base64.encodeToString(nonce, Base64.NO_WRAP);
                    if (safetyNetResponse != null && safetyNetResponse.getNonce() != null && safetyNetResponse.getNonce().equals(expectedNonce)) {
                        successInObtainingResultFromSafetyNet = true;
                        safetyNetReason = String.format(Locale.US, "safety net check result => `CtsProfileMatch=%s` + `BasicIntegrity=%s`", safetyNetResponse.isCtsProfileMatch(), safetyNetResponse.isBasicIntegrity());
                        mLogger.info(safetyNetReason);
                        mLogger.info(String.format(Locale.US, "safety net check result => package %s, nonce %s", safetyNetResponse.getApkPackageName(), safetyNetResponse.getNonce()));
                        profileMatch = safetyNetResponse.isCtsProfileMatch();
                        basicIntegrity = safetyNetResponse.isBasicIntegrity();
                    } else {
                        mLogger.error("safety net check - unable to parse jws result!");
                    }
                } else {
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
    }

    /**
     * @return true if we were able to successfully obtain result from SafetyNet API and false otherwise.
     */
    public boolean isSuccessInObtainingResultFromSafetyNet() {
        return successInObtainingResultFromSafetyNet;
    }

    private byte[] getRequestNonce(String requestHash) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The nonce is 24 random bytes followed by the string's bytes in the platform default
        // charset; a 3-character ASCII requestHash plus a 13-digit millisecond time gives 24 + 16
        // = 40 bytes.
        byte[] longBytes = new byte[24];
        mRandom.nextBytes(longBytes);
        try {
            bytes.write(longBytes);
            bytes.write(requestHash.getBytes());
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    @Nullable
    private static SafetyNetResponse parseJsonWebSignature(String jwsResult) {
        if (jwsResult == null) {
            return null;
        }

        // A compact JWS is header.payload.signature; the dot is escaped because split takes a
        // regex, and any other part count yields null.
        final String[] jwtParts = jwsResult.split("\\.");

        if (jwtParts.length == 3) {
            String jwsPayloadStr = jwtParts[1];
            // Only the middle part is decoded and handed to SafetyNetResponse.parse.
            final String payloadDetail = new String(Base64.decode(jwsPayloadStr, Base64.DEFAULT));
            return SafetyNetResponse.parse(payloadDetail);
        }

        return null;
    }
}
