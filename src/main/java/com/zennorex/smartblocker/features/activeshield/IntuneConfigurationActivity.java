/*
 * Activity that obtains an access token through the ADAL broker and hands back the device id and
 * user id it yields. onCreate shows a blocking progress dialog, builds the authentication context,
 * clears its token cache and starts acquireToken. onActivityResult forwards results to that
 * context so the callback fires. Every path ends in setResult(String, String), which returns
 * RESULT_OK with both extras and finishes, so a caller detects failure by null values. The device
 * id comes from the deviceid claim in the token's JSON payload, and the user id is the displayable
 * id from the result.
 */
package com.zennorex.smartblocker.features.activeshield;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;

import com.zennorex.smartblocker.R;
import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.socks.library.KLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IntuneConfigurationActivity extends AppCompatActivity {
    private AuthenticationContext mAuthContext;
    private static final String TAG = "IntuneConfiguration";
    /**
     * Provide the authority and resource valueid from the Azure Portal registration parameters.
     */
    private static String AUTHORITY_URL = "https://login.microsoftonline.com/common";
    private static String RESOURCE_ID = "https://resource.example/RESOURCE_ID_PLACEHOLDER";
    private static String CLIENT_ID = "CLIENT_ID_PLACEHOLDER";
    private static String REDIRECT_URL = "mstodo://com.zennorex.active.shield/";
    private static String USER_HINT = "";
    /**
     * Applied to the request only when non-blank, and it must then parse as a UUID; a malformed
     * value makes UUID.fromString throw, which ends in a null result.
     */
    private static String CORRELATION_ID = "";
    private static String EXTRA_QP = "claims=%7B%22access_token%22%3A%7B%22deviceid%22%3A%7B%22essential%22%3Atrue%7D%7D%7D";
    ProgressDialog mProgressDialog;
    Handler mHandler;

    public static final int INTUNE_START = 10022;

    /**
     * Keys of the result Intent extras; both carry null when the token was not obtained or could
     * not be parsed.
     */
    public static final String EXTRA_INTUNE_UUID = "uuid";
    public static final String EXTRA_INTUNE_USER_ID = "user_id";

    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intune_configuration);

        Toolbar toolbarView = findViewById(R.id.intune_toolbar);
        setSupportActionBar(toolbarView);

        // Bound to the main Looper so showLoading and hideLoading can be called from callback
        // threads; it must exist before the showLoading call below.
        mHandler = new Handler(getMainLooper());

        //Progress dialog widget
        if (mProgressDialog == null) {
            // Not cancelable by touch or back, so the screen stays blocked until setResult
            // dismisses the dialog.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Initializing, please wait ...");
        }

        // stays true unless the token request was started without an exception
        boolean requestNotStarted = true;
        showLoading();
        try {
            /**
             * Enable Broker and initialize context for activity
             */
            AuthenticationSettings.INSTANCE.setUseBroker(true);

            // Created after the broker is enabled so that the context uses broker authentication;
            // the false argument turns off authority validation.
            mAuthContext = new AuthenticationContext(this, AUTHORITY_URL, false);

            // The broker's redirect URI is what the request uses, not REDIRECT_URL.
            String redirectUri = mAuthContext.getRedirectUriForBroker();

            // Clears cached tokens so acquireToken cannot be answered from an earlier sign-in.
            mAuthContext.getCache().removeAll();

            if (CORRELATION_ID != null && CORRELATION_ID.trim().length() != 0) {
                UUID requestId = UUID.fromString(CORRELATION_ID);
                mAuthContext.setRequestCorrelationId(requestId);
            }

            // Starts the asynchronous request. The callback runs later, after onCreate has
            // returned, so the flag below records only that starting the request did not throw.
            mAuthContext.acquireToken(
                    this,
                    RESOURCE_ID,
                    CLIENT_ID,
                    redirectUri,
                    USER_HINT,
                    EXTRA_QP,
                    new AuthenticationCallback<AuthenticationResult>() {
                        @Override
                        public void onError(Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            KLog.e(e);
                            // An error still finishes the activity, with both extras null.
                            setResult(null, null);
                        }

                        @Override
                        public void onSuccess(AuthenticationResult authenticationResult) {

                            Log.d(TAG, "success");
                            KLog.d(TAG, "Success");

                            // An empty access token is treated the same as a missing result.
                            if (authenticationResult != null && !authenticationResult.getAccessToken().isEmpty()) {
                                KLog.d(TAG, "access token received");

                                // A JWT has three dot-separated parts: header, payload and
                                // signature. For "aaa.bbb.ccc", parts[1] is "bbb", the part
                                // decoded below. Any other part count gives a null result.
                                String[] parts = authenticationResult.getAccessToken().split("\\.");
                                if (parts.length == 3) {
                                    // the JWT payload carries the device id claim, in base64url
                                    String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE));
                                    try {
                                        JSONObject bodyJson = new JSONObject(payload);
                                        // optString yields an empty string, not null, when the
                                        // payload has no deviceid claim.
                                        String deviceUUid = bodyJson.optString("deviceid");
                                        String userId = authenticationResult.getUserInfo().getDisplayableId();

                                        setResult(deviceUUid, userId);
                                        return;
                                    } catch (JSONException e) {
                                        KLog.e("error parsing jwt uuid json body " + payload);
                                        setResult(null, null);
                                    }
                                }
                                setResult(null, null);
                            } else {
                                setResult(null, null);
                            }
                        }
                    });
            requestNotStarted = false;
        } catch (Exception e) {
            // Covers failures before the request starts, such as an unparseable correlation id.
            // The flag then stays true, so the activity still returns a result.
            KLog.e(e);
        }

        if (requestNotStarted) {
            setResult(null, null);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when onCreate threw before the context was built; in that case there is no pending
        // request to forward to.
        if (mAuthContext != null) {
            mAuthContext.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Always reports RESULT_OK. The dialog dismissal is only posted to the handler, so it runs
     * after finish() has been called.
     */
    private void setResult(String deviceUUid, String userId) {
        hideLoading();
        Intent result = new Intent();
        result.putExtra(EXTRA_INTUNE_UUID, deviceUUid);
        result.putExtra(EXTRA_INTUNE_USER_ID, userId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Loads the signing certificates of the given package and parses each as X.509. It throws
     * AuthenticationException when the package info is null, when it has no signatures, or when a
     * signature is not a valid certificate. A missing package makes the package manager throw
     * NameNotFoundException.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private List<X509Certificate> readCertDataForBrokerApp(String packageName) throws PackageManager.NameNotFoundException, AuthenticationException,
            IOException, GeneralSecurityException {
        final PackageInfo info = getApplicationContext().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (info == null) {
            throw new AuthenticationException(ADALError.APP_PACKAGE_NAME_NOT_FOUND,
                    "No broker package existed.");
        }

        if (info.signatures == null || info.signatures.length == 0) {
            throw new AuthenticationException(ADALError.BROKER_APP_VERIFICATION_FAILED,
                    "No signature associated with the broker package.");
        }

        List<X509Certificate> certificateList = new ArrayList<X509Certificate>(info.signatures.length);
        for (final Signature signature : info.signatures) {
            final byte[] rawCertBytes = signature.toByteArray();
            final ByteArrayInputStream certStream = new ByteArrayInputStream(rawCertBytes);
            final X509Certificate x509Cert;
            try {
                x509Cert = (X509Certificate) CertificateFactory.getInstance(
                        "X509").generateCertificate(certStream);
            } catch (CertificateException e) {
                throw new AuthenticationException(ADALError.BROKER_APP_VERIFICATION_FAILED);
            }
            certificateList.add(x509Cert);
        }
        return certificateList;
    }

    public void showLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });

    }

    public void hideLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });

    }

}
