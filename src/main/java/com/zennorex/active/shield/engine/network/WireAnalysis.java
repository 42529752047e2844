/*
 * Probes the network path to a known server to detect interception. peek makes an HTTPS request
 * through a socket factory that accepts any chain, and for each presented certificate it records a
 * public-key pin, a SHA-1 fingerprint of the whole certificate, and the subject and issuer names;
 * it also keeps the response body. isUnderMITM, isUnderCaptivePortal and
 * isUnderContentManipulation only read that recorded state and compare it with the expected pins
 * and body hash given to the constructor. isUnderSSLStrip makes its own plain HTTP request and
 * stores the body that isUnderContentManipulation needs, so call peek first and isUnderSSLStrip
 * after it, because peek clears that body.
 */
package com.zennorex.active.shield.engine.network;

import android.content.Context;

import com.zennorex.active.shield.engine.utils.HashUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okio.ByteString;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WireAnalysis {

    public static final String BETTER_MOBI_URL = "https://probe.netcheck.example";
    public static final String BETTER_MOBI_NETWORK_CHECK_URL =
            "https://probe.netcheck.example/s2.htm";
    public static final String BETTER_MOBI_SSL_STRIP_URL = "http://probe.netcheck.example";
    public static final String BETTER_MOBI_HOST_NAME = "netcheck.example";
    public static final String BETTER_MOBI_EXPIRATION_DATE = "September 21, 2019";
    public static final String CONTENT_TOKEN_KEY = "1158549.4158549";
    public static final String ORIGINAL_RESPONSE_SHA1 = "a093bcbd72941c3b48e30f5fec3b49bb19b8ae83";

    /**
     * Pins in the same "sha256/" plus base64 form that peek builds, so they can be compared with
     * the wire values as plain strings.
     */
    public static final String[] BETTER_MOBI_SHA_VALUES = new String[]{
            "sha256/55q2LGvwSwIgxrzkSE7Nu2G58zTnLCRWbVjRxapFHHs=",
            "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=",
            "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
    };

    // Accepts every certificate so that the presented chain can be inspected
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
                    return new X509Certificate[0];
                }
            }
    };

    /**
     * Declared and initialized before trustAllSslSocketFactory because static initializers run in
     * textual order; if the context cannot be created or initialized, the RuntimeException makes
     * loading this class fail.
     */
    private static final SSLContext trustAllSslContext;

    static {
        try {
            trustAllSslContext = SSLContext.getInstance("SSL");
            trustAllSslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }

    private static final SSLSocketFactory trustAllSslSocketFactory =
            trustAllSslContext.getSocketFactory();

    private Context mContext;

    private ArrayList<String> mSubjectLine;
    private ArrayList<String> mIssuer;
    /**
     * One entry per server certificate, holding the lowercase SHA-1 of the full encoded
     * certificate; isUnderMITM compares these with the whitelist.
     */
    private String[] mWireSha1FingerPrint;
    private String pinURL;
    private String[] sha256EncodedRealValues;
    /**
     * Expected hash of the response body; it is compared with HashUtils.sha1 of both the HTTPS
     * body and the HTTP body.
     */
    private String mRawConstantResponse;
    private String[] wireSHA256EncodedValues;
    private String mWireRawResponse;
    /**
     * Set only by isUnderSSLStrip and cleared by peek.
     */
    private String mHTTPWireRawResponse;

    private String[] mWhitelistedCertificateHash;

    /**
     * Stays true until peek has read a full response body, including before the first call to
     * peek.
     */
    private boolean errorWhileAnalysis = true;

    public WireAnalysis(Context context, String pinURL, String[] sha256EncodedRealValues,
            String rawConstantResponse) {

        this.mContext = context;

        this.mSubjectLine = new ArrayList<>();
        this.mIssuer = new ArrayList<>();

        this.pinURL = pinURL;
        this.sha256EncodedRealValues = sha256EncodedRealValues;
        this.mRawConstantResponse = rawConstantResponse;
    }

    /**
     * Clears the pins, bodies and names from any earlier run first, so the verdict methods never
     * see the previous run's data. After an IOException or a certificate encoding error, the
     * fields keep whatever was reached before the failure, and errorWhileAnalysis stays true.
     */
    public void peek() {

        mWireRawResponse = null;
        wireSHA256EncodedValues = null;
        mHTTPWireRawResponse = null;
        errorWhileAnalysis = true;

        mSubjectLine.clear();
        mIssuer.clear();

        HttpsURLConnection connection = null;
        try {

            // pinURL must use https, since the connection is cast to HttpsURLConnection.
            URL url = new URL(this.pinURL);

            connection =
                    (HttpsURLConnection) FirebasePerfUrlConnection.instrument(
                            url.openConnection());

            connection.setRequestMethod("GET");

            connection.setUseCaches(false);

            connection.setDoOutput(false);

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            // Must be set before connect, because the handshake runs during connect and uses this
            // factory.
            connection.setSSLSocketFactory(trustAllSslSocketFactory);

            connection.connect();

            // Both arrays are sized to the full chain, but only X509 certificates fill a slot,
            // counted by index, so a certificate of any other type leaves a null slot at the end.
            Certificate[] certificates = connection.getServerCertificates();

            wireSHA256EncodedValues = new String[certificates.length];
            mWireSha1FingerPrint = new String[certificates.length];
            int index = 0;
            for (Certificate certificate : certificates) {
                KLog.i("Certificate Type {}", certificate.getType());
                if (certificate instanceof X509Certificate) {
                    wireSHA256EncodedValues[index] =
                            "sha256/" + sha256((X509Certificate) certificate).base64();
                    mWireSha1FingerPrint[index] = HashUtils.sha1(
                            ((X509Certificate) certificate).getEncoded()).toLowerCase();

                    ++index;
                    Principal principal = ((X509Certificate) certificate).getSubjectDN();
                    KLog.i("Certificate Subject DN {}", principal.getName());
                    mSubjectLine.add(principal.getName());

                    Principal issuer = ((X509Certificate) certificate).getIssuerDN();
                    KLog.i("Certificate IssuerDn {}", issuer.getName());
                    mIssuer.add(issuer.getName());
                }
            }

            InputStream inputStream = connection.getInputStream();

            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine drops line breaks, so the stored body, and the hash taken of it, cover the
            // lines joined with no separators.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }

            bufferedReader.close();

            mWireRawResponse = buffer.toString();

            // Reached only after the handshake, the certificate recording and the full body read
            // have all succeeded.
            this.errorWhileAnalysis = false;
        } catch (IOException e) {
            KLog.e(e);
        } catch (CertificateEncodingException e) {
            KLog.e(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false as soon as any expected pin appears anywhere in the presented chain. Otherwise
     * the connection counts as intercepted when the body hash still equals the expected value,
     * meaning the right content arrived under unexpected certificates, unless one presented
     * certificate's fingerprint is whitelisted. It also returns false when no pins were recorded,
     * or when pins were recorded but no body was read.
     */
    public boolean isUnderMITM() {
        boolean isMITM = false;

        if (this.wireSHA256EncodedValues != null) {

            // Any pinned key seen on the wire means the connection is genuine
            for (String realValue : sha256EncodedRealValues) {

                for (String value : this.wireSHA256EncodedValues) {

                    if (realValue.equals(value)) {
                        return false;
                    }
                }
            }

            if (mWireRawResponse != null) {
                isMITM = HashUtils.sha1(mWireRawResponse).equals(this.mRawConstantResponse);
            }

            // Whitelist entries are trimmed, stripped of spaces and lowercased, so an entry
            // written as "AB CD EF..." matches the fingerprint "abcdef...".
            if (isMITM && mWhitelistedCertificateHash != null) {

                // Whitelisted certificates are not reported
                for (String hash : mWireSha1FingerPrint) {

                    for (String whitelistedHash : mWhitelistedCertificateHash) {

                        if (hash.equals(whitelistedHash.trim().replace(" ", "").toLowerCase())) {

                            return false;
                        }
                    }
                }
            }
        }

        return isMITM;
    }

    /**
     * Reports a captive portal when a body arrived whose hash differs from the expected one and
     * isUnderMITM is false. That covers a mismatching body behind the expected pins, and also a
     * mismatching body behind unknown certificates, since isUnderMITM only flags a matching body.
     */
    public boolean isUnderCaptivePortal() {

        boolean isCaptivePortal = false;

        if (this.wireSHA256EncodedValues != null && !isUnderMITM() && this.mWireRawResponse
                != null) {

            String responseHash = HashUtils.sha1(mWireRawResponse);
            isCaptivePortal = !responseHash.equals(this.mRawConstantResponse);
        }

        return isCaptivePortal;
    }

    /**
     * Checks the plain HTTP body stored by isUnderSSLStrip. The body must contain
     * CONTENT_TOKEN_KEY, and the HTTPS results must show neither a captive portal nor
     * interception; the body then counts as modified when its hash differs from the same expected
     * hash used for the HTTPS body. Without an isUnderSSLStrip call after peek, this returns
     * false.
     */
    public boolean isUnderContentManipulation() {

        boolean isContentModification = false;

        if (this.wireSHA256EncodedValues != null && !isUnderCaptivePortal() && !isUnderMITM()
                && this.mHTTPWireRawResponse != null && this.mHTTPWireRawResponse.contains(
                WireAnalysis.CONTENT_TOKEN_KEY)) {

            String responseHash = HashUtils.sha1(this.mHTTPWireRawResponse);
            isContentModification = !responseHash.equals(this.mRawConstantResponse);
        }

        return isContentModification;
    }

    /**
     * Fetches sslStripURL over plain HTTP with 10-second timeouts and stores the body for
     * isUnderContentManipulation. The page counts as stripped only when it has exactly two anchor
     * elements and at least one href starts with "http:". Any other anchor count, or a URL or I/O
     * error, gives false.
     */
    public boolean isUnderSSLStrip(String sslStripURL)
    {
        boolean isSSLStrip = false;

        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(sslStripURL);

            connection =
                    (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                            url.openConnection());

            connection.setUseCaches(false);

            connection.setDoOutput(false);

            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);

            connection.connect();

            InputStream inputStream = connection.getInputStream();

            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }

            bufferedReader.close();

            this.mHTTPWireRawResponse = buffer.toString();

            Document document =
                    Jsoup.parse(this.mHTTPWireRawResponse);

            Elements elements = document.select("a");

            if (elements.size() == 2) {

                for (Element element : elements) {

                    String link = element.attr("href");

                    isSSLStrip = isSSLStrip || link.startsWith("http:");
                }
            }
        }
        catch (MalformedURLException e) {

            KLog.e(e);
        }
        catch (IOException e) {

            KLog.e(e);
        }
        finally {

            if (connection != null) {
                connection.disconnect();
            }
        }

        return isSSLStrip;
    }

    /**
     * Builds a fresh ArpSpoofingDetection on each call and keeps it, so getArpSpoofingDetection
     * returns the latest one; that getter returns null until this method has run.
     */
    public boolean isUnderARPSpoofing()
    {
        this.arpSpoofingDetection = new ArpSpoofingDetection(this.mContext);

        return this.arpSpoofingDetection.check();
    }

    private ArpSpoofingDetection arpSpoofingDetection;

    /**
     * Returns the live list, which the next peek clears and refills.
     */
    public ArrayList<String> getSubjectLine() {
        return mSubjectLine;
    }

    public ArrayList<String> getIssuer() {
        return mIssuer;
    }

    public String[] getWireSha1FingerPrint() {
        return mWireSha1FingerPrint;
    }

    public boolean isErrorWhileAnalysis() {
        return this.errorWhileAnalysis;
    }

    public String[] getWhitelistedCertificateHash() {
        return mWhitelistedCertificateHash;
    }

    public void setWhitelistedCertificateHash(String[] whitelistedCertificateHash) {
        this.mWhitelistedCertificateHash = whitelistedCertificateHash;
    }

    public ArpSpoofingDetection getArpSpoofingDetection() {

        return this.arpSpoofingDetection;
    }

    //************************************* PRIVATE *************************************

    private static ByteString sha256(X509Certificate x509Certificate) {

        // Hashes the encoded public key rather than the whole certificate, so the pin stays the
        // same for a reissued certificate that keeps its key; the base64 form of this hash makes
        // up the "sha256/" values.
        return ByteString.of(x509Certificate.getPublicKey().getEncoded()).sha256();
    }

    private static ByteString sha1(X509Certificate x509Certificate) {

        // Takes the same public-key input but uses SHA-1; the fingerprints recorded by peek
        // instead hash the whole encoded certificate through HashUtils.
        return ByteString.of(x509Certificate.getPublicKey().getEncoded()).sha1();
    }
}
