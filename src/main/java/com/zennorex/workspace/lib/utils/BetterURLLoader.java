/*
 * Static HTTP helpers built on OkHttp. Load (GET) and PostData (POST) each build a new client with
 * 60-second timeouts, an optional logging interceptor and, when the application allows it,
 * certificate pinning for the host of the application's pin URL. They return the status code and
 * the whole body as text. CheckCertificate makes one pinned request to a URL, reports whether
 * pinning passed and whether the certificate's CN lacks an expected name. The SHA-1 helpers return
 * lowercase hex, and isNetworkAvailable checks for a connected active network.
 */
package com.zennorex.workspace.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.zennorex.workspace.lib.WorkspaceApplication;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.socks.library.KLog;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class BetterURLLoader {
    private static final String TAG = BetterURLLoader.class.getSimpleName();

    /**
     * All timeouts are in seconds.
     */
    public static final int CONNECT_TIMEOUT = 60;
    public static final int WRITE_TIMEOUT = 60;
    public static final int READ_TIMEOUT = 60;

    /**
     * The shorter timeouts apply only to the single pinned request made by CheckCertificate.
     */
    private static final int PIN_CONNECT_TIMEOUT = 30;
    private static final int PIN_WRITE_TIMEOUT = 30;
    private static final int PIN_READ_TIMEOUT = 30;

    public static final String BETTER_MOBI_URL = "https://benchmark4.service-one.example";
    public static final String BETTER_MOBI_SSL_STRIP_URL = "http://benchmark4.service-one.example";
    public static final String BETTER_MOBI_NETWORK_CHECK_URL = "https://benchmark4.service-one.example/s2.htm";

    public static final String BETTER_PIN_URL = "https://attack.service-two.example";
    public static final String GOOGLE_PIN_URL = "https://google.com";

    public static final String BETTER_MOBI_HOST_NAME = "service-one.example";
    public static final String BETTER_HOST_NAME = "service-two.example";
    public static final String GOOGLE_HOST_NAME = "google.com";

    public static final String BETTER_MOBI_EXPIRATION_DATE = "September 21, 2019";
    public static final String BETTER_EXPIRATION_DATE = "December 1, 2016";
    public static final String GOOGLE_EXPIRATION_DATE = "March 9, 2017";

    /**
     * PostData tells FORM apart by reference (==), so callers must pass these exact constants. An
     * equal MediaType parsed elsewhere is sent as a raw body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    public static final String[] BETTER_SHA_VALUES = new String[] {"sha1/sgT8qJh2xtvmBEvFIHgiiiBBfh8=","sha1/tFVQFINFH+6MoKEM9a/eOkxeEVk=","sha1/IQ8siffEzV0bgl441sZZO6aTda4=","sha1/7uWfHiqlRMPLJUOmmlvUaiW8u44="};
    public static final String[] BETTER_MOBI_SHA_VALUES = new String[] {"sha256/55q2LGvwSwIgxrzkSE7Nu2G58zTnLCRWbVjRxapFHHs=", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="};
    public static final String[] GOOGLE_DOMAIN_SHA_VALUES = new String[] {"sha256/2/FT7UD5A2NyZ1tsfvJvxArJVXnX94KBIuxgncDSqns=", "sha256/7HIpactkIAq2Y49orFOOQKurWxmmSFZhBCoQYcRhJ3Y=", "sha256/h6801m+z8v3zbgkRHpq6L29Esgfzhj89C1SyUCOQmqU="};

    /**
     * Holds the HTTP status and the full body. Non-2xx replies still fill both fields.
     */
    public static class BetterURLLoaderResponse {
        public String response;
        public int responseCode;
    }

    /**
     * Method used to send Get request to server
     *
     * @param url            url used to send the request to server
     * @param header_list    List of headers to be included in the http request
     * @return BetterURLLoaderResponse
     * @throws java.io.IOException
     */
    public static BetterURLLoaderResponse Load(String url, ArrayList<Pair<String, String>> header_list) throws IOException {
        BetterURLLoaderResponse better_response = null;

        CertificatePinner certificate_pinning = null;
        // Pinning applies only to the host of getPinURL(), and only when the application instance
        // exists and validToCompareCertificate() is true. Requests to other hosts go unpinned.
        if (WorkspaceApplication.getInstance() != null && WorkspaceApplication.getInstance().validToCompareCertificate())
            certificate_pinning = new CertificatePinner.Builder()
                    .add(new URL(WorkspaceApplication.getInstance().getPinURL()).getHost(),
                            WorkspaceApplication.getInstance().getShaValues())
                    .build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        // The logging interceptor is added only when the application supplies a logger, at its
        // configured level.
        if (WorkspaceApplication.getInstance().getLogger() != null)
            clientBuilder.addInterceptor(new HttpLoggingInterceptor(WorkspaceApplication.getInstance().getLogger(), WorkspaceApplication.getInstance().getLoggingLevel()));
        if (certificate_pinning != null)
            clientBuilder.certificatePinner(certificate_pinning);

        OkHttpClient http_client = clientBuilder.build();

        Headers headers = null;
        if (header_list != null) {
            Headers.Builder header = new Headers.Builder();
            for (int pair_counter = 0; pair_counter < header_list.size(); pair_counter++) {
                // Pairs with a value are added as name and value. Pairs with a null value go to
                // the single-argument add, which takes a whole "name: value" line.
                if (header_list.get(pair_counter).second != null)
                    header.add(header_list.get(pair_counter).first, header_list.get(pair_counter).second);
                else
                    header.add(header_list.get(pair_counter).first);
            }
            headers = header.build();
        }

        Request.Builder request_builder = new Request.Builder()
                .url(url);

        // headers() replaces any headers already on the builder with this set.
        if (headers != null)
            request_builder.headers(headers);

        // Runs synchronously on the calling thread through the Firebase wrapper, which records the
        // call. Network failures surface as IOException.
        Response response = FirebasePerfOkHttpClient.execute(http_client.newCall(request_builder.build()));

        better_response = new BetterURLLoaderResponse();
        better_response.responseCode = response.code();
        // string() reads the whole body into memory and closes it.
        better_response.response = response.body().string();

        return better_response;
    }

    /**
     * Method used to send POST request to server
     *
     * @param url         url used to send the request to server
     * @param header_list List of headers to be included in the http request
     * @param mediaType   media type of the body; FORM sends the json data as form fields
     * @param data        content/body of the post request
     * @return BetterURLLoaderResponse
     * @throws java.io.IOException
     */
    public static BetterURLLoaderResponse PostData(String url, String data, MediaType mediaType, ArrayList<Pair<String, String>> header_list) throws IOException, JSONException {
        BetterURLLoaderResponse better_response = null;
        CertificatePinner certificate_pinning = null;
        // Same pinning rule as Load: only the application's pin host, and only when comparison is
        // allowed.
        if (WorkspaceApplication.getInstance() != null && WorkspaceApplication.getInstance().validToCompareCertificate())
            certificate_pinning = new CertificatePinner.Builder()
                    .add(new URL(WorkspaceApplication.getInstance().getPinURL()).getHost(),
                            WorkspaceApplication.getInstance().getShaValues())
                    .build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);

        if (WorkspaceApplication.getInstance().getLogger() != null)
            clientBuilder.addInterceptor(new HttpLoggingInterceptor(WorkspaceApplication.getInstance().getLogger(), WorkspaceApplication.getInstance().getLoggingLevel()));
        if (certificate_pinning != null)
            clientBuilder.certificatePinner(certificate_pinning);

        OkHttpClient http_client = clientBuilder.build();

        RequestBody body;
        // In FORM mode, data must be a JSON object string. Each value goes through getString, so 5
        // becomes "5", and {"udid":"abc"} becomes the body udid=abc.
        if (mediaType == FORM) {
            FormBody.Builder form_builder = new FormBody.Builder();
            JSONObject json_form = new JSONObject(data);
            for (Iterator<String> iter = json_form.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = json_form.getString(key);
                // addEncoded sends keys and values as given, so they must already be
                // percent-encoded.
                form_builder.addEncoded(key, value);
            }
            body = form_builder.build();
        } else {
            // Every other media type sends data unchanged as the body.
            body = RequestBody.create(mediaType, data);
        }

        Headers headers = null;
        if (header_list != null) {
            Headers.Builder header = new Headers.Builder();
            for (int pair_counter = 0; pair_counter < header_list.size(); pair_counter++) {
                if (header_list.get(pair_counter).second != null)
                    header.add(header_list.get(pair_counter).first, header_list.get(pair_counter).second);
                else
                    header.add(header_list.get(pair_counter).first);
            }
            headers = header.build();
        }

        Request.Builder request_builder = new Request.Builder()
                .url(url);
        if (headers != null)
            request_builder.headers(headers);
        Response response = FirebasePerfOkHttpClient.execute(http_client.newCall(request_builder.post(body).build()));

        better_response = new BetterURLLoaderResponse();
        better_response.responseCode = response.code();
        // Reading the body to a string consumes and closes it, as in Load.
        better_response.response = response.body().string();

        return better_response;
    }

    /**
     * Returns (passed, (exception, subjectLinesMismatch)). Only SSLPeerUnverifiedException is
     * caught, so other I/O failures propagate to the caller.
     */
    public static Pair<Boolean, Pair<Exception, Boolean>> CheckCertificate(
            String ssl_url,
            String organization_name,
            String[] shas, Logger logger) throws IOException {

        SSLPeerUnverifiedException exception = null;
        boolean checkResultingInException = false;
        boolean subjectLinesMismatch = false;

        // Request with certificate pinning
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(new URL(ssl_url).getHost(), shas)
                .build();

        // This client always pins, independent of the application's pinning setting.
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .connectTimeout(PIN_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(PIN_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(PIN_READ_TIMEOUT, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(ssl_url)
                .build();

        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            // Only the pinned handshake matters, so the body is closed unread to release the
            // connection.
            response.body().close();
        } catch (SSLPeerUnverifiedException e) {
            exception = e;
            // The CN is taken from the exception text between the first "CN=" and the next
            // newline, e.g. "…CN=other.example\n…" gives "other.example".
            String subjectLine = e.getLocalizedMessage();
            logger.info(subjectLine);
            final String cnMarker = "CN=";
            final int cnIndex = subjectLine.indexOf(cnMarker);
            final int newLineIndex = cnIndex != -1 ? subjectLine.indexOf("\n", cnIndex) : -1;
            // With no "CN=" or no newline after it, the mismatch flag stays false.
            if (cnIndex != -1 && newLineIndex != -1 && newLineIndex > cnIndex) {
                String commonName = subjectLine.substring(cnIndex + cnMarker.length(), newLineIndex);
                // A case-sensitive substring test: with organization_name "example",
                // "other.example" matches and "Other.EXAMPLE" is a mismatch.
                if ( !( commonName.contains(organization_name) )) {
                    logger.info("subjectLinesMismatch = true, subject line = {}", commonName);
                    subjectLinesMismatch = true;
                }
            }
            KLog.e(TAG,"", e);
            checkResultingInException = true;
        }

        if (checkResultingInException) {
            if (response != null)
                response.body().close();
            // A pin failure returns false together with the caught exception.
            return new Pair<>(false, new Pair<>(exception, subjectLinesMismatch));
        }

        // On success the exception is null and the mismatch flag is false.
        return new Pair<>(true, new Pair<>(exception, subjectLinesMismatch));
    }

    /**
     * Sha1 hash for input String
     *
     * @param string
     * @return String which is Sha1Hash
     */
    public static String sha1(String string) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The string is encoded in the platform default charset before hashing.
            byte[] bytes = md.digest(string.getBytes());

            for (byte temp : bytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading "1" to
                // keep zero padding, e.g. byte 0x0a gives 266, then "10a", then "0a". This gives
                // 40 characters for the 20-byte digest.
                sb.append(Integer.toString((temp & 0xff) + 0x100, 16).substring(1));
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Sha1 hash for input Byte stuff
     *
     * @param bytes
     * @return String which is Sha1Hash
     */
    public static String sha1(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The digest replaces only the local reference, so the caller's array is left
            // unchanged.
            bytes = md.digest(bytes);

            for (byte temp : bytes) {
                sb.append(Integer.toString((temp & 0xff) + 0x100, 16).substring(1));
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports connected. This does not prove
            // the server itself can be reached.
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }
}
