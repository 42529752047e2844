/*
 * Detects whether TLS connections from the device are being intercepted. check() hands the
 * certificate test to BetterURLLoader and, when that test fails, reads the common names from the
 * rejected chain to choose between interception and a captive portal. checkPins() connects with an
 * accept-all socket factory, pins each presented public key and, on a mismatch, hashes the page
 * body to tell the two cases apart. Both methods clear and refill the subject list and set the
 * captivePortal and errorCheckingMITM flags, which callers read through the getters once the call
 * returns.
 */
package com.zennorex.workspace.lib.network;

import android.util.Pair;

import com.zennorex.workspace.lib.utils.BetterURLLoader;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import okio.ByteString;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;

public class MITMChecker {
    /**
     * A single trust manager whose checks never throw and which names no accepted issuers, so any
     * server chain passes the handshake and can then be read; trustAllSslClient casts element zero
     * back to X509TrustManager.
     */
    private static final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[]{};
                }
            }
    };
    private static final SSLContext trustAllSslContext;
    private static final SSLSocketFactory trustAllSslSocketFactory;

    static {
        try {
            // Builds the context on the accept-everything trust manager; if the protocol lookup or
            // init fails, the RuntimeException makes class initialization fail, so no instance can
            // be created.
            trustAllSslContext = SSLContext.getInstance("SSL");
            trustAllSslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
        trustAllSslSocketFactory = trustAllSslContext.getSocketFactory();
    }

    private String pinURL;
    private String hostName;
    private String[] shaValues;
    private Logger mLogger;
    /**
     * The checks here only ever set this to true and never clear it, so a captive-portal verdict
     * persists for the life of this instance.
     */
    private boolean captivePortal = false;
    /**
     * Starts true and is cleared once a check reaches a verdict, so a caller can tell a negative
     * result from one that could not be determined.
     */
    private boolean errorCheckingMITM = true;
    /**
     * Filled by each check: with subject DNs in checkPins, and with the first common names of a
     * rejected chain in check; checkHost searches it.
     */
    private ArrayList<String> mSubjectLine = new ArrayList<>();
    private ArrayList<String> mIssuer = new ArrayList<>();
    /**
     * Set only when check reports interception, as the subject list's toString, such as "[cn1,
     * cn2]".
     */
    private String mErrorMessage;

    /**
     * returns a copy of the given client that accepts any certificate and host name,
     * so the presented certificate chain can be inspected.
     */
    public static OkHttpClient trustAllSslClient(OkHttpClient client) {
        OkHttpClient.Builder builder = client.newBuilder();
        // The factory and the trust manager both come from the accept-all static setup; OkHttp
        // takes the manager separately from the factory.
        builder.sslSocketFactory(trustAllSslSocketFactory, (X509TrustManager) trustAllCerts[0]);
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Every host name is accepted as well, so a certificate issued for another name
                // still yields a connection.
                return true;
            }
        });
        return builder.build();
    }

    public MITMChecker(String pinURL, String hostName, String[] shaValues, Logger logger) {
        this.pinURL = pinURL;
        this.hostName = hostName;
        this.shaValues = shaValues;
        mLogger = logger;
    }

    /**
     * Returns true when interception is detected. A loader result whose first element is true
     * means no interception. Otherwise the exception's rejected chain fills the subject list, and
     * the credential-leaking flag chooses between captive portal (false, with captivePortal set)
     * and interception (true, with mErrorMessage set). A handshake failure caused by path
     * validation is judged by host name below, and any other I/O failure returns false with
     * errorCheckingMITM set to true.
     */
    public boolean check() {
        // Only the subject list is cleared here; mIssuer keeps whatever checkPins left in it.
        mSubjectLine.clear();

        mLogger.debug("host name -> " + hostName);
        try {
            Pair<Boolean, Pair<Exception, Boolean>> out = BetterURLLoader.CheckCertificate(pinURL,
                    hostName, shaValues, mLogger);
            // The loader returned, so the outcome is known whichever branch follows.
            errorCheckingMITM = false;
            if (out.first) {
                return false;
            } else {
                boolean credentialLeaking = out.second.second;
                final Exception exception = out.second.first;
                // first we obtain informations to provide user
                getSubjectLineFromException(exception);

                // now we care about credential leaking
                if (!credentialLeaking) {
                    mErrorMessage = this.mSubjectLine.toString();
                    return true;
                } else {
                    captivePortal = true;
                    return false;
                }
            }
        } catch (IOException e) {
            errorCheckingMITM = true;

            if (e instanceof SSLHandshakeException) {
                mLogger.debug("SSLHandshakeException occurred!");
                // getSubjectLineFromException casts the cause's cause to
                // CertPathValidatorException, so it is called only after this nesting is
                // confirmed.
                if (e.getCause() != null && e.getCause().getCause() instanceof CertPathValidatorException) {
                    getSubjectLineFromException(e);

                    // If no common name in the rejected chain contains the expected host name, the
                    // failure is treated as a captive portal rather than interception, and the
                    // method falls through to false.
                    if (!checkHost(this.hostName)) {
                        errorCheckingMITM = false;
                        captivePortal = true;
                    } else {
                        // we have to check if user has added his own certificate
                        if (e.getCause().getCause() instanceof CertPathValidatorException) {
                            KLog.e(e.getCause());

                            // uncaught certificate is not the local certificate so MITM detected
                            errorCheckingMITM = false;
                            // The chain names the expected host yet was rejected by path
                            // validation, and this case is reported as interception.
                            return true;
                        }
                    }
                }
            }
            // Reached both for other I/O failures and from the captive-portal branch; both end in
            // false.
            KLog.e(e);
        }

        return false;
    }

    /**
     * compares the public key pins of the test server's certificates with the expected ones
     * and, on a mismatch, tells an intercepted connection from a captive portal by the response body.
     */
    public boolean checkPins() {
        mSubjectLine.clear();
        mIssuer.clear();
        try {
            // A fixed test page whose key pins are compared with shaValues and whose body hash is
            // compared with ContentManipulation.ORIGINAL_RESPONSE_SHA1.
            URL url = new URL("https://pinning-test.example/s2.htm");
            HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDoOutput(false);

            // The accept-all factory lets the handshake complete with whatever chain is presented,
            // so getServerCertificates can be read even when a proxy substitutes its own
            // certificates.
            conn.setSSLSocketFactory(trustAllSslSocketFactory);
            conn.connect();
            Certificate[] certs = conn.getServerCertificates();
            ArrayList<String> serverPins = new ArrayList<>();
            for (Certificate cert : certs) {
                KLog.i("Certificate Type {}", cert.getType());
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) cert;

                    // The pin is "sha256/" followed by the base64 SHA-256 of the encoded public
                    // key, the same form the entries of shaValues must take to compare equal.
                    String hash = "sha256/" + sha256(x509Certificate).base64();
                    serverPins.add(hash);

                    // The subject and issuer lists stay index-aligned, with one entry per X.509
                    // certificate in chain order.
                    Principal principal = x509Certificate.getSubjectDN();
                    KLog.i("Certificate Subject DN {}", principal.getName());
                    mSubjectLine.add(principal.getName());

                    principal = x509Certificate.getIssuerDN();
                    KLog.i("Certificate IssuerDn {}", principal.getName());
                    mIssuer.add(principal.getName());
                }
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String temp;
            while ((temp = in.readLine()) != null) {
                // Lines are joined without separators, so the SHA-1 below is taken over the body
                // with its line breaks removed.
                sb.append(temp);
            }

            in.close();
            conn.disconnect();

            int matchingPins = 0;

            // The break makes each expected pin count at most once, but a pin repeated within
            // shaValues counts once for each repetition.
            for (String pin : shaValues) {
                for (int j = 0; j < serverPins.size(); j++) {
                    if (pin.equals(serverPins.get(j))) {
                        matchingPins++;
                        break;
                    }
                }
            }

            errorCheckingMITM = false;

            // all pins match: the user is not under the threat of a MITM
            if (matchingPins == shaValues.length && shaValues.length == serverPins.size()) {
                return false;
            } else {
                // pins differ, so compare the sha1 of the response body with the expected one
                String responseHash = BetterURLLoader.sha1(sb.toString());

                // Any other body is classified as a captive portal.
                if (responseHash.equals(ContentManipulation.ORIGINAL_RESPONSE_SHA1)) {
                    // the expected page came through foreign certificates: the connection is intercepted
                    return true;
                } else {
                    captivePortal = true;
                    return false;
                }
            }
        } catch (IOException e) {
            // Connection or read failures return false and leave errorCheckingMITM unchanged, so
            // it stays true unless an earlier check cleared it.
            KLog.e(e);
        }

        return false;
    }

    private static ByteString sha256(X509Certificate x509Certificate) {
        // The encoded public key is hashed rather than the whole certificate, so a reissued
        // certificate that keeps the same key keeps its pin.
        return ByteString.of(x509Certificate.getPublicKey().getEncoded()).sha256();
    }

    private boolean checkHost(String host) {
        for (int i = 0; i < mSubjectLine.size(); i++) {
            // This is a substring match, so host "example.com" matches a common name
            // "*.example.com". An empty list yields false.
            if (mSubjectLine.get(i).contains(host)) return true;
        }

        return false;
    }

    private ArrayList<String> getSubjectLineFromException(final Exception exception) {
        ArrayList<String> out = new ArrayList<>();

        if (exception != null && exception.getCause() != null) {
            mLogger.debug("attempting to obtain subject line from exception ...");

            mLogger.debug(exception.toString());

            // The caller must guarantee the cause's cause is a CertPathValidatorException; its
            // cert path holds the chain the validator rejected.
            CertPathValidatorException cause = (CertPathValidatorException) exception.getCause().getCause();
            List<? extends Certificate> certificateList = cause.getCertPath().getCertificates();

            for (int i = 0; i < certificateList.size(); i++) {
                Certificate cert = certificateList.get(i);

                try {
                    X509CertificateHolder holder = new JcaX509CertificateHolder((X509Certificate) cert);
                    X500Name subject = holder.getSubject();

                    // take the first common name of the subject
                    if (subject.getRDNs(BCStyle.CN) != null && subject.getRDNs(BCStyle.CN).length > 0) {
                        String s = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
                        out.add(s);
                        mLogger.debug("subject line from exception -> " + s);
                    }
                } catch (CertificateEncodingException e) {
                    // A certificate that cannot be encoded is skipped, and the rest of the chain
                    // is still read.
                    e.printStackTrace();
                }
            }

            // The names are appended rather than replacing the list, so callers clear mSubjectLine
            // first. The returned list holds only this call's names, and check() ignores it.
            mSubjectLine.addAll(out);
        }

        return out;
    }

    public ArrayList<String> getSubjectLine() {
        // Returns the live list, which the next check clears and refills.
        return mSubjectLine;
    }

    public ArrayList<String> getIssuer() {
        return mIssuer;
    }

    public boolean isCaptivePortal() {
        return captivePortal;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isErrorCheckingMITM() {
        return errorCheckingMITM;
    }
}
