/*
 * Exercises the network threat checkers against a local server started on a free port, each in a
 * case that should report a threat and one that should not. The certificate test switches the
 * JVM's default trust store through system properties, and the proxy test points the HTTP proxy
 * properties at a local route or a fake portal; both clear these in finally so later tests start
 * without them. The port-scan tests start a detector on ports that were free a moment earlier,
 * connect to them from loopback and wait up to ten seconds on a queue for the callback's report.
 */
package com.zennorex.workspace.lib.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennorex.workspace.lib.WorkspaceApplication;
import com.zennorex.workspace.lib.utils.HttpLoggingInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import localserver.WorkspaceRoutes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The network checkers against the local benchmark pages, each with its threat and no-threat branch. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckersTest {
    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards; here it holds
     * the PKCS12 trust store file.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Logger logger = LoggerFactory.getLogger("network");

    @Test
    public void certificateCheckTellsMitmFromCaptivePortal() throws Exception {
        // Port 0 lets the server take any free port, so every URL is taken from the server itself.
        LocalServer server = LocalServer.start(0);
        String url = server.secureUrl() + "s2.htm";
        // The pin list holds only the benchmark server's own pin, so a pin mismatch comes only
        // from the cases below that pass another one.
        String[] pins = {LocalServer.pin()};
        // a certificate the device doesn't trust: intercepted under the organisation's name, else a portal
        MITMChecker untrusted = new MITMChecker(url, "localserver.test", pins, logger);
        // With no trust store set, the name localserver.test makes the untrusted certificate count
        // as interception, and getSubjectLine then holds exactly one certificate name.
        assertTrue(untrusted.check());
        assertEquals("[" + LocalServer.CERTIFICATE_NAME + "]", untrusted.getSubjectLine().toString());
        MITMChecker untrustedPortal = new MITMChecker(url, "organisation.example", pins, logger);
        assertFalse(untrustedPortal.check());
        assertTrue(untrustedPortal.isCaptivePortal());
        // the device trusts the benchmark server's certificate
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory keystore, which must happen before any entry
        // can be added.
        trust.load(null, null);
        trust.setCertificateEntry("benchmark", LocalServer.certificate());
        File store = dir.newFile("trust.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            // This password must match the trustStorePassword property set below.
            trust.store(out, "secret".toCharArray());
        }
        // These standard JSSE properties name the default trust store's file, password and type.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            MITMChecker expected = new MITMChecker(url, "localserver.test", pins, logger);
            // A trusted certificate with a matching pin gives no threat, and neither a captive
            // portal nor a checking error.
            assertFalse(expected.check());
            assertFalse(expected.isCaptivePortal() || expected.isErrorCheckingMITM());
            // another key than the pinned one, under the organisation's name: intercepted
            String otherPin = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
            MITMChecker intercepted = new MITMChecker(url, "localserver.test", new String[]{otherPin}, logger);
            assertTrue(intercepted.check());
            assertFalse(intercepted.isCaptivePortal());
            // another key under a name not the organisation's: a captive portal
            MITMChecker portal = new MITMChecker(url, "organisation.example", new String[]{otherPin}, logger);
            assertFalse(portal.check());
            assertTrue(portal.isCaptivePortal());
        } finally {
            // Clearing in finally keeps the trust store out of later tests in the same JVM, even
            // when an assertion fails.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            server.stop();
        }
    }

    @Test
    public void captivePortalAndSslStripThroughTheProxySetting() throws Exception {
        // Initialises the library with a package name, a logger and body-level HTTP logging before
        // the checkers run.
        WorkspaceApplication.init("com.zennorex.smartblocker", null, null, null, null, LoggerFactory.getLogger("workspace"),
                HttpLoggingInterceptor.Level.BODY, null);
        LocalServer server = LocalServer.start(0);
        // a network that answers every request itself, with a page whose first link alone is plain http
        ServerSocket portal = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread network = new Thread(() -> {
            for (;;) {
                try (Socket client = portal.accept()) {
                    // A single read of up to 8192 bytes takes the request without parsing it; the
                    // reply is HTTP/1.0, and closing the socket at the end of the try marks the
                    // end of the body.
                    client.getInputStream().read(new byte[8192]);
                    client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                            + "<a href=\"http://a.test/\">a</a><a href=\"https://b.test/\">b</a>").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // accept throws once the socket is closed in finally, which is what ends this
                    // thread's loop.
                    return;
                }
            }
        });
        network.start();
        // the device's HTTP proxy setting points at this machine
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            // startProxy returns the port it listens on, which becomes the proxy port; through it
            // neither check reports.
            System.setProperty("http.proxyPort", String.valueOf(WorkspaceRoutes.startProxy(server)));
            assertFalse(new CaptivePortalChecker().check());
            assertFalse(new SSLStripChecker().check());
            // Changing only the port sends the following checks to the fake portal, whose fixed
            // page makes both of them report.
            System.setProperty("http.proxyPort", String.valueOf(portal.getLocalPort()));
            assertTrue(new CaptivePortalChecker().check());
            assertTrue(new SSLStripChecker().check());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            portal.close();
            server.stop();
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed before the number is
     * returned, so the caller can bind that port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void portScanFromLoopbackIsReported() throws Exception {
        int[] ports = {freePort(), freePort(), freePort()};
        // The capacity is 4, and add throws if a fifth report arrives while the first four are
        // unread.
        BlockingQueue<Object[]> reports = new ArrayBlockingQueue<>(4);
        // With a threshold of 3 across three ports, one connection to each port is enough for a
        // report.
        PortScanningDetection detection = new PortScanningDetection(ports, 3,
                (address, hardwareAddress, originPort, hitPorts, timestamps) -> reports.add(new Object[]{address, hitPorts}));
        detection.start();
        for (int port : ports) {
            while (!PortScanningDetection.isPortOpen("127.0.0.1", port, 1000)) Thread.sleep(50);
        }
        // Waits up to ten seconds; report[0] holds the source address and report[1] the ports that
        // were hit.
        Object[] report = reports.poll(10, TimeUnit.SECONDS);
        assertEquals("127.0.0.1", ((InetAddress) report[0]).getHostAddress());
        // Both arrays are cloned before sorting so the reported array is left as it was, and the
        // order of the hits is not asserted.
        int[] hit = ((int[]) report[1]).clone();
        Arrays.sort(hit);
        int[] expected = ports.clone();
        Arrays.sort(expected);
        assertArrayEquals(expected, hit);
    }

    /** Connects to the port once it listens; the listener closes the connection it accepted. */
    private static void hit(int port) throws Exception {
        // Only ConnectException is retried, up to 100 times with 50 ms between tries, so about
        // five seconds pass before the last error is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket client = new Socket("127.0.0.1", port)) {
                client.setSoTimeout(5000);
                // read returns -1 when the listener closes the accepted connection; the 5 s
                // timeout turns a listener that keeps it open into a SocketTimeoutException.
                assertEquals(-1, client.getInputStream().read());
                return;
            } catch (ConnectException e) {
                if (tries == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void portScanWithOtherHitCountsThanPortsIsReported() throws Exception {
        BlockingQueue<int[]> reports = new ArrayBlockingQueue<>(4);
        // one hit required on two ports
        int[] ports = {freePort(), freePort()};
        // With a threshold of 1, the first hit already reports, and only the one port that was hit
        // appears, although two are watched.
        new PortScanningDetection(ports, 1, (address, hardwareAddress, originPort, hitPorts, timestamps) -> reports.add(hitPorts)).start();
        hit(ports[0]);
        assertArrayEquals(new int[]{ports[0]}, reports.poll(10, TimeUnit.SECONDS));
        // three hits required on one port
        int[] port = {freePort()};
        new PortScanningDetection(port, 3, (address, hardwareAddress, originPort, hitPorts, timestamps) -> reports.add(hitPorts)).start();
        for (int i = 0; i < 3; i++) {
            hit(port[0]);
        }
        // hitPorts holds one entry per hit, so three hits on one port report that port three
        // times.
        assertArrayEquals(new int[]{port[0], port[0], port[0]}, reports.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void mapsLoopbackHost() throws Exception {
        ArrayList<Host> hosts = new MapLocalNetwork().map(0x7f000001L, 0x7f000001L);
        assertEquals(1, hosts.size());
        assertEquals("127.0.0.1", hosts.get(0).ipAddress);
        // isAlive is an int flag, and it is 1 here for the loopback host.
        assertEquals(1, hosts.get(0).isAlive);
    }
}
