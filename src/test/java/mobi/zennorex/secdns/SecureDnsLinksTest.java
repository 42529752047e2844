/*
 * Drives ClientLinkProvider's DoH and DoT links against the local server's resolver and catches
 * what they hand back to the engine. The shadow replaces the two callback methods and puts state
 * changes and reply bytes on static queues that setUp clears, and each test waits up to ten
 * seconds on them. query builds the DNS request in wire format, and assertAnswer reads the reply's
 * id, response code, answer count and final four address bytes.
 */
package mobi.zennorex.secdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.VPNUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import localserver.DnsRoutes;
import localserver.LocalServer;
import org.robolectric.util.ReflectionHelpers;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The DoH and DoT links ask the local resolver and hand its answer on to the native engine, which
 * the shadow below stands for: the links' path ends there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecureDnsLinksTest.ShadowEngineCallbacks.class)
public class SecureDnsLinksTest {

    /**
     * Robolectric uses these static methods in place of ClientLinkProvider's own, so the links'
     * callbacks land on the queues instead of reaching the engine.
     */
    @Implements(ClientLinkProvider.class)
    public static class ShadowEngineCallbacks {
        static final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        /**
         * The queues are static because the shadow methods are static; setUp clears them so a test
         * doesn't see an earlier test's items.
         */
        static final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

        @Implementation
        protected static void invokeStateCallback(long callback, long link, long cookie, int stateNew, int statePrev) {
            states.add(stateNew);
        }

        @Implementation
        protected static void invokeReplyCallback(long callback, long link, long cookie, byte[] reply, int length) {
            // Copies only the first length bytes, so the queued array is exactly the reply.
            replies.add(Arrays.copyOf(reply, length));
        }
    }

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        ShadowEngineCallbacks.states.clear();
        ShadowEngineCallbacks.replies.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dohLinkGetsTheResolversAnswer() throws Exception {
        // the DoH address setting, with the company and device ids VPNUtils adds to it
        Preferences.setDNSHttpsServer(server.url() + "dns-query");
        Preferences.setASWorkspaceCompanyId("c1");
        Preferences.setDeviceUDID("d1");
        VPNPolicy[] policy = new VPNPolicy[1];
        // loadVPNPolicy hands the policy to its callback later; the loop idles the main looper up
        // to 100 times, 20 ms apart, which is about two seconds.
        VPNUtils.loadVPNPolicy(org.robolectric.RuntimeEnvironment.getApplication(), p -> policy[0] = p);
        for (int i = 0; i < 100 && policy[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // secureDNSAddress is read by reflection from the loaded policy, so the link uses the
        // address as VPNUtils built it, ids included.
        Object link = ClientLinkProvider.linkCreate(ClientLinkProvider.kBMSSecDNSClientLinkTypeDoH,
                ReflectionHelpers.<String>getField(policy[0], "secureDNSAddress"), 443, 1, 2, 3);
        assertNotNull(link);
        byte[] query = query(0x1234, "www.example.test");
        assertEquals(query.length, ClientLinkProvider.linkSendRequest(link, query));
        assertAnswer(0x1234, new byte[]{127, 0, 0, 11}, ShadowEngineCallbacks.replies.poll(10, TimeUnit.SECONDS));
        ClientLinkProvider.linkDispose(link);
    }

    @Test
    public void dotLinkGetsTheResolversAnswer() throws Exception {
        // the device trusts the resolver's certificate and checks its name, as Android does
        SSLContext deviceDefault = SSLContext.getDefault();
        HostnameVerifier deviceVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("resolver", LocalServer.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // A TLS context that trusts only the local server's certificate becomes the JVM default
        // until finally restores the saved one.
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        try {
            Object link = ClientLinkProvider.linkCreate(ClientLinkProvider.kBMSSecDNSClientLinkTypeDoT,
                    "127.0.0.1", DnsRoutes.dotPort(), 1, 2, 3);
            // The connected state is expected before any query is sent.
            assertEquals(Integer.valueOf(ClientLinkProvider.kBMSSecDNSClientLinkStateConnected),
                    ShadowEngineCallbacks.states.poll(10, TimeUnit.SECONDS));
            byte[] query = query(0x0102, "example.test");
            assertEquals(query.length, ClientLinkProvider.linkSendRequest(link, query));
            assertAnswer(0x0102, new byte[]{127, 0, 0, 10}, ShadowEngineCallbacks.replies.poll(10, TimeUnit.SECONDS));
            // an unknown name gets NXDOMAIN over the same link
            ClientLinkProvider.linkSendRequest(link, query(7, "nowhere.test"));
            // The low four bits of byte 3 are the RCODE, and 3 means NXDOMAIN.
            assertEquals(3, ShadowEngineCallbacks.replies.poll(10, TimeUnit.SECONDS)[3] & 0x0f);
            ClientLinkProvider.linkDispose(link);
        } finally {
            SSLContext.setDefault(deviceDefault);
            HttpsURLConnection.setDefaultHostnameVerifier(deviceVerifier);
        }
    }

    /** A one-question A query with recursion desired. */
    static byte[] query(int id, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id >> 8);
        out.write(id);
        // The flags 0x0100 set only recursion desired; then come a QDCOUNT of 1 and zero answer,
        // authority and additional counts.
        out.writeBytes(new byte[]{1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        // The zero byte ends the name, followed by QTYPE 1 (A) and QCLASS 1 (IN).
        out.writeBytes(new byte[]{0, 0, 1, 0, 1});
        return out.toByteArray();
    }

    private static void assertAnswer(int id, byte[] address, byte[] reply) {
        assertNotNull("no reply", reply);
        // The id is read from the first two bytes, big-endian, with each byte masked to avoid sign
        // extension.
        assertEquals(id, (reply[0] & 0xff) << 8 | (reply[1] & 0xff));
        assertEquals(0, reply[3] & 0x0f); // NOERROR
        // reply[7] is the low byte of ANCOUNT.
        assertEquals(1, reply[7]); // one answer
        // The last four bytes are the answer's address, which holds when the single A record ends
        // the reply.
        assertArrayEquals(address, Arrays.copyOfRange(reply, reply.length - 4, reply.length));
    }
}
