/*
 * Sends each DNS query as a single DNS-over-HTTPS exchange with okhttp, using POST when the
 * configured URL has no query string and GET with a base64url "dns" parameter otherwise.
 * sendRequest builds the request, enqueues it through the Firebase performance wrapper and returns
 * at once. The asynchronous okhttp callback later checks status, content type and length, restores
 * the original message id and passes the reply to native code. With no connection of its own, the
 * link reports itself connected from construction.
 */
package mobi.zennorex.secdns;

import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class DoHClientLink extends ClientLinkProvider.ClientLink {

    private static final String kDNSMessageContentType = "application/dns-message";
    private static final MediaType kDNSMessageMediaType = MediaType.parse(kDNSMessageContentType);

    private OkHttpClient _httpClient = null;
    /**
     * Chosen once per link: a URL without a query part selects POST, and one with a query part
     * selects GET.
     */
    private boolean _HTTPRequestMethodIsPOST = false;

    // throws MalformedURLException if not successful.
    DoHClientLink(String hostName, int port, ClientLinkProvider.ClientLinkCallback callback) throws MalformedURLException {
        super(hostName, port, callback);
        // Throws MalformedURLException for an unparsable URL, which linkCreate turns into a null
        // link.
        URL url = new URL(this._hostName);
        _HTTPRequestMethodIsPOST = (null == url.getQuery());

        // Each link gets its own client with 30-second connect, read and write timeouts.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        _httpClient = httpClientBuilder.build();

        // Always treated as connected, since this object
        // is used in a "connectionless" style.
        this._state = ClientLinkProvider.kBMSSecDNSClientLinkStateConnected;
    }

    /**
     * The caller's first two bytes are zeroed while encoding and restored afterwards, so the id is
     * left out of the URL yet the array is intact on return; the array must hold at least two
     * bytes.
     */
    private Request buildGETRequest(final byte[] dnsRequest) {
        // clear msgId before encoding in the request URL.
        byte[] msgId = new byte[]{dnsRequest[0], dnsRequest[1]};
        dnsRequest[0] = 0;
        dnsRequest[1] = 0;

        String encodedMessage = Base64.encodeToString(dnsRequest, Base64.NO_WRAP);
        // Turns standard base64 into unpadded base64url: padding removed, '+' becomes '-' and '/'
        // becomes '_'.
        encodedMessage = encodedMessage.replace("=", "").replace('+','-').replace('/','_');

        dnsRequest[0] = msgId[0];
        dnsRequest[1] = msgId[1];

        StringBuilder sb = new StringBuilder();
        sb.append(this._hostName);
        // Joins with '&' unless the URL already ends with '?', so "dns=" follows any existing
        // query parameters.
        if (!this._hostName.endsWith("?")) {
            sb.append("&");
        }
        sb.append("dns=");
        sb.append(encodedMessage);
        String urlString = sb.toString();

        return new Request.Builder()
                .url(urlString)
                .addHeader("Accept", kDNSMessageContentType)
                .get()
                .build();
    }

    /**
     * The raw message, id included, is sent unchanged as the body.
     */
    private Request buildPOSTRequest(byte[] dnsRequest) {
        return new Request.Builder()
                .url(this._hostName)
                .addHeader("Accept", kDNSMessageContentType)
                .addHeader("Content-Type", kDNSMessageContentType)
                .addHeader("Content-Length", "" + dnsRequest.length)
                .post(RequestBody.create(kDNSMessageMediaType, dnsRequest))
                .build();
    }

    // returns number of bytes actually sent,
    // or -1 if an error occurred.
    public int sendRequest(final byte[] dnsRequest) {
        try {
            // Saved before building the request, so the reply gets the request's id back whatever
            // id the server returned.
            final byte[] msgId = new byte[] {dnsRequest[0], dnsRequest[1]};
            Request request = this._HTTPRequestMethodIsPOST
                    ? buildPOSTRequest(dnsRequest)
                    : buildGETRequest(dnsRequest);

            Call call = _httpClient.newCall(request);

            // On network failure or a rejected reply no callback reaches native code; that request
            // simply gets no answer.
            final Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.err.println("[DoHLink] Request failed");
                    Logger.getLogger(DoHClientLink.class.getName()).log(Level.SEVERE, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check, so it is consumed for error
                    // responses too.
                    byte[] reply = response.body().bytes();

                    int responseCode = response.code();
                    if (200 > responseCode || 299 < responseCode) {
                        System.err.println("[DoHLink] Server returned error response: " + response.toString());
                        return;
                    }

                    final String contentType = response.header("content-type");
                    // The header is compared exactly, so a value carrying parameters, such as a
                    // charset suffix, is rejected.
                    if (!kDNSMessageContentType.equals(contentType)) {
                        System.err.println("[DoHLink] Server returned non-dns reply: " + response.toString());
                        return;
                    }
                    // Empty bodies stop here; the id write below needs at least two bytes.
                    if (reply.length == 0) {
                        System.err.println("empty response!");
                        return;
                    }

                    // replace msgId with the original one
                    reply[0] = msgId[0];
                    reply[1] = msgId[1];

                    _callback.replyCallback(DoHClientLink.this, reply, reply.length);
                }
            };

            // Enqueueing is asynchronous, so the returned length only means the request was
            // queued; an exception while building or queuing, such as an invalid URL, gives -1.
            FirebasePerfOkHttpClient.enqueue(call, callback);
            return dnsRequest.length;
        } catch (Throwable ex) {
            return -1;
        }
    }


}
